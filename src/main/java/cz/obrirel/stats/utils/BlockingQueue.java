package cz.obrirel.stats.utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * A thread safe queue implementation. Write threads +
 * log threads can peek without causing log thread to stall (but not read) and remove not sent
 * messages.
 *
 * @param <T>
 */
public class BlockingQueue<T> {
	private static final int MAX_SIZE = Integer.MAX_VALUE;
	/**
	 * No timeout.
	 */
	public static final int NO_TIMEOUT = -1;
	private int timeout = NO_TIMEOUT;

	private final LinkedList<T> items = new LinkedList<T>();
	private volatile boolean isClosed = false;

	/**
	 * Get first element from queue. Waits until an object is available. If timeout is reached,
	 * exception is raised. <code>NO_TIMEOUT</code> timeout means
	 * no timeout - method blocks until an object is available.
	 *
	 * @return Object on front of queue (first to be picked).
	 * @throws IOException
	 * @throws TimeoutException
	 */
	public T getFirst() throws IOException, TimeoutException {
		return first(false);
	}

	/**
	 * Pop first element from queue. Waits until an object is available. If timeout is reached,
	 * exception is raised. <code>NO_TIMEOUT</code> timeout means
	 * no timeout - method blocks until an object is available.
	 *
	 * @return Object on front of queue (first to be picked).
	 * @throws IOException
	 * @throws TimeoutException
	 */
	public T popFirst() throws IOException, TimeoutException {
		return first(true);
	}

	private T first(boolean removeFirst) throws IOException, TimeoutException {
		synchronized (items) {
			if (isClosed) {
				throw new IOException("Queue is closed!");
			}
			// The timeout is read once under the lock, so setTimeout during a wait applies only to
			// later calls.
			int currentTimeout = timeout;

			while (items.isEmpty()) {
				try {
					if (currentTimeout != NO_TIMEOUT) {
						items.wait(currentTimeout);
					} else {
						items.wait();
					}
					if (isClosed) {
						throw new IOException("Queue is closed!");
					}
					// Under a timeout, any wake-up that still finds the queue empty ends the wait
					// with TimeoutException. This includes a notifyAll after another consumer took
					// the item, and the timeout is not re-armed.
					if (items.isEmpty() && currentTimeout != NO_TIMEOUT) {
						throw new TimeoutException("Timeout elapsed!");
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Interrupted while waiting!");
				}
				if (isClosed) {
					throw new IOException("Queue is closed!");
				}
			}

			T msg;
			if (removeFirst) {
				msg = items.removeFirst();
			} else {
				msg = items.getFirst();
			}
			return msg;
		}
	}

	/**
	 * Add an item to queue tail.
	 *
	 * @param item
	 */
	public void insert(T item) {
		synchronized (items) {
			// When the size reaches MAX_SIZE, the oldest item is dropped to make room.
			if (items.size() == MAX_SIZE) {
				items.removeFirst();
			}
			items.addLast(item);
			items.notifyAll();
		}
	}

	/**
	 * Add an item to queue tail.
	 *
	 * @param item
	 * @return True if item was added succesfully to list, false otherwise
	 */
	public boolean insertWeak(T item) {
		synchronized (items) {
			boolean added;
			// Unlike insert, a full queue rejects the new item instead of dropping the oldest.
			if (items.size() == MAX_SIZE) {
				added = false;
			} else {
				items.addLast(item);
				items.notifyAll();
				added = true;
			}
			return added;
		}
	}

	/**
	 * Remove a specific item from queue.
	 * @param item
	 */
	public void remove(T item) {
		synchronized (items) {
			// Removes only the first element equal to item; other duplicates stay.
			items.removeFirstOccurrence(item);
		}
	}

	/**
	 * Closes the queue by throwing exception in all blocking methods.
	 */
	public void close() {
		synchronized (items) {
			// Closing is permanent. Waiting threads wake and throw IOException.
			isClosed = true;
			items.notifyAll();
		}
	}

	/**
	 * Returns current list of items in queue. On returned list it is not allowed to perform blocking
	 * operation.
	 *
	 * @return Items in queue at this time
	 */
	public List<T> drainTo() {
		// Copies the items; the queue itself keeps them.
		synchronized (items) {
			List<T> drainToList = new LinkedList<T>();
			for (T item : items) {
				drainToList.add(item);
			}
			return drainToList;
		}
	}

	/**
	 * Sets a timeout for blocking methods.
	 *
	 * @param timeout -Timeout in milliseconds.
	 */
	public void setTimeout(int timeout) {
		synchronized (items) {
			this.timeout = timeout;
		}
	}
}
