/*
 * Implements ActivityComponent by wiring ActivityModule's bindings into providers and members
 * injectors once, at construction. Callers use builder(), set an ActivityModule, then build(); the
 * constructor runs initialize, which creates every provider and injector from that module. Each
 * inject method delegates to its injector, which pulls values from the providers on demand.
 * Context, IAccountAppPresenter and LoaderManager are cached per component instance, while
 * presenters and loaders are created anew on each request.
 */
package cz.obrirel.auth.dimodule;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import cz.obrirel.auth.app.SznAccountActivity;
import cz.obrirel.auth.app.SznAccountActivity_MembersInjector;
import cz.obrirel.auth.app.accountlist.AccountListFragment;
import cz.obrirel.auth.app.accountlist.AccountListFragment_MembersInjector;
import cz.obrirel.auth.app.accountlist.loader.AccountListLoader;
import cz.obrirel.auth.app.accountlist.presenter.AccountListPresenter;
import cz.obrirel.auth.app.accountlist.presenter.AccountListPresenter_MembersInjector;
import cz.obrirel.auth.app.accountlist.presenter.IAccountListPresenter;
import cz.obrirel.auth.app.login.LoginFragment;
import cz.obrirel.auth.app.login.LoginFragment_MembersInjector;
import cz.obrirel.auth.app.login.SessionLoader;
import cz.obrirel.auth.app.login.SessionLoader_MembersInjector;
import cz.obrirel.auth.app.login.presenter.ILoginPresenter;
import cz.obrirel.auth.app.login.presenter.LoginPresenter;
import cz.obrirel.auth.app.login.presenter.LoginPresenter_MembersInjector;
import cz.obrirel.auth.app.presenter.IAccountAppPresenter;
import cz.obrirel.auth.session.IUserSessionProvider;

import dagger.MembersInjector;
import dagger.internal.Preconditions;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerActivityComponent implements ActivityComponent {
  /**
   * Wrapped in ScopedProvider, so the activity and both presenters share one IAccountAppPresenter
   * per component.
   */
  private Provider<IAccountAppPresenter> provideAccountAppPresenterProvider;
  private MembersInjector<SznAccountActivity> sznAccountActivityMembersInjector;
  private Provider<ILoginPresenter> provideLoginPresenterProvider;
  private MembersInjector<LoginFragment> loginFragmentMembersInjector;
  private Provider<Context> provideContextProvider;
  private Provider<LoaderManager> provideLoaderManagerProvider;
  private Provider<SessionLoader> provideSessionLoaderProvider;
  private MembersInjector<LoginPresenter> loginPresenterMembersInjector;
  private Provider<IAccountListPresenter> providerAccountListPresenterProvider;
  private MembersInjector<AccountListFragment> accountListFragmentMembersInjector;
  private Provider<AccountListLoader> provideAccountListLoaderProvider;
  private MembersInjector<AccountListPresenter> accountListPresenterMembersInjector;
  private Provider<IUserSessionProvider> provideUserSessionProvider;
  private MembersInjector<SessionLoader> sessionLoaderMembersInjector;

  private DaggerActivityComponent(Builder builder) {  
    // Active only with assertions enabled; build already refuses a missing module.
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  private void initialize(final Builder builder) {  
    // Order matters: each provider field must be assigned before the injector that takes it is
    // created, because injectors receive the provider objects right here; moving a provider below
    // its user would hand that injector null.
    this.provideAccountAppPresenterProvider = ScopedProvider.create(ActivityModule_ProvideAccountAppPresenterFactory.create(builder.activityModule));
    this.sznAccountActivityMembersInjector = SznAccountActivity_MembersInjector.create(provideAccountAppPresenterProvider);
    this.provideLoginPresenterProvider = ActivityModule_ProvideLoginPresenterFactory.create(builder.activityModule);
    this.loginFragmentMembersInjector = LoginFragment_MembersInjector.create(provideLoginPresenterProvider);
    // Context and LoaderManager are scoped too: the first get calls the module, later gets return
    // that same object for this component's lifetime.
    this.provideContextProvider = ScopedProvider.create(ActivityModule_ProvideContextFactory.create(builder.activityModule));
    this.provideLoaderManagerProvider = ScopedProvider.create(ActivityModule_ProvideLoaderManagerFactory.create(builder.activityModule));
    // Unscoped: each LoginPresenter injection gets a new SessionLoader, itself injected through
    // the activity's component.
    this.provideSessionLoaderProvider = ActivityModule_ProvideSessionLoaderFactory.create(builder.activityModule);
    // Both presenter injectors share the same Context, app presenter and LoaderManager providers,
    // so they see identical scoped instances.
    this.loginPresenterMembersInjector = LoginPresenter_MembersInjector.create(provideContextProvider, provideAccountAppPresenterProvider, provideLoaderManagerProvider, provideSessionLoaderProvider);
    this.providerAccountListPresenterProvider = ActivityModule_ProviderAccountListPresenterFactory.create(builder.activityModule);
    this.accountListFragmentMembersInjector = AccountListFragment_MembersInjector.create(providerAccountListPresenterProvider);
    this.provideAccountListLoaderProvider = ActivityModule_ProvideAccountListLoaderFactory.create(builder.activityModule);
    this.accountListPresenterMembersInjector = AccountListPresenter_MembersInjector.create(provideContextProvider, provideAccountAppPresenterProvider, provideLoaderManagerProvider, provideAccountListLoaderProvider);
    // Each SessionLoader injection calls the module again, which reaches the application-level
    // graph for the provider.
    this.provideUserSessionProvider = ActivityModule_ProvideUserSessionProviderFactory.create(builder.activityModule);
    this.sessionLoaderMembersInjector = SessionLoader_MembersInjector.create(provideUserSessionProvider);
  }

  @Override
  public void inject(SznAccountActivity sznAccountActivity) {  
    sznAccountActivityMembersInjector.injectMembers(sznAccountActivity);
  }

  @Override
  public void inject(LoginFragment loginFragment) {  
    loginFragmentMembersInjector.injectMembers(loginFragment);
  }

  @Override
  public void inject(LoginPresenter presenter) {  
    // ActivityModule calls this on every new LoginPresenter; filling it asks
    // provideSessionLoaderProvider, which creates and injects a SessionLoader in turn, so one
    // LoginFragment injection chains three injections.
    loginPresenterMembersInjector.injectMembers(presenter);
  }

  @Override
  public void inject(AccountListFragment accountListFragment) {  
    accountListFragmentMembersInjector.injectMembers(accountListFragment);
  }

  @Override
  public void inject(AccountListPresenter accountListPresenter) {  
    // Filling the presenter asks the account list loader provider, so each call gets a newly
    // chosen loader.
    accountListPresenterMembersInjector.injectMembers(accountListPresenter);
  }

  @Override
  public void inject(SessionLoader sessionLoader) {  
    sessionLoaderMembersInjector.injectMembers(sessionLoader);
  }

  /**
   * Collects the one required module; build throws IllegalStateException if activityModule was
   * never set, and activityModule rejects null immediately.
   */
  public static final class Builder {
    private ActivityModule activityModule;
  
    private Builder() {  
    }
  
    public ActivityComponent build() {  
      if (activityModule == null) {
        throw new IllegalStateException(ActivityModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerActivityComponent(this);
    }
  
    public Builder activityModule(ActivityModule activityModule) {  
      // Setting it again replaces the earlier module; build uses only the last one.
      this.activityModule = Preconditions.checkNotNull(activityModule);
      return this;
    }
  }
}
