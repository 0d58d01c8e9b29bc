/*
 * A list of chat messages that also carries paging data: whether older messages remain and the id
 * of the oldest one.
 */
package cz.pelsatra.android.domain;

import java.util.ArrayList;
import java.util.List;

public class ChatMessages extends ArrayList<ChatMessage> {
    private final boolean hasMore;
    private final Integer oldestMessageId;

    public ChatMessages(List<ChatMessage> chatMessages, boolean hasMore, Integer oldestMessageId) {
        this.hasMore = hasMore;
        this.oldestMessageId = oldestMessageId;
        // The paging fields are set before the copy, and an empty input gives an empty page.
        this.addAll(chatMessages);
    }

    public boolean hasMore() {
        return hasMore;
    }

    public Integer getOldestMessageId() {
        return oldestMessageId;
    }
}
