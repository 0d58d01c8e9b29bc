package cz.obrirel.anuc;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * AsyncTask whose execute() queues it by priority on a shared pool: among waiting tasks a higher
 * priority runs first, equal priorities in the order they were executed. executeOnExecutor runs it
 * on the given executor instead. The hooks run as in AsyncTask.
 */
public abstract class PriorityAsyncTask<Params, Progress, Result> {

	/** The same default as AnucRequestBuilder has. */
	private static final int DEFAULT_PRIORITY = 100;

	private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
			new PriorityBlockingQueue<Runnable>());

	private static final AtomicLong SEQUENCE = new AtomicLong();

	static {
		POOL.allowCoreThreadTimeOut(true);
	}

	private final int mPriority;

	private final AsyncTask<Params, Progress, Result> mTask = new AsyncTask<Params, Progress, Result>() {
		@Override
		protected Result doInBackground(Params... params) {
			return PriorityAsyncTask.this.doInBackground(params);
		}

		@Override
		protected void onPreExecute() {
			PriorityAsyncTask.this.onPreExecute();
		}

		@Override
		protected void onPostExecute(Result result) {
			PriorityAsyncTask.this.onPostExecute(result);
		}

		@Override
		protected void onCancelled(Result result) {
			PriorityAsyncTask.this.onCancelled(result);
		}
	};

	public PriorityAsyncTask(int priority) {
		mPriority = priority;
	}

	public PriorityAsyncTask() {
		this(DEFAULT_PRIORITY);
	}

	@SafeVarargs
	public final void execute(Params... params) {
		final long sequence = SEQUENCE.getAndIncrement();
		mTask.executeOnExecutor(command -> POOL.execute(new Queued(command, mPriority, sequence)), params);
	}

	@SafeVarargs
	public final void executeOnExecutor(Executor executor, Params... params) {
		mTask.executeOnExecutor(executor, params);
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		return mTask.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return mTask.isCancelled();
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled(Result result) {
	}

	private static class Queued implements Runnable, Comparable<Queued> {
		final Runnable command;
		final int priority;
		final long sequence;

		Queued(Runnable command, int priority, long sequence) {
			this.command = command;
			this.priority = priority;
			this.sequence = sequence;
		}

		@Override
		public void run() {
			command.run();
		}

		@Override
		public int compareTo(Queued other) {
			return priority != other.priority ? Integer.compare(other.priority, priority)
					: Long.compare(sequence, other.sequence);
		}
	}
}
