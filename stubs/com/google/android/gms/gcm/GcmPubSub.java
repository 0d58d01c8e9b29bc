// Stand-in for Google Play services' GcmPubSub (GCM topics; not served by the registries here).
// There is no GCM server, so a subscription is only checked and kept here.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

    private static final Set<String> subscriptions = new HashSet<>();

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || topic == null || !topic.startsWith("/topics/")) {
            throw new IOException("INVALID_PARAMETERS");
        }
        synchronized (subscriptions) {
            subscriptions.add(registrationToken + topic);
        }
    }
}
