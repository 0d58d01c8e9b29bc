/*
 * Adapts providerAccountListPresenter to the Factory interface, rejecting a null result. Each get
 * returns a new AccountListPresenter that the module has already injected through the activity's
 * component, so it arrives with its Context, LoaderManager and loader set.
 */
package cz.obrirel.auth.dimodule;

import cz.obrirel.auth.app.accountlist.presenter.IAccountListPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityModule_ProviderAccountListPresenterFactory implements Factory<IAccountListPresenter> {
  private final ActivityModule module;

  public ActivityModule_ProviderAccountListPresenterFactory(ActivityModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public IAccountListPresenter get() {
    return Preconditions.checkNotNull(
        module.providerAccountListPresenter(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IAccountListPresenter> create(ActivityModule module) {
    return new ActivityModule_ProviderAccountListPresenterFactory(module);
  }
}
