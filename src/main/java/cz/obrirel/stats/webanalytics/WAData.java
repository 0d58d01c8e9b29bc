package cz.obrirel.stats.webanalytics;

import cz.obrirel.stats.SznBaseEvent;
import cz.obrirel.stats.utils.Data;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * String map of event data; convertData keeps null values as null entries.
 */
public class WAData extends HashMap<String, String> {
	public static WAData convertData(Data origMap) {
		WAData newData = new WAData();

		if (origMap != null) {
			Set<? extends Map.Entry<String, ?>> values = origMap.entrySet();
			for (Map.Entry<String, ?> entry : values) {
                String valueStr = null;
                if (entry.getValue() != null) {
                    valueStr = entry.getValue().toString();
                }
				newData.put(entry.getKey(), valueStr);
			}
		}

		return newData;
	}

	private static JSONObject getJsonData(Data params, boolean allowJsonObjectParams) throws JSONException {
		JSONObject jsonData = new JSONObject();
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// JSONObject values stay nested only when allowed; any other value, including a
				// JSONObject when not allowed, is stored as its toString().
				if (allowJsonObjectParams && entry.getValue() instanceof JSONObject) {
					jsonData.put(entry.getKey(), entry.getValue());
				}
				else {
					jsonData.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue().toString());
				}
			}
		}

        return jsonData;
	}

    /**
     * Typed output keeps value types and turns collections and arrays into JSON arrays; otherwise
     * values are written as strings.
     */
    static JSONObject getJsonData(SznBaseEvent action) throws JSONException {
        Data params = action.getParams();
        boolean jsonDataContainer = action.isTypedJsonOutput();

        if (jsonDataContainer) {
            return getTypedJsonData(params);
        } else {
        	return getJsonData(params, action.isAllowJSONObjectParams());
        }
    }

	private static JSONObject getTypedJsonData(Data data) throws JSONException {
		JSONObject tmp = new JSONObject();
		Set<Map.Entry<String, Object>> entries = data.entrySet();

		for (Map.Entry<String, Object> entry : entries) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof Collection) {
				JSONArray arr = new JSONArray();

				for (Object item : (Collection) value) {
					arr.put(item);
				}
				tmp.put(key, arr);
			} else if (value instanceof Object[]) {
				Object[] objectArray = (Object[]) value;
				JSONArray arr = new JSONArray();

				for (Object item : objectArray) {
					arr.put(item);
				}
				tmp.put(key, arr);
			} else if (value == null) {
				tmp.put(key, JSONObject.NULL);
			} else {
				tmp.put(key, value);
			}
		}
		return tmp;
	}
}
