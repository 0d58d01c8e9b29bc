/*
 * Adapts AnucAsyncTask to a CallHandler and CallRequest pair. The configuration, URL, method and
 * send-data flag are fixed at construction. Each result, exception, lifecycle callback and
 * pre-call or post-call check is forwarded to the handler together with the request, which is
 * linked back to this task in the constructor.
 */
package cz.obrirel.anuc;

import cz.obrirel.anuc.connectionwrapper.AbstractConnectionWrapper;
import cz.obrirel.anuc.exceptions.AnucException;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

/**
 * Handled AsyncTasks
 * 
 */
public class AnucHandledAsyncTask extends AnucAsyncTask<Object> {
	
	private CallHandler mCallHandler;
	private CallRequest mCallRequest;
	
	private AnucConfig mAnucConfig;
	
	private String mUrl;
	private String mMethod;
	private boolean mSendData;

	public AnucHandledAsyncTask(
			int priority,
			CallHandler callHandler, CallRequest callRequest, 
			AnucConfig anucConfig,
			AbstractConnectionWrapper connectionWrapper, AbstractDataUnmarschaller dataUnmarschaller,
			String url, String method, boolean sendData
		) {
		super(priority, connectionWrapper, dataUnmarschaller);
		mCallHandler = callHandler;
		mCallRequest = callRequest;
		mAnucConfig = anucConfig;
		mUrl = url;
		mMethod = method;
		mSendData = sendData;
		// callRequest must not be null. The task is handed to the request before the constructor
		// returns, so the request already holds it before it is executed.
		mCallRequest.setTask(this);
	}
	
	@Override
	protected AnucConfig getConfig() {
		return mAnucConfig;
	}

	@Override
	protected String getUrl() {
		return mUrl;
	}
	
	@Override
	protected String getMethod() {
		return mMethod;
	}
	
	@Override
	protected boolean isSendDataEnabled() {
		return mSendData;
	}

	@Override
	protected Object handleResult(CallResponse result) {
		// The handler's return value becomes the task result that doInBackground returns.
		return mCallHandler.handleResult(mCallRequest, result);
	}

	@Override
	protected void handleAnucException(AnucException e) {
		// Called from doInBackground's catch block, after which the task result is null.
		mCallHandler.handleAnucException(mCallRequest, e);
	}

	@Override
	protected void onPostExecute(Object result) {
	    // Receives the value from handleResult, or null after an AnucException.
	    mCallHandler.postExecute(result, mCallRequest);
	}
  

	/**
	 * Check state of client before method call
	 * 
	 */
	@Override
	protected void onPreMethodCallCheck(AnucClient mClient) {
		mCallHandler.onPreMethodCallCheck(mCallRequest, mClient);
	}

	/**
	 * Check state of client after method call
	 * 
	 */
	@Override
	protected void onPostMethodCallCheck(AnucClient mClient) {
		mCallHandler.onPostMethodCallCheck(mCallRequest, mClient);
	}

	@Override
	protected void onPreExecute() {
		mCallHandler.onPreExecute();
	}
	
	@Override
	protected void onCancelled(Object result) {
		// Passes the result and the request to the handler's cancel.
		mCallHandler.cancel(mCallRequest, result);
	}
}
