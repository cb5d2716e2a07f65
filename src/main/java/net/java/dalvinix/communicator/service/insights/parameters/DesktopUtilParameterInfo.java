package net.java.dalvinix.communicator.service.insights.parameters;

/**
 * Names of the parameters that hints from the desktop utilities carry to the insights service:
 * the keys of the hint's parameter map are their {@link #name()}s.
 */
public enum DesktopUtilParameterInfo
{
    SSO_TOKEN_REFRESHED
}
