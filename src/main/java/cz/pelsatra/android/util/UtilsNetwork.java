/*
 * Reports whether the device has any connection, by checking that the current Connectivity type is
 * not none.
 */
package cz.pelsatra.android.util;

import android.content.Context;

import cz.obrirel.stats.utils.Connectivity;

public final class UtilsNetwork
{
    public static boolean hasNetworkConnection(Context context)
    {
        return Connectivity.getCurrentConnectionType(context) != Connectivity.ConnectionType.none;
    }
}
