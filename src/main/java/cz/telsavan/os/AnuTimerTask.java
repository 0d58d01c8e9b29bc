/*
 * Repeating timer that calls onTick every interval and onFinish once the countdown elapses, with
 * both callbacks delivered through a Handler instead of on the Timer thread. TimerTaskImpl only
 * posts an empty message; TimerHandler measures the time since start() and chooses between onTick
 * and onFinish. INFINITE_COUNTDOWN makes it tick forever, passing elapsed instead of remaining
 * time. stop() discards the Timer and start() creates a new one, so the task can be restarted.
 */
package cz.telsavan.os;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AnuTimerTask {
    private long mCountDown;
    private long mStartTime;
    private long mInterval;
    private Timer mTimer;
    private TimerHandler mTimerHandler;
    private TimerTaskImpl mTimerTask;

    public static final int INFINITE_COUNTDOWN = -1;

    public AnuTimerTask(long countDown, long interval) {
        mCountDown = countDown;
        mInterval = interval;
        mTimer = new Timer();
        // Created without a Looper argument, so callbacks run on the thread that constructed this
        // task, which must have a Looper.
        mTimerHandler = new TimerHandler(this);
    }

    public void start() {
        mStartTime = System.currentTimeMillis();
        mTimerTask = new TimerTaskImpl();
        if (mTimer == null) {
            mTimer = new Timer();
        }
        // The first tick comes one interval after start, then one every interval.
        mTimer.schedule(mTimerTask, mInterval, mInterval);
    }

    public void stop() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public abstract void onTick(long remainingTime);

    public abstract void onFinish();

    private static class TimerHandler extends Handler {

        /**
         * Weak so queued messages don't keep the task reachable.
         */
        private WeakReference<AnuTimerTask> mTask;

        public TimerHandler(AnuTimerTask task) {
            mTask = new WeakReference<AnuTimerTask>(task);
        }

        @Override
        public void handleMessage(Message msg) {
            final AnuTimerTask task = mTask.get();
            if (task != null) {
                long currentTime = System.currentTimeMillis();
                long timeDiff = currentTime - task.mStartTime;

                if (task.mCountDown != INFINITE_COUNTDOWN) {
                    // Example with countdown 10000 and interval 1000: the tick near 3000 ms
                    // reports 7000 remaining, and the first one at or past 10000 stops and calls
                    // onFinish.
                    if (timeDiff >= task.mCountDown) {
                        // Stopped before onFinish so no further ticks are scheduled and onFinish
                        // can call start() again.
                        task.stop();

                        task.onFinish();
                    } else {
                        task.onTick(task.mCountDown - timeDiff);
                    }
                } else {
                    task.onTick(timeDiff);
                }
            }
        }
    }

    private class TimerTaskImpl extends TimerTask {
        private Object mLock = new Object();
        private boolean mCanceled;

        @Override
        public void run() {
            // The lock makes cancel() wait for a run in progress, so no new message is sent after
            // cancel() returns.
            synchronized (mLock) {
                if (!mCanceled) {
                    Message msg = mTimerHandler.obtainMessage();
                    mTimerHandler.sendMessage(msg);
                }
            }
        }

        @Override
        public boolean cancel() {
            synchronized (mLock) {
                mCanceled = true;
            }
            return super.cancel();
        }
    }
}
