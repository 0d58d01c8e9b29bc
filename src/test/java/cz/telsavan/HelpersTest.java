package cz.telsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppDriver.waitUntil;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cz.telsavan.AsyncMethod.MethodRequest;
import cz.telsavan.AsyncMethod.ReturnListener;
import cz.telsavan.os.AnuAsyncTask;
import cz.telsavan.os.AnuTimerTask;
import cz.telsavan.util.CryptoUtils;
import cz.telsavan.util.Log;
import cz.telsavan.util.StringUtils;
import cz.telsavan.view.GuardedClickListener;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The telsavan helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HelpersTest {

    private static boolean onMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public String where(String prefix, int n) {
        return prefix + n + "@" + Thread.currentThread().getName();
    }

    public static void fail(String why) {
        throw new IllegalStateException(why);
    }

    @Test
    public void methodRequestRunsOffTheMainThreadAndAnswersOnIt() throws Exception {
        List<Object> got = new ArrayList<>();
        ReturnListener<Object> listener = new ReturnListener<Object>() {
            @Override public void onReturn(Object value) { got.add(onMain() ? value : "off main"); }
            @Override public void onError(Exception e) { got.add(onMain() ? e : "off main"); }
        };
        MethodRequest cancelled = new MethodRequest.Builder().setInstance(this).setMethod("where")
                .addArgument("x").addArgument(0).build();
        cancelled.cancel();
        cancelled.run(listener);
        new MethodRequest.Builder().setInstance(this).setMethod("where")
                .addArgument("a").addArgument(2).build().run(listener);
        waitUntil(() -> got.size() == 1);
        String answer = (String) got.get(0);
        assertTrue(answer.startsWith("a2@"));
        assertNotEquals("a2@" + Thread.currentThread().getName(), answer);

        new MethodRequest.Builder().setClass(HelpersTest.class).setMethod("fail")
                .addArgument("no").build().runInOwnThread(listener);
        waitUntil(() -> got.size() == 2);
        assertEquals("no", ((IllegalStateException) got.get(1)).getMessage());
    }

    @Test
    public void anuAsyncTasksRunSideBySideAndPostOnTheMainThread() throws Exception {
        CountDownLatch second = new CountDownLatch(1);
        List<String> posted = new ArrayList<>();
        class Task extends AnuAsyncTask<String, Void, String> {
            @Override protected String doInBackground(String... p) {
                try {
                    // The first waits for the second: tasks run one after another would stall here.
                    if (p[0].equals("first") && !second.await(5, TimeUnit.SECONDS)) return "serial";
                } catch (InterruptedException e) {
                    return "interrupted";
                }
                second.countDown();
                return p[0];
            }
            @Override protected void onPostExecute(String result) { posted.add(onMain() ? result : "off main"); }
        }
        new Task().executeAnu("first");
        new Task().executeAnu("second");
        waitUntil(() -> posted.size() == 2);
        Collections.sort(posted);
        assertEquals(Arrays.asList("first", "second"), posted);
    }

    @Test
    public void timerTaskCountsDownOrUpUntilStopped() throws Exception {
        List<Long> down = new ArrayList<>();
        int[] finished = {0};
        new AnuTimerTask(600, 40) {
            @Override public void onTick(long remaining) { down.add(remaining); }
            @Override public void onFinish() { finished[0]++; }
        }.start();
        waitUntil(() -> finished[0] == 1);
        assertTrue(down.size() >= 2 && down.get(0) <= 600 && down.get(0) > down.get(down.size() - 1));
        waitUntil(() -> true);
        assertEquals(1, finished[0]);

        List<Long> up = new ArrayList<>();
        AnuTimerTask counter = new AnuTimerTask(AnuTimerTask.INFINITE_COUNTDOWN, 20) {
            @Override public void onTick(long elapsed) { up.add(elapsed); }
            @Override public void onFinish() { finished[0]++; }
        };
        counter.start();
        waitUntil(() -> up.size() >= 2 && up.get(0) < up.get(up.size() - 1)); // two ticks handled apart
        counter.stop();
        shadowOf(Looper.getMainLooper()).idle();
        int ticks = up.size();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ticks, up.size());
        assertTrue(up.get(0) < up.get(ticks - 1));
        assertEquals(1, finished[0]);
    }

    @Test
    public void guardedClicksDropRepeatsAndClicksOnAFragmentNotShown() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        int[] clicks = {0};
        View.OnClickListener count = v -> clicks[0]++;
        View view = new View(activity);
        GuardedClickListener guarded = GuardedClickListener.create(activity, count);
        guarded.onClick(view);
        guarded.onClick(view);
        assertEquals(1, clicks[0]);
        guarded.setClickInterval(5);
        Thread.sleep(10);
        guarded.onClick(view);
        assertEquals(2, clicks[0]);

        Fragment fragment = new Fragment();
        GuardedClickListener onFragment = GuardedClickListener.create(fragment, count);
        onFragment.onClick(view);
        assertEquals(2, clicks[0]);
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        onFragment.onClick(view);
        assertEquals(3, clicks[0]);
    }

    @Test
    public void logWritesOnlyTheLevelsSwitchedOn() {
        Log.setLevels(true, false, true, true, true);
        try {
            Log.d("HelpersTest", "hidden %d", 1);
            Log.d("HelpersTest", "hidden");
            Log.v("HelpersTest", "shown %d%%", 5);
        } finally {
            Log.setLevels(true, true, true, true, true);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("HelpersTest");
        assertEquals(1, logs.size());
        assertEquals("shown 5%", logs.get(0).msg);
    }

    @Test
    public void stringAndHashUtilsReadUtf8() {
        String text = "a".repeat(1023) + "žluť"; // the first two-byte character straddles the read buffer
        assertEquals(text, StringUtils.stringFromInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        assertEquals("", StringUtils.stringFromInputStream(null));
        assertEquals("d5e6cd01a2dff41bed36a7aa6ea3e6c3", CryptoUtils.strToMD5("žluť"));
        assertEquals("271954b224443358706276c9cd6606d108dd42ec", CryptoUtils.strToSHA1("žluť"));
    }
}
