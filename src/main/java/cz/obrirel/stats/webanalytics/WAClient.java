package cz.obrirel.stats.webanalytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cz.obrirel.stats.ActionEvent;
import cz.obrirel.stats.SznEvent;
import cz.obrirel.stats.SznStats;
import cz.obrirel.stats.utils.BlockingQueue;
import cz.obrirel.stats.utils.Connectivity;
import cz.obrirel.stats.webanalytics.wifilogger.WifiRecord;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Worker thread that stores queued requests in the database and uploads them in batches when
 * connected or when a timer fires.
 */
class WAClient extends Thread implements WATimer.TimerListener, Connectivity.OnNetworkChangedListener {
	private final static String TAG = WAClient.class.getSimpleName();
    private final static Object lock = new Object();

	private final static int DEFAULT_CHUNK_SIZE = 200;

	private WATimer timer;
	private BlockingQueue<WARequest> queue = new BlockingQueue<>();
	private WAConfig config;
	private Context context;
	private Connectivity _connectivity;

	private String gsid = "";

	public WAClient(Context context, WAConfig config) {
		this.context = context;
		this.config = config;
		timer = new WATimer(this);
		_connectivity = SznStats.getConnectivityInstance(context);
		gsid = WAStats.getGsid(context);
	}

	@Override
	public void start() {
		super.start();
		if (isConnected()) {
			timer.start();
			timer.stopSmall();
		}
		
		_connectivity.registerNetworkChangeListener(this);
	}

	public synchronized void finish() {
		queue.close();
		
		_connectivity.unregisterNetworkChangeListener(this);
		timer.stop();
	}

	@Override
	public void run() {
		WARequest next;

		while (true) {
			try {
				next = queue.popFirst();
			} catch (IOException e) {
				List<WARequest> requests = queue.drainTo();
				
				for (WARequest r : requests) {
					WARequest.add(context, r);
				}

				if (isConnected()) {
					sendAll();
				}
				
				WADatabase.close();
				return;
			} catch (TimeoutException e) {
				// Nothing arrived within the wait; wait again.
				continue;
			}

            // Every request is stored before any sending; if it is not stored or there is no
            // connection, the small timer is rearmed instead.
            boolean isRequestAdded = WARequest.add(context, next);

            if (isRequestAdded && isConnected()) {
                sendAll();
            } else {
                timer.resetSmall();
            }
		}
	}

	public synchronized void addRequest(WARequest request) {
		if (request != null) {
			queue.insertWeak(request);
		}
	}

	private void sendAll() {
        synchronized (lock) {
            // On IllegalStateException the chunk size is divided by 5 and the whole pass restarts:
            // 200, 40, 8, 1; at 1, WARequest.remove is called with 1 and the loop ends.
            int currentChunkSize = DEFAULT_CHUNK_SIZE;
            timer.stopSmall();
            timer.resetBig();
            while (true) {
            	try {
                    long numRows = WARequest.getCount(context);
                    // The pass count is fixed up front, e.g. 450 rows at 200 gives 3 passes; each
                    // pass lists rows again, after sent batches have deleted theirs.
                    int numChunks = (int) Math.ceil((double) numRows / (double) currentChunkSize);

	                for (int i = 0; i < numChunks; i++) {
	                    List<WABatch> batches = getBatches(currentChunkSize);
	                    sendBatches(batches);
	                }
                } catch (IllegalStateException e) {
                    if (currentChunkSize >= 5) {
                        currentChunkSize /= 5;
                    	continue;
                    }
                    else {
                    	WARequest.remove(context, currentChunkSize);
                    }
                }
                break;
            }
        }
	}

	/**
	 * Splits up to count rows into batches per header, keeping row order; a batch is closed when
	 * the next action would reach the size limit or once it holds SEND_ACTIONS_LIMIT actions.
	 */
	private List<WABatch> getBatches(int count) {
        synchronized (lock) {
            List<WARequest> rows = WARequest.list(context, count);

            Map<String, WABatch> batches = new LinkedHashMap<>();
            List<WABatch> result = new LinkedList<WABatch>();

            for (WARequest r : rows) {
                WABatch batch = batches.get(r.header);
                if (batch != null && !batch.canPutAction(r.action)) {
                    result.add(batch);
                    batches.remove(batch.header);
                    // A fresh batch with the same header takes the place of the full one.
                    batch = null;
                }

                if (batch == null) {
                    batch = new WABatch();
                    batch.header = r.header;
                    batch.createTimestamp = Calendar.getInstance().getTimeInMillis();
                    batches.put(batch.header, batch);
                }

                batch.putAction(String.valueOf(r.getColumnId()), r.action);

                if (batch.getActionCount() >= WAConfig.SEND_ACTIONS_LIMIT) {
                    result.add(batch);
                    batches.remove(batch.header);
                }
            }

            result.addAll(batches.values());

            return result;
        }
	}

	private void sendBatches(List<WABatch> batches) {
        synchronized (lock) {
            for (WABatch batch : batches) {
                // Reread before each batch because a response cookie may have replaced the stored
                // gsid.
                gsid = WAStats.getGsid(context);
                if (gsid == null || TextUtils.isEmpty(gsid)) {
                    // Without a stored gsid a blocking load is tried; the batch is still sent if
                    // none results.
                    WAStats.loadGsidBlocking();
                    gsid = WAStats.getGsid(context);
                }
                if (gsid != null && !TextUtils.isEmpty(gsid)) {
                    batch.setGsid(gsid);
                }

                String batchJsonStr = batch.toJson();

                if (batchJsonStr != null) {
                    int attempts = config.attempts;
                    boolean resultOk = false;

                    // With attempts below 1 nothing is sent and the batch stays stored.
                    while (attempts > 0 && !resultOk) {
                        resultOk = send(batchJsonStr);
                        attempts--;
                    }

                    // Only confirmed batches are deleted; the rest stay in the database for a
                    // later sendAll.
                    if (resultOk) {
                        Log.d(TAG, "Deleting batch");
                        batch.delete(context);
                    }

                }
            }
        }
	}

	private boolean send(String data) {
        synchronized (lock) {
            HttpURLConnection connection = null;
            try {
                // Payloads of 1000000 bytes or more are reported as sent, so their rows are
                // deleted rather than retried.
                if (data.getBytes().length >= 1000000) {
                    return true;
                }

                URL url = new URL(config.host.host);

                if (!config.fake) {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(config.connectionTimeout);
                    connection.setReadTimeout(config.readTimeout);
                    connection.setRequestMethod("POST");

                    connection.setRequestProperty("Accept-encoding", "gzip");
                    connection.setRequestProperty("Content-Encoding", "gzip"); // request

                    connection.setRequestProperty("Content-Type", "application/json");

                    connection.setRequestProperty("Accept", "image/gif");
                    connection.setRequestProperty("User-Agent", config.userAgent);

                    connection.setRequestProperty("Cookie", gsid);

                    if (config.keepAlive) {
                        connection.setRequestProperty("Connection", "keep-alive");
                    }

                    connection.setDoOutput(true);

                    // The body is UTF-8 JSON gzipped to match Content-Encoding; closing the gzip
                    // stream writes its trailer before the response code is read.
                    final byte[] output = data.getBytes("UTF-8");
                    final GZIPOutputStream os = new GZIPOutputStream(connection.getOutputStream());
                    os.write(output);
                    os.close();

                    // Only HTTP 200 counts as success; sid cookies from that response replace the
                    // stored gsid.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        List<String> cookies = getCookiesFromConnection(connection);
                        for (String c : cookies) {
                            saveCookie(c);
                        }
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Fake mode only logs and reports success, so batches get deleted without any
                    // network access.
                    Log.d("WebAnalytics", String.format("WebAnalytics hit %s", config.host.host));
                    return true;
                }
            } catch (MalformedURLException e) {
                return false;
            } catch (IOException e) {
                return false;
            } catch (SecurityException e) {
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
	}

    /**
     * Keeps only Set-Cookie values starting with "sid="; without any the list is empty.
     */
    private static List<String> getCookiesFromConnection(URLConnection connection) {
        Map<String, List<String>> headers = connection.getHeaderFields();
        List<String> cookies = new ArrayList<>();
        List<String> cookieStrings = headers.get("Set-Cookie");

        if(cookieStrings != null && !cookieStrings.isEmpty()) {
            for (String cookieString : cookieStrings) {
                if (!TextUtils.isEmpty(cookieString) && cookieString.startsWith("sid=")) {
                    cookies.add(cookieString);
                }
            }
        }

        return cookies;
    }

	private void saveCookie(String c) {
		if (c != null) {
			// The creation time is recorded only when there was no gsid before.
			if (TextUtils.isEmpty(gsid)) {
				WAStats.setGsidCreateTst(context, Calendar.getInstance().getTimeInMillis());
			}
			gsid = c;
			WAStats.updateGsid(context, gsid);
			WAStats.setGsid(context, gsid);
		}
	}

	@Override
	public void onSmallTimerElapsed() {
		sendAll();
	}

	@Override
	public void onBigTimerElapsed() {
		sendAll();
	}
	
	private boolean isConnected() {
        return _connectivity.isConnected();
    }

	@Override
	public void onNetworkTypeChanged(int newNetworkType) {}

    @Override
    public void onPhoneCellLocationChanged(int cellId, int locationAreaCode) {}

    @Override
    public void onDataConnectionChange(Connectivity.ConnectionType connectionType) {
		// The timers run only while a connection is present.
		if (isConnected()) {
			timer.start();
		} else {
			timer.stop();
		}
	}
    /**
     * Moves stored wifi records into request rows chunk by chunk, deleting each record once its
     * request was built; on any exception the chunk size is divided by 5, and below 5 it gives up.
     */
    private void moveWifiRecords() {
        int CURRENT_CHUNK_SIZE = DEFAULT_CHUNK_SIZE;
        while (true) {
            try {
                long numRows = WifiRecord.getCount(context);
                int numChunks = (int) Math.ceil((double) numRows  / (double) CURRENT_CHUNK_SIZE);

                for(int i = 0; i < numChunks; i++) {
                    List<WifiRecord> records = WifiRecord.list(context, CURRENT_CHUNK_SIZE);
                    for (int j = 0; j < records.size(); j++) {
                        WifiRecord currentRecord = records.get(j);

                        // The rest of the chunk is skipped at the first record that cannot be
                        // converted; that record stays stored.
                        if(!addWifiRecordRequest(currentRecord)) {
                            Log.d("WAClient", "Couldn't add WifiRecord to WARequest.");
                            break;
                        }
                        else {
                            WifiRecord.delete(context, currentRecord);
                        }
                    }
                }
            } catch (Exception e) {
                if(CURRENT_CHUNK_SIZE >= 5) {
                    CURRENT_CHUNK_SIZE /= 5;
                    continue;
                }
            }
            break;
        }
    }

    private boolean addWifiRecordRequest(WifiRecord wifiRecord) {
        boolean resultOk = true;

        try {
            ActionEvent event = SznEvent.createEvent("geo")
                    .addParam("wifidata", new JSONObject(wifiRecord.getWifiData()))
                    .setAllowJSONObjectParams(true);
            WARequest request = WARequest.createEvent(context, config, event);
            WARequest.add(context, request);
        } catch (Exception e) {
            resultOk = false;
        }
        return resultOk;
    }
}
