/*
 * Callback pair reporting success data or a DataManagerException, each with a tag.
 */
package cz.pelsatra.android.backend.resources;

import cz.pelsatra.android.backend.exception.DataManagerException;

public interface Listener<T, U> {
	void onSuccess(T data, U tag);
	void onError(DataManagerException e, U tag);
}
