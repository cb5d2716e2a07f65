package net.java.dalvinix.communicator.service.insights.parameters;

/**
 * Names of the parameters that hints from provisioning and log in carry to the insights service:
 * the keys of the hint's parameter map are their {@link #name()}s.
 */
public enum ProvisioningParameterInfo
{
    CDAP_NAME,
    LOG_IN_ERROR_RESPONSE,
    LOG_IN_EXCEPTION,
    LOG_IN_RESPONSE,
    USER_NAME,
    USER_REMEMBERED_PASSWORD
}
