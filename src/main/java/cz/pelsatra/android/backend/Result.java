/*
 * Carries the outcome of a load: either OK with data, or ERROR with an exception and a message.
 * The private constructor forces creation through ok or error. As a result, an error result always
 * has null data, and a success result always has a null exception and message.
 */
package cz.pelsatra.android.backend;

/**
 * Represents result of some data loading operation
 */
public class Result<T>
{
    private T data;
    private Exception exception;
    private String errorMessage;
    private Status status;

    private Result(Status status, T data, Exception exception, String errorMessage)
    {
        this.status = status;
        this.data = data;
        this.exception = exception;
        this.errorMessage = errorMessage;
    }

    public static <T> Result<T> ok(T data)
    {
        return new Result<T>(Status.OK, data, null, null);
    }

    public static <T> Result<T> error(Exception exception, String errorMessage)
    {
        return new Result<T>(Status.ERROR, null, exception, errorMessage);
    }

    public T getData()
    {
        return data;
    }

    public Exception getException()
    {
        return exception;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public Status getStatus()
    {
        return status;
    }

    public static enum Status
    {
        OK,
        ERROR,
    }
}
