/*
 * Wraps transport failures from the anuc client, keeping the cause.
 */
package cz.obrirel.auth.session.exception;

public class ConnectionException extends Exception {
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
