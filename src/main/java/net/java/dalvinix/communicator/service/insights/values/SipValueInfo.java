package net.java.dalvinix.communicator.service.insights.values;

/**
 * Values of SIP hint parameters.
 */
public enum SipValueInfo
{
    VOICEMAIL
}
