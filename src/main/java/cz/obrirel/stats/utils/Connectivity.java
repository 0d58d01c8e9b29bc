/*
 * Tracks the device's network state, reports it to registered listeners, and collects nearby WiFi
 * and GSM cell data as maps. One shared instance from getInstance holds the system managers. Its
 * phone-state listener updates the signal strength and, on cell changes, the phone network type. A
 * broadcast receiver registered between onStart and onStop reacts to connectivity changes. Both
 * paths end in onNetworkTypeChanged, onPhoneCellLocationChanged or onDataConnectionChange, which
 * fan each event out to every registered listener, while static helpers map network info to a
 * ConnectionType, a name or a 2G/3G class without an instance.
 */
package cz.obrirel.stats.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Connectivity {	
	/**
	 * These are the keys of the maps returned by getWifiObjects and getGSMConnection; the
	 * CONNECTION_TYPE entry holds either TYPE_WIFI or TYPE_BTS.
	 */
	public static String 
		LOGTAG = "WebConnectivity", 
		CONNECTION_TYPE = "type",	// key
		PHONE_OPERATOR_ID = "op",
		GSM_CELL_ID = "cid",
		GSM_LOCATION_AREA_CODE = "lac",
		CONNECTION_SIGNAL_STRENGTH = "strength",
		WIFI_BSSID = "bssid",
		WIFI_SSID = "ssid",
		WIFI_SECURITY = "security";
	
	private static final String 
		TYPE_WIFI = "wifi",
		TYPE_BTS = "bts";
	
	/**
	 * The connectivity receiver updates this on every broadcast, and it is shared by all code in
	 * the process; it reads true before any broadcast arrives.
	 */
	public static boolean IS_CONNECTED = true;

	public static enum ConnectionType {
		wifi, cellular, none
	}

	/**
	 * Coarse classes returned by the NetworkTypeChecker subclasses.
	 */
	public static final int
			NETWORK_OTHER = 1,
			NETWORK_2G = 2,
			NETWORK_3G = 3,
            NETWORK_WIFI = 4;

	private static Connectivity sMyselfInstance;

	private WifiManager mWifiManager;
	private TelephonyManager mTelephonyManager;
	private InternalPhoneStateListener mInternalPhoneStateListener;
	private ConnectivityManager mConnectivityManager;
	private ConnectivityReceiver mConnectivityReceiver;
	private boolean mListenPhoneState = true;
	/**
	 * Positive value set in onSignalStrengthChanged; it stays 0 until the first signal report
	 * arrives.
	 */
	private int mPhoneSignalStrength;
	/**
	 * Last phone network type seen; onCellLocationChanged compares against it so listeners hear
	 * only real changes.
	 */
	private int mNetworkType;
	/**
	 * Bit mask passed to TelephonyManager.listen. It starts with signal strength, gains cell
	 * location once a listener is registered, and onResume reuses it.
	 */
	private int mActivePhoneStateListeners;
	/**
	 * Set by onNewConnection and onNoConnection, and stays none until one of them runs.
	 */
	private ConnectionType mCurrentConnectionType = Connectivity.ConnectionType.none;
	private LinkedList<OnNetworkChangedListener> mOnNetworkTypeChangedListeners = new LinkedList<OnNetworkChangedListener>();

	private class ConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// EXTRA_NO_CONNECTIVITY true means no network at all, so the flag is its negation;
				// a missing extra counts as connected.
				IS_CONNECTED = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) == true ? false : true;
				NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				
				// The extra describes the network whose state changed, not necessarily the active
				// one. If that network is going down while isConnected() still sees an active
				// network, another connection took over, and listeners are told none only when no
				// network is left.
				if (networkInfo.isConnectedOrConnecting()) {
					// device has just connected
					onNewConnection (networkInfo);
				} else {
					if (isConnected() == true) {
						// one connection has been replaced with another
						onConnectionReplaced (networkInfo);
					} else {
						// device was just disconnected
						onNoConnection ();
					}
				}
			}			
		}
	}
	
	/**
	 * Lazily creates one shared instance; later calls return it and ignore their context until
	 * clearInstance resets it.
	 */
	public static Connectivity getInstance(Context context) {
		if (null == sMyselfInstance) {
			sMyselfInstance = new Connectivity(context);
		}
		return sMyselfInstance;
	}

	/**
	 * Stops phone-state callbacks before dropping the instance; the connectivity receiver is left
	 * as is, so onStop still has to unregister it.
	 */
	public static void clearInstance () {
		if (sMyselfInstance != null) {
			sMyselfInstance.clear();
			sMyselfInstance = null;
		}
	}
	
	private void clear () {
		if (mInternalPhoneStateListener != null) {
			mTelephonyManager.listen(mInternalPhoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		} 
	}

	/**
	 * Init connectivity and phone status listener too
	 *
	 * @param context
	 */
	public Connectivity(Context context) {
		this(context, true);
	}

	/**
	 * Fetches the WiFi, connectivity and telephony services and records the current network type.
	 * With listenPhoneState false no phone-state listener exists, so the signal strength stays 0,
	 * cell changes are never reported, and onPause, onResume and clear do nothing.
	 */
	public Connectivity(Context context, boolean listenPhoneState) {
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		mNetworkType = mTelephonyManager.getNetworkType();
		mListenPhoneState = listenPhoneState;
		if (listenPhoneState) {
			mActivePhoneStateListeners = PhoneStateListener.LISTEN_SIGNAL_STRENGTH;
			mInternalPhoneStateListener = new InternalPhoneStateListener();
			mTelephonyManager.listen(mInternalPhoneStateListener,
					mActivePhoneStateListeners);
		}
	}

	/**
	 * 
	 * Event listener for signal phone data changes (cell location, signal strength)
	 * 
	 */
	private class InternalPhoneStateListener extends PhoneStateListener {
		
		@Override
		public void onSignalStrengthChanged(int signal) {
			// Maps the reported value through 2*signal-113 and keeps its magnitude, e.g. 10 gives
			// |20-113| = 93.
			mPhoneSignalStrength = Math.abs(signal * 2 - 113);
		}

		@Override
		public void onCellLocationChanged(CellLocation location) {
			// observers are notified only when the network type has changed
			int networkType = mTelephonyManager.getNetworkType();
			// Listeners are told only when the type differs: first the new network type, then the
			// cell-location event carrying the last stored signal strength.
			if (networkType != mNetworkType) {
				mNetworkType = networkType;
				onNetworkTypeChanged(mNetworkType);
				onPhoneCellLocationChanged(mNetworkType, mPhoneSignalStrength);
			}
		}

		@Override
		public void onDataConnectionStateChanged(int state) {
		}
	}

	public WifiManager getWifiManager() {
		return mWifiManager;
	}

	public TelephonyManager getTelephonyManager() {
		return mTelephonyManager;
	}

	public synchronized int getPhoneSignalStrength() {
		return mPhoneSignalStrength;
	}

	/**
	 * Get all connectivity items as Object array.
	 * <p/>
	 * Objects are Java Maps, each with data to serialize.
	 * <p/>
	 * BTS gsm items contains keys: <b>type, op, cid, lac, strength</b>
	 * <p/>
	 * WIFI items contains keys: <b>type, bssid, ssid, security, strength</b>
	 *
	 * @return Array of objects, or null if there's no connectivity present
	 */
	public synchronized Object[] getConnectivityItems() {
		// With WiFi enabled, the result holds every scan result followed by the GSM map last, and
		// it is an empty array rather than null when both are absent. With WiFi off, the result is
		// null unless a GSM map exists.
		Object[] items = null;

		if (mWifiManager.isWifiEnabled()) {
			Object[] wifi = getWifiObjects();
			Object gsm = getGSMConnection();
			if (null != gsm) {
				items = new Object[wifi.length + 1];
				items[wifi.length] = gsm;
			} else {
				items = new Object[wifi.length];
			}
			System.arraycopy(wifi, 0, items, 0, wifi.length);

		} else {
			Object gsm = getGSMConnection();
			if (null != gsm) {
				items = new Object[] {gsm};
			}
		}
		return items;
	}

	/**
	 * Get wifi objects.
	 *
	 * @return may return array with no items, but never null elements.
	 */
	public synchronized Object[] getWifiObjects() {
		// A null scan list and an empty one both give an empty array.
		List<ScanResult> wifiScan = mWifiManager.getScanResults();
		Object[] os;
		if (null != wifiScan && wifiScan.size() > 0) {
			os = new Object[wifiScan.size()];
			int index = 0;
			Map<String, Object> retWifiItem;
			for (ScanResult res : wifiScan) {
				retWifiItem = new HashMap<String, Object>();
				retWifiItem.put(CONNECTION_TYPE, TYPE_WIFI);
				retWifiItem.put(WIFI_BSSID, res.BSSID);
				retWifiItem.put(WIFI_SSID, res.SSID);
				retWifiItem.put(WIFI_SECURITY, res.capabilities);
				// Stores the magnitude of the scan level, e.g. -65 becomes 65.
				retWifiItem.put(CONNECTION_SIGNAL_STRENGTH, Math.abs(res.level));
				os[index++] = retWifiItem;
			}
		} else {
			os = new Object[0];
		}
		return os;
	}

	/**
	 * Get gsm connection as bts object.
	 *
	 * @return May return null if phone is in wrong state.
	 */
	public synchronized Object getGSMConnection() {
		// Only GSM phones yield a map; any other phone type, or a missing cell location, returns
		// null.
		if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			GsmCellLocation gcl = (GsmCellLocation) mTelephonyManager.getCellLocation();
			if (null != gcl) {
				Map<String, Object> map = new HashMap<String, Object>();
				// An empty operator string becomes -1; otherwise the digits are read as a number,
				// e.g. "12345" becomes 12345.
				int i = mTelephonyManager.getNetworkOperator().equals("") ? -1 : Integer
						.valueOf(mTelephonyManager.getNetworkOperator());
				map.put(CONNECTION_TYPE, TYPE_BTS);
				map.put(PHONE_OPERATOR_ID, i);
				map.put(GSM_CELL_ID, gcl.getCid());
				map.put(GSM_LOCATION_AREA_CODE, gcl.getLac());
				// Reuses the last value from the phone-state listener rather than querying the
				// radio now.
				map.put(CONNECTION_SIGNAL_STRENGTH, mPhoneSignalStrength);
				return map;
			}
		}
		return null;
	}

	public synchronized int getNetworkType() {
		return mTelephonyManager.getNetworkType();
	}
	
	public synchronized String getOperatorId() {
		return mTelephonyManager.getNetworkOperator();
	}

	public synchronized String getOperatorName() {
		return mTelephonyManager.getNetworkOperatorName();
	}

	public static interface OnNetworkChangedListener {

		/**
		 * Posilame pri zmene dostupnosti datovych sluzeb
		 *
		 * @param type
		 */
		public void onDataConnectionChange(ConnectionType type);

		public void onNetworkTypeChanged(int networkType);

		/**
		 * Sent when the network type changes on a cell location change.
		 *
		 * @param networkType
		 * @param signalStrength
		 */
		public void onPhoneCellLocationChanged(int networkType, int signalStrength);
	}

	/**
	 * Registers a network change listener.
	 *
	 * @param l
	 */
	@Deprecated
	public void setOnNetworkChangeListener(OnNetworkChangedListener l) {
		registerNetworkChangeListener(l);
	}

	/**
	 * Unregisters any earlier receiver first, so a repeated onStart leaves only one registered.
	 * onStop should get the same context, because unregisterReceiver throws for a receiver that
	 * context never registered.
	 */
	public void onStart(Context context) {
		if (mConnectivityReceiver != null) {
			context.unregisterReceiver(mConnectivityReceiver);
		}
		mConnectivityReceiver = new ConnectivityReceiver();
		context.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void onStop(Context context) {
		if (mConnectivityReceiver != null) {
			context.unregisterReceiver(mConnectivityReceiver);
			mConnectivityReceiver = null;
		}
	}

	/**
	 * Removes all phone-state callbacks. Signal and cell changes made while paused are missed
	 * until onResume listens again with the saved mask.
	 */
	public void onPause() {
		if (mInternalPhoneStateListener != null) {
			mTelephonyManager.listen(mInternalPhoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		}
	}

	public void onResume() {
		if (mInternalPhoneStateListener != null) {
			mTelephonyManager.listen(mInternalPhoneStateListener,
					mActivePhoneStateListeners);
		}
	}

	private void onNoConnection() {
		mCurrentConnectionType = Connectivity.ConnectionType.none;
		onDataConnectionChange(Connectivity.ConnectionType.none);		
	}

	/**
	 * A null info resolves to none and notifies no one; otherwise every listener gets the new
	 * connection type and the current phone network type.
	 */
	private void onNewConnection(NetworkInfo networkInfo) {
		mCurrentConnectionType = resolveConnectionType(networkInfo);
		if (networkInfo != null) {
			onDataConnectionChange(mCurrentConnectionType);
			onNetworkTypeChanged(mTelephonyManager.getNetworkType());
		}
	}

	/**
	 * Method is called when a connection was lost but another connection is still active
	 *
	 * @param oldNetwork
	 */
	private void onConnectionReplaced(NetworkInfo oldNetwork) {
	}

	/**
	 * Asks the system for the active network now, unlike getCurrentConnectionType(), which returns
	 * the value last set from a broadcast or registration.
	 */
	public boolean isConnected() {
		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	/**
	 * Names a TelephonyManager network type; any value not listed gives "UNKNOWN".
	 */
	public static String networkTypeToString(int type) {
		String s;
		switch (type) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				s = "1xRTT";
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				s = "CDMA";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				s = "EDGE";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				s = "EVDO_0";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				s = "EVDO_A";
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				s = "GPRS";
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				s = "HSDPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				s = "HSPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				s = "HSUPA";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				s = "UMTS";
				break;
			case 11: // TelephonyManager.NETWORK_TYPE_IDEN
				s = "IDEN";
				break;
			case 12: // TelephonyManager.NETWORK_TYPE_EVDO_B
				s = "EVDO_B";
				break;
			case 13: // TelephonyManager.NETWORK_TYPE_LTE
				s = "LTE";
				break;
			case 14: // TelephonyManager.NETWORK_TYPE_EHRPD
				s = "EHRPD";
				break;
			case 15: // TelephonyManager.NETWORK_TYPE_HSPAP
				s = "HSPAP";
				break;
			default:
				s = "UNKNOWN";
		}
		return s;
	}

	/**
	 * Register listener for active connection changes.
	 *
	 * @param l Listener to register.
	 */
	public synchronized void registerNetworkChangeListener (OnNetworkChangedListener l) {
		// Besides storing l, this adds cell-location callbacks to the listen mask when a
		// phone-state listener exists, and sends l the current network type at once.
		// onNewConnection then replays the active connection to all registered listeners, not only
		// l. Adding the same listener twice makes it receive each event twice.
		if (l != null) {
			mOnNetworkTypeChangedListeners.add(l);
			if (null != mInternalPhoneStateListener) {
				mActivePhoneStateListeners |= PhoneStateListener.LISTEN_CELL_LOCATION;
				mTelephonyManager.listen(mInternalPhoneStateListener, mActivePhoneStateListeners);
				l.onNetworkTypeChanged(mTelephonyManager.getNetworkType());
			}
			onNewConnection(mConnectivityManager.getActiveNetworkInfo());
		}
	}

	/**
	 * Unregister listener for active connection changes.
	 *
	 * @param l Listener to unregister.
	 */
	public synchronized void unregisterNetworkChangeListener (OnNetworkChangedListener l) {
		if (l != null) {
			// Removes one occurrence only; the cell-location bit stays in the listen mask.
			mOnNetworkTypeChangedListeners.remove(l);
		}
	}

	/**
	 * Notify observers
	 *
	 * @param networkType
	 */
	public final synchronized void onNetworkTypeChanged(int networkType) {
		// Runs while holding the instance lock, so a listener that blocks also holds up
		// registration and the other notifications.
		for (Connectivity.OnNetworkChangedListener listener : mOnNetworkTypeChangedListeners) {
			listener.onNetworkTypeChanged(networkType);
		}
	}

	/**
	 * Notify observers
	 *
	 * @param networkType
	 * @param signalStrength
	 */
	public final synchronized void onPhoneCellLocationChanged(int networkType, int signalStrength) {
		for (Connectivity.OnNetworkChangedListener listener : mOnNetworkTypeChangedListeners) {
			listener.onPhoneCellLocationChanged(networkType, signalStrength);
		}
	}

	/**
	 * Notify observers
	 *
	 * @param type
	 */
	public final synchronized void onDataConnectionChange(Connectivity.ConnectionType type)	{
		for (Connectivity.OnNetworkChangedListener listener : mOnNetworkTypeChangedListeners) {
			listener.onDataConnectionChange(type);
		}
	}

	public ConnectionType getCurrentConnectionType() {
		return mCurrentConnectionType;
	}

	/**
	 * Reads the active network directly, so this works without an instance or a registered
	 * receiver.
	 */
	public static ConnectionType getCurrentConnectionType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return resolveConnectionType(connectivityManager.getActiveNetworkInfo());
	}

	public static ConnectionType resolveConnectionType(NetworkInfo info) {
		ConnectionType connectionType;
		// No active network gives none; WiFi, Bluetooth and Ethernet all count as wifi, and any
		// other type counts as cellular.
		if (info == null) {
			connectionType = ConnectionType.none;
		} else {
			int connectionInfo = info.getType();
			switch (connectionInfo) {
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_BLUETOOTH:
				case ConnectivityManager.TYPE_ETHERNET:
					connectionType = ConnectionType.wifi;
					break;
				default:
					connectionType = ConnectionType.cellular;
					break;
			}
		}
		return connectionType;
	}

	public static abstract class NetworkTypeChecker {

		public static NetworkTypeChecker getInstance() {
			// Parses the string SDK field; API levels below 7 get the checker that maps fewer
			// types to 3G.
			if (Integer.parseInt(Build.VERSION.SDK) < 7) {
				return new NetworkTypeChecker4();
			} else {
				return new NetworkTypeChecker7();
			}
		}

		public abstract int checkNetworkType(int networkType);
	}

	/**
	 * Here HSDPA, HSPA and HSUPA fall to NETWORK_OTHER, while NetworkTypeChecker7 maps them to
	 * NETWORK_3G.
	 */
	public static class NetworkTypeChecker4 extends NetworkTypeChecker {

		@Override
		public int checkNetworkType(int networkType) {
			switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return NETWORK_2G;

			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				return NETWORK_3G;

			default:
				return NETWORK_OTHER;
			}
		}
	}

	public static class NetworkTypeChecker7 extends NetworkTypeChecker {

		@Override
		public int checkNetworkType(int networkType) {
			switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return NETWORK_2G;

			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return NETWORK_3G;

			default:
				return NETWORK_OTHER;
			}
		}
	}
}
