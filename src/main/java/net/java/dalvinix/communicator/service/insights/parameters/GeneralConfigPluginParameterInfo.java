package net.java.dalvinix.communicator.service.insights.parameters;

/**
 * Names of the parameters that hints from the general settings carry to the insights service:
 * the keys of the hint's parameter map are their {@link #name()}s.
 */
public enum GeneralConfigPluginParameterInfo
{
    OUTGOING_CALLER_ID_ERROR,
    OUTGOING_CALLER_ID_NEW,
    OUTGOING_CALLER_ID_OLD,
    RINGTONE_IS_DISTINCTIVE,
    RINGTONE_IS_INTERNAL
}
