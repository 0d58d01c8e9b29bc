/*
 * Actions the account list view triggers: picking an existing account or starting a new one.
 */
package cz.obrirel.auth.app.accountlist.presenter;

import cz.obrirel.auth.app.IPresenter;

public interface IAccountListPresenter extends IPresenter {

    void selectAccount(String account);

    void createNewAccount();

}
