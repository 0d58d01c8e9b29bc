/*
 * Uploads one fixed string as the request body, with a content type chosen by the caller, and
 * keeps the query-string handling it inherits. The constructor stores the data, prepareConnection
 * refuses connections that send no output, fillRequestHeaders sets the length and type headers,
 * and flush writes the bytes.
 */
package cz.obrirel.anuc.connectionwrapper;

import cz.obrirel.anuc.exceptions.AnucConnectionException;
import cz.obrirel.anuc.exceptions.AnucDataException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public class StringDataUploadConnectionWrapper extends BasicHttpConnectionWrapper {

	private static final String LOGTAG = StringDataUploadConnectionWrapper.class.getSimpleName();

	private String mData;
	private String mContentType;

	public StringDataUploadConnectionWrapper(String data, String contentType) throws AnucDataException {
		// Null is rejected here, but an empty string is allowed and sends a zero-length body.
		if (data == null) {
			throw new AnucDataException("Data can't be null. Maybe you want to send empty string?", null);
		}

		this.mData = data;
		this.mContentType = contentType;
	}

	@Override
	public HttpURLConnection prepareConnection(final String url, final String method, final boolean isDoOutput)
			throws AnucConnectionException {
		// Only isDoOutput decides this; the method name itself is never checked.
		if (!isDoOutput) {
			throw new AnucConnectionException(
					"Unsupported method type, StringDataUploadConnectionWrapper supports only POST and PUT or method that send data given method is " + method, null);
		}

		return super.prepareConnection(url, method, isDoOutput);
	}

	@Override
	public void fillRequestHeaders(Map<String, String> headers, Map<String, String> cookies) {
		super.fillRequestHeaders(headers, cookies);

		// Counts encoded bytes, not characters, using the same default charset that flush uses, so
		// the header matches what is written; under UTF-8, "héllo" gives 6.
		headers.put("Content-Length", Integer.toString(this.mData.getBytes().length));
		headers.put("Content-Type", mContentType);
	}

	@Override
	public void flush(OutputStream os) throws IOException {
		if (mData != null) {
			os.write(this.mData.getBytes());
		}
	}

}
