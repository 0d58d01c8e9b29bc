/*
 * Session failure for codes 405 or 408, per throwException's mapping.
 */
package cz.obrirel.auth.session.exception;

public class BlockedUserException extends SessionException {
    public BlockedUserException(int code, String msg) {
        super(code, msg);
    }
}
