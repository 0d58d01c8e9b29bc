/*
 * Names the four contact lists: contacts, contact requests, incoming requests, blocked.
 */
package cz.pelsatra.android.domain;

public enum ChatContactsMode {
    CONTACTS,
    CONTACT_REQUESTS,
    INCOMING_CONTACT_REQUESTS,
    BLOCKED_CONTACTS
}
