/*
 * Returns a new random UUID in its 36-character hyphenated text form.
 */
package cz.obrirel.stats.utils;

import java.util.UUID;

public class RandomGenerator {
	
	/**
	 * Generates uuid-style string
	 */
	public static String generate() {
		return UUID.randomUUID().toString();
	}
}
