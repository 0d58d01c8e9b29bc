/*
 * Marks the conversation with one target user as read through "chat.conversation.read", logs each
 * reply at info level and returns the reply's boolean data value.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.App;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.util.LogExt;

public class MarkChatAsReadRequest extends Request<Boolean> {

    /**
     * The app-wide prefix followed by this class's simple name.
     */
    private static final String LOG_TAG = App.LOG_TAG_PREFIX + MarkChatAsReadRequest.class.getSimpleName();

    private String targetUserId;

    public MarkChatAsReadRequest(String targetUserId) {
        this.targetUserId = targetUserId;
    }

    @Override
    public String getMethodName() {
        return "chat.conversation.read";
    }

    @Override
    public Object[] getMethodParams() {
        return new Object[]{
                targetUserId
        };
    }

    @Override
    public Boolean buildResponse(Context context, AnucStructWrapper data)
            throws DataManagerException {
        // Logged for every reply that reaches this method, before the value is returned, so it
        // appears even when data is false.
        LogExt.i(LOG_TAG, "chat messages was marked as read");
        return data.getBoolean(DATA);
    }
}
