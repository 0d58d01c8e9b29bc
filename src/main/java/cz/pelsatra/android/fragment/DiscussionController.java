/*
 * Navigation callbacks that discussion screens use to ask their container to switch between the
 * list, contributions, detail, add form and user profile.
 */
package cz.pelsatra.android.fragment;

import cz.pelsatra.android.domain.Discussion;

public interface DiscussionController {

    void reorderDiscussionList(long discussionId);
    
    void showDiscussionContribs(long discussionId);

    void showDiscussionContribs(long discussionId, boolean back);
    
    void showDiscussionDetail(Discussion discussion);
    
    void addDiscussion(long categoryId);

    void showUserDetail(String userId, String nickname);

}
