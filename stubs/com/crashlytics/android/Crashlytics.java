// Stand-in for the Crashlytics crash-reporting kit (no registry serves it; its service is gone).
// Only the members the app calls; with no crash reports to carry them, the user details go nowhere.
package com.crashlytics.android;

public class Crashlytics {

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserEmail(String email) {
    }
}
