/*
 * Session failure raised by throwException for any 5xx status code.
 */
package cz.obrirel.auth.session.exception;

public class InternalServerException extends SessionException {
    public InternalServerException(int code, String msg) {
        super(code, msg);
    }
}
