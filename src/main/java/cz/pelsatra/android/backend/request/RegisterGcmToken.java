/*
 * Registers a push token through "mobile.token.register", sending the provider, the token twice
 * and a map of notification settings. It returns the reply's boolean data value.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;

import cz.pelsatra.android.backend.exception.DataManagerException;

import java.util.HashMap;

public class RegisterGcmToken extends Request<Boolean> {

    /**
     * Placeholders put into the settings map as literal text; nothing in this code fills them in.
     */
    public static final String USER_ID = "${user_id}";
    public static final String NICKNAME = "${nickname}";

    private static final String TAG = "RegisterGcmToken";

    private String token;

    public RegisterGcmToken(String token) {
        this.token = token;
    }

    @Override
    public String getMethodName() {
        return "mobile.token.register";
    }

    @Override
    public Object[] getMethodParams() {
        // The two placeholders are joined into one string that becomes the map's "DATA" value;
        // this local is not Request.DATA.
        String DATA = String.format("%s%s", USER_ID, NICKNAME);
        HashMap<String, String> conf = new HashMap<String, String>();
        conf.put("certificateName", Request.CERTIFICATE_NAME);
        conf.put("DATA", DATA);
        conf.put("SOUND", "default");
        conf.put("BODY", "${text}");
        // Sent in this order: provider, token, token, settings map.
        return new Object[]{PROVIDER, token, token, conf};
    }

    @Override
    public Boolean buildResponse(Context context, AnucStructWrapper data)
            throws DataManagerException {
        return data.getBoolean(Request.DATA);
    }

}
