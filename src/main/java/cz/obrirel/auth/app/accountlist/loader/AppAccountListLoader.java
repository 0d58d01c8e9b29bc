package cz.obrirel.auth.app.accountlist.loader;

import android.accounts.Account;
import android.content.Context;

import cz.obrirel.auth.SznAuthorizationUtils;

/**
 * Lists the names of this app's own accounts, those of the type in the authenticator XML.
 */
public class AppAccountListLoader extends AccountListLoader {

    public AppAccountListLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        Account[] accounts = SznAuthorizationUtils.getAccounts(getContext());
        String[] accountNames = new String[accounts.length];
        for (int i = 0; i < accountNames.length; i++) {
            accountNames[i] = accounts[i].name;
        }

        deliverResult(accountNames);
    }
}
