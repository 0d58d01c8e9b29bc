/*
 * A DataManagerException subtype taking a detail message and optionally a cause, with the default
 * recoverable, no-logout behaviour.
 */
package cz.pelsatra.android.backend.exception;

public class ResponseParseException extends DataManagerException {
    private static final long serialVersionUID = 7106132337621272266L;

    public ResponseParseException(String detailMessage) {
        super(detailMessage);
    }

    public ResponseParseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
