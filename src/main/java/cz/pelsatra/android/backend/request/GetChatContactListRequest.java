/*
 * Builds the chat.getContacts call for one contact-list mode and turns the reply into a
 * ContactList. The constructor fixes the mode, page size and excluded user ids. getMethodParams
 * maps the mode to a positional argument array. buildResponse parses each entry of data.contacts
 * into a UserProfile in server order, then stamps the list with the load time.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.ChatContactsMode;
import cz.pelsatra.android.domain.ContactList;
import cz.pelsatra.android.domain.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetChatContactListRequest extends Request<ContactList> {

	private final ChatContactsMode mode;
	private int limit;
	private List<String> excludeUserIds;
	
	public GetChatContactListRequest(ChatContactsMode mode, int limit, List<String> excludeUserIds) {
		this.mode = mode;
		this.limit = limit;
		// A null exclusion list becomes an empty list, so the third RPC argument is never null.
		this.excludeUserIds = (excludeUserIds == null ? Collections.<String> emptyList() : excludeUserIds);
	}
	
	@Override
	public String getMethodName() {
		return "chat.getContacts";
	}

	@Override
	public Object[] getMethodParams() {
		// The first argument is 0 for the three pairing modes and 1 for blocked contacts, which
		// send no pair-state array. For example, CONTACTS sends {0, limit, excluded, [paired,
		// admin]}.
		switch (mode) {
		case CONTACTS:
			return new Object[] { 0, limit, excludeUserIds, new String[] { "paired", "admin" } };
		case CONTACT_REQUESTS:
			return new Object[] { 0, limit, excludeUserIds, new String[] { "request" } };
		case INCOMING_CONTACT_REQUESTS:
			return new Object[] { 0, limit, excludeUserIds, new String[] { "incoming_request" } };
		case BLOCKED_CONTACTS:
			return new Object[] { 1, limit, excludeUserIds };
		default:
			// Reached for an enum constant not handled above; a null mode fails earlier, with a
			// NullPointerException from the switch itself.
			throw new IllegalStateException("unsupported mode " + mode);
		}
	}

	@Override
	public ContactList buildResponse(Context context, AnucStructWrapper data) throws DataManagerException {
		AnucStructWrapper frpcStruct = data.getFrpcStruct("data");
		List<UserProfile> profiles = new ArrayList<UserProfile>();
		AnucArrayWrapper contactArray = frpcStruct.getFrpcArray("contacts");
		int l = contactArray.getLength();
		for (int i = 0; i < l; i++) {
			UserProfile userProfile = parser.parseUserProfile(contactArray.getFrpcStruct(i), configuration());
			profiles.add(userProfile);
		}

		// exists_more tells the caller whether another page is available, and the request's mode
		// is stored alongside the parsed profiles.
		ContactList contactList = new ContactList(frpcStruct.getBoolean("exists_more"), mode, profiles);
		contactList.setLoadedTime(System.currentTimeMillis());
		return contactList;
	}
}
