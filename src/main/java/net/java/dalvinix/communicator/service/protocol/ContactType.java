/*
 * Lists the eight contact kinds as fixed enum constants.
 */
package net.java.dalvinix.communicator.service.protocol;

public enum ContactType {
    COMMPORTAL,
    JABBER,
    VOLATILE_JABBER,
    SIP,
    BG_CONTACT,
    BG_SHORT_CODE,
    NATIVE_MAC,
    NATIVE_OUTLOOK;
}
