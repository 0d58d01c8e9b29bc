package cz.pelsatra.android.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import cz.pelsatra.android.backend.Result;

/**
 * Loads a Result in the background and keeps it, so a callback attached again gets it without a
 * new load.
 */
public abstract class AsyncLoader<D> extends AsyncTaskLoader<Result<D>> {

	private Result<D> result;

	public AsyncLoader(Context context) {
		super(context);
	}

	/** The arguments this loader was created with. */
	public abstract Bundle getArgs();

	@Override
	protected void onStartLoading() {
		if (result != null) {
			deliverResult(result);
		}
		if (takeContentChanged() || result == null) {
			forceLoad();
		}
	}

	@Override
	public void deliverResult(Result<D> data) {
		result = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		result = null;
	}
}
