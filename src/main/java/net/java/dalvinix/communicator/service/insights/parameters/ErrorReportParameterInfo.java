package net.java.dalvinix.communicator.service.insights.parameters;

/**
 * Names of the parameters that hints from error and crash reports carry to the insights service:
 * the keys of the hint's parameter map are their {@link #name()}s.
 */
public enum ErrorReportParameterInfo
{
    CRASH_EXCEPTION,
    CRASH_STACKTRACE,
    CRASH_SUMMARY
}
