package cz.obrirel.anuc;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;
import java.util.Set;

/**
 * Typed, key-based access to a structure. A missing key throws NoElementWithName, a null value
 * ElementWithKeyNullException and a value of another type NoElementOfTypeWithName; the overloads
 * with a default return it for the first two only.
 */
public interface AnucStruct {

	int getInt(String key);

	int getInt(String key, int defaultValue);

	long getLong(String key);

	long getLong(String key, long defaultValue);

	double getDouble(String key);

	double getDouble(String key, double defaultValue);

	boolean getBoolean(String key);

	boolean getBoolean(String key, boolean defaultValue);

	String getString(String key);

	String getString(String key, String defaultValue);

	AnucStruct getStruct(String key);

	AnucStruct getStruct(String key, AnucStruct defaultValue);

	AnucArray getArray(String key);

	AnucArray getArray(String key, AnucArray defaultValue);

	GregorianCalendar getDateTime(String key);

	GregorianCalendar getDateTime(String key, GregorianCalendar defaultValue);

	ByteBuffer getByteBuffer(String key);

	ByteBuffer getByteBuffer(String key, ByteBuffer defaultValue);

	Set<String> getKeys();

	boolean containsKey(String key);
}
