/*
 * Sets SznAccountActivity's mPresenter field from a provider. injectMembers throws on a null
 * activity, and each injection asks the provider for a presenter, so whether presenters are shared
 * depends on the provider.
 */
package cz.obrirel.auth.app;

import cz.obrirel.auth.app.presenter.IAccountAppPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SznAccountActivity_MembersInjector implements MembersInjector<SznAccountActivity> {
  private final Provider<IAccountAppPresenter> mPresenterProvider;

  public SznAccountActivity_MembersInjector(Provider<IAccountAppPresenter> mPresenterProvider) {
    // Checked only when assertions are enabled.
    assert mPresenterProvider != null;
    this.mPresenterProvider = mPresenterProvider;
  }

  public static MembersInjector<SznAccountActivity> create(Provider<IAccountAppPresenter> mPresenterProvider) {
      return new SznAccountActivity_MembersInjector(mPresenterProvider);
  }

  @Override
  public void injectMembers(SznAccountActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Works because mPresenter has package access and this class is in the same package.
    instance.mPresenter = mPresenterProvider.get();
  }

  public static void injectMPresenter(SznAccountActivity instance, Provider<IAccountAppPresenter> mPresenterProvider) {
    instance.mPresenter = mPresenterProvider.get();
  }
}
