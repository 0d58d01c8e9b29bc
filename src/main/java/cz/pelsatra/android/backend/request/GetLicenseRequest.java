/*
 * Fetches license text through license.get with no arguments and returns a License built from
 * data.head and data.body.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.License;

public class GetLicenseRequest extends Request<License> {

	@Override
	public String getMethodName() {
		return "license.get";
	}

	@Override
	public Object[] getMethodParams() {
		return new Object[0];
	}

	@Override
	public License buildResponse(Context context, AnucStructWrapper data) throws DataManagerException {
		AnucStructWrapper frpcStruct = data.getFrpcStruct("data");
		return new License(frpcStruct.getString("head"), frpcStruct.getString("body"));
	}

}
