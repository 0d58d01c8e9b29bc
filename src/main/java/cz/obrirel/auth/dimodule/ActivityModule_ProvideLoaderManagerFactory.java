/*
 * Adapts provideLoaderManager to the Factory interface, rejecting a null result.
 * DaggerActivityComponent wraps it in ScopedProvider, so every injected presenter of one component
 * gets the same LoaderManager.
 */
package cz.obrirel.auth.dimodule;

import android.support.v4.app.LoaderManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityModule_ProvideLoaderManagerFactory implements Factory<LoaderManager> {
  private final ActivityModule module;

  public ActivityModule_ProvideLoaderManagerFactory(ActivityModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public LoaderManager get() {
    return Preconditions.checkNotNull(
        module.provideLoaderManager(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LoaderManager> create(ActivityModule module) {
    return new ActivityModule_ProvideLoaderManagerFactory(module);
  }
}
