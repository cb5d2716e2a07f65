package net.java.dalvinix.communicator.service.insights.parameters;

/**
 * Names of the parameters that hints from the contact list carry to the insights service:
 * the keys of the hint's parameter map are their {@link #name()}s.
 */
public enum ContactListParameterInfo
{
    CONTACT_LIST_CONTACT_TYPE,
    CONTACT_LIST_META_EXCEPTION,
    CONTACT_LIST_META_RESULT
}
