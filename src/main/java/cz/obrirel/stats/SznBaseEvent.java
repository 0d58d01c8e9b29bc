/*
 * Common base of the statistics events: a Data map of extra params plus two flags,
 * allowJSONObjectParams and typedJsonOutput, which this class only stores and returns.
 */
package cz.obrirel.stats;

import cz.obrirel.stats.utils.Data;

public abstract class SznBaseEvent {

    protected boolean typedJsonOutput;
    protected Data params = new Data();
    protected boolean allowJSONObjectParams = false;

    public Data getParams() {
        return params;
    }

    /**
     * Returns this so calls can chain; subclasses cast it back to their own type.
     */
    public SznBaseEvent addParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public boolean isAllowJSONObjectParams() {
        return allowJSONObjectParams;
    }

    public SznBaseEvent setAllowJSONObjectParams(boolean allowJSONObjectParams) {
        this.allowJSONObjectParams = allowJSONObjectParams;
        return this;
    }

    public boolean isTypedJsonOutput() {
        return this.typedJsonOutput;
    }

    public void setTypedJsonOutput(boolean typedJsonOutput) {
        this.typedJsonOutput = typedJsonOutput;
    }

}
