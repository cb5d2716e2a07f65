// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// the permission request event, handed to the program's logger.
package com.metaswitch.maxanalytics.event;

/**
 * Permission events.
 */
public final class PermissionKt
{
    private PermissionKt()
    {
    }

    /**
     * @param pageName the page the permission was asked on, or null
     */
    public static void userPermissionRequest(AnalyticsLogger logger,
                                             PermissionName name,
                                             PermissionAction action,
                                             PageName pageName)
    {
        Events.log(logger, "User - Permission request",
            "Permission", name.value(),
            "Action", action.value(),
            "Page name",
            (pageName == null) ? null : pageName.getValue$maxanalytics());
    }
}
