/*
 * Returns the whole response body, decoded by stringFromInputStream, as PlainTextResponseData,
 * with no parsing and no content-type restriction.
 */
package cz.obrirel.anuc.plaintext;

import cz.obrirel.anuc.ResponseData;
import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

import java.io.IOException;
import java.io.InputStream;

/**
 * {@link DataUnmarschaller} for parse plain text / html data
 */
public class PlainTextUnmarshaller extends AbstractDataUnmarschaller
{

	@Override
	public ResponseData unmarschallData(InputStream in, String contentEncoding) throws AnucDataException, IOException {
		// A null stream gives an empty string.
		String data = stringFromInputStream(in);
		return new PlainTextResponseData(data);
	}
}
