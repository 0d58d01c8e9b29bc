/*
 * Runs one MethodRequest off the UI thread and delivers its outcome to a ReturnListener by posting
 * to a Handler. run invokes the request, then posts onReturn with the result or onError with any
 * thrown Exception; start gives it a fresh thread. The cancel flag is read before invoking, after
 * it, and inside each posted callback.
 */
package cz.telsavan.AsyncMethod;

import android.os.Handler;

/**
 * Represents task for method invocation.
 *
 */
class MethodInvocationTask<T> implements Runnable {

    private MethodRequest<T> methodRequest;

    private ReturnListener<T> resultListener;

    private Handler handler;

    public MethodInvocationTask(final MethodRequest<T> methodRequest, ReturnListener<T> resultListener, Handler handler) {
        this.methodRequest = methodRequest;
        this.resultListener = resultListener;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (!this.methodRequest.isCancelled()) {
            try {
                T result = this.methodRequest.invoke();
                if (!this.methodRequest.isCancelled()) {
                    onPostExecute(result);
                }
            } catch (Exception ex) {
                onError(ex);
            }
        }
    }

    public void start() {
        new Thread(this).start();
    }

    private void onPostExecute(final T result) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again because cancel may be called between posting and the handler
                // running this; a null listener simply drops the outcome.
                if (!MethodInvocationTask.this.methodRequest.isCancelled() &&
                    MethodInvocationTask.this.resultListener != null) {
                    MethodInvocationTask.this.resultListener.onReturn(result);
                }
            }
        });
    }

    private void onError(final Exception ex) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (!MethodInvocationTask.this.methodRequest.isCancelled() &&
                        MethodInvocationTask.this.resultListener != null) {
                    MethodInvocationTask.this.resultListener.onError(ex);
                }
            }
        });
    }
}
