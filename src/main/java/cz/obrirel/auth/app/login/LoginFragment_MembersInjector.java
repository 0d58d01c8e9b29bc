package cz.obrirel.auth.app.login;

import cz.obrirel.auth.app.login.presenter.ILoginPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the package-private field LoginFragment.mPresenter, so this class must stay in the same
 * package.
 */
public final class LoginFragment_MembersInjector implements MembersInjector<LoginFragment> {
  private final Provider<ILoginPresenter> mPresenterProvider;

  public LoginFragment_MembersInjector(Provider<ILoginPresenter> mPresenterProvider) {
    assert mPresenterProvider != null;
    this.mPresenterProvider = mPresenterProvider;
  }

  public static MembersInjector<LoginFragment> create(Provider<ILoginPresenter> mPresenterProvider) {
      return new LoginFragment_MembersInjector(mPresenterProvider);
  }

  @Override
  public void injectMembers(LoginFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mPresenter = mPresenterProvider.get();
  }
}
