/*
 * Base class for every backend call. A subclass names the remote method, supplies its parameters
 * in order and converts the reply struct into its result type RESP. All subclasses share the
 * Parser singleton and the constants below.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.Configuration;

public abstract class Request<RESP> {

    /**
     * The success status range is 200 to 299 inclusive, and 200 is the plain OK value.
     */
    public static final int STATUS_OK_LO = 200;
    public static final int STATUS_OK = STATUS_OK_LO;
    public static final int STATUS_OK_HI = 299;

    public static final String PROVIDER = "google";
    protected static final String CERTIFICATE_NAME = "default";
    protected static final String DATA = "data";

    protected String token;
    protected Parser parser = Parser.getInstance();

    public abstract String getMethodName();

    public abstract Object[] getMethodParams();

    public abstract RESP buildResponse(Context context, AnucStructWrapper data)
            throws DataManagerException;

    protected Request() {
    }

    /**
     * Defaults to true; a subclass can override this to send its call without the CSRF token.
     */
    public boolean useCsrfToken() {
        return true;
    }

    /**
     * Gets its data from Backend's configuration resource, which can throw DataManagerException.
     */
    protected Configuration configuration() throws DataManagerException {
        return Backend.configurationResource().getData();
    }
}
