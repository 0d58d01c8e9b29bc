/*
 * Sends its params as a URL query string and writes no body, which suits requests such as GET.
 * setParams builds the query once, and prepareUrl later appends it after a question mark.
 */
package cz.obrirel.anuc.connectionwrapper;

import cz.obrirel.anuc.AnucPair;
import cz.obrirel.anuc.exceptions.AnucDataException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class BasicHttpConnectionWrapper extends AbstractConnectionWrapper {

	private String mQuery;

	@Override
	public void setParams(AnucPair[] params) throws AnucDataException {
		super.setParams(params);
		mQuery = packParams();
	}

	/**
	 * The params array must be non-null; an empty array leaves the query null, so the URL is used
	 * unchanged.
	 */
	private String packParams() throws AnucDataException {
		String data = null;
		
		if (mParams.length > 0) {
			data = packPairs(mParams);
		}

		return data;
	}

	private String packPairs(AnucPair[] data) throws AnucDataException {
		return AnucPair.buildQuery(data);
	}

	public String getQuery() {
		return mQuery;
	}

	@Override
	public URL prepareUrl(String url) throws MalformedURLException {
		if (mQuery != null) {
			return new URL(url + "?" + mQuery);
		} else {
			return super.prepareUrl(url);
		}
	}

	@Override
	public void flush(OutputStream os) throws IOException, AnucDataException {

	}

}
