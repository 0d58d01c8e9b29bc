/*
 * A statistics event naming an action. The constructor is package-private, so outside code gets
 * one from SznEvent.createEvent, and setAction can replace the name later.
 */
package cz.obrirel.stats;

public class ActionEvent extends SznBaseEvent {

    private String action = null;

    ActionEvent(String action) {
        this.action = action;
    }

    public ActionEvent setAction(String action) {
        this.action = action;
        return this;
    }

    public String getAction() {
        return action;
    }

    /**
     * Casts the base result, which is this same object, back to ActionEvent for chaining.
     */
    @Override
    public ActionEvent addParam(String key, Object value) {
        return (ActionEvent) super.addParam(key, value);
    }

    @Override
    public ActionEvent setAllowJSONObjectParams(boolean allowJSONObjectParams) {
        return (ActionEvent) super.setAllowJSONObjectParams(allowJSONObjectParams);
    }

}
