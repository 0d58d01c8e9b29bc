/*
 * Polls event.getNewItems for items newer than the given ids and turns the reply's
 * conversation_relations into per-user entries in NewEvents, each tagged with a contact mode. The
 * constructor used decides how many cursor ids are sent: none, the event id alone, or all three.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.ChatContactsMode;
import cz.pelsatra.android.domain.NewEvents;

public class GetNewEventsRequest extends Request<NewEvents> {

	private Integer lastEventId;
	private Integer lastDiscussionId;
	private Integer lastContributionId;

	public GetNewEventsRequest() { this.lastEventId = null; }
	public GetNewEventsRequest(int lastEventId) {
		this.lastEventId = lastEventId;
		this.lastDiscussionId = null;
		this.lastContributionId = null;
	}
	
	public GetNewEventsRequest(int lastEventId, int lastDiscussionId, int lastContributionId) {
		this.lastEventId = lastEventId;
		this.lastDiscussionId = lastDiscussionId;
		this.lastContributionId = lastContributionId;
	}
	
	@Override
	public String getMethodName() {
		return "event.getNewItems";
	}

	@Override
	public Object[] getMethodParams() {
		// All three ids are sent only when all are set; otherwise the event id goes alone, or
		// nothing is sent for the no-argument constructor.
		if (lastEventId != null && lastDiscussionId != null && lastContributionId != null) {
			return new Object[] {lastEventId, lastDiscussionId, lastContributionId};
		}
		if (lastEventId != null) {
			return new Object[] {lastEventId};
		}
		return new Object[0];
	}

	@Override
	public NewEvents buildResponse(Context context, AnucStructWrapper data) throws DataManagerException {
		
		AnucStructWrapper struct = data.getFrpcStruct("data");
		NewEvents events = new NewEvents();
		AnucArrayWrapper array = struct.getFrpcArray("conversation_relations");
		for (int i = 0, c = array.getLength(); i < c; i++) {
			AnucStructWrapper wrapper = array.getFrpcStruct(i);
			ChatContactsMode mode;
			String pair = wrapper.getString("pair");

			// The trashed flag wins over the pair value, so a trashed incoming request is filed as
			// blocked; a missing trashed flag reads as false.
			if (wrapper.getBoolean("trashed", false)) {
				mode = ChatContactsMode.BLOCKED_CONTACTS;
			} else if ("incoming_request".equals(pair)) {
				mode = ChatContactsMode.INCOMING_CONTACT_REQUESTS;
			} else {
				mode = ChatContactsMode.CONTACTS;
			}

			events.addNewConversation(mode, wrapper.getString("user_id"));  
		}
		return events;
	}
}
