package cz.obrirel.killswitch.model;

import org.json.JSONObject;

/**
 * Class representing server response when the application may run; it is never shown.
 */
public class Run extends AbstractResponse {

	Run(JSONObject jo) {
		mTtl = jo.optLong(KEY_TTL);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
