package cz.pelsatra.android;

/**
 * Available LIDE service environments
 */
public enum Environment {
	/**
	 * Service environments the app can target; the enum itself carries no endpoints or settings.
	 */
	PRODUCTION, DEVELOPMENT, DEBUG;
}
