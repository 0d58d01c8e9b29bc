/*
 * Empties the trash on the server in the background. On a true result it clears the cached
 * BLOCKED_CONTACTS list in place and hands it back to its resource, so the cache matches without a
 * reload. The Context is kept only to look up that resource.
 */
package cz.pelsatra.android.backend.resources;

import android.content.Context;

import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.EmptyTrashRequest;
import cz.pelsatra.android.backend.request.Request;
import cz.pelsatra.android.domain.ChatContactsMode;
import cz.pelsatra.android.domain.ContactList;

public class EmptyTrashTask extends Task<Boolean, Void> {
	private final Context ctx;

	public EmptyTrashTask(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	protected Boolean doInBackground(Void param) throws DataManagerException {
		Request<Boolean> request = new EmptyTrashRequest();
		return Rpc.call(request);
	}

	@Override
	protected void doOnSuccess(Boolean result, Void param) {
		if (result) {
			ContactListResource resource = Backend.contactListResource(ChatContactsMode.BLOCKED_CONTACTS, ctx);
			ContactList contactList = resource.getData();
			if (contactList != null) {
				contactList.clear();
				resource.setData(contactList);
			}
		}
	}

	@Override
	protected void doOnError(DataManagerException exception) {
	}
}
