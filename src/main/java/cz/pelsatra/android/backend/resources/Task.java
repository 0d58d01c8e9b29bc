/*
 * Runs one backend operation per start call on a new thread and reports the outcome through a
 * Handler shared by all tasks. The result, or a DataManagerException, is posted back. There the
 * running flag is cleared, the subclass hook doOnSuccess or doOnError runs, and then every
 * listener is called with the original param. An instance can be started again once its previous
 * run has reported back; start throws while one is still running.
 */
package cz.pelsatra.android.backend.resources;

import android.os.Handler;
import android.os.Looper;

import cz.pelsatra.android.backend.exception.DataManagerException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class Task<T, U> implements BackendResource {
	
	public static interface Listener<T, U> {
		void onSuccess(T result, U param);
		void onError(DataManagerException e, U param);
	}
	
	private static class ListenerWrapper<T, U> {
		private final Listener<T, U> listener;
		private final Object tag;
		private ListenerWrapper(Listener<T, U> l, Object tag) {
			this.listener = l;
			this.tag = tag;
		}
	}
	
	/**
	 * Created once, when the class is initialized, on that thread's looper, so every task's
	 * callbacks run on that one thread.
	 */
	private static final Handler handler = new Handler(Looper.myLooper());
	private final Set<ListenerWrapper<T, U>> listenerWrappers = new HashSet<ListenerWrapper<T, U>>();
	private boolean running = false;
	
	protected Task() {
	}
	
	public void connect(Listener<T, U> listener, Object tag) {
		listenerWrappers.add(new ListenerWrapper<T, U>(listener, tag));
	}
	
	@Override
	public void disconnect(Object tag) {
		Iterator<ListenerWrapper<T, U>> it = listenerWrappers.iterator();
		while (it.hasNext()) {
			ListenerWrapper<T, U> w = it.next();
			if (w.tag == tag) {
				it.remove();
			}
		}
	}
	
	/**
	 * param goes unchanged to doInBackground and to each listener callback, so callers can tell
	 * runs apart.
	 */
	public void start(final U param) {
		if (running) {
			throw new IllegalStateException("This task is already running");
		}
		running = true;
		new Thread() {
			@Override
			public void run() {
				try {
					final T result = doInBackground(param);
					handler.post(new Runnable() {
						@Override
						public void run() {
							onSuccess(result, param);
						}
					});
				} catch (final DataManagerException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							onError(e, param);
						}
					});
				}
			}
		}.start();
	}
	
	public boolean isRunning() {
		return running;
	}
	

	private void onSuccess(T result, U param) {
		running = false;
		// The hook runs before the listeners, so a subclass can update cached resources before the
		// listeners react.
		doOnSuccess(result, param);
		for (ListenerWrapper<T, U> w : listenerWrappers) {
			w.listener.onSuccess(result, param);
		}
	}
	
	private void onError(DataManagerException e, U param) {
		running = false;
		doOnError(e);
		for (ListenerWrapper<T, U> w : listenerWrappers) {
			w.listener.onError(e, param);
		}
	}

	protected abstract T doInBackground(U param) throws DataManagerException;
	protected abstract void doOnSuccess(T result, U param);
	protected abstract void doOnError(DataManagerException e);
}
