package net.java.dalvinix.communicator.service.insights.parameters;

/**
 * Names of the parameters that hints from the SIP protocol carry to the insights service:
 * the keys of the hint's parameter map are their {@link #name()}s.
 */
public enum SipParameterInfo
{
    CALL_MEDIA_TYPE,
    CONTACTS_DELETED,
    INCOMING_CALL_RESPONSE,
    MESSAGE_TYPE
}
