package net.java.dalvinix.communicator.service.insights.parameters;

/**
 * Names of the parameters that hints from the IM (XMPP) protocol carry to the insights service:
 * the keys of the hint's parameter map are their {@link #name()}s.
 */
public enum JabberParameterInfo
{
    CONTACT_ADD_COUNT,
    FILE_MIME_TYPE,
    FILE_TRANSFER_DIRECTION,
    FILE_TRANSFER_STATUS,
    IM_LOGIN_EXCEPTION,
    MESSAGE,
    MESSAGE_DELIVERED,
    MESSAGE_TYPE
}
