/*
 * The WrongStatusException subtype that newInstance picks for status 403 with the exact message
 * "My user profile not valid.".
 */
package cz.pelsatra.android.backend.exception;

public class ProfileNotValidException extends WrongStatusException {
    public ProfileNotValidException(int statusCode, String statusMessage, String method) {
        super(statusCode, statusMessage, method);
    }
}
