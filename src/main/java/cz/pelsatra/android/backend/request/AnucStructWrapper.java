/*
 * Wraps an AnucStruct so that name lookups return null, or a caller-given default, instead of
 * throwing when a key is absent or its value is null. Nested structs and arrays are returned
 * wrapped, so response parsing can chain calls such as getFrpcStruct("data").getFrpcStruct("user")
 * and check for null at each level. getFrpcStruct and getBoolean also swallow
 * NullPointerException, while containsKey, getKeys, getByteBuffer and toString delegate with no
 * handling.
 */
package cz.pelsatra.android.backend.request;

import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.AnucUtils;
import cz.obrirel.anuc.exceptions.AnucExceptions;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Set;

public class AnucStructWrapper {
	
	private AnucStruct struct;
	
	public static AnucStructWrapper valueOf(AnucStruct struct){
		return new AnucStructWrapper(struct);
	}
	
	/**
	 * A static helper that builds a raw AnucStruct from a map through AnucUtils; the result is not
	 * wrapped.
	 */
	public static AnucStruct fromHashMap(HashMap<String, Object> stringObjectHashMap) {
		return AnucUtils.fromHashMap(stringObjectHashMap); 
	}
	
	
	
	/**
	 * Private, so instances come only from valueOf.
	 */
	private AnucStructWrapper(AnucStruct struct){
		this.struct = struct;
	}
	
	/**
	 * Lets callers tell a missing key apart from a null getter result, as the favourite request
	 * classes do when they return FALSE versus null.
	 */
	public boolean containsKey(String key){
		return struct.containsKey(key);
	}
	
	public GregorianCalendar getDateTime(String elementName){
		GregorianCalendar ret = null;
		try {
			ret = struct.getDateTime(elementName);
		} catch (AnucExceptions.NoElementWithName e) {
		} catch (AnucExceptions.ElementWithKeyNullException e) {
		}
		return ret;
	}
	
	/**
	 * Besides a missing or null element, a NullPointerException during the lookup also yields
	 * null.
	 */
	public AnucStructWrapper getFrpcStruct(String elementName){
		AnucStructWrapper ret = null;
		try{
			ret = AnucStructWrapper.valueOf(struct.getStruct(elementName));
		} catch (NullPointerException npe){
		} catch (AnucExceptions.NoElementWithName nwn){
		} catch (AnucExceptions.ElementWithKeyNullException e) {
		} 
		return ret;
	}
	
	public Double getDouble(String elementName){
		Double ret = null;
		try {
			ret = struct.getDouble(elementName);
		} catch (AnucExceptions.NoElementWithName e) {
		} catch (AnucExceptions.ElementWithKeyNullException e) {
		}
		return ret;
	}
	
	
	public Long getLong(String elementName){
		Long ret = null;
		try {
			ret = struct.getLong(elementName);
		} catch (AnucExceptions.NoElementWithName e) {
		} catch (AnucExceptions.ElementWithKeyNullException e) {
		}
		return ret;
	}
	
	/**
	 * Falls back to def only when the typed getter returns null; e.g. getLong("id", -1) on a
	 * struct without "id" returns -1.
	 */
	public long getLong(String elementName, long def){
		Long ret = getLong(elementName);
		return (ret == null) ? def : ret;
	}
	
	public Integer getInt(String elementName){
		Integer ret = null;
		try {
			ret = struct.getInt(elementName);
		} catch (AnucExceptions.NoElementWithName e) {
		} catch (AnucExceptions.ElementWithKeyNullException e) {
		}
		return ret;
	}
	
	/**
	 * Follows the same fallback rule; AcceptPartnershipRequest calls it with Integer.MIN_VALUE as
	 * its sentinel.
	 */
	public int getInt(String elementName, int def){
		Integer ret = getInt(elementName);
		return (ret == null) ? def : ret;
	}
	
	
	
	public AnucArrayWrapper getFrpcArray(String elementName){
		AnucArrayWrapper ret = null;
		try {
			ret = AnucArrayWrapper.valueOf(struct.getArray(elementName));
		} catch (AnucExceptions.NoElementWithName e) {
		} catch (AnucExceptions.ElementWithKeyNullException e) {
		}
		return ret;
	}
	
	
	/**
	 * Like getFrpcStruct, this also turns a NullPointerException into null.
	 */
	public Boolean getBoolean(String elementName){
		Boolean ret = null;
		try{
			ret =  struct.getBoolean(elementName);
		} catch (NullPointerException npe){
		} catch (AnucExceptions.NoElementWithName nwn){
		} catch (AnucExceptions.ElementWithKeyNullException e) {
		}
		return ret;
	}
	
	public boolean getBoolean(String elementName, boolean def){
		Boolean ret = getBoolean(elementName);
		return (ret == null) ? def : ret;
	}
	
	
	/**
	 * Callers iterate these keys to read sub-structs whose keys vary, as with
	 * "contributing_users".
	 */
	public Set<String> getKeys(){
		return struct.getKeys();
	}
	
	public String getString(String elementName){
		String ret = null;
		try {
			ret = struct.getString(elementName);
		} catch (AnucExceptions.NoElementWithName e) {
		} catch (AnucExceptions.ElementWithKeyNullException e) {
		}
		return ret;
	}
	
	/**
	 * No exception handling here, so whatever the struct does for a missing key passes straight to
	 * the caller.
	 */
	public ByteBuffer getByteBuffer(String key) {
		return struct.getByteBuffer(key);
	}
	
	@Override
	public String toString(){
		return struct.toString();
	}
	
	

}
