/*
 * Loads account names through SznAccountCollector and caches them. The first start triggers
 * collection, and the listener copies each holder's name into an array and delivers it. Later
 * starts redeliver the cached array without collecting again.
 */
package cz.obrirel.auth.app.accountlist.loader;

import android.content.Context;

import cz.obrirel.auth.SznAccountCollector;

import java.util.List;

public class SharedAccountListLoader extends AccountListLoader {

    private String[] mAccountNames;

    public SharedAccountListLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        if(mAccountNames != null) {
            deliverResult(mAccountNames);
        } else {
            SznAccountCollector.loadAccounts(getContext(), new InternalAccountCollector());
        }
    }

    private class InternalAccountCollector
            implements SznAccountCollector.SznAccountCollectorListener {

        @Override
        public void onAccountsCollected(List<SznAccountCollector.SznAccountHolder> accounts) {
            // A new array is built on each callback, sized to that list and in the same order; an
            // empty list delivers a zero-length array.
            mAccountNames = new String[accounts.size()];
            for (int i = 0; i < mAccountNames.length; i++) {
                mAccountNames[i] = accounts.get(i).name;
            }

            deliverResult(mAccountNames);
        }
    }
}
