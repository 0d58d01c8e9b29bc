/*
 * Wraps one HTTP request made through OkHttp's HttpURLConnection bridge, and subclasses supply the
 * URL, the headers and the body bytes. Callers set the configuration and params first, then call
 * prepareConnection, fillRequestHeaders and doFlush, then the response checks, which accept
 * everything here. Cancelling uses two pieces of shared state: cancel() raises a flag, and close()
 * closes the stream doFlush is writing, so a write in progress fails and is reported as a cancel.
 */
package cz.obrirel.anuc.connectionwrapper;

import android.util.Log;

import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucPair;
import cz.obrirel.anuc.ICloseAbleConnection;
import cz.obrirel.anuc.exceptions.AnucCancelException;
import cz.obrirel.anuc.exceptions.AnucConnectionException;
import cz.obrirel.anuc.exceptions.AnucDataException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

public abstract class AbstractConnectionWrapper implements ICloseAbleConnection {

	public final static String METHOD_GET = "GET";

	public final static String METHOD_POST = "POST";

	public final static String METHOD_PUT = "PUT";

	public final static String METHOD_DELETE = "DELETE";

	public final static String METHOD_HEAD = "HEAD";

	public final static String METHOD_OPTIONS = "OPTIONS";
	
	public final static String METHOD_TRACE = "TRACE";
	
	public final static String METHOD_PATCH = "PATCH";

	protected AnucPair[] mParams;

	/**
	 * Must be set before prepareConnection, which reads the timeouts and the chunking flag from
	 * it.
	 */
	protected AnucConfig mConfiguration;

	private boolean mCanceled;
	
	/**
	 * Volatile because close() reads it without a lock, usually from another thread; it is
	 * non-null only while doFlush is running.
	 */
	private volatile OutputStream mOutputStream;

	public void setConfiguration(AnucConfig config) {
		mConfiguration = config;
	}

	public void setParams(AnucPair[] params) throws AnucDataException {
		mParams = params;
	}

	public URL prepareUrl(String url) throws MalformedURLException {
		return new URL(url);
	};

	public HttpURLConnection prepareConnection(final String url, final String method, final boolean isDoOutput) throws AnucConnectionException {

		HttpURLConnection connection;

		try {

			URL serviceUrl = prepareUrl(url);

			// Builds a new client for each connection, with all three timeouts read from the
			// configuration in milliseconds.
			OkHttpClient okHttpClient = new OkHttpClient.Builder()
					.writeTimeout(mConfiguration.getWriteTimeout(), TimeUnit.MILLISECONDS)
					.readTimeout(mConfiguration.getReadTimeout(), TimeUnit.MILLISECONDS)
					.connectTimeout(mConfiguration.getConnectionTimeout(), TimeUnit.MILLISECONDS)
					.build();

			OkUrlFactory okUrlFactory = new OkUrlFactory( okHttpClient );
			if (serviceUrl == null) {
				throw new AnucConnectionException("Frpc url is null! Check your FrpcConfig.", null);
			}
			connection = okUrlFactory.open(serviceUrl);

			connection.setDoInput(true);
			connection.setRequestMethod(method);
			connection.setDoOutput(isDoOutput);

			if (mConfiguration.useChunkedData()) {
				// A chunk length of zero makes HttpURLConnection use its default chunk size, so
				// the body does not have to be buffered to learn its length.
				connection.setChunkedStreamingMode(0);
			}
		} catch (IOException e) {
			// Any I/O failure, including a malformed URL, is rethrown as AnucConnectionException
			// with the original cause kept.
			throw new AnucConnectionException(e.toString(), e);
		}

		return connection;
	}

	public void fillRequestHeaders(Map<String, String> headers, Map<String, String> cookies) {

	}

	/**
	 * The stream is published before writing so that close() can abort it. An IOException thrown
	 * after cancel() becomes AnucCancelException, and any other IOException passes through
	 * unchanged. The finally block clears the stream on every exit.
	 */
	public final void doFlush(OutputStream os) throws AnucCancelException, IOException, AnucDataException {
		mOutputStream = os;
		try {
			flush(os);
			mOutputStream = null;
		} catch (IOException e) {
			if (isCanceled()) {
				throw new AnucCancelException("Request canceled while " + " " + "sending data", e);
			} else {
				throw e;
			}
		} catch (AnucDataException e) {
			throw e;
		} finally {
			mOutputStream = null;
		}
	};

	public abstract void flush(OutputStream os) throws IOException, AnucDataException;

	public boolean checkHttpStatus(int status, String message) {
		return true;
	};

	public boolean checkContentType(String contentType) {
		return true;
	}

	public boolean checkResponseHeaders(Map<String, List<String>> headers, Map<String, String> parsedHeaders) {
		return true;
	};

	public synchronized void cancel() {
		mCanceled = true;
	}
	
	/**
	 * Closes only the stream of a write in progress and does not set the cancel flag, so callers
	 * who want the cancel exception call cancel() first. Close failures are logged, not thrown.
	 */
	public final void close() {
		OutputStream stream = mOutputStream;
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ce) {
				Log.w("ConnectionWrapper", "Error while canceling connection wrapper: " + ce);
			}
		}
	} 
	
	public synchronized boolean isCanceled() {
		return mCanceled;
	}

}
