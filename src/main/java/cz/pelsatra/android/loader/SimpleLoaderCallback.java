/*
 * Supplies empty onLoadFinished and onLoaderReset bodies, so a subclass must implement only
 * onCreateLoader and overrides the other two as needed.
 */
package cz.pelsatra.android.loader;

import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import cz.pelsatra.android.backend.Result;

public abstract class SimpleLoaderCallback<D> implements LoaderManager.LoaderCallbacks<Result<D>> {

	@Override
	public void onLoadFinished(Loader<Result<D>> loader, Result<D> data) {
	}

	@Override
	public void onLoaderReset(Loader<Result<D>> loader) {
	}

}
