/*
 * Parses FRPC responses as the parent class does, then checks the decoded status field. A status
 * of 402 invalidates the account's cached token and throws SznAuthorizationException with the
 * server's status and statusMessage; any other status returns the data unchanged.
 */
package cz.obrirel.auth.anuc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import cz.obrirel.anuc.ResponseData;
import cz.obrirel.anuc.exceptions.AnucException;
import cz.obrirel.anuc.frpc.FrpcResponseData;
import cz.obrirel.anuc.frpc.FrpcUnmarschaller;
import cz.obrirel.auth.SznAuthorizationInfo;
import cz.obrirel.auth.SznUser;

import java.io.InputStream;

/**
 * Unmarschalar pro FRPC overujici, jestli volani probehlo v poradku nebo jestli je potreba znovu provest autorizaci
 */
public class AuthorizedFrpcUnmarschaller extends FrpcUnmarschaller {

    /**
     * Status value inside the FRPC body, not the HTTP status, that marks an authorization failure.
     */
    private static final int STATUS_NOT_AUHTORIZED = 402;

    private AccountManager mAccountManager;
    private SznAuthorizationInfo mAuthorizationInfo;
    private Account mAccount;

    /**
     * Konstruktor
     */
    public AuthorizedFrpcUnmarschaller(Context context, Account account) {
        mAccountManager = AccountManager.get(context);
        mAuthorizationInfo = SznAuthorizationInfo.get(context);
        mAccount = account;
    }

    public AuthorizedFrpcUnmarschaller(Context context, SznUser account) {
        this(context, account.getAccount());
    }

    @Override
    public ResponseData unmarschallData(InputStream input, String contentEncoding) throws AnucException {
        ResponseData data = super.unmarschallData(input, contentEncoding);
        // The cast assumes the parent always returns FrpcResponseData.
        FrpcResponseData frpcData = (FrpcResponseData) data;

        if (frpcData.data.getInt("status") == STATUS_NOT_AUHTORIZED) {
            // peekAuthToken reads the cached token without contacting the authenticator;
            // invalidating it forces a new token on the next request.
            String token = mAccountManager.peekAuthToken(mAccount, mAuthorizationInfo.sznServiceId);
            mAccountManager.invalidateAuthToken(mAuthorizationInfo.accountType, token);
            throw new SznAuthorizationException(frpcData.data.getInt("status"), frpcData.data.getString("statusMessage"), null);
        }

        return data;
    }

}
