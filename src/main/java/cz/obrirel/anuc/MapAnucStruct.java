package cz.obrirel.anuc;

import cz.obrirel.anuc.exceptions.AnucExceptions.ElementWithKeyNullException;
import cz.obrirel.anuc.exceptions.AnucExceptions.NoElementOfTypeWithName;
import cz.obrirel.anuc.exceptions.AnucExceptions.NoElementWithName;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Typed, key-based view over a HashMap, such as a decoded FRPC struct. The map is held by
 * reference. Integer and Long values read as either type, numbers read as double, nested HashMaps
 * as structs, and Object[] or List as arrays.
 */
public class MapAnucStruct implements AnucStruct {

    public static MapAnucStruct fromHashMap(HashMap<String, Object> data) {
        return new MapAnucStruct(data);
    }

    private HashMap<String, Object> mData;

    private MapAnucStruct(HashMap<String, Object> data) {
        mData = data;
    }

    /**
     * Converts a non-null value to the named type, or returns null when it is of another type.
     */
    @SuppressWarnings("unchecked")
    static Object convert(Object value, String type) {
        boolean integral = value instanceof Integer || value instanceof Long;
        switch (type) {
            case "int":
                return integral && ((Number) value).intValue() == ((Number) value).longValue() ? ((Number) value).intValue() : null;
            case "long":
                return integral ? ((Number) value).longValue() : null;
            case "double":
                return value instanceof Number ? ((Number) value).doubleValue() : null;
            case "boolean":
                return value instanceof Boolean ? value : null;
            case "String":
                return value instanceof String ? value : null;
            case "Struct":
                return value instanceof AnucStruct ? value
                        : value instanceof HashMap ? fromHashMap((HashMap<String, Object>) value) : null;
            case "Array":
                return value instanceof AnucArray ? value
                        : value instanceof Object[] || value instanceof List ? new PlainAnucArray(value) : null;
            case "DateTime":
                return value instanceof GregorianCalendar ? value : null;
            default:
                return value instanceof ByteBuffer ? value : value instanceof byte[] ? ByteBuffer.wrap((byte[]) value) : null;
        }
    }

    private Object get(String key, String type) {
        if (!mData.containsKey(key)) {
            throw new NoElementWithName(key, this);
        }
        Object value = mData.get(key);
        if (value == null) {
            throw new ElementWithKeyNullException(key, type);
        }
        Object converted = convert(value, type);
        if (converted == null) {
            throw new NoElementOfTypeWithName(key, value, type);
        }
        return converted;
    }

    /**
     * Returns defaultValue for a missing key or a null value; a value of another type still throws.
     */
    private Object get(String key, String type, Object defaultValue) {
        try {
            return get(key, type);
        } catch (NoElementWithName | ElementWithKeyNullException e) {
            return defaultValue;
        }
    }

    @Override
    public int getInt(String key) {
        return (Integer) get(key, "int");
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return (Integer) get(key, "int", defaultValue);
    }

    @Override
    public long getLong(String key) {
        return (Long) get(key, "long");
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return (Long) get(key, "long", defaultValue);
    }

    @Override
    public double getDouble(String key) {
        return (Double) get(key, "double");
    }

    @Override
    public double getDouble(String key, double defaultValue) {
        return (Double) get(key, "double", defaultValue);
    }

    @Override
    public boolean getBoolean(String key) {
        return (Boolean) get(key, "boolean");
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return (Boolean) get(key, "boolean", defaultValue);
    }

    @Override
    public String getString(String key) {
        return (String) get(key, "String");
    }

    @Override
    public String getString(String key, String defaultValue) {
        return (String) get(key, "String", defaultValue);
    }

    @Override
    public AnucStruct getStruct(String key) {
        return (AnucStruct) get(key, "Struct");
    }

    @Override
    public AnucStruct getStruct(String key, AnucStruct defaultValue) {
        return (AnucStruct) get(key, "Struct", defaultValue);
    }

    @Override
    public AnucArray getArray(String key) {
        return (AnucArray) get(key, "Array");
    }

    @Override
    public AnucArray getArray(String key, AnucArray defaultValue) {
        return (AnucArray) get(key, "Array", defaultValue);
    }

    @Override
    public GregorianCalendar getDateTime(String key) {
        return (GregorianCalendar) get(key, "DateTime");
    }

    @Override
    public GregorianCalendar getDateTime(String key, GregorianCalendar defaultValue) {
        return (GregorianCalendar) get(key, "DateTime", defaultValue);
    }

    @Override
    public ByteBuffer getByteBuffer(String key) {
        return (ByteBuffer) get(key, "ByteBuffer");
    }

    @Override
    public ByteBuffer getByteBuffer(String key, ByteBuffer defaultValue) {
        return (ByteBuffer) get(key, "ByteBuffer", defaultValue);
    }

    @Override
    public Set<String> getKeys() {
        return new LinkedHashSet<>(mData.keySet());
    }

    @Override
    public boolean containsKey(String key) {
        return mData.containsKey(key);
    }

    public HashMap<String, Object> getSourceData() {
        return mData;
    }

    @Override
    public String toString() {
        return mData.toString();
    }
}
