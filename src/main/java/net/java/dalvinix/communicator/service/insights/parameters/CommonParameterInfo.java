package net.java.dalvinix.communicator.service.insights.parameters;

/**
 * Names of the parameters that hints from any part carry to the insights service:
 * the keys of the hint's parameter map are their {@link #name()}s.
 */
public enum CommonParameterInfo
{
    INSIGHTS_RESULT_CODE,
    NEW_VALUE,
    OLD_VALUE,
    TYPE
}
