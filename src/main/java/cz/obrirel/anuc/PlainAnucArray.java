package cz.obrirel.anuc;

import cz.obrirel.anuc.exceptions.AnucExceptions.ElementAtIndexNullException;
import cz.obrirel.anuc.exceptions.AnucExceptions.NoElementOfTypeAtIndex;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Typed, index-based view over an Object[] or a List, such as a decoded FRPC array. Values convert
 * as in MapAnucStruct.
 */
public class PlainAnucArray implements AnucArray {

    private List<?> mData;

    /**
     * @param data an Object[] or a List, held by reference
     */
    public PlainAnucArray(Object data) {
        mData = data instanceof Object[] ? Arrays.asList((Object[]) data) : (List<?>) data;
    }

    private Object get(int index, String type) {
        Object value = getObject(index);
        if (value == null) {
            throw new ElementAtIndexNullException(index, type);
        }
        Object converted = MapAnucStruct.convert(value, type);
        if (converted == null) {
            throw new NoElementOfTypeAtIndex(index, value, type);
        }
        return converted;
    }

    /**
     * Returns defaultValue only for a null element; an index out of range still throws.
     */
    private Object get(int index, String type, Object defaultValue) {
        try {
            return get(index, type);
        } catch (ElementAtIndexNullException e) {
            return defaultValue;
        }
    }

    @Override
    public int getInt(int index) {
        return (Integer) get(index, "int");
    }

    @Override
    public int getInt(int index, int defaultValue) {
        return (Integer) get(index, "int", defaultValue);
    }

    @Override
    public long getLong(int index) {
        return (Long) get(index, "long");
    }

    @Override
    public long getLong(int index, long defaultValue) {
        return (Long) get(index, "long", defaultValue);
    }

    @Override
    public double getDouble(int index) {
        return (Double) get(index, "double");
    }

    @Override
    public double getDouble(int index, double defaultValue) {
        return (Double) get(index, "double", defaultValue);
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) get(index, "boolean");
    }

    @Override
    public boolean getBoolean(int index, boolean defaultValue) {
        return (Boolean) get(index, "boolean", defaultValue);
    }

    @Override
    public String getString(int index) {
        return (String) get(index, "String");
    }

    @Override
    public String getString(int index, String defaultValue) {
        return (String) get(index, "String", defaultValue);
    }

    @Override
    public AnucStruct getStruct(int index) {
        return (AnucStruct) get(index, "Struct");
    }

    @Override
    public AnucStruct getStruct(int index, AnucStruct defaultValue) {
        return (AnucStruct) get(index, "Struct", defaultValue);
    }

    @Override
    public AnucArray getArray(int index) {
        return (AnucArray) get(index, "Array");
    }

    @Override
    public AnucArray getArray(int index, AnucArray defaultValue) {
        return (AnucArray) get(index, "Array", defaultValue);
    }

    @Override
    public GregorianCalendar getDateTime(int index) {
        return (GregorianCalendar) get(index, "DateTime");
    }

    @Override
    public GregorianCalendar getDateTime(int index, GregorianCalendar defaultValue) {
        return (GregorianCalendar) get(index, "DateTime", defaultValue);
    }

    @Override
    public ByteBuffer getByteBuffer(int index) {
        return (ByteBuffer) get(index, "ByteBuffer");
    }

    @Override
    public ByteBuffer getByteBuffer(int index, ByteBuffer defaultValue) {
        return (ByteBuffer) get(index, "ByteBuffer", defaultValue);
    }

    /**
     * Returns the raw element; an index out of range throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public Object getObject(int index) {
        if (index < 0 || index >= mData.size()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return mData.get(index);
    }

    @Override
    public int getLength() {
        return mData.size();
    }

    public List<?> getSourceData() {
        return mData;
    }

    @Override
    public String toString() {
        return mData.toString();
    }
}
