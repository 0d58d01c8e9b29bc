/*
 * Carries a request's method, url and tag, and lets the caller cancel or query the running task
 * that setTask links to it.
 */
package cz.obrirel.anuc;

public class CallRequest {

    public final String method;

    public final String url;

    public final Object tag;

    private AnucHandledAsyncTask mTask;

    CallRequest(String url, String method, Object tag) {
        this.url = url;
        this.method = method;
        this.tag = tag;
    }

    void setTask(AnucHandledAsyncTask task) {
        mTask = task;
    }

    /**
     * Both cancel and isCancelled delegate to mTask, so setTask must have run first; before that,
     * mTask is null.
     */
    public void cancel() {
        mTask.abort();
    }

    public boolean isCancelled() {
        return mTask.isCancelled();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The method may be null, which customRequest allows.
        builder.append(super.toString()).append("\n").append("(").append(this.method).append(" - ").append(this.url).append(")");
        return builder.toString();
    }
}
