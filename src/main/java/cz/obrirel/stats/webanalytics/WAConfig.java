package cz.obrirel.stats.webanalytics;

import android.text.TextUtils;

/**
 * Upload settings; timeouts are in milliseconds and appName must not be empty.
 */
public class WAConfig {
	final static int CACHE_MAX_SIZE = 10000;
	final static int SEND_ACTIONS_LIMIT = 100;
	final static long SEND_TIMEOUT_MS = 15000;
	final static long SEND_EXPIRATION = 1000 * 60 * 5; // 5 minutes

	int connectionTimeout = 3000;
	int readTimeout = 3000;
	/**
	 * Number of send tries per batch; below 1 a batch is never sent.
	 */
	int attempts = 1;
	boolean keepAlive = false;
	String userAgent = "";
	boolean logConnectivity = false;
	/**
	 * When set, sending only logs and reports success.
	 */
	boolean fake = false;
	String ab = null;
	WAStats.Host host = WAStats.Host.Prod;
	final String appName;

	public WAConfig(WAStats.Host host, String appName) {
		if (TextUtils.isEmpty(appName)) {
			// TextUtils.isEmpty is true for null as well, so a null appName is refused too.
			throw new IllegalStateException("Parameter appName must be set!");
		}
		this.host = host;
		this.appName = appName;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setLogConnectivity(boolean logConnectivity) {
		this.logConnectivity = logConnectivity;
	}


	public void setFake(boolean fake) {
		this.fake = fake;
	}

	public void setAb(String ab) {
		this.ab = ab;
	}
}
