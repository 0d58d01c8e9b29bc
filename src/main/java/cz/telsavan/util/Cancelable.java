/*
 * Contract for work that can be cancelled and queried for cancellation.
 */
package cz.telsavan.util;

public interface Cancelable {
    public boolean isCanceled();

    public void cancel();
}
