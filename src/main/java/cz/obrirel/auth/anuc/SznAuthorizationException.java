package cz.obrirel.auth.anuc;

import cz.obrirel.anuc.exceptions.AnucConnectionException;

/**
 * Class representing exception appearing during communication with proxy server with not being authorized.
 */
public class SznAuthorizationException extends AnucConnectionException {
    private static final long serialVersionUID = 1390919064037924892L;
    /**
     * Status code.
     */
    public final int errorCode;
    /**
     * Description of authorization error.
     */
    public final String errorMessage;
    /**
     * Nullable. Original exception if any was thrown.
     */
    public final Exception origException;

    /**
     * Constructor
     * @param errorCode
     * Status code.
     * @param errorMessage
     * Description of authorization error.
     * @param origException
     * Nullable. Original exception if any was thrown.
     */
    public SznAuthorizationException(int errorCode, String errorMessage, Exception origException) {
        // errorMessage also becomes the exception message, and origException the cause. errorCode
        // is either a server status or 500 when getting the token failed.
        super(errorMessage, origException);

        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.origException = origException;
    }
}
