/*
 * Fills the four injected fields of a LoginPresenter from providers, calling each provider's get()
 * at injection time. injectMembers sets all of them at once, while the static helpers set one
 * field each.
 */
package cz.obrirel.auth.app.login.presenter;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import cz.obrirel.auth.app.login.SessionLoader;
import cz.obrirel.auth.app.presenter.IAccountAppPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoginPresenter_MembersInjector implements MembersInjector<LoginPresenter> {
  private final Provider<Context> mContextProvider;

  private final Provider<IAccountAppPresenter> mAppPresenterProvider;

  private final Provider<LoaderManager> mLoaderManagerProvider;

  private final Provider<SessionLoader> mSessionLoaderProvider;

  /**
   * Keeps the providers rather than their values, so objects are obtained on each injection.
   */
  public LoginPresenter_MembersInjector(
      Provider<Context> mContextProvider,
      Provider<IAccountAppPresenter> mAppPresenterProvider,
      Provider<LoaderManager> mLoaderManagerProvider,
      Provider<SessionLoader> mSessionLoaderProvider) {  
    // These checks only run when Java assertions are enabled.
    assert mContextProvider != null;
    this.mContextProvider = mContextProvider;
    assert mAppPresenterProvider != null;
    this.mAppPresenterProvider = mAppPresenterProvider;
    assert mLoaderManagerProvider != null;
    this.mLoaderManagerProvider = mLoaderManagerProvider;
    assert mSessionLoaderProvider != null;
    this.mSessionLoaderProvider = mSessionLoaderProvider;
  }

  /**
   * Static factory that only forwards to the constructor.
   */
  public static MembersInjector<LoginPresenter> create(
      Provider<Context> mContextProvider,
      Provider<IAccountAppPresenter> mAppPresenterProvider,
      Provider<LoaderManager> mLoaderManagerProvider,
      Provider<SessionLoader> mSessionLoaderProvider) {  
      return new LoginPresenter_MembersInjector(
          mContextProvider,
          mAppPresenterProvider,
          mLoaderManagerProvider,
          mSessionLoaderProvider);
  }

  @Override
  public void injectMembers(LoginPresenter instance) {
    // A null target is rejected up front with a descriptive NullPointerException instead of
    // failing on the first field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each provider is queried on every call, so two injected presenters may get distinct or
    // shared instances depending on the provider's scope.
    instance.mContext = mContextProvider.get();
    instance.mAppPresenter = mAppPresenterProvider.get();
    instance.mLoaderManager = mLoaderManagerProvider.get();
    instance.mSessionLoader = mSessionLoaderProvider.get();
  }

  /**
   * Sets just mContext; the helpers below follow the same pattern for their own field.
   */
  public static void injectMContext(LoginPresenter instance, Provider<Context> mContextProvider) {
    instance.mContext = mContextProvider.get();
  }

  public static void injectMAppPresenter(LoginPresenter instance,
      Provider<IAccountAppPresenter> mAppPresenterProvider) {
    instance.mAppPresenter = mAppPresenterProvider.get();
  }

  public static void injectMLoaderManager(LoginPresenter instance,
      Provider<LoaderManager> mLoaderManagerProvider) {
    instance.mLoaderManager = mLoaderManagerProvider.get();
  }

  public static void injectMSessionLoader(LoginPresenter instance,
      Provider<SessionLoader> mSessionLoaderProvider) {
    instance.mSessionLoader = mSessionLoaderProvider.get();
  }
}
