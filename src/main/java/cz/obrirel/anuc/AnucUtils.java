/*
 * Static shortcuts that turn a HashMap or a JSONObject into an AnucStruct by handing off to the
 * matching implementation.
 */
package cz.obrirel.anuc;

import java.util.HashMap;

import org.json.JSONObject;

public class AnucUtils {

    public static AnucStruct fromHashMap(HashMap<String, Object> data) {
        return MapAnucStruct.fromHashMap(data);
    }

    public static AnucStruct fromJsonObject(JSONObject data) {
        return JsonAnucStruct.fromJsonObject(data);
    }

}
