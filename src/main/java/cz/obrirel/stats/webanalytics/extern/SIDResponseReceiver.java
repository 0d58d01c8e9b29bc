package cz.obrirel.stats.webanalytics.extern;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the gsid that another application answers to ACTION_SID_REQUEST.
 */
public class SIDResponseReceiver extends BroadcastReceiver {

	public interface OnSIDResponseListener {
		void onSIDReceived(String sid);
	}

	private final OnSIDResponseListener mListener;

	public SIDResponseReceiver(OnSIDResponseListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mListener.onSIDReceived(intent.getStringExtra("_extra_sid"));
	}
}
