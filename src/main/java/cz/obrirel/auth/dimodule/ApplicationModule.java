/*
 * Binds IUserSessionProvider to RestUserSessionProvider; the static, unscoped method returns a new
 * one on each call.
 */
package cz.obrirel.auth.dimodule;

import cz.obrirel.auth.session.IUserSessionProvider;
import cz.obrirel.auth.session.RestUserSessionProvider;

import dagger.Provides;

@dagger.Module
public class ApplicationModule {
	@Provides
	public static IUserSessionProvider provideUserSessionProvider()
	{
		return new RestUserSessionProvider();
	}
}
