/*
 * Performs one HTTP exchange with retries. A connection wrapper opens the HttpURLConnection,
 * writes any body and checks the status, content type and headers; the data unmarschaller then
 * checks them again and turns the response stream into ResponseData. Before each attempt, request
 * cookies and properties collected on the instance are merged with headers from both
 * collaborators, and the response cookies and headers of the latest attempt are kept for the
 * caller. A cancel flag, which cancel also passes to both collaborators, is checked before the
 * request, before the body is written and before unmarshalling.
 */
package cz.obrirel.anuc;

import android.annotation.SuppressLint;
import android.util.Log;

import cz.obrirel.anuc.connectionwrapper.AbstractConnectionWrapper;
import cz.obrirel.anuc.exceptions.AnucCancelException;
import cz.obrirel.anuc.exceptions.AnucConnectionException;
import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.anuc.exceptions.AnucException;
import cz.obrirel.anuc.exceptions.AnucHttpException;
import cz.obrirel.anuc.exceptions.AnucHttpHeadersException;
import cz.obrirel.anuc.exceptions.AnucHttpStatusException;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * HTTP client performing requests through a connection wrapper and a data unmarschaller
 * 
 */
@SuppressLint("DefaultLocale")
public class AnucClient {

	//Configuration
	private AnucConfig mConfiguration;
	
	//Cookies for this request
	private HashMap<String, String> mRequestCookies = new HashMap<String, String>();
	
	//Cookies in response
	private HashMap<String, String> mResponseCookies;
	
	//Cookie header value last built from mRequestCookies
	private String mCookieHeader;
	
	//Other properties
	private HashMap<String, String> mRequestProperties = new HashMap<String, String>();
	
	//Connection provider
	private AbstractConnectionWrapper mConnectionWrapper;
	
	//Data unmarschaller
	private AbstractDataUnmarschaller mDataUnmarschaller;
	
	//Response headers
	private Map<String, List<String>> mResponseHeaders;
	
	/**
	 * Set only by cancel and never reset, so after a cancel every later call on this instance
	 * fails at its first check. It is read and written through synchronized methods.
	 */
	private boolean mCanceled;
	
	//tag for logs
	static String LOGTAG = "AnucClient";
	
	/**
	 * Creates new AnucClient
	 * @param config Configuration
	 * @param connectionWrapper AbstractConnectionWrapper
	 * @param unmarschaller AbstractDataUnmarschaller
	 */
	public AnucClient(AnucConfig config, AbstractConnectionWrapper connectionWrapper, AbstractDataUnmarschaller unmarschaller) {
		// The configuration may be null here; call substitutes a default AnucConfig before its
		// first attempt.
		super();
		this.mConfiguration = config;
		this.mConnectionWrapper = connectionWrapper;
		this.mDataUnmarschaller = unmarschaller;
	}
	
	public AnucClient(AbstractConnectionWrapper connectionWrapper, AbstractDataUnmarschaller unmarschaller) {
		this(null, connectionWrapper, unmarschaller);
	}
	
	/**
	 * Called once per attempt, so the Cookie property is rebuilt from the current cookie map each
	 * time. The wrapper fills headers before the unmarschaller, and both receive the same property
	 * and cookie maps.
	 */
	private HttpURLConnection prepareConnection(HttpURLConnection connection) {
		
		// Recreated here because setRequestCookies may be given null.
		if (mRequestCookies == null) {
			mRequestCookies = new HashMap<String, String>();
		}
		
		//Request headers - from connection wrapper
		mConnectionWrapper.fillRequestHeaders(mRequestProperties, mRequestCookies);
		
		//Request headers - from unmarschaller
		mDataUnmarschaller.fillRequestHeaders(mRequestProperties, mRequestCookies);
		
		//Convert cookies to string
		if(!mRequestCookies.isEmpty()) {
			// Example: cookies {sid=1} give the header sid=1; which replaces any existing Cookie
			// property, including one set through addRequestProperty.
			String cookieString = cookiesToString(mRequestCookies);
			mRequestProperties.put("Cookie", cookieString);
			mCookieHeader = cookieString;
		} else {
			// When the cookie map is empty, only a Cookie header this method built earlier is
			// removed. After clearRequestCookies the old sid=1; goes, but a Cookie property with a
			// different value set by the caller stays.
			if (mCookieHeader != null && mCookieHeader.equals(mRequestProperties.get("Cookie"))) {
				mRequestProperties.remove("Cookie");
			}
			mCookieHeader = null;
		}
		
		//Put headers to request
		Set<Entry<String, String>> pairs = mRequestProperties.entrySet();
		
		Iterator<Entry<String, String>> i = pairs.iterator();
		
		while(i.hasNext())
		{
		  Entry<String, String> entry = i.next();
		  connection.setRequestProperty(entry.getKey(), entry.getValue());
		}
				
		//Follow redirects
		connection.setInstanceFollowRedirects(this.mConfiguration.getFollowRedirects());
		
		return connection;
	}
	
	/**
	 * Send request to server with parameters
	 * @param url URL to connect to
	 * @param params Parameters as Pair (key,value)
	 * @return Response from server (body)
	 * @throws AnucException
	 */
	@SuppressWarnings("unchecked")
	public CallResponse call(String url, String requestMethod, boolean hasData, AnucPair[] params) throws AnucException {		
		
		//Already cancelled
		if (isCanceled()) {
			// Thrown before the loop, so no retry is attempted.
			throw new AnucException("Request was cancelled before AnucClient.call()");
		}
		
		ResponseData result = null;
		
		boolean noError = false;
		int attempt = 0;
		
		int status = 0;
		String statusMessage = "";
		
		//Clear cookies
		clearResponseCookies();
		
		// A default AnucConfig has 3 attempts, 8192-byte buffers, redirects followed and
		// keep-alive off.
		if (mConfiguration == null) {
			mConfiguration = new AnucConfig();
		}
		
		// Configuration and params are given to the wrapper once, so every retry sends the same
		// parameters.
		mConnectionWrapper.setConfiguration(mConfiguration);
		mConnectionWrapper.setParams(params);
		
		// Each pass increments attempt first. With mAttempts 3 the passes are 1, 2 and 3, and a
		// retryable failure on pass 3 matches attempt == mAttempts and is rethrown. With mAttempts
		// 0, a failed first pass is not rethrown; the loop exits on 1 <= 0 and returns a
		// CallResponse with a null result.
		do {
			
			HttpURLConnection connection = null;
			
			attempt++;
			
			try {				
				
				//Get connection
				connection = mConnectionWrapper
						.prepareConnection(url, requestMethod, hasData);

				//Prepare connection
				connection = prepareConnection(connection);
				
				if (hasData) {
					OutputStream os = null;
					// A buffer size of 0 or less falls back to the default BufferedOutputStream
					// size.
					if (mConfiguration.mBufferSize > 0) {
						os = new BufferedOutputStream(connection.getOutputStream(), mConfiguration.mBufferSize);
					} else {
						os = new BufferedOutputStream(connection.getOutputStream());
					}
					if (isCanceled()) {
						throw new AnucCancelException("Request was called before ConnectionWrapper.flush()");
					}
					
					// The wrapper writes the body; the stream is flushed here but not closed.
					mConnectionWrapper.doFlush(os);
					os.flush();
				}

				// Status and message survive across passes, so the returned CallResponse carries
				// the values of the last pass.
				status = connection.getResponseCode();
				statusMessage = connection.getResponseMessage();
				
				String contentType = connection.getContentType();
				// Cookies and headers are stored before any check, so getResponseCookies and
				// getResponseHeaders reflect even a response that the checks reject.
				mResponseCookies = getCookiesFromConnection(connection);
				mResponseHeaders = connection.getHeaderFields();
				
				//Check http status
				if (!mConnectionWrapper.checkHttpStatus(status, statusMessage)) {
					//Invalid status code
					if (!mConfiguration.mKeepAlive) {
						connection.disconnect();
					}
					// Raising attempt to the limit makes an attempt-counting catch block below
					// rethrow instead of retrying, so a response the wrapper rejects is not
					// requested again.
					attempt = mConfiguration.mAttempts;
					
					throw new AnucHttpStatusException(status, statusMessage, contentType);
				}
				
				//Check content-type
				if (!mConnectionWrapper.checkContentType(contentType)) {
					//Invalid content-type
					if (!mConfiguration.mKeepAlive) {
						connection.disconnect();
					}
					attempt = mConfiguration.mAttempts;
					
					throw new AnucHttpStatusException(status, statusMessage, contentType);
				}
				
				//Check response headers
				if (!mConnectionWrapper.checkResponseHeaders(mResponseHeaders, mResponseCookies)) {
					//Invalid headers
					if (!mConfiguration.mKeepAlive) {
						connection.disconnect();
					}
					attempt = mConfiguration.mAttempts;
					
					throw new AnucHttpHeadersException(mResponseHeaders);
				}
				
				//Check http status
				if (!mDataUnmarschaller.checkHttpStatus(status, statusMessage)) {
					//Invalid status code
					throw new AnucHttpStatusException(status, statusMessage, contentType);
				}
				
				//Check content-type
				if (!mDataUnmarschaller.checkContentType(contentType)) {
					//Invalid content-type
					throw new AnucHttpStatusException(status, statusMessage, contentType);
				}
				
				//Check response headers
				if (!mDataUnmarschaller.checkResponseHeaders(mResponseHeaders, mResponseCookies)) {
					//Invalid headers
					if (!mConfiguration.mKeepAlive) {
						// A header rejection by the unmarschaller also ends retries. A status or
						// content type it rejects leaves attempt unchanged, so an attempt-counting
						// catch retries that failure while passes remain.
						connection.disconnect();
					}
					attempt = mConfiguration.mAttempts;
					
					throw new AnucHttpHeadersException(mResponseHeaders);
				}
				
				// The Content-encoding value, which may be null, is passed to the unmarschaller as
				// is. For status 400 or above the error stream is read, so an error body reaches
				// the unmarschaller when both checkHttpStatus methods accept that status.
				InputStream is;
				
				//Content encoding
				String encoding = connection.getHeaderField("Content-encoding");

				//Choose input stream
				if(status >= HttpURLConnection.HTTP_BAD_REQUEST) {
					is = connection.getErrorStream();
				} else {
					is = connection.getInputStream();
				}
				
				//Built buffered input stream
				InputStream bis = null;
				if (mConfiguration.mBufferSize > 0) {
					bis = new BufferedInputStream(is, mConfiguration.mBufferSize);
				} else {
					bis = new BufferedInputStream(is);
				}
				
				//Unmarshall data from stream
				if (!isCanceled()) {
					// This is the last cancel check in call; a cancel during unmarshalling is left
					// to the unmarschaller's own cancel.
					result = mDataUnmarschaller.doUnmarschallData(bis, encoding);
				} else {
					throw new AnucCancelException("Request was cancelled before DataUnmarschaller.unmarschallData()");
				}
				
				// With keep-alive on, the connection is left open after a success.
				if (!mConfiguration.mKeepAlive) {
					connection.disconnect();
				}
				
				// Ends the loop; result now holds the unmarshalled data.
				noError = true;
			}
			catch (AnucDataException ex) {
				connection.disconnect();
				
				if (attempt == this.mConfiguration.mAttempts) {
					String msg = String.format("AnucDataException after all attempts (%d): %s",
								attempt, ex.toString());
					Log.w(LOGTAG, msg);
					// On the last pass the data error is wrapped, with the pass count in its
					// message; on earlier passes it is dropped and the request is retried.
					throw new AnucDataException(msg, ex);
				} else {
					//Nothing, just retry
				}
			}
			catch (AnucHttpException ex) {
				connection.disconnect();
				
				if (attempt == this.mConfiguration.mAttempts) {
					String msg = String.format("AnucHttpException after all attempts (%d): %s",
								attempt, ex.toString());
					Log.w(LOGTAG, msg);
					// HTTP errors are rethrown unchanged once the passes run out.
					throw ex;
				} else {
					//Nothing, just retry
				}
				
			} catch (IOException | AnucConnectionException ex) {
				// connection is null when the wrapper failed before returning one.
				if (connection != null) {
					connection.disconnect();
				}
				
				if (attempt == this.mConfiguration.mAttempts) {
					//Re-throw error
					String msg = String.format("AnucConnectionException after all attempts (%d): %s",
										attempt, ex.toString());
					Log.w(LOGTAG, msg);
					// Both IOException and AnucConnectionException leave as an
					// AnucConnectionException that carries the pass count.
					throw new AnucConnectionException(msg, ex);
				} else {
					//Nothing, just retry
				}
			}
			catch (AnucCancelException ex) {
				// A cancel is never retried, whatever pass it occurs on.
				connection.disconnect();
				Log.d(LOGTAG, ex.toString());
				//Re-throw
				throw ex;
			}
			
		} while (!noError && attempt <= this.mConfiguration.mAttempts);
		
		// Reached only after a successful pass, or when mAttempts is below 1 as traced above.
		return new CallResponse<ResponseData>(result, status, statusMessage);
	}
	
	/**
	 * Set cookies for this request
	 * @param cookies
	 */
	public void setRequestCookies(HashMap<String, String> cookies) {
		// The map is kept by reference, so this same map is later passed to the wrapper and
		// unmarschaller. Null is accepted and replaced by an empty map when needed.
		this.mRequestCookies = cookies;
	}
	
	/**
	 * Add cookie for this request
	 */
	public void addRequestCookie(String key, String val) {
		// Recreated here because setRequestCookies may be given null.
		if (this.mRequestCookies == null) {
			this.mRequestCookies = new HashMap<String, String>();
		}
		
		this.mRequestCookies.put(key, val);
	}
	
	/**
	 * Add property for this request
	 */
	public void addRequestProperty(String key, String val) {
		this.mRequestProperties.put(key, val);
	}
	
	/**
	 * Clear cookies
	 */
	public void clearRequestCookies() {
		// Replaces the map rather than clearing it, so a map given to setRequestCookies is left as
		// it is.
		this.mRequestCookies = new HashMap<String, String>();
	}
	
	public HashMap<String, String> getRequestProperties() {
		// Returns the live map, including headers that the wrapper, the unmarschaller and cookie
		// handling added during earlier calls.
		return this.mRequestProperties;
	}
	
	/**
	 * Clear properties
	 */
	public void clearRequestProperties() {
		if (this.mRequestProperties != null) {
			this.mRequestProperties.clear();
		}
	}
	
	/**
	 * Get response headers
	 */
	public Map<String, List<String>> getResponseHeaders() {
		// Null until a response arrives; each pass replaces it.
		return this.mResponseHeaders;
	}
	
	/**
	 * Get cookies sent back from the server
	 */
	public HashMap<String, String> getResponseCookies() {
		// call resets this at its start, so it is null after a call that failed before any
		// response headers were read.
		return this.mResponseCookies;
	}
	
	/**
	 * Clear cookies.
	 * Usually called before any new request
	 */
	public void clearResponseCookies() {
		this.mResponseCookies = null;
	}
	
	/**
	 * GET and DELETE send no body; POST and PUT have the wrapper write one.
	 */
	public CallResponse get(String url, AnucPair... params)
			throws AnucException {
		return call(url, "GET", false, params);
	}
	
	public CallResponse post(String url, AnucPair... params)
			throws AnucException {
		return call(url, "POST", true, params);
	}
	
	public CallResponse put(String url, AnucPair... params)
			throws AnucException {
		return call(url, "PUT", true, params);
	}
	
	public CallResponse customRequest(String url, String requestMethod, boolean hasData,
			AnucPair... params) throws AnucException {
		return call(url, requestMethod, hasData, params);
	}
	
	public CallResponse delete(String url, AnucPair... params)
			throws AnucException {
		return call(url, "DELETE", false, params);
	}
	
	/**
	 * Also cancels both collaborators, so work already running inside them can stop, not only the
	 * checks in call.
	 */
	public synchronized void cancel() {
		this.mCanceled = true;
		if (mConnectionWrapper != null) { 
			mConnectionWrapper.cancel();
		}
		if (mDataUnmarschaller != null) {
			mDataUnmarschaller.cancel();
		}
	}
	
	public synchronized boolean isCanceled() {
		return this.mCanceled;
	}
	
	//Utils
	/**
	 * Create a string from hashmap cookies
	 * @param aHashMap Hash map
	 * @return Returns string
	 */
	public static String cookiesToString(HashMap<String, String> aHashMap) {
		// Example: {a=1, b=2} gives a=1;b=2; in HashMap iteration order, with a trailing semicolon
		// and no spaces.
		StringBuilder sb = new StringBuilder();
		
		Set<Entry<String, String>> pairs = aHashMap.entrySet();
		
		Iterator<Entry<String, String>> i = pairs.iterator();
		
		while(i.hasNext())
		{
		  Entry<String, String> entry = i.next();
		  sb.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
		}
		
		return sb.toString();
	}
	
	/**
	 * Get cookies from url connection as hash maps
	 * @param aConnection connection with response headers
	 * @return cookie names mapped to their values
	 */
	public static HashMap<String, String> getCookiesFromConnection(URLConnection aConnection) {
		// Only the name=value part before the first semicolon of each Set-Cookie header is kept,
		// and attributes are dropped. Example: sid=a=b; Path=/ maps sid to a=b, and a bare flag
		// maps flag to an empty value. A later header with the same name overwrites an earlier
		// one.
		Map<String, List<String>> aHeaders = aConnection.getHeaderFields();
		HashMap<String, String> aOut = new HashMap<String, String>();

		List<String> aCookies = aHeaders.get("Set-Cookie");
		if(aCookies != null) {
			if(!aCookies.isEmpty()) {
				for(String aCookie : aCookies) {
					String[] aValues = aCookie.split(";");
					
					if (aValues.length > 0) {
						//Split only at the first '=' so values may contain '='
						String[] kv = aValues[0].split("=", 2);
						
						if (kv.length == 2) {
							aOut.put(kv[0], kv[1]);
						} else {
							if (kv.length == 1) {
								aOut.put(kv[0], "");
							} else {
								//Bad cookie
								Log.w(LOGTAG, "Bad cookie: "+kv);
							}
						}
					}
				}
			}
		}

		return aOut;
	}
	
	/**
	 * Calls HttpResponseCache.install through reflection; any failure, including the class being
	 * absent, is logged and ignored.
	 */
	public static void enableHttpCache(String cacheDir, long cacheSize) {
		try {
			long httpCacheSize = cacheSize;
			File httpCacheDir = new File(cacheDir);
			Class.forName("android.net.http.HttpResponseCache")
				.getMethod("install", File.class, long.class)
				.invoke(null, httpCacheDir, httpCacheSize);
			
		} catch (Exception httpResponseCacheNotAvailable) {
			Log.w(LOGTAG, "Http response cache not available");
		}
	}
	
	/**
	 * getInstalled returns null when no cache is installed; invoking close on null then throws,
	 * and that is logged like a missing class.
	 */
	public static void closeHttpCache() {
		try {
			Class<?> cacheClass = Class.forName("android.net.http.HttpResponseCache");
			Object cache = cacheClass.getMethod("getInstalled").invoke(null);
			cacheClass.getMethod("close")
			    .invoke(cache);
		} catch (Exception httpResponseCacheNotAvailable) {
			Log.w(LOGTAG, "Http response cache not available");
        }
	}
	
	/**
	 * Uses the same lookup as closeHttpCache; delete also removes the stored contents of the
	 * cache.
	 */
	public static void deleteHttpCache() {
		try {
			Class<?> cacheClass = Class.forName("android.net.http.HttpResponseCache");
			Object cache = cacheClass.getMethod("getInstalled").invoke(null);
			cacheClass.getMethod("delete").invoke(cache);
		} catch (Exception httpResponseCacheNotAvailable) {
			Log.w(LOGTAG, "Http response cache not available");
        }
	}
}
