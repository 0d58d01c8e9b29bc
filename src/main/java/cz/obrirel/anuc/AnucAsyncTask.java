/*
 * Runs one HTTP request as a prioritized task. doInBackground builds a fresh AnucClient from the
 * subclass's config and the connection wrapper and unmarschaller held here, then calls it with the
 * subclass's URL, method and send-data flag. Subclasses supply those values through the abstract
 * getters, can inspect the client in the pre-call and post-call hooks, and turn the CallResponse
 * into the task result in handleResult. An AnucException ends the request with a null result,
 * clears the success flag and is passed to handleAnucException. abort cancels the task and both
 * collaborators.
 */
package cz.obrirel.anuc;

import android.annotation.TargetApi;
import android.os.Build;

import cz.obrirel.anuc.connectionwrapper.AbstractConnectionWrapper;
import cz.obrirel.anuc.exceptions.AnucException;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

import java.util.concurrent.Executor;

public abstract class AnucAsyncTask<T> extends PriorityAsyncTask<AnucPair, Void, T> {

	private AnucClient mClient;
	private AnucPair[] mParams;
	/**
	 * Starts true, so isRequestSuccessful reports success before the task has run; each run that
	 * reaches makeRequest overwrites it.
	 */
	private boolean mRequestSuccessful = true;
	private AbstractConnectionWrapper mConnectionWrapper;
	private AbstractDataUnmarschaller mDataUnmarschaller;
	
	public AnucAsyncTask(int priority, AbstractConnectionWrapper connectionWrapper, AbstractDataUnmarschaller dataUnmarschaller) {
		super(priority);
		this.mConnectionWrapper = connectionWrapper;
		this.mDataUnmarschaller = dataUnmarschaller;
	}
	
	/**
	 * With this constructor and the no-argument one, the wrapper and unmarschaller stay null, so
	 * both setters must be called before executing. AnucClient uses them without a null check when
	 * preparing the connection, and so does abort.
	 */
	public AnucAsyncTask(int priority) {
		super(priority);
	}
	
	public AnucAsyncTask(AbstractConnectionWrapper connectionWrapper, AbstractDataUnmarschaller dataUnmarschaller) {
		super();
		this.mConnectionWrapper = connectionWrapper;
		this.mDataUnmarschaller = dataUnmarschaller;
	}
	
	public AnucAsyncTask() {
		super();
	}
	
	public void setConnectionWrapper(AbstractConnectionWrapper connectionWrapper) {
		this.mConnectionWrapper = connectionWrapper;
	}
	
	public void setDataUnmarschaller(AbstractDataUnmarschaller dataUnmarschaller) {
		this.mDataUnmarschaller = dataUnmarschaller;
	}
	
	public void executeMethod(AnucPair... params) {
        execute(params);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void executeMethod(Executor exec, AnucPair... params) {
    	executeOnExecutor(exec, params);
    }

    @Override
    final protected T doInBackground(AnucPair... params) {
    	
    	// A task cancelled before it starts returns null without creating a client, and the
    	// success flag keeps its previous value.
    	if (this.isCancelled()) return null;
    	
        try {
            final T t = makeRequest(params);
            mRequestSuccessful = true;
            return t;
        } catch (AnucException e) {
            e.printStackTrace();
            mRequestSuccessful = false;
            handleAnucException(e);
            return null;
        }
    }

    private T makeRequest(AnucPair... params) throws AnucException {
    	    	
        final AnucConfig config = getConfig();

        //Make a request
        mClient = new AnucClient(config, mConnectionWrapper, mDataUnmarschaller);

        // A new client is made on each run, so request cookies and properties do not carry over
        // between executions; params are kept so getParams can report them afterwards.
        mParams = params;
        //Check before calling
        onPreMethodCallCheck(mClient);

        //Do call
        CallResponse result = mClient.call(getUrl(), this.getMethod(), this.isSendDataEnabled(), params);
        
        //Check after calling
        onPostMethodCallCheck(mClient);
        
        T resultObject;
        // A cancel during the call discards the response instead of passing it to handleResult.
        if (this.isCancelled()) {
        	resultObject = null;
        } else {
        	resultObject = handleResult(result);
        }
        
        return resultObject;
    }

    /**
     * Check state of client before method call
     * 
     */
    protected void onPreMethodCallCheck(AnucClient mClient) {
    	
    }
    
    /**
     * Check state of client after method call
     * 
     */
    protected void onPostMethodCallCheck(AnucClient mClient) {
	
    }
    
    /**
     * Handle result from asynctask
     * 
     * @param result Result data
     */
    protected T handleResult(CallResponse result) {
    	// Reached whenever a subclass does not override this method. AssertionError is not an
    	// AnucException, so doInBackground does not catch it and it passes out of the task.
    	throw new AssertionError("Not implemented");
    }

    protected abstract AnucConfig getConfig();

    protected abstract String getUrl();
    
    protected abstract String getMethod();

    /**
     * Handle AnucException thrown by running asynctask
     * 
     * @param e AnucException
     */
    protected abstract void handleAnucException(AnucException e);
    
    /**
     * 
     * @return true if this task will send data
     */
    protected abstract boolean isSendDataEnabled();
    
    /**
     * Null until makeRequest has run.
     */
    public AnucPair[] getParams() {
        return mParams;
    }

    public boolean isRequestSuccessful() {
        return mRequestSuccessful;
    }

    /**
     * cancel(false) marks the task cancelled without interrupting it. The client instance is not
     * cancelled here; cancelling the wrapper and unmarschaller reaches a running call through
     * these objects, which the client shares.
     */
    public void abort() {
    	this.cancel(false);
        this.mConnectionWrapper.cancel();
        this.mDataUnmarschaller.cancel();
    }
}
