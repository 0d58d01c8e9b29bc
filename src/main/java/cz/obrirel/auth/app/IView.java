/*
 * Marker type for views handed to a presenter's onViewCreated.
 */
package cz.obrirel.auth.app;

public interface IView {
}
