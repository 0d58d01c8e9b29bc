/*
 * Adapts provideAccountAppPresenter to the Factory interface, rejecting a null result. No caching
 * happens here: DaggerActivityComponent wraps this factory in ScopedProvider, so one presenter is
 * built per component.
 */
package cz.obrirel.auth.dimodule;

import cz.obrirel.auth.app.presenter.IAccountAppPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityModule_ProvideAccountAppPresenterFactory implements Factory<IAccountAppPresenter> {
  private final ActivityModule module;

  public ActivityModule_ProvideAccountAppPresenterFactory(ActivityModule module) {
    // Checked only when Java assertions are enabled; otherwise a null module fails at the first
    // get.
    assert module != null;
    this.module = module;
  }

  @Override
  public IAccountAppPresenter get() {
    return Preconditions.checkNotNull(
        module.provideAccountAppPresenter(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IAccountAppPresenter> create(ActivityModule module) {
    return new ActivityModule_ProvideAccountAppPresenterFactory(module);
  }
}
