/*
 * Loads a page of chat history with one user via chat.history. It returns the visible messages, a
 * flag for more history and the id to page from. The optional messageId adds a third parameter so
 * the server can continue from a known message. buildResponse filters events through
 * displayInChat, reverses the kept ones, and takes the paging id from the raw array.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.ChatMessage;
import cz.pelsatra.android.domain.ChatMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetChatMessagesRequest extends Request<ChatMessages> {

	private String userId;
	private int limit;
	private Integer messageId;
	
	/**
	 * Starts at the newest history; same as passing a null messageId.
	 */
	public GetChatMessagesRequest(String userId, int limit) {
		this(userId, limit, null);
	}
	
	public GetChatMessagesRequest(String userId, int limit, Integer messageId) {
		this.userId = userId;
		this.limit = limit;
		this.messageId = messageId;
	}
	
	@Override
	public String getMethodName() {
		return "chat.history";
	}

	@Override
	public Object[] getMethodParams() {
		// A null messageId is left out rather than sent, so a first page is just {userId, limit}.
		return messageId == null ? new Object[] { userId, limit } : new Object[] { userId, limit, messageId };
	}

	@Override
	public ChatMessages buildResponse(Context context, AnucStructWrapper data) throws DataManagerException {
		AnucStructWrapper frpcStruct = data.getFrpcStruct("data");
		AnucArrayWrapper messageArray = frpcStruct.getFrpcArray("last_events");
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		
		for (int i = 0; i < messageArray.getLength(); i++) {
			ChatMessage chatMessage = parser.parseChatMessage(messageArray.getFrpcStruct(i));
			// displayInChat decides for each event, given the other party's id, whether it is
			// shown; rejected events are dropped.
			if (chatMessage.displayInChat(userId)) {
				messages.add(chatMessage);
			}
		}

		// Reversal puts the last raw element first; raw [e3, e2, e1] becomes [e1, e2, e3].
		Collections.reverse(messages);
		
		// The oldest id comes from the last raw element, before filtering, so a hidden event can
		// still supply it. An empty conversation has none.
		Integer oldestMessageId = messageArray.getLength() == 0 ? null
				: parser.parseChatMessage(messageArray.getFrpcStruct(messageArray.getLength() - 1)).getId();
		return new ChatMessages(
				messages,
				frpcStruct.getBoolean("next_history", false),
				oldestMessageId
		);
	}
}
