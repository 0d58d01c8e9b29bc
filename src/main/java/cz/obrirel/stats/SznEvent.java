/*
 * Factory for the three event types, whose constructors are package-private. createImpress passes
 * on the exception ActionImpress throws for an empty view.
 */
package cz.obrirel.stats;

public final class SznEvent {

    public static ActionImpress createImpress(String view) {
        return new ActionImpress(view);
    }

    public static ActionEvent createEvent(String action) {
        return new ActionEvent(action);
    }

    public static ActionError createError(String label) {
        return new ActionError(label);
    }
}
