/*
 * Adapts provideUserSessionProvider to the Factory interface, rejecting a null result. Each get
 * asks the module again, which reaches into a newly built application-level component, so
 * SessionLoader injections do not share one provider through this factory.
 */
package cz.obrirel.auth.dimodule;

import cz.obrirel.auth.session.IUserSessionProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityModule_ProvideUserSessionProviderFactory implements Factory<IUserSessionProvider> {
  private final ActivityModule module;

  public ActivityModule_ProvideUserSessionProviderFactory(ActivityModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public IUserSessionProvider get() {
    return Preconditions.checkNotNull(
        module.provideUserSessionProvider(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IUserSessionProvider> create(ActivityModule module) {
    return new ActivityModule_ProvideUserSessionProviderFactory(module);
  }
}
