/*
 * Base for request callbacks, where R is the response data type and T is the result type produced
 * by handleResult. Subclasses must handle exceptions and results, and the other hooks do nothing
 * unless overridden.
 */
package cz.obrirel.anuc;

import cz.obrirel.anuc.exceptions.AnucException;

public abstract class CallHandler <R extends ResponseData,T>{

    protected void onPreMethodCallCheck(CallRequest request, AnucClient caller){};

    protected void onPostMethodCallCheck(CallRequest request, AnucClient caller){};

    /**
     * These casts to T are unchecked, so a result of the wrong type fails only where T is actually
     * used.
     */
    void postExecute(Object result, CallRequest request) {
        onPostExecute(request, (T) result);
    }
    protected void onPreExecute() {};

    protected void onPostExecute(CallRequest request, T result) {};
    
    void cancel(CallRequest request, Object result) {
        onCancelled(request, (T) result);
    }
 
    protected void onCancelled(CallRequest request, T result) {};
    
    protected abstract void handleAnucException(CallRequest request, AnucException e);
    
    protected abstract T handleResult(CallRequest request, CallResponse<R> data);
}
