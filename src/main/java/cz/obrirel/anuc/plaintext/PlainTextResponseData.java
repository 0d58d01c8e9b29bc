package cz.obrirel.anuc.plaintext;

import cz.obrirel.anuc.ResponseData;

/**
 * Response body read as text.
 */
public class PlainTextResponseData extends ResponseData {

	public final String data;

	public PlainTextResponseData(String data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return data;
	}
}
