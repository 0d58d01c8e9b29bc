/*
 * Dagger members injector for AccountListPresenter. It holds one provider per injected field, and
 * injectMembers assigns the context, app presenter, loader manager and account list loader in that
 * order. The static inject methods set one field each and can be called apart from a full
 * injection. It writes the presenter's package-private fields directly, so those fields must stay
 * non-private and both classes must share a package.
 */
package cz.obrirel.auth.app.accountlist.presenter;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import cz.obrirel.auth.app.accountlist.loader.AccountListLoader;
import cz.obrirel.auth.app.presenter.IAccountAppPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Generated member injector for non-constructor injected objects with Dagger
 */
public final class AccountListPresenter_MembersInjector implements MembersInjector<AccountListPresenter> {
  private final Provider<Context> mContextProvider;

  private final Provider<IAccountAppPresenter> mAppPresenterProvider;

  private final Provider<LoaderManager> mLoaderManagerProvider;

  private final Provider<AccountListLoader> mAccountListLoaderProvider;

  /**
   * Each provider is checked by assert only when assertions are enabled; otherwise a null provider
   * is stored and throws a NullPointerException on its first get().
   */
  public AccountListPresenter_MembersInjector(Provider<Context> mContextProvider, Provider<IAccountAppPresenter> mAppPresenterProvider, Provider<LoaderManager> mLoaderManagerProvider, Provider<AccountListLoader> mAccountListLoaderProvider) {  
    assert mContextProvider != null;
    this.mContextProvider = mContextProvider;
    assert mAppPresenterProvider != null;
    this.mAppPresenterProvider = mAppPresenterProvider;
    assert mLoaderManagerProvider != null;
    this.mLoaderManagerProvider = mLoaderManagerProvider;
    assert mAccountListLoaderProvider != null;
    this.mAccountListLoaderProvider = mAccountListLoaderProvider;
  }

  public static MembersInjector<AccountListPresenter> create(Provider<Context> mContextProvider, Provider<IAccountAppPresenter> mAppPresenterProvider, Provider<LoaderManager> mLoaderManagerProvider, Provider<AccountListLoader> mAccountListLoaderProvider) {  
      return new AccountListPresenter_MembersInjector(mContextProvider, mAppPresenterProvider, mLoaderManagerProvider, mAccountListLoaderProvider);
  }

  @Override
  public void injectMembers(AccountListPresenter instance) {  
    // A null instance is rejected before any provider's get() is called, so a failed injection
    // consults no provider.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }  
    instance.mContext = mContextProvider.get();
    instance.mAppPresenter = mAppPresenterProvider.get();
    instance.mLoaderManager = mLoaderManagerProvider.get();
    instance.mAccountListLoader = mAccountListLoaderProvider.get();
  }

  /**
   * Unlike injectMembers, the single-field methods do not check the instance for null; a null
   * instance fails on the field write itself.
   */
  public static void injectMContext(AccountListPresenter instance, Provider<Context> mContextProvider) {  
    instance.mContext = mContextProvider.get();
  }

  public static void injectMAppPresenter(AccountListPresenter instance, Provider<IAccountAppPresenter> mAppPresenterProvider) {  
    instance.mAppPresenter = mAppPresenterProvider.get();
  }

  public static void injectMLoaderManager(AccountListPresenter instance, Provider<LoaderManager> mLoaderManagerProvider) {  
    instance.mLoaderManager = mLoaderManagerProvider.get();
  }

  public static void injectMAccountListLoader(AccountListPresenter instance, Provider<AccountListLoader> mAccountListLoaderProvider) {  
    instance.mAccountListLoader = mAccountListLoaderProvider.get();
  }
}
