/*
 * Lets the presenter hand the list screen the account names it should display.
 */
package cz.obrirel.auth.app.accountlist.view;

import cz.obrirel.auth.app.IView;

public interface IAccountListView extends IView {

    void showAccounts(String[] accountName);

}
