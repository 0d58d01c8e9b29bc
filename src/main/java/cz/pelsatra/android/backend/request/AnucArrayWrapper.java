/*
 * Wraps an AnucArray so that index lookups return null, or a caller-given default, instead of
 * throwing when the index is out of range or the element is null. Callers walk it with getLength
 * and the index getters. Nested structs come back already wrapped, so the same null-on-missing
 * rule carries down the response tree.
 */
package cz.pelsatra.android.backend.request;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.exceptions.AnucExceptions;

import java.util.GregorianCalendar;

public class AnucArrayWrapper {
	
	AnucArray array;
	
	/**
	 * Private, so instances are created only through valueOf.
	 */
	private AnucArrayWrapper(AnucArray array) {
		this.array = array;
	}
	
	public static AnucArrayWrapper valueOf(AnucArray array){
		return new AnucArrayWrapper(array);
	}
	
	public AnucStructWrapper getFrpcStruct (int key){
		AnucStructWrapper ret = null;
		try {
			// Only a missing or null element is swallowed; any other failure from the array still
			// propagates.
			ret = AnucStructWrapper.valueOf(array.getStruct(key));
		} catch (ArrayIndexOutOfBoundsException e) {
		} catch (AnucExceptions.ElementAtIndexNullException e) {
		}
		return ret;
	}
	
	/**
	 * Each typed index getter follows the same pattern: it returns null when the index is past the
	 * end or the element is null; e.g. getInt(3) on a three-element array returns null.
	 */
	public Integer getInt(int key){
		Integer ret = null;
		try {
			ret = array.getInt(key);
		} catch (ArrayIndexOutOfBoundsException e) {
		} catch (AnucExceptions.ElementAtIndexNullException e) {
		}
		return ret;
	}
	
	
	public Long getLong(int key){
		Long ret = null;
		try {
			ret = array.getLong(key);
		} catch (ArrayIndexOutOfBoundsException e) {
		} catch (AnucExceptions.ElementAtIndexNullException e) {
		}
		return ret;
	}
	
	
	public Double getDouble(int key){
		Double ret = null;
		try {
			ret = array.getDouble(key);
		} catch (ArrayIndexOutOfBoundsException e) {
		} catch (AnucExceptions.ElementAtIndexNullException e) {
		}
		return ret;
	}
	
	
	public Boolean getBoolean(int key){
		Boolean ret = null;
		try {
			ret = array.getBoolean(key);
		} catch (ArrayIndexOutOfBoundsException e) {
		} catch (AnucExceptions.ElementAtIndexNullException e) {
		}
		return ret;
	}

	

	/**
	 * This primitive variant reuses def as its result and overwrites it only when the element
	 * reads successfully, so getBoolean(5, true) on a three-element array returns true.
	 */
	public boolean getBoolean(int key, boolean def) {
		try {
			def = array.getBoolean(key);
		} catch (ArrayIndexOutOfBoundsException e) {
		} catch (AnucExceptions.ElementAtIndexNullException e) {
		}
		return def;
	}
	
	
	public String getString(int key){
		String ret = null;
		try {
			ret = array.getString(key);
		} catch (ArrayIndexOutOfBoundsException e) {
		} catch (AnucExceptions.ElementAtIndexNullException e) {
		}
		return ret;
	}
	
	public GregorianCalendar getDateTime(int key){
		GregorianCalendar ret = null;
		try {
			ret = array.getDateTime(key);
		} catch (ArrayIndexOutOfBoundsException e) {
		} catch (AnucExceptions.ElementAtIndexNullException e) {
		}
		return ret;
	}
	
	@Override
	public String toString(){
		return array.toString();
	}
	
	/**
	 * Delegates directly to the array with no exception handling.
	 */
	public int getLength(){
		return array.getLength();
	}
	
	
}
