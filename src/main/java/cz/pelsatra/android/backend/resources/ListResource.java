/*
 * Caches a paged list fetched from the backend and hands it to connected listeners on the main
 * thread. connect starts a first load, or a full reload once the data is older than getTtl().
 * loadMore fetches the next page using a parameter built from the current data, and the subclass
 * merges it in through append. Each load or page request runs on its own thread and posts its
 * result back through a main-looper Handler. An epoch number stamped on every thread lets the
 * callbacks drop results of work started before the last invalidation or expiry.
 */
package cz.pelsatra.android.backend.resources;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.util.UtilsNetwork;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Represents a resource that can hold a list of data
 * that can load more and store data of type T and
 * call backend using parameter of type U.
 *
 *
 * @param <T> type of list data
 * @param <U> type of parameter for loading more data
 */
public abstract class ListResource<T, U> implements BackendResource {
	
	/**
	 * Called on the main thread; onError gets null when no network connection was found, and
	 * onLoadingMore means a page request is in flight.
	 */
	public static interface Listener<T> {
		void onLoadingMore();
		void onData(T data);
		void onError(DataManagerException exception);
	}
	
	/**
	 * Wrappers use identity equality, so connecting the same listener twice gives two entries and
	 * two deliveries.
	 */
	private class ListenerWrapper {
		private final Listener<T> listener;
		private final Object tag;
		private ListenerWrapper(Listener<T> l, Object tag) {
			this.listener = l;
			this.tag = tag;
		}
	}
	
	/**
	 * Keeps the epoch from when loadMore started, so its page is dropped if invalidate or an
	 * expiry has raised the epoch since.
	 */
	private class LoadMoreThread extends Thread {
		private final int epoch;
		private final U param;
		private LoadMoreThread(U param, int epoch) {
			this.epoch = epoch;
			this.param = param;
		}
		@Override
		public void run() {
			try {
				if (UtilsNetwork.hasNetworkConnection(ctx)) {
					final T result = loadMoreInBackground(param);
					handler.post(new Runnable() {
						@Override
						public void run() {
							onLoadedMore(result, epoch);
						}
					});
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							onError(null, epoch);
						}
					});
				}
			} catch (final DataManagerException e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						onError(e, epoch);	
					}
				});
			}
		}
	}
	
	private class LoadThread extends Thread {
		private final int epoch;
		private LoadThread(int epoch) {
			this.epoch = epoch;
		}
		@Override
		public void run() {
			try {
				if (UtilsNetwork.hasNetworkConnection(ctx)) {
					final T result = loadInBackground();
					handler.post(new Runnable() {
						@Override
						public void run() {
							onLoaded(result, epoch);
						}
					});
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							onError(null, epoch);
						}
					});
				}
			} catch (final DataManagerException e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						onError(e, epoch);	
					}
				});
			}
		}
	}
	
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<ListenerWrapper> listenerWrappers = new HashSet<ListenerWrapper>();
	
	/**
	 * Set when the data outlived the TTL; it blocks loadMore until onLoaded clears it.
	 */
	private boolean expired = false;
    private boolean loading = false;
    private boolean loadingMore = false;
    /**
     * Raised whenever in-flight work must be discarded; a result is accepted only if its stamped
     * epoch is not older than this.
     */
    private int epoch = 0;
    private long whenLoaded = 0;
	private T data = null;
	private final Context ctx;
	
	public ListResource(Context ctx) {
		this.ctx = ctx;
	}
	
	public void connect(Listener<T> listener, Object tag) {
		listenerWrappers.add(new ListenerWrapper(listener, tag));
		
		// Example: with a TTL of 300000 ms and data loaded at elapsed 10000 ms, the first connect
		// after 310000 ms marks it expired, cancels any pending page by raising the epoch and
		// starts a full reload.
		if (data != null && SystemClock.elapsedRealtime() - whenLoaded > getTtl() && !expired) {
			expired = true;
			loadingMore = false;
			epoch++;
			loading = true;
			new LoadThread(epoch).start();
		}
    	// After an expiry, loading is already true here, so no second thread starts; this covers
    	// the first connect and a retry after a failed load.
    	if ((data == null || expired) && !loading) {
    		loading = true;
    		new LoadThread(epoch).start();
    	}
    	// The new listener gets the current data at once, even if expired; the fresh copy arrives
    	// later through onLoaded.
    	if (data != null) {
    		listener.onData(data);
    	}
    	if (loadingMore) {
    		listener.onLoadingMore();
    	}
	}
	
	@Override
	public void disconnect(Object tag) {
		Iterator<ListResource<T, U>.ListenerWrapper> it = listenerWrappers.iterator();
		while (it.hasNext()) {
			ListenerWrapper w = it.next();
			if (w.tag == tag) {
				it.remove();
			}
		}
	}
	
	public T getData() {
		return data;
	}
	
	/**
	 * Clears the data and raises the epoch only if work is in flight; the reload starts only when
	 * someone is connected, otherwise the next connect loads.
	 */
	public void invalidate() {
		data = null;
		if (loading || loadingMore) {
			loading = false;
			loadingMore = false;
			epoch++;
		}
		if (listenerWrappers.size() > 0) {
			loading = true;
			new LoadThread(epoch).start();
		}
	}
	
	public void loadMore() {
		if (loadingMore || data == null || expired || !canLoadMore(data)) {
			return;
		}
		loadingMore = true;
		new LoadMoreThread(paramForLoadMore(data), epoch).start();
		for (ListenerWrapper w : copyOfListenerWrappers()) {
			w.listener.onLoadingMore();
		}
	}
	
	public boolean isLoadingMore() {
		return loadingMore;
	}
	
	/**
	 * Leaves whenLoaded and the epoch alone, so the TTL still runs from the last backend load.
	 */
	public void setData(T data) {
		this.data = data;
		sendDataToListeners();
	}
	
	protected void sendDataToListeners() {
		for (ListenerWrapper w : copyOfListenerWrappers()) {
    		w.listener.onData(data);
    	}
	}

	private void onLoaded(T data, int ep) {
		if (epoch <= ep) {
			loading = false;
			expired = false;
			this.data = data;
			whenLoaded = SystemClock.elapsedRealtime();
			sendDataToListeners();
		}
	}
	
	/**
	 * Clearing loading lets the next connect retry while data is still null.
	 */
	private void onError(DataManagerException e, int ep) {
		if (epoch <= ep) {
			loading = false;
			loadingMore = false;
			for (ListenerWrapper w : copyOfListenerWrappers()) {
				w.listener.onError(e);
			}
		}
	}
	
	/**
	 * append gets the current list first and the new page second; whatever it returns becomes the
	 * data.
	 */
	private void onLoadedMore(T newData, int ep) {
		if (epoch <= ep) {
			loadingMore = false;
			data = append(data, newData);
			sendDataToListeners();
		}
	}

	/**
	 * Listeners are called from a snapshot, so they may connect or disconnect inside a callback
	 * without breaking the iteration.
	 */
	private Set<ListResource<T, U>.ListenerWrapper> copyOfListenerWrappers() {
		return new HashSet<ListResource<T, U>.ListenerWrapper>(listenerWrappers);
	}
	
	protected abstract T loadInBackground() throws DataManagerException;
	protected abstract T append(T to, T newData);
	protected abstract boolean canLoadMore(T data);
	protected abstract U paramForLoadMore(T data);
	protected abstract T loadMoreInBackground(U param) throws DataManagerException;
	/**
	 * Milliseconds, since it is compared with differences of SystemClock.elapsedRealtime().
	 */
	protected abstract int getTtl();
}
