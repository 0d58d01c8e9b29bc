/*
 * Wraps JSON or anuc data failures, keeping the original cause.
 */
package cz.obrirel.auth.session.exception;

public class DataException extends Exception {
    public DataException(String message, Throwable cause) {
        super(message, cause);
    }

}
