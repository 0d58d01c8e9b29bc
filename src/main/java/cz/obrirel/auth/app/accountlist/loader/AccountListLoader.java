/*
 * Abstract loader type for arrays of account names, giving injection one type to which a concrete
 * loader is bound.
 */
package cz.obrirel.auth.app.accountlist.loader;

import android.content.Context;
import android.support.v4.content.Loader;

public abstract class AccountListLoader extends Loader<String[]> {

    public AccountListLoader(Context context) {
        super(context);
    }
}
