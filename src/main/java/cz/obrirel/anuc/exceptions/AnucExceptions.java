package cz.obrirel.anuc.exceptions;

import cz.obrirel.anuc.AnucStruct;

/**
 * Unchecked exceptions of the typed getters of AnucStruct and AnucArray.
 */
public class AnucExceptions {

	public static class NoElementWithName extends RuntimeException {
		public NoElementWithName(String key, AnucStruct owner) {
			super("No element with name '" + key + "' in " + owner);
		}
	}

	public static class ElementWithKeyNullException extends RuntimeException {
		public ElementWithKeyNullException(String key, String typeName) {
			super("Element '" + key + "' of type " + typeName + " is null");
		}
	}

	public static class NoElementOfTypeWithName extends RuntimeException {
		public NoElementOfTypeWithName(String key, Object actual, String typeName) {
			super("Element '" + key + "' is not of type " + typeName + ": " + actual);
		}
	}

	public static class ElementAtIndexNullException extends RuntimeException {
		public ElementAtIndexNullException(int index, String typeName) {
			super("Element at index " + index + " of type " + typeName + " is null");
		}
	}

	public static class NoElementOfTypeAtIndex extends RuntimeException {
		public NoElementOfTypeAtIndex(int index, Object actual, String typeName) {
			super("Element at index " + index + " is not of type " + typeName + ": " + actual);
		}
	}

	public static class MethodNotSupportedException extends RuntimeException {
		public MethodNotSupportedException(String msg) {
			super(msg);
		}
	}
}
