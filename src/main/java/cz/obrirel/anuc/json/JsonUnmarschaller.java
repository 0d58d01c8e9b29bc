/*
 * Asks for JSON through the Accept header and accepts a response only when its media type is
 * application/json. It then reads the whole body into a string and parses it into a
 * JsonResponseData that wraps a struct, an array or a plain value.
 */
package cz.obrirel.anuc.json;

import cz.obrirel.anuc.JsonAnucArray;
import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.anuc.ResponseData;
import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * {@link DataUnmarschaller} for parse json data
 */
public class JsonUnmarschaller extends AbstractDataUnmarschaller
{

	/**
	 * Content type header value (json)
	 */
	public static final String CONTENT_TYPE = "application/json"; //$NON-NLS-1$

	@Override
	public void fillRequestHeaders(Map<String, String> requestHeaders, Map<String, String> requestCookies)
	{
		requestHeaders.put("Accept", CONTENT_TYPE); //$NON-NLS-1$
	}

	@Override
	public boolean checkContentType(String contentType) {
		// Parameters such as charset are ignored. The media type itself is an exact, case-sensitive
		// match, and null is rejected.
		if (contentType == null)
		{
			return false;
		}
		int semicolon = contentType.indexOf(';');
		// For example, "application/json; charset=utf-8" is cut to "application/json" and then
		// trimmed.
		String mediaType = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
		return CONTENT_TYPE.equals(mediaType.trim());
	}
	
	@Override
	public ResponseData unmarschallData(InputStream in, String contentEncoding) throws AnucDataException, IOException
	{
		String source = stringFromInputStream(in);
		// Stays null when the body is empty, so an empty response is not a parse error.
		Object data = null;
		if (!source.isEmpty())
		{
			JSONTokener tokener = new JSONTokener(source);
			try
			{
				// Only the first JSON value is read, and text after it is not checked.
				data = tokener.nextValue();
			}
			catch (JSONException e)
			{
				// Wrapping as AnucDataException makes doUnmarschallData rethrow it unchanged
				// instead of treating it as an I/O or cancel failure.
				throw new AnucDataException("Error unmarshalling json data", e); //$NON-NLS-1$
			}
		}
		// Strings, numbers, booleans and null are passed through unconverted.
		return data instanceof JSONObject ? new JsonResponseData(JsonAnucStruct.fromJsonObject((JSONObject) data))
				: (data instanceof JSONArray ? new JsonResponseData(JsonAnucArray.fromJsonArray((JSONArray) data))
						: new JsonResponseData(data));
	}
}
