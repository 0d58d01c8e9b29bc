/*
 * Session failure for any code throwException maps to no other type.
 */
package cz.obrirel.auth.session.exception;

public class UnknownSessionException extends SessionException {
    public UnknownSessionException(int code, String msg) {
        super(code, msg);
    }
}
