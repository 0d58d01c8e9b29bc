package cz.obrirel.stats.utils;

import java.util.LinkedHashMap;

/**
 * Parameters of an event, kept in the order they were added.
 */
public class Data extends LinkedHashMap<String, Object> {
}
