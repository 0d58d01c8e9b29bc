/*
 * Posts a new discussion contribution through "discussion.createContribution". It can also be a
 * reply, through the parent fields, and it produces no result.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;

public class SendContributionRequest extends Request<Void> {

    /**
     * These fields are public and are read only when the parameters are built, so changing them
     * after construction changes what is sent.
     */
    public Long discussion_id;
    public String title;
    public String content;
    public Long parent_id;
    public Long parent_user_id;

    public SendContributionRequest(Long discussion_id, String title, String content,
                                   Long parent_id, Long parent_user_id) {
        this.discussion_id = discussion_id;
        this.title = title;
        this.content = content;
        this.parent_id = parent_id;
        this.parent_user_id = parent_user_id;
    }

    @Override
    public String getMethodName() {
        return "discussion.createContribution";
    }

    @Override
    public Object[] getMethodParams() {
        // Sent in this order: discussion id, title, content, parent id, parent user id; null
        // parent values are passed as null.
        return new Object[]{
                this.discussion_id,
                this.title,
                this.content,
                this.parent_id,
                this.parent_user_id
        };
    }

    @Override
    public Void buildResponse(Context context, AnucStructWrapper data) throws DataManagerException {
        // The reply is ignored; a Void result can only be null.
        return null;
    }

}
