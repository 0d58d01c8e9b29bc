/*
 * A Spinner that reports every setSelection call to its item-selected listener, including a call
 * that repeats the current position, with the listener invoked directly and synchronously.
 */
package cz.pelsatra.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class ReSelectingSpinner extends Spinner {

	/**
	 * Kept here instead of passed to super, so the base class's own selection-change notifications
	 * never reach it.
	 */
	AdapterView.OnItemSelectedListener mListener;
	
	public ReSelectingSpinner(Context context) {
		super(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ReSelectingSpinner(Context context, int mode) {
		super(context, mode);
	}

	public ReSelectingSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ReSelectingSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ReSelectingSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
		super(context, attrs, defStyle, mode);
	}

	/**
	 * Only the one-argument overload notifies; a direct call to setSelection(int, boolean)
	 * bypasses the listener.
	 */
	@Override
	public void setSelection(int position) {
		// The listener is called after super, which lays the new selection out at once, so
		// getSelectedView and getSelectedItemPosition already return the new item.
		super.setSelection(position, false);
		if (mListener != null) {
			mListener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));		
		}
	}

	@Override
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		mListener = listener;
	}

}
