/*
 * A DataManagerException built only from a detail message, keeping the recoverable, no-logout
 * defaults.
 */
package cz.pelsatra.android.backend.exception;

public class NetworkException extends DataManagerException {
    private static final long serialVersionUID = -7265216538673381437L;

    public NetworkException(String detailMessage) {
        super(detailMessage);
    }
}
