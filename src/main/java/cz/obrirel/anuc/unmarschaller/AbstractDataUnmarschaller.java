package cz.obrirel.anuc.unmarschaller;

import android.util.Log;

import cz.obrirel.anuc.ICloseAbleConnection;
import cz.obrirel.anuc.ResponseData;
import cz.obrirel.anuc.exceptions.AnucCancelException;
import cz.obrirel.anuc.exceptions.AnucException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Abstract class for {@link DataUnmarschaller}. For simple use, configure 
 * request headers with {@link DataUnmarschaller#fillRequestHeaders(Map, Map)} and implements
 * {@link DataUnmarschaller#unmarschallData(InputStream, String)} that get response data 
 * from {@link InputStream} and parse this data.
 */
public abstract class AbstractDataUnmarschaller implements ICloseAbleConnection{

	/**
	 * {@link InputStream} for get data from connection
	 */
	private volatile InputStream mInputStream;

	/**
	 * Marker for true if connection data unmarschaller is canceled
	 */
	private boolean mCanceled;

	/**
	 * Configure request headers. Write your request header properties (content type, ...)
	 * to headers map
	 * @param requestHeaders map for request headers 
	 * @param requestCookies map for request cookies
	 */
	public void fillRequestHeaders(Map<String, String> requestHeaders, Map<String, String> requestCookies)
	{

	}

	/**
	 * Check http status of response.
	 * @param httpStatus {@link Integer} code of http status
	 * @param statusMessage original status message
	 * @return true for success, false for failed
	 */
	public boolean checkHttpStatus(int httpStatus, String statusMessage)
	{
		// The default accepts every status; subclasses override it to reject.
		return true;
	}

	/**
	 * Check the content type of response.
	 * @param contentType content type of response
	 * @return true for success, false for unmarshaller will not unmarshall data
	 */
	public boolean checkContentType(String contentType) {
		return true;
	}

	/**
	 * Check all response headers to determine select unmarshaller without check content type
	 * @param responseHeaders response headers
	 * @param responseCookies response cookies
	 * @return success, you can parse data, failed
	 */
	public boolean checkResponseHeaders(Map<String, List<String>> responseHeaders, Map<String, String> responseCookies)
	{
		// The default accepts every response; subclasses override it to reject.
		return true;
	}

	/**
	 * Unmarschall data from given {@link InputStream}. For implements
	 * specific logic for unmarschalling data from received data.
	 *
	 * @param in
	 *            input stream with response data
	 * @param contentEncoding
	 *            encoding presented in response data
	 * @return {@link ResponseData} which are gave as response data
	 * @throws AnucException
	 *             any exception while unmarschalling data
	 * @throws IOException
	 *             any communication exception
	 */
	public abstract ResponseData unmarschallData(InputStream in, String contentEncoding) throws AnucException, IOException;

	/**
	 * Mark connection data unmarschaller as canceled.
	 * Call {@link DataUnmarschaller#close()} after call this method.
	 */
	public synchronized void cancel()
	{
		// This only sets the flag. The blocked read is ended by calling close(), which makes the
		// read fail.
		mCanceled = true;
	}
	
	/**
	 * @return true if current connection is canceled
	 */
	public synchronized boolean isCanceled() {
		return mCanceled;
	}
	
	@Override
	public final void close()
	{
		// The field is copied to a local first. A concurrent doUnmarschallData may null it between
		// the check and close().
		InputStream stream = mInputStream;
		if (stream != null) {
			try {
				stream.close();
			}
			catch (IOException e) {
				Log.w("ConnectionWrapper", "Error while canceling connection wrapper: " + e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Internal method to unmarschall data from response
	 * @param inputStream data {@link InputStream}
	 * @param contentEncoding content encoding
	 * @return {@link ResponseData}
	 * @throws AnucException any Anuc exception
	 * @throws IOException any connection exception
	 */
	public final ResponseData doUnmarschallData(InputStream inputStream, String contentEncoding) throws AnucException, IOException {
		// The stream is kept so that close() on another thread can break off the read.
		this.mInputStream = inputStream;
		try {
			return unmarschallData(inputStream, contentEncoding);
		}
		catch (AnucException e) {
			throw e;
		}
		catch (java.io.IOException e) {
			// After cancel(), a read failure is reported as AnucCancelException. Otherwise the
			// IOException propagates unchanged.
			if (isCanceled()) {
				throw new AnucCancelException("Request canceled while data unmarschalling", e); //$NON-NLS-1$
			}
			throw e;
		}
		finally {
			// The field is cleared on every exit, so a later close() does nothing.
			mInputStream = null;
		}
	}

	/**
	 * Read {@link InputStream} to {@link String}.
	 *
	 * @param is input stream
	 * @return data
	 * @throws IOException a read failure, also the one that close() causes when the call is canceled
	 */
	public static String stringFromInputStream(InputStream is) throws IOException {
		if (is == null) {
			// A null stream gives "", which JsonUnmarschaller treats as an empty body.
			return "";
		}
		// collect all bytes first so multi-byte characters are not split between buffers
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len;
		byte[] data = new byte[1024];
		try {
			while (-1 != (len = is.read(data)))
			{
				out.write(data, 0, len);
			}
		}
		finally {
			try {
				is.close();
			}
			catch (IOException e) {
			}
		}
		// The bytes are decoded with the platform default charset.
		return new String(out.toByteArray());
	}

	/**
	 * Convert binary data from given {@link InputStream} to {@link String}.
	 *
	 * @param is input stream with data
	 * @return string from binary stream
	 * @throws IOException a read failure
	 */
	public static String binaryFromInputStream(InputStream is) throws IOException {
		// Read and decoded as stringFromInputStream does.
		return stringFromInputStream(is);
	}
}
