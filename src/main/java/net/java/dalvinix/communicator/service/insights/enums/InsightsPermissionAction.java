package net.java.dalvinix.communicator.service.insights.enums;

/**
 * What the user did when asked for a permission.
 */
public enum InsightsPermissionAction
{
    GRANTED,
    DENIED
}
