/*
 * Fetches the kill-switch reply for an app on a new background thread and hands the parsed result
 * to the listener. runTask builds the query URL with buildURL, performs a blocking GET through
 * call, parses the body as JSON and converts it with AbstractResponse.initFromResponse. A null
 * conversion, an I/O error or invalid JSON all end in onRequestFail. Callbacks therefore run on
 * that worker thread, not the main thread.
 */
package cz.obrirel.killswitch;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import cz.obrirel.killswitch.model.AbstractResponse;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class KillswitchTask {

    private static final String OS = "android";
    private static final String API_VERSION = "1";
    /**
     * Asks for version 1 of the JSON API; Accept-Language requests Czech text.
     */
    private static final String ACCEPT_HEADER = "application/json;version=" + API_VERSION;
    private static final String ACCEPT_LANGUAGE_HEADER = "cs";

    private OkHttpClient mClient;

    private WeakReference<Context> mContextRef;

    interface IResonseListener {
        void onResponse(AbstractResponse response);
        void onRequestFail();
    }

    private IResonseListener mListener;

    KillswitchTask(@NonNull IResonseListener listener, Context context) {
        mClient = new OkHttpClient();
        mListener = listener;
        mContextRef = new WeakReference<>(context);
    }

    void runTask(final String appId) {

        // Each runTask starts its own thread and performs one independent request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = call(buildURL(appId).toString());
                    final AbstractResponse abstractResponse = AbstractResponse.initFromResponse(jsonObject);
                    if (abstractResponse != null) {
                        mListener.onResponse(abstractResponse);
                    } else {
                        mListener.onRequestFail();
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    mListener.onRequestFail();
                }
            }
        }).start();
    }

    private JSONObject call(String url) throws IOException, JSONException {
        Request request = new Request.Builder()
                .url(url)
                .header("Accept", ACCEPT_HEADER)
                .header("Accept-Language", ACCEPT_LANGUAGE_HEADER)
                .build();
        Response response  = mClient.newCall(request).execute();
        // The body is parsed whatever the HTTP status; a non-JSON body raises JSONException and is
        // reported as a failure.
        return new JSONObject(response.body().string());
    }

    private HttpUrl buildURL(String appId) {
        // Only the scheme, host and port of the configured address are kept, so any path in it is
        // dropped. The query carries app, os=android, os_version as the SDK level and app_version
        // as the version code, which is Integer.MIN_VALUE when the context is gone or the lookup
        // fails.
        HttpUrl definedUrl = HttpUrl.parse(Killswitch.sForceTestEnvironment ? BuildConfig.TEST_HOSTNAME : BuildConfig.HOSTNAME);
        final HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(definedUrl.scheme());
        builder.host(definedUrl.host());
        builder.port(definedUrl.port());
        builder.addQueryParameter("app", appId);
        builder.addQueryParameter("os", OS);
        builder.addQueryParameter("os_version", String.valueOf(Build.VERSION.SDK_INT));
        builder.addQueryParameter("app_version", String.valueOf(Killswitch.getVersionCode(mContextRef.get())));
        return builder.build();
    }
}
