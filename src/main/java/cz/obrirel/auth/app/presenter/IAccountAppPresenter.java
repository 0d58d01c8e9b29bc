/*
 * Operations other presenters use to switch screens and to hand over a logged-in session.
 */
package cz.obrirel.auth.app.presenter;

import cz.obrirel.auth.app.IPresenter;
import cz.obrirel.auth.session.UserSession;

public interface IAccountAppPresenter extends IPresenter {
        void showLoginScreen(String username, boolean clearStack);
        void showAccountList(boolean clearStack);
        void setUserSession(UserSession userSession);
}
