/*
 * Wraps an org.json JSONArray as a read-only AnucArray with typed getters by index. Each
 * single-value getter checks the index against the length, then rejects a JSON null with
 * ElementAtIndexNullException, then lets JSONArray convert the value and reports a failed
 * conversion as NoElementOfTypeAtIndex. The overloads that take a default call the strict getter
 * and return the default only when the element is null. Nested objects and arrays are wrapped on
 * demand in JsonAnucStruct or JsonAnucArray rather than converted. Date-time and binary reads are
 * unsupported and throw.
 */
package cz.obrirel.anuc;

import cz.obrirel.anuc.exceptions.AnucExceptions.ElementAtIndexNullException;
import cz.obrirel.anuc.exceptions.AnucExceptions.MethodNotSupportedException;
import cz.obrirel.anuc.exceptions.AnucExceptions.NoElementOfTypeAtIndex;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonAnucArray implements AnucArray {
    /**
     * Only way to build an instance. The given JSONArray is stored as is and not copied, so later
     * changes to it show through this wrapper.
     */
    public static JsonAnucArray fromJsonArray(JSONArray data) {
        return new JsonAnucArray(data);
    }

    /**
     * Backing array that every getter reads and getJSONArray hands out; it is not reassigned after
     * construction.
     */
    private JSONArray mJSONArray;

    private JsonAnucArray(JSONArray data) {
        mJSONArray = data;
    }

    @Override
    public int getInt(int index) {
        // Only the upper bound is checked here, so a negative index goes on to the JSONArray calls
        // below.
        if (index >= mJSONArray.length()) {
            throw new ArrayIndexOutOfBoundsException(index);
        } else if (mJSONArray.isNull(index)) {
            throw new ElementAtIndexNullException(index, "int");
        } else {
            try {
                // JSONArray.getInt does the conversion. A value it cannot turn into an int lands
                // in the catch below.
                return mJSONArray.getInt(index);
            } catch (JSONException e) {
                // The inner try is needed because JSONArray.get, which puts the offending value
                // into the exception, is declared to throw JSONException.
                try {
                    throw new NoElementOfTypeAtIndex(index, mJSONArray.get(index), "int");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // Reached only when that inner get fails: its trace is printed and 0 is returned.
        return 0;
    }

    @Override
    public int getInt(int index, int defaultValue) {
        // Only a null element yields the default. For [1, null], getInt(1, 5) returns 5 and
        // getInt(0, 5) returns 1. getInt(2, 5) still throws ArrayIndexOutOfBoundsException, passed
        // through from the strict getter.
        try {
            defaultValue = getInt(index);
        } catch (ElementAtIndexNullException e) {
        }
        return defaultValue;
    }

    @Override
    public long getLong(int index) {
        if (index >= mJSONArray.length()) {
            throw new ArrayIndexOutOfBoundsException(index);
        } else if (mJSONArray.isNull(index)) {
            throw new ElementAtIndexNullException(index, "long");
        } else {
            try {
                // Same order of checks as getInt, with JSONArray.getLong doing the conversion.
                return mJSONArray.getLong(index);
            } catch (JSONException e) {
                try {
                    throw new NoElementOfTypeAtIndex(index, mJSONArray.get(index), "long");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return 0;
    }

    @Override
    public long getLong(int index, long defaultValue) {
        try {
            // As with getInt, only ElementAtIndexNullException is replaced by the default.
            defaultValue = getLong(index);
        } catch (ElementAtIndexNullException e) {
        }
        return defaultValue;
    }

    @Override
    public double getDouble(int index) {
        if (index >= mJSONArray.length()) {
            throw new ArrayIndexOutOfBoundsException(index);
        } else if (mJSONArray.isNull(index)) {
            throw new ElementAtIndexNullException(index, "double");
        } else {
            try {
                // JSONArray.getDouble converts here. The fallback after the catch is 0 widened to
                // a double.
                return mJSONArray.getDouble(index);
            } catch (JSONException e) {
                try {
                    throw new NoElementOfTypeAtIndex(index, mJSONArray.get(index), "double");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return 0;
    }

    @Override
    public double getDouble(int index, double defaultValue) {
        try {
            defaultValue = getDouble(index);
        } catch (ElementAtIndexNullException e) {
        }
        return defaultValue;
    }

    @Override
    public boolean getBoolean(int index) {
        if (index >= mJSONArray.length()) {
            throw new ArrayIndexOutOfBoundsException(index);
        } else if (mJSONArray.isNull(index)) {
            throw new ElementAtIndexNullException(index, "boolean");
        } else {
            try {
                // JSONArray.getBoolean decides which stored values count as a boolean.
                return mJSONArray.getBoolean(index);
            } catch (JSONException e) {
                try {
                    throw new NoElementOfTypeAtIndex(index, mJSONArray.get(index), "boolean");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return false;
    }

    @Override
    public boolean getBoolean(int index, boolean defaultValue) {
        try {
            defaultValue = getBoolean(index);
        } catch (ElementAtIndexNullException e) {
        }
        return defaultValue;
    }

    @Override
    public String getString(int index) {
        if (index >= mJSONArray.length()) {
            throw new ArrayIndexOutOfBoundsException(index);
        } else if (mJSONArray.isNull(index)) {
            throw new ElementAtIndexNullException(index, "String");
        } else {
            try {
                // JSONArray.getString decides what is accepted as a string.
                return mJSONArray.getString(index);
            } catch (JSONException e) {
                try {
                    throw new NoElementOfTypeAtIndex(index, mJSONArray.get(index), "String");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public String getString(int index, String defaultValue) {
        try {
            defaultValue = getString(index);
        } catch (ElementAtIndexNullException e) {
        }
        return defaultValue;
    }

    @Override
    public AnucStruct getStruct(int index) {
        if (index >= mJSONArray.length()) {
            throw new ArrayIndexOutOfBoundsException(index);
        } else if (mJSONArray.isNull(index)) {
            throw new ElementAtIndexNullException(index, "FrpcStruct");
        } else {
            try {
                // A JSON object at the index is wrapped in a new JsonAnucStruct. Any other value
                // makes getJSONObject throw and is reported as the wrong type.
                return JsonAnucStruct.fromJsonObject(mJSONArray.getJSONObject(index));
            } catch (JSONException e) {
                try {
                    throw new NoElementOfTypeAtIndex(index, mJSONArray.get(index), "FrpcStruct");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // A null return happens only when the inner get fails.
        return null;
    }

    @Override
    public AnucStruct getStruct(int index, AnucStruct defaultValue) {
        try {
            defaultValue = getStruct(index);
        } catch (ElementAtIndexNullException e) {
        }
        return defaultValue;
    }

    @Override
    public AnucArray getArray(int index) {
        if (index >= mJSONArray.length()) {
            throw new ArrayIndexOutOfBoundsException(index);
        } else if (mJSONArray.isNull(index)) {
            throw new ElementAtIndexNullException(index, "FrpcArray");
        } else {
            try {
                // Read with get rather than getJSONArray, so a non-array value can be wrapped
                // instead of rejected.
                Object data = mJSONArray.get(index);
                // For [3, [4]], getArray(1) wraps the nested array itself, while getArray(0)
                // yields a new array [3].
                if (data instanceof JSONArray) {
                    return fromJsonArray((JSONArray) data);
                } else {
                    // a single non-array value is wrapped into a one-element array
                    JSONArray array = new JSONArray();
                    array.put(data);
                    return fromJsonArray(array);
                }
            } catch (JSONException e) {
                try {
                    throw new NoElementOfTypeAtIndex(index, mJSONArray.get(index), "FrpcArray");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public AnucArray getArray(int index, AnucArray defaultValue) {
        try {
            defaultValue = getArray(index);
        } catch (ElementAtIndexNullException e) {
        }
        return defaultValue;
    }

    @Override
    public GregorianCalendar getDateTime(int index) {
        // Always throws. The default-value overload below ignores its default and throws the same
        // way.
        throw new MethodNotSupportedException("getDateTime is not supported by JsonAnucStruct. Json has no binary data type. ");
    }

    @Override
    public GregorianCalendar getDateTime(int index, GregorianCalendar defaultValue) {
        throw new MethodNotSupportedException("getDateTime is not supported by JsonAnucStruct. Json has no binary data type. ");
    }

    @Override
    public ByteBuffer getByteBuffer(int index) {
        // Always throws, whatever the index or default; the unsupported type lives in the message.
        throw new MethodNotSupportedException("getByteBuffer is not supported by JsonAnucStruct. Json has no binary data type. ");
    }

    @Override
    public ByteBuffer getByteBuffer(int index, ByteBuffer defaultValue) {
        throw new MethodNotSupportedException("getByteBuffer is not supported by JsonAnucStruct. Json has no binary data type. ");
    }

    @Override
    public Object getObject(int index) {
        // Unlike the typed getters, there is no null check. The raw stored value is returned, and
        // a JSONException from get is swallowed, leaving null.
        if (index >= mJSONArray.length()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        Object object = null;
        try {
            object = mJSONArray.get(index);
        } catch (JSONException e) {
        }
        return object;
    }

    /**
     * Returns the backing JSONArray itself, so changes made through it affect this wrapper and any
     * reads that follow.
     */
    public JSONArray getJSONArray() {
        return mJSONArray;
    }

    @Override
    public int getLength() {
        // Length of the backing array, which is the upper bound that every getter checks.
        return mJSONArray.length();
    }

    @Override
    public String toString() {
        // JSON text produced by JSONArray.toString.
        return mJSONArray.toString();
    }
}
