// Stand-in for the Crashlytics crash-reporting kit (no registry serves it; its service is gone).
// Only the members the app calls: it keeps the user details that a report would carry.
package com.crashlytics.android;

public class Crashlytics {

    private static String userIdentifier;
    private static String userEmail;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }
}
