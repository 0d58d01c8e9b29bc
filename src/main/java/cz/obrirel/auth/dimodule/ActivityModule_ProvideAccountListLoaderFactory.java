/*
 * Adapts provideAccountListLoader to the Factory interface, rejecting a null result. The binding
 * is unscoped, so every get builds a new loader, shared-account or app-account depending on the
 * authorization settings at that moment.
 */
package cz.obrirel.auth.dimodule;

import cz.obrirel.auth.app.accountlist.loader.AccountListLoader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityModule_ProvideAccountListLoaderFactory implements Factory<AccountListLoader> {
  private final ActivityModule module;

  public ActivityModule_ProvideAccountListLoaderFactory(ActivityModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public AccountListLoader get() {
    return Preconditions.checkNotNull(
        module.provideAccountListLoader(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AccountListLoader> create(ActivityModule module) {
    return new ActivityModule_ProvideAccountListLoaderFactory(module);
  }
}
