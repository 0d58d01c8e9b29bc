/*
 * A DataManagerException subtype that adds nothing and keeps its recovery defaults.
 */
package cz.pelsatra.android.backend.exception;

public class AuthorizationException extends DataManagerException {
}
