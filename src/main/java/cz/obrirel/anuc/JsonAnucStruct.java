/*
 * Wraps an org.json JSONObject as a read-only AnucStruct with typed getters by key. Each
 * single-value getter first separates a missing key (NoElementWithName) from a key holding JSON
 * null (ElementWithKeyNullException). It then lets JSONObject convert the value and reports a
 * failed conversion as NoElementOfTypeWithName. The default-value overloads call the strict getter
 * and fall back on either of the first two cases, but NoElementOfTypeWithName is not among the
 * exceptions they catch. Nested objects and arrays are wrapped on demand as JsonAnucStruct and
 * JsonAnucArray, while date-time and binary reads are unsupported and throw.
 */
package cz.obrirel.anuc;

import cz.obrirel.anuc.exceptions.AnucExceptions.ElementWithKeyNullException;
import cz.obrirel.anuc.exceptions.AnucExceptions.MethodNotSupportedException;
import cz.obrirel.anuc.exceptions.AnucExceptions.NoElementOfTypeWithName;
import cz.obrirel.anuc.exceptions.AnucExceptions.NoElementWithName;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonAnucStruct implements AnucStruct {
    /**
     * Factory that keeps the given JSONObject itself; nothing is copied.
     */
    public static JsonAnucStruct fromJsonObject(JSONObject data) {
        return new JsonAnucStruct(data);
    }

    /**
     * Backing object that every getter reads and getJSONObject returns.
     */
    private JSONObject mJSONObject;

    private JsonAnucStruct(JSONObject data) {
        mJSONObject = data;
    }

    @Override
    public int getInt(String key) throws ElementWithKeyNullException, NoElementWithName {
        // has must be checked before isNull, so that a missing key and a key set to JSON null
        // raise different exceptions.
        if (!mJSONObject.has(key)) {
            // The struct itself is passed along with the missing key.
            throw new NoElementWithName(key, this);
        } else if (mJSONObject.isNull(key)) {
            throw new ElementWithKeyNullException(key, "int");
        } else {
            try {
                // JSONObject.getInt converts the value. Anything it rejects falls to the catch
                // below.
                return mJSONObject.getInt(key);
            } catch (JSONException e) {
                // The inner try is needed because JSONObject.get, which puts the offending value
                // in the exception, is declared to throw JSONException.
                try {
                    throw new NoElementOfTypeWithName(key, mJSONObject.get(key), "int");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // Reached only if that get fails, after its trace is printed.
        return 0;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        try {
            // For {"a": null, "b": 2}, getInt("a", 7) and getInt("c", 7) both return 7, and
            // getInt("b", 7) returns 2. A wrong-type exception is not one of those caught here.
            defaultValue = getInt(key);
        } catch (NoElementWithName | ElementWithKeyNullException e) {
        }
        return defaultValue;
    }

    @Override
    public long getLong(String key) {
        if (!mJSONObject.has(key)) {
            throw new NoElementWithName(key, this);
        } else if (mJSONObject.isNull(key)) {
            throw new ElementWithKeyNullException(key, "long");
        } else {
            try {
                // Same order of checks as getInt, with JSONObject.getLong converting.
                return mJSONObject.getLong(key);
            } catch (JSONException e) {
                try {
                    throw new NoElementOfTypeWithName(key, mJSONObject.get(key), "long");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return 0;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        try {
            // Falls back on a missing key or a null value, exactly as getInt does.
            defaultValue = getLong(key);
        } catch (NoElementWithName | ElementWithKeyNullException e) {
        }
        return defaultValue;
    }

    @Override
    public double getDouble(String key) {
        if (!mJSONObject.has(key)) {
            throw new NoElementWithName(key, this);
        } else if (mJSONObject.isNull(key)) {
            throw new ElementWithKeyNullException(key, "double");
        } else {
            try {
                // JSONObject.getDouble converts here. The fallback after the catch is 0 as a
                // double.
                return mJSONObject.getDouble(key);
            } catch (JSONException e) {
                try {
                    throw new NoElementOfTypeWithName(key, mJSONObject.get(key), "double");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return 0;
    }

    @Override
    public double getDouble(String key, double defaultValue) {
        try {
            defaultValue = getDouble(key);
        } catch (NoElementWithName | ElementWithKeyNullException e) {
        }
        return defaultValue;
    }

    @Override
    public boolean getBoolean(String key) {
        if (!mJSONObject.has(key)) {
            throw new NoElementWithName(key, this);
        } else if (mJSONObject.isNull(key)) {
            throw new ElementWithKeyNullException(key, "boolean");
        } else {
            try {
                // JSONObject.getBoolean decides which stored values count as a boolean.
                return mJSONObject.getBoolean(key);
            } catch (JSONException e) {
                try {
                    throw new NoElementOfTypeWithName(key, mJSONObject.get(key), "boolean");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return false;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            defaultValue = getBoolean(key);
        } catch (NoElementWithName | ElementWithKeyNullException e) {
        }
        return defaultValue;
    }

    @Override
    public String getString(String key) {
        if (!mJSONObject.has(key)) {
            throw new NoElementWithName(key, this);
        } else if (mJSONObject.isNull(key)) {
            throw new ElementWithKeyNullException(key, "String");
        } else {
            try {
                // JSONObject.getString decides what is accepted as a string.
                return mJSONObject.getString(key);
            } catch (JSONException e) {
                try {
                    throw new NoElementOfTypeWithName(key, mJSONObject.get(key), "String");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public String getString(String key, String defaultValue) {
        try {
            defaultValue = getString(key);
        } catch (NoElementWithName | ElementWithKeyNullException e) {
        }
        return defaultValue;
    }

    @Override
    public AnucStruct getStruct(String key) {
        if (!mJSONObject.has(key)) {
            throw new NoElementWithName(key, this);
        } else if (mJSONObject.isNull(key)) {
            throw new ElementWithKeyNullException(key, "FrpcStruct");
        } else {
            JSONObject data = null;
            try {
                // Only a JSON object value is accepted. The result is wrapped by the private
                // constructor rather than the factory.
                data = mJSONObject.getJSONObject(key);
            } catch (JSONException e) {
                try {
                    throw new NoElementOfTypeWithName(key, mJSONObject.get(key), "FrpcStruct");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            return new JsonAnucStruct(data);
        }
    }

    @Override
    public AnucStruct getStruct(String key, AnucStruct defaultValue) {
        try {
            // Missing and null keys give the default; a value that is not an object is not caught
            // here.
            defaultValue = getStruct(key);
        } catch (NoElementWithName | ElementWithKeyNullException e) {
        }
        return defaultValue;
    }

    @Override
    public AnucArray getArray(String key) {
        if (!mJSONObject.has(key)) {
            throw new NoElementWithName(key, this);
        } else if (mJSONObject.isNull(key)) {
            throw new ElementWithKeyNullException(key, "FrpcArray");
        } else {
            try {
                // Read with get instead of getJSONArray, so a scalar or object value is wrapped
                // rather than rejected. For {"x": 5}, getArray("x") returns the one-element array
                // [5].
                Object data = mJSONObject.get(key);
                if (data instanceof JSONArray) {
                    return JsonAnucArray.fromJsonArray((JSONArray) data);
                } else {
                    // a single non-array value is wrapped into a one-element array
                    JSONArray array = new JSONArray();
                    array.put(data);
                    return JsonAnucArray.fromJsonArray(array);
                }
            } catch (JSONException e) {
                try {
                    throw new NoElementOfTypeWithName(key, mJSONObject.get(key), "FrpcArray");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // A null return happens only when the inner get fails.
        return null;
    }

    @Override
    public AnucArray getArray(String key, AnucArray defaultValue) {
        try {
            defaultValue = getArray(key);
        } catch (NoElementWithName | ElementWithKeyNullException e) {
        }
        return defaultValue;
    }

    @Override
    public GregorianCalendar getDateTime(String key) {
        // Always throws, including from the default-value overload, which never returns its
        // default.
        throw new MethodNotSupportedException("getDateTime is not supported by JsonAnucStruct. Json has no datetime data type. ");
    }

    @Override
    public GregorianCalendar getDateTime(String key, GregorianCalendar defaultValue) {
        throw new MethodNotSupportedException("getDateTime is not supported by JsonAnucStruct. Json has no datetime data type. ");
    }

    @Override
    public ByteBuffer getByteBuffer(String key) {
        // Always throws for any key, like the date-time getters.
        throw new MethodNotSupportedException("getByteBuffer is not supported by JsonAnucStruct. Json has no binary data type. ");
    }

    @Override
    public ByteBuffer getByteBuffer(String key, ByteBuffer defaultValue) {
        throw new MethodNotSupportedException("getByteBuffer is not supported by JsonAnucStruct. Json has no binary data type. ");
    }

    @Override
    public Set<String> getKeys() {
        // Keys are copied into a new HashSet, so the caller can change the result without touching
        // the JSON object. The HashSet does not keep the object's key order.
        Set<String> keySet = new HashSet<>();
        Iterator<String> keys = mJSONObject.keys();
        while (keys.hasNext()) {
            keySet.add(keys.next());
        }
        return keySet;
    }

    @Override
    public boolean containsKey(String key) {
        // A key set to JSON null also counts as present. The getters tell the two cases apart by
        // checking has before isNull.
        return mJSONObject.has(key);
    }

    @Override
    public String toString() {
        // JSON text of the backing object.
        return mJSONObject.toString();
    }

    public JSONObject getJSONObject() {
        // Backing JSONObject itself, not a copy, so changes made through it are seen by this
        // struct.
        return mJSONObject;
    }
}
