/*
 * Supplies one activity's graph from the activity given to the constructor. Context, the app-level
 * presenter and the LoaderManager are scoped, so one component keeps one of each. Presenters and
 * loaders are built anew on each request, then injected through the activity's own component,
 * which must already exist by then.
 */
package cz.obrirel.auth.dimodule;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import cz.obrirel.auth.SznAuthorizationInfo;
import cz.obrirel.auth.app.SznAccountActivity;
import cz.obrirel.auth.app.accountlist.loader.AccountListLoader;
import cz.obrirel.auth.app.accountlist.loader.AppAccountListLoader;
import cz.obrirel.auth.app.accountlist.loader.SharedAccountListLoader;
import cz.obrirel.auth.app.accountlist.presenter.AccountListPresenter;
import cz.obrirel.auth.app.accountlist.presenter.IAccountListPresenter;
import cz.obrirel.auth.app.login.SessionLoader;
import cz.obrirel.auth.app.login.presenter.ILoginPresenter;
import cz.obrirel.auth.app.login.presenter.LoginPresenter;
import cz.obrirel.auth.app.presenter.AccountAppPresenter;
import cz.obrirel.auth.app.presenter.IAccountAppPresenter;
import cz.obrirel.auth.session.IUserSessionProvider;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class ActivityModule {

	/**
	 * The activity every binding draws on: it is the Context, the source of the LoaderManager and
	 * the route back to the component for nested injection.
	 */
	private SznAccountActivity mActivity;

	public ActivityModule(SznAccountActivity activity) {
		mActivity = activity;
	}

	@Provides
	@Singleton
	public Context provideContext() {
		return mActivity;
	}

	@Provides
	@Singleton
	public IAccountAppPresenter provideAccountAppPresenter() {
		return new AccountAppPresenter(mActivity);
	}

	@Provides
	public ILoginPresenter provideLoginPresenter() {
		LoginPresenter presenter = new LoginPresenter();
		// Injecting through getActivityComponent requires the activity's component to be built
		// already; since this binding is unscoped, every request yields a new, freshly injected
		// presenter.
		mActivity.getActivityComponent().inject(presenter);
		return presenter;
	}

	@Provides
	public IAccountListPresenter providerAccountListPresenter() {
		AccountListPresenter presenter = new AccountListPresenter();
		mActivity.getActivityComponent().inject(presenter);
		return presenter;
	}

	@Provides
	public AccountListLoader provideAccountListLoader() {
		SznAuthorizationInfo authInfo = SznAuthorizationInfo.get(mActivity);
		// The useSharedAccounts flag read from the activity's authorization info picks the loader;
		// either kind gets the application context, not the activity.
		if (authInfo.useSharedAccounts) {
			return new SharedAccountListLoader(mActivity.getApplicationContext());
		} else {
			return new AppAccountListLoader(mActivity.getApplicationContext());
		}
	}

	@Provides
	@Singleton
	public LoaderManager provideLoaderManager() {
		return mActivity.getSupportLoaderManager();
	}

	@Provides
	public IUserSessionProvider provideUserSessionProvider() {
		// The session provider comes from an application-level component built here, whose module
		// binds it to a new RestUserSessionProvider, not from this module's graph.
		return DaggerApplicationComponent.create().userSessionProvider();
	}

	@Provides
	public SessionLoader provideSessionLoader() {
		SessionLoader loader =  new SessionLoader(mActivity.getApplicationContext());
		// Injection fills the loader's IUserSessionProvider via provideUserSessionProvider.
		mActivity.getActivityComponent().inject(loader);
		return loader;
	}
}
