/*
 * Turns a login, domain, MD5 password hash and service identifier into a UserSession, or fails
 * with a session, data or connection exception.
 */
package cz.obrirel.auth.session;

import cz.obrirel.auth.session.exception.ConnectionException;
import cz.obrirel.auth.session.exception.DataException;
import cz.obrirel.auth.session.exception.SessionException;

public interface IUserSessionProvider {

    UserSession obtainUserSession(String username, String domain, String passwordMd5, String serviceID) throws SessionException, DataException, ConnectionException;

}
