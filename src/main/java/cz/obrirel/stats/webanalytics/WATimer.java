package cz.obrirel.stats.webanalytics;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Two send timers on a thread of their own, running between start() and stop(): the small one
 * fires once SEND_TIMEOUT_MS after it was last reset, the big one every SEND_EXPIRATION.
 */
class WATimer {

	interface TimerListener {
		void onSmallTimerElapsed();
		void onBigTimerElapsed();
	}

	private final TimerListener mListener;
	private Timer mTimer;
	private TimerTask mSmall;
	private TimerTask mBig;

	WATimer(TimerListener listener) {
		mListener = listener;
	}

	synchronized void start() {
		if (mTimer == null) {
			mTimer = new Timer("WATimer", true);
			resetSmall();
			resetBig();
		}
	}

	synchronized void stop() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	synchronized void stopSmall() {
		if (mSmall != null) {
			mSmall.cancel();
			mSmall = null;
		}
	}

	synchronized void resetSmall() {
		stopSmall();
		if (mTimer != null) {
			mSmall = task(true);
			mTimer.schedule(mSmall, WAConfig.SEND_TIMEOUT_MS);
		}
	}

	synchronized void resetBig() {
		if (mBig != null) {
			mBig.cancel();
		}
		if (mTimer != null) {
			mBig = task(false);
			mTimer.schedule(mBig, WAConfig.SEND_EXPIRATION, WAConfig.SEND_EXPIRATION);
		}
	}

	private TimerTask task(final boolean small) {
		return new TimerTask() {
			@Override
			public void run() {
				if (small) {
					mListener.onSmallTimerElapsed();
				} else {
					mListener.onBigTimerElapsed();
				}
			}
		};
	}
}
