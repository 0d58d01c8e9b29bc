package cz.obrirel.killswitch;

import cz.obrirel.killswitch.model.Action;

/**
 * Told of the action that the user clicked and of how the check ended; called from the request
 * thread or from the UI.
 */
public interface KillswitchListener {
    void onActionClicked(Action action);
    void onKillswitchResolved(Killswitch.Result result);
}
