package net.java.dalvinix.communicator.service.insights.parameters;

/**
 * Names of the parameters that hints from the media of calls carry to the insights service:
 * the keys of the hint's parameter map are their {@link #name()}s.
 */
public enum ProtocolMediaParameterInfo
{
    CALL_FAILED_REASON_CODE,
    CLOCK_RATE,
    CODEC_NAME,
    CONNECTED,
    NETWORK_AND_CALL_STATS_JSON,
    NETWORK_TYPE,
    TELEPHONY_CALL_IS_MUTED,
    TELEPHONY_CALL_IS_VIDEO
}
