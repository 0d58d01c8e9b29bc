/*
 * Reports one discussion contribution through "discussion.reportContribution", sending the
 * discussion id first and the contribution id second.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;

public class ReportDiscussionContribRequest extends Request<Boolean> {
    private long mDiscussionId;
    private long mContribId;

    public ReportDiscussionContribRequest(long discId, long contribId) {
        mDiscussionId = discId;
        mContribId = contribId;
    }

    @Override
    public String getMethodName() {
        return "discussion.reportContribution";
    }

    @Override
    public Object[] getMethodParams() {
        return new Object[]{
                mDiscussionId,
                mContribId
        };
    }

    @Override
    public Boolean buildResponse(Context context, AnucStructWrapper data)
            throws DataManagerException {
        // A null reply gives null, and a reply with no data value counts as success, because true
        // is the default.
        return data == null ? null : data.getBoolean(DATA, true);
    }

}
