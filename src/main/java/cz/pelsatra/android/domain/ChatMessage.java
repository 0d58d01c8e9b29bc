package cz.pelsatra.android.domain;

import android.content.Context;

import cz.pelsatra.android.util.ValueUtils;
import cz.obrirel.lide.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat event: a plain message, an admin message, a pair request, a trash change and so on. The
 * id may be null.
 */
public class ChatMessage implements Serializable {
    private static final long serialVersionUID = 3316708485799255498L;
    private final Integer id;
	private final Long timeCreated;
    private final String userId;
    private final String targetUserId;
	private final String text;
	private final EventType type;
    private final ChatMessageStatus status;

    public static class ParseException extends Exception {
        public ParseException() {
        }

        public ParseException(Throwable throwable) {
            super(throwable);
        }
    }

	public ChatMessage(Integer id, Long timeCreated, String userId, String targetUserId,
                       String text, EventType type, ChatMessageStatus status) {
		this.id = id;
		this.timeCreated = timeCreated;
		this.userId = userId;
        this.targetUserId = targetUserId;
		this.text = text;
		this.type = type;
        this.status = status;
	}

    /**
     * Parse message from JSON
     *
     * @param message json with message
     * @throws ParseException error while parsing message
     */
	public ChatMessage(String message) throws ParseException {
		try {
			JSONObject json = new JSONObject(message);
			// The payload sits under "event". A missing key or bad JSON becomes a ParseException.
			json = json.getJSONObject("event");

            userId = json.optString("user_id", null);
            targetUserId = json.optString("target_user_id", null);

			type = EventType.fromId(json.getString("event_type"));
			// An unknown event type fails the whole parse rather than giving a message without a
			// type.
			if (type == null) {
				throw new ParseException();
			}

			// An absent id and a JSON null id both give a null id.
			id = json.has("id") && !json.isNull("id") ? json.getInt("id") : null;
			// Server time is in seconds and is stored as milliseconds, e.g. 1500 becomes 1500000.
			timeCreated = json.getLong("created") * 1000;

			text = json.optString("message", null);

            // Parsed messages are always marked as read
            status = ChatMessageStatus.READ;
		} catch (JSONException e) {
			throw new ParseException(e);
		}
	}

    /**
     * @param contact the contact we are interested in
     * @return <code>true</code> if this message should appear in chat with specified user, <code>false otherwise</code>
     */
    public boolean displayInChat(String contact) {
        // Only plain and admin messages count; pair and trash events are never shown in a
        // conversation.
        final boolean correctType = type == EventType.MESSAGE_SENT ||
                type == EventType.ADMIN_MESSAGE_BROADCAST ||
                type == EventType.ADMIN_MESSAGE_SENT;

        // message sent by the given contact
        final boolean toMe = userId != null && userId.equals(contact);
        // message sent to the given contact
        final boolean fromMe = targetUserId != null && targetUserId.equals(contact);


        return correctType && (toMe || fromMe);
    }

    public Integer getId() {
        return id;
    }

    public Long getTimeCreated() {
		return timeCreated;
	}

	public String getUserId() {
		return userId;
	}

    public String getTargetUserId() {
        return targetUserId;
    }

	public String getText() {
		return text;
	}

    /**
     * @param context any Android context
     * @return text of message which can be displayed in UI. If {@link #getText()} is not an empty string, this is returned
     * otherwise text appropriate to event type is returned
     */
    public String getText(Context context) {
        // Fallback texts apply only when the text is empty. Other event types return the text as
        // it is, possibly null.
        if(type != null && ValueUtils.isEmpty(text)) {
            switch(type) {
                case PAIR_REQUESTED:
                    return context.getString(R.string.msg_chat_pair_request);

                case PAIR_ACCEPTED:
                    return context.getString(R.string.msg_chat_pair_accepted);

                case TRASH_ADDED:
                    return context.getString(R.string.msg_chat_trash_add);

                case TRASH_REMOVED:
                    return context.getString(R.string.msg_chat_trash_removed);

                default:
                    break;
            }
        }

        return text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatMessage that = (ChatMessage) o;

        // Identity exists only if id != null
        return id != null && id.equals(that.id) && id != 0;
    }

    @Override
    public int hashCode() {
        return id != null ? id : 0;
    }

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("ChatMessage");
		sb.append("{id=").append(id);
		sb.append(", text='").append(text).append('\'');
		sb.append('}');
		return sb.toString();
	}

	/** @return the type */
	public EventType getType() {
		return type;
	}

    public ChatMessageStatus getStatus() {
        return status;
    }
}
