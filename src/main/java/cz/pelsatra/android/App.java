/*
 * Application subclass that, when the process starts, publishes itself as a static singleton,
 * installs a crash handler, configures the shared image loader, subscribes to backend
 * configuration updates and initializes GCM. Configuration updates flow from the backend resource
 * listener into WebSocketManager, which is cleared when that data is invalidated. It also keeps
 * the signed-in account's name, domain and id in private shared preferences, and getAccount drops
 * that record once no matching system account remains. get() and getPreferences() rely on onCreate
 * having run.
 */
package cz.pelsatra.android;

import android.accounts.Account;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.cache.disc.impl.FileCountLimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.SlowNetworkImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import cz.pelsatra.android.activity.DeletedUserActivity;
import cz.pelsatra.android.activity.MainActivity;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.backend.WebSocketManager;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.resources.SimpleBackendResource;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.gcm.GcmTool;
import cz.pelsatra.android.util.LogExt;
import cz.obrirel.auth.SznAuthorizationUtils;
import cz.obrirel.auth.SznUser;
import cz.obrirel.lide.R;

import java.io.File;

public class App extends Application {

	private static final String LOG_TAG = App.class.getSimpleName();
	/**
	 * Evaluates to "App." because the simple class name is App.
	 */
	public static final String LOG_TAG_PREFIX = LOG_TAG + ".";

    /**
     * Milliseconds, handed to BaseImageDownloader as its connect and read timeouts.
     */
    public final static int IMAGE_CONNECT_TIMEOUT = 5000;
    public final static int IMAGE_READ_TIMEOUT = 15000;

    public static final String PREFERENCES = "LIDE_PREFERENCES";
    public static final String PREFERENCE_ACCOUNT_DOMAIN = "accountDomain";
    public static final String PREFERENCE_ACCOUNT_ID = "accountId";
    public static final String PREFERENCE_ACCOUNT_NAME = "accountName";
    private static final String ACCOUNT_PREFERENCES = "preferences_";

	/**
	 * Null until onCreate runs; get() and getPreferences() read it.
	 */
	private static App instance;

	public static App get() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the init calls below, since restart() and getPreferences() reach the
		// application through this field.
		instance = this;

		initDefaultExceptionHandler();
		initImageLoader();
        initWebSocketManager();
        GcmTool.instance.init();
	}

    public void initWebSocketManager() {
        // Each configuration the backend delivers is pushed to WebSocketManager, and a user
        // flagged as deleted also triggers DeletedUserActivity.onUserDeleted().
        Backend.configurationResource().connect(new SimpleBackendResource.Listener<Configuration>() {
            @Override
            public void onData(Configuration configuration, boolean firstUpdate) {
                WebSocketManager.instance.setConfiguration(configuration);

                if(configuration.getUser() != null && configuration.getUser().getDeleted()) {
                    DeletedUserActivity.onUserDeleted();
                }
            }

            // Errors are ignored, so WebSocketManager keeps whatever configuration it last
            // received.
            @Override
            public void onError(DataManagerException exception) {
            }

            @Override
            public void onInvalidated() {
                WebSocketManager.instance.setConfiguration(null);
            }

        }, new Object(), App.this);
    }

    private void initDefaultExceptionHandler() {

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            // Initialized while this handler object is built, which happens before
            // setDefaultUncaughtExceptionHandler installs it, so it holds the previously installed
            // handler (possibly null) rather than this one.
            private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread
                    .getDefaultUncaughtExceptionHandler();

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {

                // Every uncaught throwable is reported to Flurry before any other handling.
                FlurryAgent.onError("uncaughtException", ex.getMessage(), ex);

                // On OutOfMemoryError, restart() queues MainActivity in a fresh task and the
                // process is then killed instead of delegating to the previous handler.
                if (ex instanceof OutOfMemoryError) {
                    LogExt.i(LOG_TAG, "OutOfMemoryError", ex);
                    restart();
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    // Other throwables go to the previous handler, or are rethrown wrapped in a
                    // RuntimeException when there was none.
                    if (defaultUncaughtExceptionHandler == null) {
                        throw new RuntimeException("uncaughtException " + ex.getMessage(), ex);
                    } else {
                        defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
                    }
                }

            }
        });
    }

	private void initImageLoader() {

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Memory class is in megabytes and picks the loader thread count: above 64 gives 3
		// threads, 49 to 64 gives 2, 48 or less gives 1, so 64 yields 2.
		int mc = am.getMemoryClass();

	    File cacheDir = StorageUtils.getCacheDirectory(this);
		
		// Disk cache keeps at most 150 files, the memory cache holds weak references, images
		// decode with an integer sample size, and denyCacheImageMultipleSizesInMemory keeps one
		// decoded size per image in memory.
		ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(
                this).discCache(new FileCountLimitedDiscCache(cacheDir, 150))
    		.memoryCache(new WeakMemoryCache())
    		.threadPoolSize(mc > 64 ? 3 : mc > 48 ? 2 : 1)
    		.defaultDisplayImageOptions(
                                new DisplayImageOptions.Builder().cacheInMemory(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build())
                .imageDownloader(new SlowNetworkImageDownloader(new BaseImageDownloader(this,
                        IMAGE_CONNECT_TIMEOUT, IMAGE_READ_TIMEOUT)))
                .denyCacheImageMultipleSizesInMemory()
                .build();

        ImageLoader.getInstance().init(
				imageLoaderConfiguration);
	}

    public void restart()
    {
        Intent intent = MainActivity.Intents.Normal.create();
        // NEW_TASK is required to start an activity from the application context, and CLEAR_TASK
        // removes the existing task so MainActivity starts as its root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        App.get().startActivity(intent);
    }

    @Override
    public void onLowMemory() {
        // Drops bitmaps held by the image loader before requesting garbage collection.
        ImageLoader.getInstance().clearMemoryCache();

        System.gc();

        super.onLowMemory();
    }

    public void saveAccount(SznUser user) {
        SharedPreferences sp = getPreferences();
        // Null removes all three keys; commit() writes synchronously in both branches.
        if (user == null) {
            sp.edit().remove(PREFERENCE_ACCOUNT_NAME).remove(PREFERENCE_ACCOUNT_DOMAIN)
                    .remove(PREFERENCE_ACCOUNT_ID).commit();
        } else {
            sp.edit().putString(PREFERENCE_ACCOUNT_NAME, user.getUsername())
                    .putString(PREFERENCE_ACCOUNT_DOMAIN, user.getDomain())
                    .putInt(PREFERENCE_ACCOUNT_ID, user.getUserId()).commit();
        }
    }

    /**
     * Returns the stored account if it still exists in the system accounts,
     * otherwise clears the stored account and returns null.
     */
    public SznUser getAccount() {
        SharedPreferences sp = getPreferences();
        String accountName = sp.getString(PREFERENCE_ACCOUNT_NAME, null);
        String accountDomain = sp.getString(PREFERENCE_ACCOUNT_DOMAIN, null);
        // 0 is the default for a missing id, so the check below treats an id of 0 or less as no
        // stored account.
        int accountId = sp.getInt(PREFERENCE_ACCOUNT_ID, 0);

        if (accountName != null && accountDomain != null && accountId > 0) {
            SznUser user = new SznUser(accountName, accountDomain, accountId,
                    App.get().getString(R.string.account_type));

            Account[] accounts = SznAuthorizationUtils.getAccounts(App.get());
            for (Account acc : accounts) {
                // Matching is by account name only, against the accounts SznAuthorizationUtils
                // returns.
                if (acc.name.equals(user.getAccount().name)) {
                    return user;
                }
            }

            // The stored account no longer exists on the device, so the record is cleared and
            // later calls return null without the lookup.
            saveAccount(null);
            return null;
        }

        return null;
    }

    /**
     * Opens the preferences through the static instance, so this must not be called before
     * onCreate.
     */
    public static SharedPreferences getPreferences() {
        SharedPreferences sp = instance.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return sp;
    }
}
