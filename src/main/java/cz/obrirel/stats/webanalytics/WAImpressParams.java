package cz.obrirel.stats.webanalytics;

import cz.obrirel.stats.utils.RandomGenerator;

/**
 * Holds the latest impression; getNew replaces it with one carrying a fresh random id, and
 * getCurrent returns null before that or after clear.
 */
public class WAImpressParams {
	
	final String view;
	final String url;
	final String id;
	
	private WAImpressParams(String view, String url) {
		this.view = view;
		this.url = url;
		this.id = RandomGenerator.generate();
	}
	
	private static WAImpressParams instance = null;

	public synchronized static WAImpressParams getNew(String view, String url) {
		instance = new WAImpressParams(view, url);
		return instance;
	}
	
	public synchronized static WAImpressParams getCurrent() {
		return instance;
	}
	
	public synchronized static void clear() {
		instance = null;
	}
}
