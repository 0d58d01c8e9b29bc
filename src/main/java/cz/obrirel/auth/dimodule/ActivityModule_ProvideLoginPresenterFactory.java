package cz.obrirel.auth.dimodule;

import cz.obrirel.auth.app.login.presenter.ILoginPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Unscoped: each get() builds a new login presenter injected through the activity's component.
 */
public final class ActivityModule_ProvideLoginPresenterFactory implements Factory<ILoginPresenter> {
  private final ActivityModule module;

  public ActivityModule_ProvideLoginPresenterFactory(ActivityModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public ILoginPresenter get() {
    return Preconditions.checkNotNull(
        module.provideLoginPresenter(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ILoginPresenter> create(ActivityModule module) {
    return new ActivityModule_ProvideLoginPresenterFactory(module);
  }
}
