/*
 * Process-wide entry point for the analytics. It keeps one instance, created by onStart and
 * dropped by onStop. The static log* methods build WARequest records and hand them to that
 * instance's WAClient. Requests are silently dropped when there is no instance, client or context.
 * onResume and onPause add or remove an optional connectivity listener that logs connection
 * changes. The class also keeps install id, partner id, gsid and the gsid creation timestamp in
 * private SharedPreferences, with static caches for three of them. A gsid is loaded by
 * broadcasting a request and waiting SID_RECEIVER_TIMEOUT for a response broadcast.
 */
package cz.obrirel.stats.webanalytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cz.obrirel.stats.ActionError;
import cz.obrirel.stats.ActionEvent;
import cz.obrirel.stats.ActionImpress;
import cz.obrirel.stats.utils.Connectivity;
import cz.obrirel.stats.utils.Data;
import cz.obrirel.stats.utils.RandomGenerator;
import cz.obrirel.stats.webanalytics.extern.SIDResponseReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WAStats implements SIDResponseReceiver.OnSIDResponseListener {
	
	private static final String PREFERENCE_WEB_ANAL = "webAnalPrefs";
	
	public static final String PREFERENCE_COOKIE = "webAnalCookie";
	public static final String PREFERENCE_COOKIE_CREATE_TST = "webAnalCookieCreateTst";
	public static final String PREFERENCE_INSTALL_ID = "webAnalInstallId";
	public static final String PREFERENCE_PARTNER_ID = "webAnalPartnerId";
	
	/**
	 * getPartner returns this when no partner id has been stored.
	 */
	public static final int PARTNER_ID_EMPTY = -1;
	
	private Context context;
	private Connectivity mConnectivity;
	private WAConfig mConfig = null;
	private WAClient mClient = null;
	private OnConnectivityChangeListener mConnectivityChangeListener;
	private cz.obrirel.stats.utils.Connectivity.ConnectionType mCurrentConnectionType;
	private SIDResponseReceiver mSIDResponseReceiver;
	
	/**
	 * Prod's address can be overridden through the "lide.hit.url" system property, read once when
	 * the enum is initialized.
	 */
	public enum Host {
		Prod(System.getProperty("lide.hit.url", "https://hits.example/app/hit")),
		Test("https://hits-test.example/app/hit");
		public final String host;
		private Host(String host) {
			this.host = host;
		}
	}
	
	private WAStats(WAConfig config) {
		mConfig = config;
	}
	
	//
	// Singleton
	//
	
	private static WAStats sMyself = null;
	
	/**
	 * Only the first call creates the instance; later calls, and their config, are ignored until
	 * onStop clears it.
	 */
	public static void onStart(Context context, WAConfig config) {
		if (sMyself == null) {
			sMyself = new WAStats(config);
			sMyself.start(context);
		}
	}
	
	public static void onResume(Context context) {
		if (sMyself != null) {
			sMyself.resume(context);
		}
	}
	
	public static void onPause(Context context) {
		if (sMyself != null) {
			sMyself.pause(context);
		}
	}
	
	/**
	 * Clearing the singleton makes later log calls no-ops, and the next onStart builds a fresh
	 * instance.
	 */
	public static void onStop(Context context) {
		if (sMyself != null) {
			sMyself.stop(context);
			sMyself = null;
		}
	}
	
	public static void logStartSession(Data data) {
		if (sMyself != null) {
			sMyself.addStartSession(data);
		}
	}
	
	public static void logEndSession(Data data) {
		if (sMyself != null) {
			sMyself.addEndSession(data);
		}
	}
	
	public static void logImpress(ActionImpress action) {
		if (sMyself != null) {
			sMyself.addImpress(action);
		}
	}
	
	public static void logEvent(ActionEvent action) {
		if (sMyself != null) {
			sMyself.addEvent(action);
		}
	}
	
	public static void logError(ActionError action) {
		if (sMyself != null) {
			sMyself.addError(action);
		}
	}
	
	//
	// Main
	//
	
	private void start(Context context) {
		// Every lifecycle call replaces the stored context with the one passed. With no config no
		// client is made, so every add* call drops its request.
		this.context = context;
		if (mConfig != null) {
			if (mClient == null) {
				mClient = new WAClient(context, mConfig);
			}
			mClient.start();
		}
	}
	
	private void resume(Context context) {
		this.context = context;
		
		// create a Connectivity instance
		mConnectivity = new Connectivity(context, false);
		if (mConfig != null && mConfig.logConnectivity) {
			mConnectivityChangeListener = new OnConnectivityChangeListener();
			mConnectivity.registerNetworkChangeListener(mConnectivityChangeListener);
			mConnectivity.onStart(context);
			mConnectivity.onResume();
		}
	}
	
	private void pause(Context context) {
		this.context = context;
		if (mConnectivityChangeListener != null) {
			mConnectivity.onStop(context);
			mConnectivity.onPause();
			mConnectivity.unregisterNetworkChangeListener(mConnectivityChangeListener);
			mConnectivityChangeListener = null; 
		}
		mConnectivity = null;
	}
	
	private void stop(Context context) {
		this.context = context;
		if (mClient != null) {
			mClient.finish();
			mClient = null;
		}
		
		// Also unregisters a SID receiver that a non-blocking load may still have pending.
		unregisterSIDResponseReceiver();
	}

	private void addStartSession(Data data) {
		if (mClient != null && context != null) {
			mClient.addRequest(WARequest.createStartSession(context, mConfig, data));
		}
	}
	
	private void addEndSession(Data data) {
		if (mClient != null && context != null) {
			mClient.addRequest(WARequest.createEndSession(context, mConfig, data));
		}
	}
	
	private void addImpress(ActionImpress action) {
		if (mClient != null && context != null) {
			mClient.addRequest(WARequest.createImpress(context, mConfig, action));
		}
	}
	
	private void addEvent(ActionEvent action) {
		if (mClient != null && context != null) {
			mClient.addRequest(WARequest.createEvent(context, mConfig, action));
		}
	}
	
	private void addError(ActionError action) {
		if (mClient != null && context != null) {
			mClient.addRequest(WARequest.createError(context, mConfig, action));
		}
	}
	
	private void addConnectionChange() {
		if (mClient != null && context != null) {
			mClient.addRequest(WARequest.createConnectionChange(context, mConfig));
		}
	}
	
	//
	// Util
	//
	
	static SharedPreferences getSharedPreferences(Context context) {
		// All the keys of this class live in this one private preferences file.
		return context.getSharedPreferences(PREFERENCE_WEB_ANAL, Context.MODE_PRIVATE);
	}
	
	private static String sInstallId = null;
	
	/**
	 * Returns an installation id. That is a random string generated on the first run and then stored into the preferences.
	 * @see WAStats#PREFERENCE_INSTALL_ID
	 */
	@SuppressLint("CommitPrefEdits")
	public synchronized static String getInstallId(Context context) {
		if (sInstallId == null) {
			SharedPreferences prefs = getSharedPreferences(context);
			sInstallId = prefs.getString(PREFERENCE_INSTALL_ID, "");
			if (TextUtils.isEmpty(sInstallId)) {
				// random installation ID is generated once and stored in preferences
				sInstallId = RandomGenerator.generate();
				// commit writes synchronously, so the id is on disk before it is returned.
				prefs.edit().putString(PREFERENCE_INSTALL_ID, sInstallId).commit();
			}
		}
		return sInstallId;
	}
	
	@SuppressLint("CommitPrefEdits")
	public static void setPartner(Context context, int partnerId) {
		SharedPreferences prefs = getSharedPreferences(context);
		prefs.edit().putInt(PREFERENCE_PARTNER_ID, partnerId).commit();
	}
	
	public static int getPartner(Context context) {
		return getSharedPreferences(context).getInt(PREFERENCE_PARTNER_ID, PARTNER_ID_EMPTY);
	}
	
	public static final long SID_RECEIVER_TIMEOUT = 400;
	
	/**
	 * A null gsid means not yet read from preferences; an empty string means none stored.
	 */
	private static String sGsid = null;
	/**
	 * @see WAStats#PREFERENCE_COOKIE_CREATE_TST
	 */
	private static long sGsidCreateTst = -2;
	
	private String getGsidOnMyself() {
		return getGsid(context);
	}
	
	/**
	 * Without an instance this returns "" and does not read preferences.
	 */
	public static String getGsid() {
		return sMyself != null ? sMyself.getGsidOnMyself() : "";
	}
	
	public static String getGsid(Context context) {
		// Preferences are read only once; after that only setGsid changes the cached value.
		if (sGsid == null) {
			sGsid = getSharedPreferences(context).getString(PREFERENCE_COOKIE, "");
		}
		return sGsid;
	}
	
	private void setGsidOnMyself(String gsid) {
		setGsid(context, gsid);
	}
	
	public static void setGsid(String gsid) {
		if (sMyself != null) {
			sMyself.setGsidOnMyself(gsid);
		}
	}
	
	/**
	 * A null gsid is stored as "". apply writes asynchronously, but the static cache updates at
	 * once, so readers in this process see the new value immediately.
	 */
	public static void setGsid(Context context, String gsid) {
		SharedPreferences prefs = getSharedPreferences(context);
		if (gsid == null) {
			gsid = "";
		}
		prefs.edit().putString(PREFERENCE_COOKIE, gsid).apply();
		sGsid = gsid;
	}
	
	private void updateGsidOnMyself(String gsid) {
		updateGsid(context, gsid);
	}
	
	public static void updateGsid(String gsid) {
		if (sMyself != null) {
			sMyself.updateGsidOnMyself(gsid);
		}
	}
	
	/**
	 * Only broadcasts the new value; the local cache and preferences stay unchanged until setGsid
	 * or a SID response sets them.
	 */
	public static void updateGsid(Context context, String gsid) {
		Intent intent = new Intent("cz.obrirel.stats.webanalytics.extern.SIDRequestReceiver.ACTION_SID_UPDATE");
		intent.putExtra("_extra_sid", gsid);
		intent.putExtra("_extra_package", context.getPackageName());
		context.sendBroadcast(intent);
	}
	
	public static void setGsidCreateTst(Context context, long timestamp) {
		SharedPreferences prefs = getSharedPreferences(context);
		// Any negative value is normalized to -1, so the unloaded marker -2 is never stored.
		if (timestamp < 0) {
			timestamp = -1;
		}
		prefs.edit().putLong(PREFERENCE_COOKIE_CREATE_TST, timestamp).apply();
		sGsidCreateTst = timestamp;
	}

	public static long getGsidCreateTst(Context context) {
		// -2 marks the cache as unloaded, and a missing preference gives -1.
		if (sGsidCreateTst == -2) {
			sGsidCreateTst = getSharedPreferences(context).getLong(PREFERENCE_COOKIE_CREATE_TST, -1);
		}
		return sGsidCreateTst;
	}

	private List<LoadGsidListener> mLoadGsidListeners;

	/**
	 * A null listener is ignored, though the list is still created.
	 */
	private void registerLoadGsidListener(LoadGsidListener loadGsidListener) {
		if (mLoadGsidListeners == null) {
			mLoadGsidListeners = new ArrayList<LoadGsidListener>();
		}

		if (loadGsidListener != null) {
			mLoadGsidListeners.add(loadGsidListener);
		}
	}

	private void notifyLoadGsidListeners() {
		if (mLoadGsidListeners != null) {
			// Each listener is called and then removed, so it fires once, for the first completion
			// after it registered. A second completion, such as the timeout after a response,
			// finds an empty list.
			synchronized (mLoadGsidListeners) {
				for (LoadGsidListener mLoadGsidListener : mLoadGsidListeners) {
					mLoadGsidListener.onLoadFinished();
				}

				mLoadGsidListeners.clear();
			}
		}
	}

	/**
	 * With no instance the listener is called at once and no request is made.
	 */
	public static void loadGsid(LoadGsidListener loadGsidListener) {
		if (sMyself != null) {
			sMyself.registerLoadGsidListener(loadGsidListener);
			sMyself.getCookie(false);
		} else {
			if (loadGsidListener != null) {
				loadGsidListener.onLoadFinished();
			}
		}
	}

	/**
	 * Blocks the calling thread for SID_RECEIVER_TIMEOUT milliseconds whenever no gsid is cached.
	 */
	public static void loadGsidBlocking() {
		if (sMyself != null) {
			sMyself.getCookie(true);
		}
	}

	private void getCookie(boolean blocking) {
		// if the sGSID is already loaded, just notify the listeners
		if (sGsid == null || TextUtils.isEmpty(sGsid)) {
			Log.d("WaStats", "GSID register responseReceiver and send request.");

			// The receiver is registered once and reused by overlapping loads until it is
			// unregistered.
			if (mSIDResponseReceiver == null) {
				mSIDResponseReceiver = new SIDResponseReceiver(this);
				context.registerReceiver(mSIDResponseReceiver,
						new IntentFilter("cz.obrirel.stats.webanalytics.extern.SIDResponseReceiver.ACTION_SID_RESPONSE"));
			}

			Intent intent = new Intent("cz.obrirel.stats.webanalytics.extern.SIDRequestReceiver.ACTION_SID_REQUEST");
			context.sendBroadcast(intent);

			if (blocking) {
				// The full timeout is slept even if a response arrives earlier. The finally block
				// also runs on interrupt, so the receiver is removed and listeners notified before
				// returning.
				try {
					Thread.sleep(SID_RECEIVER_TIMEOUT);
				} catch (InterruptedException e) {
					return;
				} finally {
					unregisterSIDResponseReceiver();
					notifyLoadGsidListeners();
				}
			} else {
				// register a timeout handler to unregister SIDResponseReceiver when the time is out
				new Handler().postDelayed(new Runnable() { public void run() {
					unregisterSIDResponseReceiver();
					notifyLoadGsidListeners();
				};}, SID_RECEIVER_TIMEOUT);
			}
		} else {
			Log.d("WaStats", "GSID already stored: " + sGsid);
			notifyLoadGsidListeners();
		}
	}
	
	/**
	 * Synchronized, with a null check, so the response path and the timeout path can both call it
	 * and only the first unregisters.
	 */
	private synchronized void unregisterSIDResponseReceiver() {
		if (mSIDResponseReceiver != null) {
			context.unregisterReceiver(mSIDResponseReceiver);
			mSIDResponseReceiver = null;
		}
	}
	
	@Override
	public void onSIDReceived(String sid) {
		Log.d("WaStats", "SID arrived! " + sid);
		unregisterSIDResponseReceiver();
		// if sGsid is empty make a new cookie createTst stamp
		if (TextUtils.isEmpty(sGsid)) {
			// Only a first gsid gets a creation time; replacing an existing gsid keeps its
			// original timestamp.
			setGsidCreateTst(context, Calendar.getInstance().getTimeInMillis());
		}
		setGsid(context, sid);
		notifyLoadGsidListeners();
	}
	
	//
	// Connectivity listener
	//

	private class OnConnectivityChangeListener implements Connectivity.OnNetworkChangedListener {

		@Override
		public void onNetworkTypeChanged(int networkType) {
			
		}

		@Override
		public void onPhoneCellLocationChanged(int psc, int cid) {
			
		}

		@Override
		public void onDataConnectionChange(cz.obrirel.stats.utils.Connectivity.ConnectionType connectionType) {
			// Only real changes are logged, and a switch to none updates the stored type without a
			// request. For example, wifi then none then wifi logs twice. The initial null state
			// lets the first non-none callback log.
			if (mCurrentConnectionType != connectionType) {
				mCurrentConnectionType = connectionType;
				if (connectionType != cz.obrirel.stats.utils.Connectivity.ConnectionType.none) {
					addConnectionChange();
				}
			}
		}
	}
}
