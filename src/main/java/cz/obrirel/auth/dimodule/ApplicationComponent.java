/*
 * Exposes the application-level IUserSessionProvider binding built from ApplicationModule.
 */
package cz.obrirel.auth.dimodule;

import cz.obrirel.auth.session.IUserSessionProvider;

import dagger.Component;

import javax.inject.Singleton;

@Component(modules ={ApplicationModule.class})
@Singleton
public interface ApplicationComponent {
	IUserSessionProvider userSessionProvider();
}
