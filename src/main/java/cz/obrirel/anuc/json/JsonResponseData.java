package cz.obrirel.anuc.json;

import cz.obrirel.anuc.ResponseData;

/**
 * Parsed JSON body: a JsonAnucStruct, a JsonAnucArray, a scalar, or null for an empty body.
 */
public class JsonResponseData extends ResponseData {

	public final Object data;

	public JsonResponseData(Object data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return String.valueOf(data);
	}
}
