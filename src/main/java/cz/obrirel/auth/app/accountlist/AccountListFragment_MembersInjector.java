/*
 * Dagger members injector that sets AccountListFragment's presenter field from a provider, either
 * in injectMembers or through the static single-field method. It writes the package-private field
 * directly, so it must share the fragment's package.
 */
package cz.obrirel.auth.app.accountlist;

import cz.obrirel.auth.app.accountlist.presenter.IAccountListPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Generated member injector for fragments injected with Dagger
 */
public final class AccountListFragment_MembersInjector implements MembersInjector<AccountListFragment> {
  private final Provider<IAccountListPresenter> mPresenterProvider;

  public AccountListFragment_MembersInjector(Provider<IAccountListPresenter> mPresenterProvider) {  
    // The assert only runs when assertions are enabled; otherwise a null provider is stored and
    // throws a NullPointerException on the first get().
    assert mPresenterProvider != null;
    this.mPresenterProvider = mPresenterProvider;
  }

  public static MembersInjector<AccountListFragment> create(Provider<IAccountListPresenter> mPresenterProvider) {  
      return new AccountListFragment_MembersInjector(mPresenterProvider);
  }

  @Override
  public void injectMembers(AccountListFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }  
    // Calls get() once per injection, so each fragment gets whatever instance the provider returns
    // at that moment.
    instance.mPresenter = mPresenterProvider.get();
  }

  public static void injectMPresenter(AccountListFragment instance, Provider<IAccountListPresenter> mPresenterProvider) {  
    instance.mPresenter = mPresenterProvider.get();
  }
}
