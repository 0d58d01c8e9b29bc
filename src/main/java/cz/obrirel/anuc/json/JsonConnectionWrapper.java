package cz.obrirel.anuc.json;

import cz.obrirel.anuc.connectionwrapper.StringDataUploadConnectionWrapper;
import cz.obrirel.anuc.exceptions.AnucDataException;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * {@link DataUploadConnectionWrapper} for send json data
 */
public class JsonConnectionWrapper extends StringDataUploadConnectionWrapper {

	private String mData;

	/**
	 * Constructor for Json connection wrapper 
	 * @param data {@link JSONObject} with data
	 * @throws AnucDataException exception if can't create wrapper for send data - see {@link AnucDataException#getReason()}
	 */
	public JsonConnectionWrapper(JSONObject data) throws AnucDataException {
		// The object is serialized once, here; the resulting text and the JSON content type are
		// passed to the parent. A null data argument throws before the parent is reached.
		super(data.toString(), JsonUnmarschaller.CONTENT_TYPE);
	}

	/**
	 * Constructor for Json connection wrapper
	 * 
	 * @param data data
	 * @throws AnucDataException
	 *             exception if can't create wrapper for send data - see
	 *             {@link AnucDataException#getReason()}
	 */
	public JsonConnectionWrapper(HashMap<String, Object> data) throws AnucDataException {
		// The map is wrapped in a JSONObject only to serialize it. The same content type is used
		// as in the other constructor.
		super(new JSONObject(data).toString(), JsonUnmarschaller.CONTENT_TYPE);
	}
}
