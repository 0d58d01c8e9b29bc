/*
 * Read state of a message, each constant paired with the string the server uses for it.
 */
package cz.pelsatra.android.domain;

public enum ChatMessageStatus {
    NEW("new"),
    READ("read");

    private String extId;
    private ChatMessageStatus(String extId) {
        this.extId = extId;
    }

    /**
     * Linear search by external string. An unknown or null value returns null rather than
     * throwing.
     */
    public static ChatMessageStatus valueOfExtId(String extId) {
        for(ChatMessageStatus status : values()) {
            if(status.extId.equals(extId)) {
                return status;
            }
        }
        return null;
    }
}
