/*
 * Wraps another connection wrapper and adds account-based session authorization to every request.
 * prepareConnection fetches the session token from AccountManager before delegating.
 * fillRequestHeaders then sends that token as a cookie along with a fixed User-Agent. A 403 status
 * invalidates the token, and a session cookie found in a response is stored as the account's new
 * token. Every other call is passed to the wrapped wrapper unchanged. prepareConnection must run
 * first, because fillRequestHeaders and checkHttpStatus read the mSession it sets.
 */
package cz.obrirel.auth.anuc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucPair;
import cz.obrirel.anuc.connectionwrapper.AbstractConnectionWrapper;
import cz.obrirel.anuc.exceptions.AnucConnectionException;
import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.auth.SznAuthorizationInfo;
import cz.obrirel.auth.SznUser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Trida slouzici k odchytu u ANUC, za ucelem zpracovani response autorizace z proxyServer
 */
public class AuthorizedConnectionWrapper extends AbstractConnectionWrapper {

    /**
     * Cookie name used both to send the session in requests and to read a renewed session from
     * responses.
     */
    static final String SESSION_COOKIE = "ds";
    /**
     * On this HTTP status the current session token is invalidated and the wrapped wrapper is not
     * consulted.
     */
    private static final int STATUS_NOT_AUHTORIZED = 403;

    private AccountManager mAccountManager;
    private String mSznServiceId;

    private Account mAccount;
    /**
     * Token fetched in prepareConnection and reused by fillRequestHeaders and checkHttpStatus for
     * the same request.
     */
    private String mSession;
    private SznAuthorizationInfo mAuthorizationInfo;
    /**
     * Receives every call that this class does not handle itself.
     */
    private AbstractConnectionWrapper mConnectionWrapper;
    /**
     * Konstruktor
     * @param sznServiceId
     * Autentizačni sluzba ktera bude pouzita.
     */
    public AuthorizedConnectionWrapper(Context context, Account account, String sznServiceId, AbstractConnectionWrapper connectionWrapper) {
        mAccount = account;
        mSznServiceId = sznServiceId;
        mConnectionWrapper = connectionWrapper;

        mAccountManager = AccountManager.get(context);
        mAuthorizationInfo = SznAuthorizationInfo.get(context);
    }

    public AuthorizedConnectionWrapper(Context context, SznUser account, String sznServiceId, AbstractConnectionWrapper connectionWrapper) {
        this(context, account.getAccount(), sznServiceId, connectionWrapper);
    }

    @Override
    public void setParams(AnucPair[] params) throws AnucDataException {
        mConnectionWrapper.setParams(params);
    }

    @Override
    public void setConfiguration(AnucConfig configuration) {
        mConnectionWrapper.setConfiguration(configuration);
    }

    @Override
    public HttpURLConnection prepareConnection(String url, String method, boolean sendData) throws AnucConnectionException {
        // Blocks on AccountManager and throws SznAuthorizationException if no token can be
        // obtained, so no connection is prepared in that case.
        mSession = getSessionId(mAccount);
        HttpURLConnection connection = mConnectionWrapper.prepareConnection(url, method, sendData);
        return connection;
    }

    @Override
    public void fillRequestHeaders(Map<String, String> headers, Map<String, String> cookies) {
        // The User-Agent is put before delegating, so the wrapped wrapper can still replace it.
        // The session cookie is put after delegating, so it replaces any cookie of the same name.
        headers.put("User-Agent", AnucAuthorizationConfig.getAuthorizedUserAgent());
        mConnectionWrapper.fillRequestHeaders(headers, cookies);
        cookies.put(SESSION_COOKIE, mSession);
    }

    @Override
    public void flush(OutputStream output) throws IOException, AnucDataException {
        mConnectionWrapper.flush(output);
    }

    @Override
    public boolean checkHttpStatus(int httpStatus, String statusMessage) {
        boolean result;

        if (httpStatus == STATUS_NOT_AUHTORIZED) {

            // Invalidating drops the cached token, so the next blockingGetAuthToken asks the
            // authenticator for a new one. Returning false reports the status as a failure.
            mAccountManager.invalidateAuthToken(mAuthorizationInfo.accountType, mSession);
            result = false;
        } else {
            result = mConnectionWrapper.checkHttpStatus(httpStatus, statusMessage);
        }

        return result;
    }

    @Override
    public boolean checkContentType(String contentType) {
        return mConnectionWrapper.checkContentType(contentType);
    }

    @Override
    public boolean checkResponseHeaders(Map<String, List<String>> headers, Map<String, String> cookies) {
        // A session cookie in the response carries a renewed session; storing it under
        // mSznServiceId lets the next prepareConnection send it.
        String newAuthToken = cookies.get(SESSION_COOKIE);

        if (newAuthToken != null) {
            mAccountManager.setAuthToken(mAccount, mSznServiceId, newAuthToken);
        }
        return mConnectionWrapper.checkResponseHeaders(headers, cookies);
    }


    /**
     * Pokusí se získat autentizační token
     * @return Session token
     * @throws SznAuthorizationException v případě selhání
     */
    private String getSessionId(Account account) throws SznAuthorizationException {
        String session = null;
        try {
            // The false flag means no notification is shown on failure; the call blocks and must
            // not run on the main thread.
            session = mAccountManager.blockingGetAuthToken(account, mSznServiceId, false);
        } catch (OperationCanceledException e) {
            // All three failures map to code 500 with the exception text, and the original
            // exception is kept as the cause.
            throw new SznAuthorizationException(500, e.toString(), e);
        } catch (AuthenticatorException e) {
            throw new SznAuthorizationException(500, e.toString(), e);
        } catch (IOException e) {
            throw new SznAuthorizationException(500, e.toString(), e);
        }
        return session;
    }


}
