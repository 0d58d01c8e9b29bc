package cz.telsavan.AsyncMethod;

/**
 * Callback interface for return value of method which will be called in UI thread.
 *
 */
public interface ReturnListener<T> {
    /**
     * Will be called when asynchronous call is finished.
     *
     * @param returnValue Value of the return type.
     */
    public void onReturn(T returnValue);

    /**
     * Will be called when asynchronous call throws exception.
     *
     * @param exception Thrown exception from async call.
     */
    public void onError(Exception exception);
}
