/*
 * Collects request settings through chained setters. Each verb method then fixes the HTTP method
 * and whether the parameters are sent as a body, and calls createTask. createTask fills in
 * defaults, wraps the url, method and tag in a CallRequest, and starts an AnucHandledAsyncTask on
 * it with the parameters. It returns the CallRequest so the caller can cancel it or read its tag.
 * Settings stay in fields, so they carry over to every later request made from the same builder.
 */
package cz.obrirel.anuc;

import cz.obrirel.anuc.connectionwrapper.AbstractConnectionWrapper;
import cz.obrirel.anuc.connectionwrapper.BasicHttpConnectionWrapper;
import cz.obrirel.anuc.json.JsonUnmarschaller;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

import java.util.concurrent.Executor;

public class AnucRequestBuilder {

    /**
     * This is the priority used when none is set, and it is passed unchanged to the task.
     */
    private int mPriority = 100;
    private CallHandler mCallHandler;
    private Executor mExecutor;
    private String mRequestMethod;
    private boolean mSendData;
    private AnucConfig mConfig;
    private AbstractConnectionWrapper mConnectionWrapper;
    private AbstractDataUnmarschaller mDataUnmarschaller;
    private Object mTag;

    public CallRequest get(String url, AnucPair... params) {

        mRequestMethod = "GET";
        // GET and DELETE keep parameters out of the body, while POST and PUT set mSendData so the
        // parameters are sent as data.
        mSendData = false;

        return createTask(url, params);
    }

    public CallRequest post(String url, AnucPair... params) {

        mRequestMethod = "POST";
        mSendData = true;

        return createTask(url, params);
    }

    public CallRequest delete(String url, AnucPair... params) {

        mRequestMethod = "DELETE";
        mSendData = false;

        return createTask(url, params);
    }

    public CallRequest put(String url, AnucPair... params) {

        mRequestMethod = "PUT";
        mSendData = true;

        return createTask(url, params);
    }

    public CallRequest customRequest(String url, String method, boolean sendData, AnucPair... params) {

        // The method is taken as is, with no check, so the caller picks both the verb and whether
        // the parameters go in the body.
        mRequestMethod = method;
        mSendData = sendData;

        return createTask(url, params);
    }

    public AnucRequestBuilder setConnectionWrapper(AbstractConnectionWrapper connectionWrapper) {
        mConnectionWrapper = connectionWrapper;
        return this;
    }

    public AnucRequestBuilder setDataUnmarschaller(AbstractDataUnmarschaller dataUnmarschaller) {
        mDataUnmarschaller = dataUnmarschaller;
        return this;
    }
    
    public AnucRequestBuilder setCallHandler(CallHandler callHandler) {
        mCallHandler = callHandler;
        return this;
    }

    public AnucRequestBuilder setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public AnucRequestBuilder setExecutor(Executor executor) {
        mExecutor = executor;
        return this;
    }

    public AnucRequestBuilder setTag(Object tag) {
        mTag = tag;
        return this;
    }

    public AnucRequestBuilder setConfig(AnucConfig config) {
        mConfig = config;
        return this;
    }

    private CallRequest createTask(String url, AnucPair... params) {

        // The default config is stored in the field, so later requests from this builder share
        // that same instance. The default wrapper and unmarschaller below are instead made fresh
        // for each request.
        if (mConfig == null) {
            mConfig = new AnucConfig();
        }

        AbstractConnectionWrapper conWrapper;
        if (mConnectionWrapper != null) {
            conWrapper = mConnectionWrapper;
        } else {
            conWrapper = new BasicHttpConnectionWrapper();
        }
        AbstractDataUnmarschaller unmarschaller;
        if (mDataUnmarschaller != null) {
            unmarschaller = mDataUnmarschaller;
        } else {
            unmarschaller = new JsonUnmarschaller();
        }
        CallRequest request = new CallRequest(url, mRequestMethod, mTag);
        AnucHandledAsyncTask task = new AnucHandledAsyncTask(mPriority, mCallHandler, request, mConfig, conWrapper, unmarschaller, url, mRequestMethod,
                mSendData);

        // A set executor is passed to the task; otherwise the executeMethod overload without an
        // executor is used.
        if (mExecutor != null) {
            task.executeMethod(mExecutor, params);
        } else {
            task.executeMethod(params);
        }
        return request;
    }

}
