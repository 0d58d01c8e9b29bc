/*
 * Fetches the application configuration through configuration.get with no arguments and wraps the
 * reply's data struct in a Configuration.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.Configuration;

public class GetConfigurationRequest extends Request<Configuration> {

	@Override
	public String getMethodName() {
		return "configuration.get";
	}

	@Override
	public Object[] getMethodParams() {
		return new Object[0];
	}

	@Override
	public Configuration buildResponse(Context context, AnucStructWrapper data) throws DataManagerException {
		AnucStructWrapper frpcStruct = data.getFrpcStruct("data");
		return new Configuration(frpcStruct);
	}
	
	@Override
	public boolean useCsrfToken() {
		return false;
	}

}
