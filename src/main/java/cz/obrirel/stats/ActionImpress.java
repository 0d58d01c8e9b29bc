/*
 * An impression event for a required view name, with an optional url, query and premises, each set
 * through a chaining setter that returns this.
 */
package cz.obrirel.stats;

import android.text.TextUtils;

public class ActionImpress extends SznBaseEvent {

    private String url = null;
    private String query = null;
    private long[] premises = null;
    private final String view;

    ActionImpress(String view) {
        // TextUtils.isEmpty is true for null or "", so either one throws here and view is never
        // empty afterwards.
        if (TextUtils.isEmpty(view)) {
            throw new IllegalStateException("Parameter view must be set!");
        }
        this.view = view;
    }

    public String getView() {
        return view;
    }

    public ActionImpress setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public ActionImpress setQuery(String query) {
        this.query = query;
        return this;
    }

    public String getQuery() {
        return query;
    }

    public ActionImpress setPremises(long[] premises) {
        // The array is kept by reference, so later changes made by the caller show through
        // getPremises.
        this.premises = premises;
        return this;
    }

    public long[] getPremises() {
        return premises;
    }

    @Override
    public ActionImpress addParam(String key, Object value) {
        return (ActionImpress) super.addParam(key, value);
    }

    @Override
    public ActionImpress setAllowJSONObjectParams(boolean allowJSONObjectParams) {
        return (ActionImpress) super.setAllowJSONObjectParams(allowJSONObjectParams);
    }

}
