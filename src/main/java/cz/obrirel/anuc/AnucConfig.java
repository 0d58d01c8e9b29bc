package cz.obrirel.anuc;

/**
 * AnucClient reads these package-private fields directly. It uses only attempts, keep-alive,
 * buffer size and redirects.
 */
public class AnucConfig {

	/**
	 * Connection timeout (ms)
	 */
	int mConnectionTimeout = 10000;

	/**
	 * Read timeout (ms)
	 */
	int mReadTimeout = 10000;

	/**
	 * Write timeout (ms)
	 */
	int mWriteTimeout = 10000;

	/**
	 * Attempts of request
	 */
	int mAttempts = 3;

	/**
	 * Is keep alive enabled
	 */
	boolean mKeepAlive = false;

	/**
	 * Whether chunked data is used
	 */
	boolean mUseChunkedData = false;

	/**
	 * OutputStream and InputStream buffer size
	 * 
	 * If 0 then default buffer size is used
	 */
	int mBufferSize = 8192;
	
	/**
	 * Enable following redirects
	 */
	boolean mFollowRedirects = true;

	/**
	 * Default constructor
	 */
	public AnucConfig() {

	}

	/**
	 * Copy constructor
	 * 
	 * @param aConfig the config to be copied from
	 */
	public AnucConfig(AnucConfig aConfig) {
		// Every field must be listed here, or copies silently fall back to the default.
		this.mConnectionTimeout = aConfig.mConnectionTimeout;
		this.mReadTimeout = aConfig.mReadTimeout;
		this.mWriteTimeout = aConfig.mWriteTimeout;
		this.mAttempts = aConfig.mAttempts;
		this.mKeepAlive = aConfig.mKeepAlive;
		this.mUseChunkedData = aConfig.mUseChunkedData;
		this.mBufferSize = aConfig.mBufferSize;
		this.mFollowRedirects = aConfig.mFollowRedirects;
	}

	public int getConnectionTimeout() {
		return mConnectionTimeout;
	}

	public void setConnectionTimeout(int mConnectionTimeout) {
		this.mConnectionTimeout = mConnectionTimeout;
	}

	public int getReadTimeout() {
		return mReadTimeout;
	}

	public void setReadTimeout(int aReadTimeout) {
		this.mReadTimeout = aReadTimeout;
	}

	public void setWriteTimeout(int aWriteTimeout) {
		this.mWriteTimeout = aWriteTimeout;
	}

	public int getWriteTimeout() {
		return mWriteTimeout;
	}

	/**
	 * Total tries per call, including the first, so the default 3 allows two retries. Values below
	 * 1 give one try whose failure is not thrown.
	 */
	public int getAttemptCount() {
		return mAttempts;
	}

	public void setAttemptCount(int attemptCount) {
		this.mAttempts = attemptCount;
	}

	public boolean isKeepAlive() {
		return mKeepAlive;
	}

	/**
	 * When false, the connection is disconnected after each response.
	 */
	public void setKeepAlive(boolean aKeepAlive) {
		this.mKeepAlive = aKeepAlive;
	}

	public boolean useChunkedData() {
		return mUseChunkedData;
	}

	public void setUseChunkedData(boolean aUseChunkedData) {
		this.mUseChunkedData = aUseChunkedData;
	}
	
	/**
	 * Applied to each connection via setInstanceFollowRedirects on every attempt.
	 */
	public void setFollowRedirects(boolean aFollowRedirects) {
		this.mFollowRedirects = aFollowRedirects;
	}
	
	public boolean getFollowRedirects() {
		return this.mFollowRedirects;
	}
}
