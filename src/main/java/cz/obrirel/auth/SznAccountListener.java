/*
 * Callback for the outcome of a login flow: either the logged-in user or a cancel.
 */
package cz.obrirel.auth;

public interface SznAccountListener {

    public void onAccountLoggedIn(SznUser user);

    public void onCancel();

}
