/*
 * Holds a status code, status message and method name, with newInstance choosing the subtype from
 * them. getMessage and toString both return a multi-line text built once in the constructor, not
 * the "code: message" string passed to the superclass.
 */
package cz.pelsatra.android.backend.exception;

import cz.pelsatra.android.backend.request.AnucStructWrapper;
import cz.pelsatra.android.backend.request.Parser;
import cz.pelsatra.android.domain.Ban;
import cz.obrirel.anuc.AnucStruct;

import java.util.List;

public class WrongStatusException extends DataManagerException {
    private static final long serialVersionUID = 8324518982822272460L;
    private int statusCode;
    private String statusMessage;
    private String method;
    /**
     * Filled only in the constructor; getMessage returns its text.
     */
    private StringBuilder message = new StringBuilder();

    protected WrongStatusException(int statusCode, String statusMessage, String method) {
        super(statusCode + ": " + statusMessage);

        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.method = method;

        // The branches differ only in the last header line: -506 gets "RPC Method:", any other
        // code "RPC Methods:".
        if (statusCode == -506) {
            message.append(String.format("Method : %s\n", method));
            // super.getMessage() returns the "code: message" detail, e.g. "500: error", because
            // this class overrides getMessage itself.
            message.append(String.format("Original exception : %s\n", super.getMessage()));
            message.append("RPC Method:\n");
        } else {
            message.append(String.format("Method : %s\n", method));
            message.append(String.format("Original exception : %s\n", super.getMessage()));
            message.append("RPC Methods:\n");
        }
    }

    /**
     * The profile test runs first and needs both code 403 and an exact, case-sensitive message;
     * "banned-user" matches for any code and reads active_bans from data. Example: (403,
     * "banned-user") fails the first test and becomes a UserBannedException.
     */
    public static WrongStatusException newInstance(AnucStruct data, int statusCode, String statusMessage, String method) {
        WrongStatusException e;
        if (statusCode == 403 && "My user profile not valid.".equals(statusMessage)) {
            e = new ProfileNotValidException(statusCode, statusMessage, method);
        } else if ("banned-user".equals(statusMessage)) {
            List<Ban> bans = Parser.parseBans(AnucStructWrapper.valueOf(data).getFrpcArray("active_bans"));
            e = new UserBannedException(statusCode, statusMessage, method, bans);
        } else {
            e = new WrongStatusException(statusCode, statusMessage, method);
        }
        return e;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        // Returns a lower-cased copy and keeps null as null; newInstance compares the raw value
        // instead.
        return statusMessage == null ? null : statusMessage.toLowerCase();
    }

    public String getMethod() {
        return method;
    }

    /**
     * Suitable for log
     */
    @Override
    public String getMessage() {
        return message.toString();
    }

    /**
     * Suitable for display or log
     */
    @Override
    public String toString() {
        return getMessage();
    }

    @Override
    public boolean isRecoverPossible() {
        // Example: code 420 with method "relation.pair.request" gives false; 420 with any other
        // method falls back to the inherited answer.
        return statusCode == 420 && "relation.pair.request".equals(method)
                ? false : super.isRecoverPossible();
    }
}
