/*
 * Obtains a user session by posting the credentials as JSON to the sessions endpoint of the
 * default authorization host, then mapping the reply. obtainUserSession builds the body and hands
 * it to CustomJsonConnectionWrapper, which writes the request headers and body. A 200 reply
 * becomes a UserSession through createUserSession. Any other status becomes a SessionException
 * subclass through throwException. Parsing and transport failures from the JSON and anuc layers
 * are rewrapped as DataException and ConnectionException.
 */
package cz.obrirel.auth.session;

import cz.obrirel.anuc.AnucClient;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResponse;
import cz.obrirel.anuc.connectionwrapper.BasicHttpConnectionWrapper;
import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.anuc.exceptions.AnucException;
import cz.obrirel.anuc.json.JsonResponseData;
import cz.obrirel.anuc.json.JsonUnmarschaller;
import cz.obrirel.auth.anuc.AnucAuthorizationConfig;
import cz.obrirel.auth.session.exception.BadLoginException;
import cz.obrirel.auth.session.exception.BlockedUserException;
import cz.obrirel.auth.session.exception.ConnectionException;
import cz.obrirel.auth.session.exception.DataException;
import cz.obrirel.auth.session.exception.InternalServerException;
import cz.obrirel.auth.session.exception.SessionException;
import cz.obrirel.auth.session.exception.UnknownSessionException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of IUserSessionProvider using REST API
 */
public class RestUserSessionProvider implements IUserSessionProvider {

    /**
     * Keys of the JSON request body and of the success reply; uid and session are read from the
     * reply, the others are written to the request.
     */
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_PASSWORD_TYPE = "password_type";
    public static final String PARAM_SERVICE = "service";
    public static final String PARAM_SESSION = "session";
    public static final String PARAM_USERID = "uid";

    @Override
    public UserSession obtainUserSession(String username, String domain, String md5Password, String serviceId) throws SessionException, DataException, ConnectionException {
        UserSession session = null;

        JSONObject data = new JSONObject();
        try {
            data.put(PARAM_PASSWORD, md5Password);
            data.put(PARAM_PASSWORD_TYPE, "md5");
            data.put(PARAM_SERVICE, serviceId);
            data.put(PARAM_USERNAME, username + "@" + domain);

            AnucClient client = new AnucClient(new CustomJsonConnectionWrapper(data), new JsonUnmarschaller());
            // The endpoint is the default host string with "sessions" appended directly; no
            // separator is added here.
            CallResponse<JsonResponseData> response = client.post(AnucAuthorizationConfig.getDefaultHost().host + "sessions");

            if (response.status == HttpURLConnection.HTTP_OK) {
                AnucStruct responseData = (AnucStruct) response.data.data;
                session = createUserSession(username, domain, md5Password, responseData);
            } else if (response.status / 100 == 4) {
                AnucStruct responseData = (AnucStruct) response.data.data;
                int statusCode = responseData.getInt("status", 666);
                String statusMessage = responseData.getString("message", "What? There is no message!");
                throwException(statusCode, statusMessage);
            } else
                throwException(response.status, response.statusMessage);
        } catch (JSONException | AnucDataException e) {
            throw new DataException("Error in data", e);
        } catch (AnucException e) {
            throw new ConnectionException("Error in anuc request", e);
        }

        // Every non-200 branch throws, so a returned session is never null.
        return session;
    }

    /**
     * Always throws and never returns normally. 5xx codes give InternalServerException; 401, 402
     * and 404 give BadLoginException; 405 and 408 give BlockedUserException; anything else gives
     * UnknownSessionException. For example, 503 gives InternalServerException and 403 gives
     * UnknownSessionException.
     */
    public static void throwException(int code, String msg) throws InternalServerException, UnknownSessionException, BadLoginException, BlockedUserException {
        if (code / 100 == 5)
            throw new InternalServerException(code, msg);
        else
            switch (code) {

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new BadLoginException(code, msg);

                case HttpURLConnection.HTTP_BAD_METHOD:
                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                    throw new BlockedUserException(code, msg);

                default:
                    throw new UnknownSessionException(code, msg);
            }
    }

    /**
     * Combines the caller's own credentials with the uid and session id read from the success
     * reply.
     */
    public static UserSession createUserSession(String username, String domain, String md5Password, AnucStruct responseData) {
        int userId = responseData.getInt(PARAM_USERID);
        String sessionId = responseData.getString(PARAM_SESSION);

        return new UserSession(username, domain, userId, md5Password, sessionId);
    }

    /**
     * Request body writer holding the JSON built in obtainUserSession; flush writes it to the
     * connection's output stream.
     */
    public static class CustomJsonConnectionWrapper extends BasicHttpConnectionWrapper {

        private JSONObject mData;

        public CustomJsonConnectionWrapper(JSONObject data) throws AnucDataException {
            mData = data;
        }

        @Override
        public void fillRequestHeaders(Map<String, String> headers, Map<String, String> cookies) {
            headers.put("User-Agent", AnucAuthorizationConfig.getAuthorizedUserAgent());
            // The declared charset matches the UTF-8 encoding used in flush.
            headers.put("Content-Type", "application/json; charset=UTF-8");
        }

        @Override
        public void flush(OutputStream outputStream) throws IOException {
            outputStream.write(mData.toString().getBytes("UTF-8"));
        }

    }

}
