/*
 * Contract for a presenter that accepts login requests with user credentials.
 */
package cz.obrirel.auth.app.login.presenter;

import cz.obrirel.auth.app.IPresenter;

public interface ILoginPresenter extends IPresenter {

	public void requestLogin(String user, String password);
}
