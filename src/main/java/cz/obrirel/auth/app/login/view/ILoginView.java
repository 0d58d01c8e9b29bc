/*
 * View contract for the login screen: progress, one message per error case, title, footer text and
 * username pre-fill, all driven by the login presenter.
 */
package cz.obrirel.auth.app.login.view;

import cz.obrirel.auth.app.IView;

public interface ILoginView extends IView {
        void showProgress();
        void hideProgress();
        void hideErrorMessage();

        void showWrongEmailOrPassword();
        void showAccountBlocked();
        void showNoConnection();
        void showNoEmailAndPassword();
        void showNoEmail();
        void showNoPassword();
        void showBadEmail();

        void setFooterLinks(String text);
        /**
         * Takes a string resource id rather than ready text.
         */
        void showErrorMessageFromRes(int strId);
        void showErrorMessage(String message);
        void setTitle(String title);
        void preFillUsername(String username);
}
