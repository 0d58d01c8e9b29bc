/*
 * Checked IOException subtype whose RecoverableException defaults are recovery possible and no
 * logout; subclasses override these.
 */
package cz.pelsatra.android.backend.exception;

import cz.pelsatra.android.RecoverableException;

import java.io.IOException;

public class DataManagerException extends IOException implements RecoverableException {
    private static final long serialVersionUID = -4979738105463781676L;

    public DataManagerException() {
        super();
    }

    public DataManagerException(String detailMessage) {
        super(detailMessage);
    }

    public DataManagerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * UserBannedException reverses both defaults, and WrongStatusException drops recovery for one
     * status and method.
     */
    @Override
    public boolean isRecoverPossible() {
        return true;
    }

    @Override
    public boolean isLogoutRequired() {
        return false;
    }
}
