/*
 * Sends each backend request over FRPC, choosing authorized or plain transport by login state, and
 * maps HTTP and in-body status codes onto exceptions. A request passes through call,
 * callHandlingSessionStatus, callWithCsrfToken and callAndCheckStatus in that order. The outer
 * layers add timing logs, react on the main thread to deleted-user or login-required statuses, and
 * block until a CSRF token exists. Any response can supply the token, but waiting callers are
 * released only when a configuration request finishes, through a latch that is replaced after each
 * release. Token and latch state go through synchronized static accessors.
 */
package cz.pelsatra.android.backend;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cz.pelsatra.android.App;
import cz.pelsatra.android.Environment;
import cz.pelsatra.android.activity.DeletedUserActivity;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.exception.NetworkException;
import cz.pelsatra.android.backend.exception.ResponseParseException;
import cz.pelsatra.android.backend.exception.WrongStatusException;
import cz.pelsatra.android.backend.request.AnucStructWrapper;
import cz.pelsatra.android.backend.request.GetConfigurationRequest;
import cz.pelsatra.android.backend.request.Request;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.util.AuthUtils;
import cz.pelsatra.android.util.Lg;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.anuc.AnucClient;
import cz.obrirel.anuc.CallResponse;
import cz.obrirel.anuc.exceptions.AnucException;
import cz.obrirel.anuc.frpc.FrpcConnectionWrapper;
import cz.obrirel.anuc.frpc.FrpcResponseData;
import cz.obrirel.anuc.frpc.FrpcUnmarschaller;
import cz.obrirel.auth.anuc.AnucAuthorizationConfig;
import cz.obrirel.auth.anuc.AuthorizedConnectionWrapper;
import cz.obrirel.lide.BuildConfig;

import java.util.concurrent.CountDownLatch;

import net.jcip.annotations.GuardedBy;

/**
 * Helper class for backend RPC calls
 */
public class Rpc {
    private static final String SERVICE_ID = "lide";
    private static final String BACKEND_VERSION_CODE = "3";
    /**
     * Released once per finished configuration request and then swapped for a fresh one, so each
     * waiter waits only for the next configuration round.
     */
    @GuardedBy("Rpc.class") private static CountDownLatch csrfCountDownLatch;
    /**
     * Holds the token from the most recent response that carried one; a later response replaces
     * it, and nothing here clears it.
     */
    @GuardedBy("Rpc.class") private static String lastCsrfToken;
    @GuardedBy("Rpc.class") private static String lastPushToken;
    private static final String appVersion;
    private static final String deviceInfo;
    private static Uri rpcApiUri;

    static {
        // Both branches parse the same build URL and differ only in which authorization host they
        // select.
        if (BuildConfig.ENVIRONMENT == Environment.PRODUCTION) {
            AnucAuthorizationConfig.setDefaultHost(AnucAuthorizationConfig.Host.Prod);
            rpcApiUri = Uri.parse(BuildConfig.RPC_API_URL);
        } else {
            AnucAuthorizationConfig.setDefaultHost(AnucAuthorizationConfig.Host.Dev);
            rpcApiUri = Uri.parse(BuildConfig.RPC_API_URL);
        }
        appVersion = Utils.getApplicationVersion();
        deviceInfo = Utils.getDeviceInfo();
        csrfCountDownLatch = new CountDownLatch(1);
    }

    /**
     * Only DataManagerException is caught here, logged and rethrown; runtime exceptions pass
     * through without the failure log.
     */
    public static <RESP> RESP call(Request<RESP> request) throws DataManagerException {
        boolean success = false;
        long result;

        try {
            result = System.currentTimeMillis();
            Lg.rpc.i("Calling: " + request.getMethodName());

            RESP returnVal = callHandlingSessionStatus(request);
            success = true;
            result = System.currentTimeMillis() - result;
            Lg.rpc.i("Result of " + request.getMethodName() + ": " + (success ? "success" : "failure") + ", time: " + result + " ms");
            return returnVal;
        }
        catch (DataManagerException ex) {
            Lg.rpc.w("Result of " + request.getMethodName() + ": " + (success ? "success" : "failure"), ex);
            throw ex;
        }
    }

    private static <RESP> RESP callHandlingSessionStatus(Request<RESP> request) throws DataManagerException {
        try {
            RESP result = callWithCsrfToken(request);

            // A logged-in client that receives a configuration without a user is treated as having
            // lost its session. The synthetic 403 login-required is caught below and triggers
            // logout.
            if (request instanceof GetConfigurationRequest && AuthUtils.isLoggedIn() && ((Configuration) result).getUser() == null) {
                throw WrongStatusException.newInstance(null, 403, "login-required", request.getMethodName());
            }

            return result;
        } catch (WrongStatusException exc) {
            // The UI reactions are posted to the main looper rather than run on the calling
            // thread; the exception is rethrown in every branch, including statuses not matched
            // here.
            if (exc.getStatusCode() == 305 && exc.getStatusMessage().equals("deleting-user")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        DeletedUserActivity.onUserDeleted();
                    }
                });
            } else if (exc.getStatusCode() == 403 && exc.getStatusMessage().equals("login-required")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AuthUtils.logoutImmediatelly(App.get());
                    }
                });
            }

            throw exc;
        }
    }

    private static <RESP> RESP callWithCsrfToken(Request<RESP> request) throws DataManagerException {
        boolean isGetConfigurationRequest = request instanceof GetConfigurationRequest;

        // This must come before callAndCheckStatus, because populateRequestHeaders reads the token there.
        if (request.useCsrfToken()) {
            waitForCsrfTokenOrThrow();
        }

        try {
            RESP result = callAndCheckStatus(request);

            // Waiters are released on success and on failure alike, so threads blocked in
            // waitForCsrfTokenOrThrow never wait past a failed configuration; they then find no
            // token and throw.
            if (isGetConfigurationRequest) {
                onGetConfigurationRequestFinished();
            }

            return result;
        }
        catch (DataManagerException | RuntimeException | Error e) {
            if (isGetConfigurationRequest) {
                onGetConfigurationRequestFinished();
            }

            throw e;
        }
    }

    private static void waitForCsrfTokenOrThrow() throws DataManagerException {
        if (getLastCsrfToken() == null) {
            // The latch is read before the load is posted, so a configuration that finishes after
            // the post releases this latch rather than its replacement.
            CountDownLatch latch = getCsrfCountDownLatch();
            // load configuration and wait to get csrf token
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Backend.configurationResource().loadIfNotLoading();
                }
            });

            try {
                latch.await();
            }
            catch (InterruptedException e) {
            }

            // If the token is still null after release, the configuration round brought no token,
            // for example because it failed.
            if (getLastCsrfToken() == null) {
                throw new DataManagerException("CSRF token is null");
            }
        }
    }

    /**
     * Count down first, then replace: threads holding the old latch proceed, while later callers
     * receive a new, unreleased one.
     */
    private static synchronized void onGetConfigurationRequestFinished() {
        csrfCountDownLatch.countDown();
        csrfCountDownLatch = new CountDownLatch(1);
    }

    private static <RESP> RESP callAndCheckStatus(Request<RESP> request) throws DataManagerException {
        CallResponse callResponse;
        if (AuthUtils.isLoggedIn()) {
            callResponse = callAuthorized(request);
        } else {
            callResponse = callUnauthorized(request);
        }

        // Tokens are saved before the status checks, so even error responses that carry tokens
        // refresh them.
        saveCsrfAndPushTokens(callResponse);

        // A null response is what callAuthorized and callUnauthorized return after a transport
        // error.
        if (callResponse == null || callResponse.status == 400 || callResponse.status == 401) {
            throw new NetworkException(callResponse != null ? callResponse.toString() : "");
        } else if (callResponse.status == 500) {
            throw new ResponseParseException(callResponse.toString());
        } else if (callResponse.status == 200) {
            FrpcResponseData frpcResponseData = (FrpcResponseData) callResponse.data;
            // A body without a status defaults to 500 and counts as an error. For example, 204
            // succeeds, while 305 or 403 become a WrongStatusException.
            int backendStatus = frpcResponseData.data.getInt("status", 500);
            String backendStatusMessage = frpcResponseData.data.getString("statusMessage", " ");

            // success only when backendStatus is 2xx
            if (backendStatus >= 200 && backendStatus < 300) {
                try {
                    return request.buildResponse(App.get(), AnucStructWrapper.valueOf(frpcResponseData.data));
                } catch (Exception e) {
                    throw new ResponseParseException("Parsing of " + request.getMethodName() + " response failed", e);
                }
            } else {
                throw WrongStatusException.newInstance(frpcResponseData.data, backendStatus, backendStatusMessage, request.getMethodName());
            }
        }

        // Reached for HTTP statuses other than 200, 400, 401 and 500, such as 404.
        throw new AssertionError();
    }

    /**
     * Transport errors are printed and returned as null, which callAndCheckStatus reports as NetworkException.
     */
    private static CallResponse callAuthorized(Request<?> request) {
        AuthorizedConnectionWrapper connectionWrapper = new AuthorizedConnectionWrapper(App.get(), App.get().getAccount(), SERVICE_ID,
                new FrpcConnectionWrapper(request.getMethodName(), request.getMethodParams()));
        AnucClient client = new AnucClient(connectionWrapper, new FrpcUnmarschaller());
        populateRequestHeaders(client, request);

        CallResponse callResponse = null;
        try {
            callResponse = client.post(getDefaultHost());
        }
        catch (AnucException e) {
            e.printStackTrace();
        }

        return callResponse;
    }

    private static String getDefaultHost() {
        String defaultHost = rpcApiUri.getHost();
        int defaultPort = rpcApiUri.getPort();
        String defaultProtocol = rpcApiUri.getScheme();

        if (defaultPort == -1) {
            defaultPort = 443;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(defaultProtocol);
        sb.append("://");
        sb.append(defaultHost);
        sb.append(":");
        sb.append(defaultPort);
        sb.append("/RPC2");
        return sb.toString();
    }

    /**
     * Same as callAuthorized but without the account wrapper; transport errors likewise come back
     * as null.
     */
    private static CallResponse callUnauthorized(Request<?> request) {
        AnucClient client = new AnucClient(new FrpcConnectionWrapper(request.getMethodName(), request.getMethodParams()), new FrpcUnmarschaller());
        populateRequestHeaders(client, request);

        CallResponse callResponse = null;
        try {
            callResponse = client.post(getDefaultHost());
        }
        catch (AnucException e) {
            e.printStackTrace();
        }

        return callResponse;
    }

    private static void saveCsrfAndPushTokens(CallResponse callResponse) {
        if (callResponse != null) {
            FrpcResponseData frpcResponseData = (FrpcResponseData) callResponse.data;

            // A response without data carries no tokens, and keys that are absent leave the stored
            // tokens unchanged.
            if (frpcResponseData == null) {
                return;
            }

            String csrfToken = frpcResponseData.data.getString("csrf_token", null);
            if (csrfToken != null) {
                setLastCsrfToken(csrfToken);
            }

            String pushToken = frpcResponseData.data.getString("push_token", null);
            if (pushToken != null) {
                setLastPushToken(pushToken);
            }
        }
    }

    public static synchronized String getLastCsrfToken() {
        return lastCsrfToken;
    }

    /**
     * When no token is stored yet, the CSRF header is simply omitted.
     */
    private static <RESP> void populateRequestHeaders(AnucClient client, Request<RESP> request) {
        if (request.useCsrfToken()) {
            String csrfToken = getLastCsrfToken();
            if (csrfToken != null) {
                client.addRequestProperty("X-Csrf-Token", csrfToken);
            }
        }

        client.addRequestProperty("X-Device", "android");
        client.addRequestProperty("X-Device-Model", deviceInfo);
        client.addRequestProperty("X-Version", appVersion);
        client.addRequestProperty("X-BackendVersion", BACKEND_VERSION_CODE);
    }

    private static synchronized void setLastCsrfToken(String lastCsrfToken) {
        Rpc.lastCsrfToken = lastCsrfToken;
    }

    public static synchronized String getLastPushToken() {
        return lastPushToken;
    }

    private static synchronized void setLastPushToken(String lastPushToken) {
        Rpc.lastPushToken = lastPushToken;
    }

    /**
     * Synchronized so the caller sees whichever latch is current at that moment, consistent with
     * the swap in onGetConfigurationRequestFinished.
     */
    public static synchronized CountDownLatch getCsrfCountDownLatch() {
        return csrfCountDownLatch;
    }
}
