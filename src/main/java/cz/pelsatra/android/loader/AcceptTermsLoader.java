/*
 * Sends the user's accept-or-decline choice for the terms to the backend on a loader thread and
 * wraps the Boolean reply in a Result. Callers build the argument bundle with createArgs and hand
 * it to the constructor, and loadInBackground reads the flag back from that same bundle.
 */
package cz.pelsatra.android.loader;

import android.content.Context;
import android.os.Bundle;

import cz.pelsatra.android.backend.Result;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.request.AcceptTermsRequest;

public class AcceptTermsLoader extends AsyncLoader<Boolean> {

	private static final String ARG_ACCEPTED = "accepted";

	private Bundle args;

	public AcceptTermsLoader(Context context, Bundle args) {
		super(context);
		this.args = args;
	}

	@Override
	public Result<Boolean> loadInBackground() {
		try {
			Boolean accepted = Rpc.call(new AcceptTermsRequest(getAccepted()));
			return Result.ok(accepted);
		} catch (Exception e) {
			return Result.error(e, "deleting user request failed");
		}
	}

	/** Accept terms argument */
	public boolean getAccepted() {
		// A bundle without the flag counts as accepting the terms.
		return args.getBoolean(ARG_ACCEPTED, true);
	}

	/** Factory method for creating args */
	public static Bundle createArgs(boolean accepted) {
		Bundle args = new Bundle();
		args.putBoolean(ARG_ACCEPTED, accepted);
		return args;
	}

	@Override
	public Bundle getArgs() {
		return args;
	}
}
