/*
 * Caches one object loaded from the backend and pushes it to connected listeners on the main
 * thread. connect starts a load when nothing is cached or the value is older than getTtl(), and
 * delivers any cached value right away. Each load runs on a LoadThread whose result is posted back
 * through a main-looper Handler to onLoaded or onError. An epoch number copied into each
 * LoadThread lets invalidate discard results of loads started earlier. Each listener wrapper
 * remembers whether it has had data, so isFirstDelivery is true once per connection.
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

public abstract class SimpleBackendResource<T> implements BackendResource {
	
	/**
	 * onInvalidated has an empty default, so only listeners that react to a reset need to override
	 * it.
	 */
	public abstract static class Listener<T> {
		public abstract void onData(T data, boolean isFirstDelivery);
		public abstract void onError(DataManagerException e);
		public void onInvalidated() {}
	}
	
	private class ListenerWrapper {
		private final Listener<T> listener;
		private final Object tag;
		/**
		 * Set after the first onData to this wrapper and never cleared, so deliveries after
		 * invalidate report false.
		 */
		private boolean dataDelivered;
		private ListenerWrapper(Listener<T> l, Object tag) {
			this.listener = l;
			this.tag = tag;
			this.dataDelivered = false;
		}
	}
	
	private static class LoadThread<T> extends Thread {
		private final SimpleBackendResource br;
		// epoch at the time the load was started, so stale results are discarded
		private final int epoch;
		LoadThread(SimpleBackendResource<T> br) {
			this.br = br;
			this.epoch = br.epoch;
		}
		@Override
		public void run() {
			try {
				if (UtilsNetwork.hasNetworkConnection(br.ctx)) {
					final T item = (T) br.load();
					br.handler.post(new Runnable() {
						@Override
						public void run() {
							LoadThread.this.br.onLoaded(item, LoadThread.this.epoch);
						}
					});
				} else {
					br.handler.post(new Runnable() {
						@Override
						public void run() {
							LoadThread.this.br.onError(null, LoadThread.this.epoch);
						}		
					});
				}
			} catch (final DataManagerException e) {
				br.handler.post(new Runnable() {
					@Override
					public void run() {
						LoadThread.this.br.onError(e, LoadThread.this.epoch);	
					}	
				});
			}
		}
	}
	
	/**
	 * Comes from the most recent connect; LoadThread uses it to check the network.
	 */
	private Context ctx;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<ListenerWrapper> listenerWrappers = new HashSet<ListenerWrapper>();
	private boolean loading = false;
	private int epoch = 0;
    private long whenLoaded = 0;
	private T data = null;

	public void connect(Listener<T> listener, Object tag, Context ctx) {
		this.ctx = ctx;
		ListenerWrapper w = new ListenerWrapper(listener, tag);
		listenerWrappers.add(w);
		
		// Example: with a 300000 ms TTL and whenLoaded at 1000000, a connect at elapsed 1300001
		// starts a reload while still handing over the old value below.
		if (dataNullOrExpired()) {
			if (!loading) {
				startLoad();
			}
		}
		
		if (data != null) {
    		listener.onData(data, true);
    		w.dataDelivered = true;
    	}
	}

	private boolean dataNullOrExpired() {
		// whenLoaded starts at 0, but data is then null, so the null test decides the first check.
		return data == null || SystemClock.elapsedRealtime() - whenLoaded > getTtl();
	}

	@Override
	public void disconnect(Object tag) {
		Iterator<SimpleBackendResource<T>.ListenerWrapper> it = listenerWrappers.iterator();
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
	 * Listeners hear of the reset through onInvalidated only after the reload has been started.
	 */
	public void invalidate() {
		data = null;
		if (loading) {
			loading = false;
			epoch++;
		}
		if (listenerWrappers.size() > 0) {
			startLoad();
		}
		for (ListenerWrapper w : copyOfListenerWrappers()) {
			w.listener.onInvalidated();
    	}
	}
	
	/**
	 * Ignores both the TTL and the listener count, and reloads whenever no load is pending.
	 */
	public void loadIfNotLoading() {
		if (!loading) {
			startLoad();
		}
	}

	private void startLoad() {
		loading = true;
		new LoadThread<T>(this).start();
	}
	
	/**
	 * Leaves whenLoaded untouched, so the TTL still runs from the last backend load.
	 */
	public void setData(T data) {
		this.data = data;
		for (ListenerWrapper w : copyOfListenerWrappers()) {
    		w.listener.onData(data, !w.dataDelivered);
    		w.dataDelivered = true;
    	}
	}

	private void onLoaded(T data, int ep) {
		if (epoch <= ep) {
			loading = false;
			this.data = data;
			whenLoaded = SystemClock.elapsedRealtime();
			for (ListenerWrapper w : copyOfListenerWrappers()) {
	    		w.listener.onData(data, !w.dataDelivered);
	    		w.dataDelivered = true;
	    	}
		}
	}

	/**
	 * e is null when the load was skipped for lack of network.
	 */
	private void onError(DataManagerException e, int ep) {
		if (epoch <= ep) {
			loading = false;
			for (ListenerWrapper w : copyOfListenerWrappers()) {
				w.listener.onError(e);
			}
		}
	}

	private Set<SimpleBackendResource<T>.ListenerWrapper> copyOfListenerWrappers() {
		return new HashSet<SimpleBackendResource<T>.ListenerWrapper>(listenerWrappers);
	}

	protected abstract T load() throws DataManagerException;
	protected abstract int getTtl();
}
