/*
 * Sends a text message to one user through "chat.message.send" and reports success as a boolean.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;

public class SendChatMessageRequest extends Request<Boolean> {

    private String targetUserId;
    private String message;

    public SendChatMessageRequest(String targetUserId, String message) {
        this.targetUserId = targetUserId;
        this.message = message;
    }

    @Override
    public String getMethodName() {
        return "chat.message.send";
    }

    @Override
    public Object[] getMethodParams() {
        return new Object[]{
                targetUserId,
                message
        };
    }

    @Override
    public Boolean buildResponse(Context context, AnucStructWrapper data)
            throws DataManagerException {
        // Success means the reply carries a number under data. Long.MIN_VALUE is the fallback, so
        // a returned 42 gives true and an absent value gives false.
        return data.getLong(DATA, Long.MIN_VALUE) != Long.MIN_VALUE;
    }

}
