package cz.obrirel.anuc;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;

/**
 * Typed, index-based access to an array. A null element throws ElementAtIndexNullException, which
 * the overloads with a default absorb, and a value of another type NoElementOfTypeAtIndex.
 */
public interface AnucArray {

	int getInt(int index);

	int getInt(int index, int defaultValue);

	long getLong(int index);

	long getLong(int index, long defaultValue);

	double getDouble(int index);

	double getDouble(int index, double defaultValue);

	boolean getBoolean(int index);

	boolean getBoolean(int index, boolean defaultValue);

	String getString(int index);

	String getString(int index, String defaultValue);

	AnucStruct getStruct(int index);

	AnucStruct getStruct(int index, AnucStruct defaultValue);

	AnucArray getArray(int index);

	AnucArray getArray(int index, AnucArray defaultValue);

	GregorianCalendar getDateTime(int index);

	GregorianCalendar getDateTime(int index, GregorianCalendar defaultValue);

	ByteBuffer getByteBuffer(int index);

	ByteBuffer getByteBuffer(int index, ByteBuffer defaultValue);

	Object getObject(int index);

	int getLength();
}
