package cz.pelsatra.android;

/**
 * Implemented by errors so the caller can choose between automatic recovery and a forced logout.
 */
public interface RecoverableException {

    /**
     * If true SznAuthorizationTool will perform autorecover steps
     * else it sends logout action to registered handler
     *
     * @return If recovering is possible
     */
    boolean isRecoverPossible();

    /**
     * If request fails due missing credentials it may be nessassary to perform forced logout.
     *
     * Sample scenarios may be missing network connection, unsuccessful login etc.
     *
     * @return If forced logout should be performed
     */
    boolean isLogoutRequired();
}
