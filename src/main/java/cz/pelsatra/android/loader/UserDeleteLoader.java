/*
 * Sends a delete-user request carrying a Boolean flag to the backend on a loader thread and
 * returns the server's Boolean answer in a Result, and failures become an error result. The flag
 * goes in through createArgs and is read back by getDeleted.
 */
package cz.pelsatra.android.loader;

import android.content.Context;
import android.os.Bundle;

import cz.pelsatra.android.backend.Result;
import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.request.DeleteUserRequest;

public class UserDeleteLoader extends AsyncLoader<Boolean> {

	private static final String ARG_DELETED = "deleted";

	private Bundle args;

	public UserDeleteLoader(Context context, Bundle args) {
		super(context);
		this.args = args;
	}

	@Override
	public Result<Boolean> loadInBackground() {
		try {
			Boolean delted = Rpc.call(new DeleteUserRequest(getDeleted()));
			return Result.ok(delted);
		} catch (Exception e) {
			return Result.error(e, "deleting user request failed");
		}
	}

	/** Delete user argument */
	public boolean getDeleted() {
		// A bundle without the flag means false.
		return args.getBoolean(ARG_DELETED, false);
	}

	/** Factory method for creating args */
	public static Bundle createArgs(boolean deleted) {
		Bundle args = new Bundle();
		args.putBoolean(ARG_DELETED, deleted);
		return args;
	}

	@Override
	public Bundle getArgs() {
		return args;
	}
}
