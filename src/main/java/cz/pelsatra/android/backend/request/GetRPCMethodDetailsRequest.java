/*
 * Sends system.methodHelp with a single argument, the method name given to the constructor, and
 * resolves to a String.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.App;
import cz.pelsatra.android.backend.exception.DataManagerException;

public class GetRPCMethodDetailsRequest extends Request<String> {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = App.LOG_TAG_PREFIX + GetRPCMethodDetailsRequest.class.getSimpleName();

	private String method_name;

	public GetRPCMethodDetailsRequest(final String name) {
		this.method_name = name;
	}

	@Override
	public String getMethodName() {
		return "system.methodHelp";
	}

	@Override
	public Object[] getMethodParams() {
		return new Object[] { this.method_name };
	}

	@Override
	public String buildResponse(final Context context, final AnucStructWrapper data) throws DataManagerException {
		final StringBuilder s = new StringBuilder();

		data.getFrpcStruct("data");

		return s.toString();
	}

}
