/*
 * Dagger members injector that sets SessionLoader's session provider field, either in
 * injectMembers or through the static single-field method, writing the package-private field
 * directly from the same package.
 */
package cz.obrirel.auth.app.login;

import cz.obrirel.auth.session.IUserSessionProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Generated member injector for non-constructor injected objects with Dagger
 */
public final class SessionLoader_MembersInjector implements MembersInjector<SessionLoader> {
  private final Provider<IUserSessionProvider> mUserSessionProvider;

  public SessionLoader_MembersInjector(Provider<IUserSessionProvider> mUserSessionProvider) {  
    // Checked only when assertions are enabled; a null provider otherwise fails on its first
    // get().
    assert mUserSessionProvider != null;
    this.mUserSessionProvider = mUserSessionProvider;
  }

  public static MembersInjector<SessionLoader> create(Provider<IUserSessionProvider> mUserSessionProvider) {  
      return new SessionLoader_MembersInjector(mUserSessionProvider);
  }

  @Override
  public void injectMembers(SessionLoader instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }  
    // Calls get() once per injection, so whether loaders share one session provider depends on how
    // the provider is bound.
    instance.mUserSessionProvider = mUserSessionProvider.get();
  }

  public static void injectMUserSessionProvider(SessionLoader instance, Provider<IUserSessionProvider> mUserSessionProvider) {  
    instance.mUserSessionProvider = mUserSessionProvider.get();
  }
}
