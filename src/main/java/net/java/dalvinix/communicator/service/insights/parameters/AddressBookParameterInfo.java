package net.java.dalvinix.communicator.service.insights.parameters;

/**
 * Names of the parameters that hints from syncing contacts with the native address book carry to the insights service:
 * the keys of the hint's parameter map are their {@link #name()}s.
 */
public enum AddressBookParameterInfo
{
    INSERT_COUNT,
    PARAM_DURATION_MS,
    UPDATE_COUNT
}
