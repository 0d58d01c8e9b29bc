// Stand-in for the Fabric SDK entry point (no registry serves it; its service is gone).
// Only the member the app calls: starting it with its kits does nothing more.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
