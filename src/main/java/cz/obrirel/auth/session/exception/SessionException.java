/*
 * Base of coded session failures; status 401 with message "x" gives detail "401 - x".
 */
package cz.obrirel.auth.session.exception;

public class SessionException extends Exception {
    public final int status;

    public final String message;

    public SessionException(int status, String message) {
        super(status+" - "+message);
        this.status = status;
        this.message = message;
    }
}
