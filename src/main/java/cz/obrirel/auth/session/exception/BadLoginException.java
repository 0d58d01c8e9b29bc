/*
 * Session failure for a rejected login: codes 401, 402 or 404.
 */
package cz.obrirel.auth.session.exception;

public class BadLoginException extends SessionException {
    public BadLoginException(int code, String msg) {
        super(code, msg);
    }
}
