/*
 * Exposes the static ApplicationModule binding as a Factory. Since it needs no module instance,
 * one enum constant serves every caller. Each get still returns a fresh provider and rejects null.
 */
package cz.obrirel.auth.dimodule;

import cz.obrirel.auth.session.IUserSessionProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public enum ApplicationModule_ProvideUserSessionProviderFactory implements Factory<IUserSessionProvider> {
  INSTANCE;

  @Override
  public IUserSessionProvider get() {
    return Preconditions.checkNotNull(
        ApplicationModule.provideUserSessionProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IUserSessionProvider> create() {
    return INSTANCE;
  }
}
