/*
 * Adapts provideSessionLoader to the Factory interface, rejecting a null result. Each get creates
 * a new SessionLoader and injects it through the activity's component before returning it, so that
 * component must already exist.
 */
package cz.obrirel.auth.dimodule;

import cz.obrirel.auth.app.login.SessionLoader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityModule_ProvideSessionLoaderFactory implements Factory<SessionLoader> {
  private final ActivityModule module;

  public ActivityModule_ProvideSessionLoaderFactory(ActivityModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public SessionLoader get() {
    return Preconditions.checkNotNull(
        module.provideSessionLoader(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SessionLoader> create(ActivityModule module) {
    return new ActivityModule_ProvideSessionLoaderFactory(module);
  }
}
