/*
 * Declares the injection entry points of one activity's object graph: each inject method fills the
 * passed object's fields from ActivityModule bindings. The Singleton scope lets scoped bindings be
 * shared for the life of one component instance.
 */
package cz.obrirel.auth.dimodule;

import cz.obrirel.auth.app.SznAccountActivity;
import cz.obrirel.auth.app.accountlist.AccountListFragment;
import cz.obrirel.auth.app.accountlist.presenter.AccountListPresenter;
import cz.obrirel.auth.app.login.LoginFragment;
import cz.obrirel.auth.app.login.SessionLoader;
import cz.obrirel.auth.app.login.presenter.LoginPresenter;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {ActivityModule.class})
public interface ActivityComponent {
  void inject(SznAccountActivity sznAccountActivity);
  void inject(LoginFragment loginFragment);
  void inject(LoginPresenter presenter);
  void inject(AccountListFragment accountListFragment);
  void inject(AccountListPresenter accountListPresenter);
  void inject(SessionLoader sessionLoader);
}
