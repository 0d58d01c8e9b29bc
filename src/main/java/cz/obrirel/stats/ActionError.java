/*
 * An error statistics event carrying a label fixed at construction and an optional stack trace
 * string, obtained through SznEvent.createError.
 */
package cz.obrirel.stats;

public class ActionError extends SznBaseEvent {

    private String label = null;
    private String stackTrace = null;

    ActionError(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public ActionError setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
        return this;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    /**
     * Overridden only to narrow the return type, so chained calls keep returning ActionError.
     */
    @Override
    public ActionError addParam(String key, Object value) {
        return (ActionError) super.addParam(key, value);
    }

    @Override
    public ActionError setAllowJSONObjectParams(boolean allowJSONObjectParams) {
        return (ActionError) super.setAllowJSONObjectParams(allowJSONObjectParams);
    }
}
