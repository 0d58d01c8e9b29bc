/*
 * Carries the bans parsed by WrongStatusException.newInstance for a "banned-user" status, and
 * reports the error as not recoverable and requiring logout.
 */
package cz.pelsatra.android.backend.exception;

import cz.pelsatra.android.domain.Ban;

import java.util.List;

public class UserBannedException extends WrongStatusException {
    private final List<Ban> bans;

    public UserBannedException(int statusCode, String statusMessage, String method, List<Ban> bans) {
        super(statusCode, statusMessage, method);
        this.bans = bans;
    }

    /**
     * Returns the list passed to the constructor.
     */
    public List<Ban> getBans() {
        return bans;
    }

    @Override
    public boolean isRecoverPossible() {
        return false;
    }

    @Override
    public boolean isLogoutRequired() {
        return true;
    }
}
