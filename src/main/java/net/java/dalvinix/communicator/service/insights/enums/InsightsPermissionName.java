package net.java.dalvinix.communicator.service.insights.enums;

/**
 * Permissions the program asks the user for.
 */
public enum InsightsPermissionName
{
    LOCATION
}
