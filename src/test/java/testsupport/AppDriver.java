package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cz.obrirel.auth.app.SznAccountActivity;
import cz.pelsatra.android.activity.MainActivity;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.util.Preferences;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives app job tests: the real App and MainActivity against the stand-ins, logged in through the real screens.
 * Use as {@code @Rule public final AppDriver app = new AppDriver();}: after each test it closes MainActivity and leaves
 * the app (stats session and push connection ended), as the next test's start needs: their state is static.
 */
public final class AppDriver extends ExternalResource {
    public ActivityController<MainActivity> controller;
    public MainActivity main;

    /** Starts MainActivity (the application is the manifest's App) and waits for the configuration. */
    public AppDriver start() {
        Backend.invalidate();
        return open(null);
    }

    /**
     * Follows App.restart (a new MainActivity, task cleared): the old one is closed and the new one started once the
     * configuration, which the restart's caller may have invalidated, is loaded again.
     */
    public AppDriver restarted() {
        Intent intent = taskCleared();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        waitUntil(() -> Backend.configurationResource().getData() != null);
        return open(intent);
    }

    /**
     * Follows a start that clears the task (App.restart, the deleted-user screen): runs the main thread task by task
     * until an activity is started, closes MainActivity then, before it gets anything more, and returns the intent.
     */
    public Intent taskCleared() {
        for (long end = System.currentTimeMillis() + 10_000; shadowOf(main).peekNextStartedActivity() == null
                && System.currentTimeMillis() < end; ) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                sleep();
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        after();
        return intent;
    }

    private AppDriver open(Intent intent) {
        after();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        waitUntil(() -> Backend.configurationResource().getData() != null);
        return this;
    }

    @Override
    protected void after() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
            // The user has left the app: WebSocketManager closes its push connection 30 s later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            // Preferences holds the first test's preferences for good; the next test starts on a fresh install.
            Preferences.getPrefs().edit().clear().commit();
        }
    }

    /**
     * Opens the account picker through a login tab and logs in: a stored account of that name is picked from the
     * list, else name and password go into the login form. Back in MainActivity once the user's configuration is there.
     */
    public AppDriver logIn(String user, String password) {
        selectTab(1);
        SznAccountActivity login = started(SznAccountActivity.class);
        ListView accounts = login.findViewById(cz.obrirel.auth.R.id.accountListList);
        for (int i = 0; accounts != null && accounts.isShown() && i < accounts.getCount(); i++) {
            if (accounts.getItemAtPosition(i).toString().startsWith(user + "@")) {
                accounts.performItemClick(null, i, i);
                idle();
            }
        }
        EditText email = login.findViewById(cz.obrirel.auth.R.id.emailInput);
        if (email.isEnabled()) {
            email.setText(user);
        }
        ((EditText) login.findViewById(cz.obrirel.auth.R.id.passwordInput)).setText(password);
        login.findViewById(cz.obrirel.auth.R.id.loginButton).performClick();
        returnResult(login);
        waitUntil(() -> {
            Configuration c = Backend.configurationResource().getData();
            return c != null && c.getUser() != null;
        });
        return this;
    }

    /** The user leaves the app and comes back to MainActivity. */
    public AppDriver leaveAndReturn() {
        controller.pause().stop().restart().resume();
        idle();
        return this;
    }

    /** Waits until the activity finishes and hands its result back to MainActivity. */
    public void returnResult(Activity activity) {
        returnResult(main, activity);
    }

    /** Waits until the activity finishes and hands its result back to the activity that started it. */
    public static void returnResult(Activity caller, Activity done) {
        waitUntil(done::isFinishing);
        ShadowActivity shadow = shadowOf(done);
        shadowOf(caller).receiveResult(done.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    public void selectTab(int index) {
        main.getSupportActionBar().setSelectedNavigationItem(index);
        idle();
    }

    /** Builds and starts the activity that the given one last started (for result or not). */
    public static <T extends Activity> T started(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    public <T extends Activity> T started(Class<T> cls) {
        return started(main, cls);
    }

    /** The fragment of that type that MainActivity holds, such as a tab's. */
    public <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    public <T extends View> T find(int id) {
        return main.findViewById(id);
    }

    /** Answers the latest (platform) alert dialog, such as a confirmation, with its positive or negative button. */
    public static void answerDialog(boolean yes) {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("no dialog shown", dialog != null && dialog.isShowing());
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** Drags the list past its end (dir -1) or its start (dir 1) and lets go, as a user pulls for more. */
    public static void pull(PullToRefreshListView ptr, int dir) {
        ListView list = ptr.getRefreshableView();
        list.setSelection(dir < 0 ? list.getCount() - 1 - list.getFooterViewsCount() : 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        while (list.canScrollList(-dir)) {
            list.scrollListBy(-dir * list.getHeight());
        }
        int slop = ViewConfiguration.get(ptr.getContext()).getScaledTouchSlop(), y = ptr.getHeight() / 2;
        int[][] moves = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 2 * slop}, {MotionEvent.ACTION_MOVE, 2 * slop + 2},
                {MotionEvent.ACTION_MOVE, 2000}, {MotionEvent.ACTION_UP, 2000}};
        for (int[] m : moves) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, m[0], 10, y + dir * m[1], 0));
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (at most 10 s of background work); asks it once a round. */
    public static void waitUntil(BooleanSupplier done) {
        idle();
        boolean held = done.getAsBoolean();
        for (int i = 0; i < 500 && !held; i++) {
            sleep();
            idle();
            held = done.getAsBoolean();
        }
        assertTrue("timed out", held);
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
