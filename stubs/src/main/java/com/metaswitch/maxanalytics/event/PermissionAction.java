// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * The user's answer to a permission request.
 */
public enum PermissionAction
{
    GRANTED("Granted"),
    DENIED("Denied");

    private final String value;

    PermissionAction(String value)
    {
        this.value = value;
    }

    /**
     * @return the text sent in analytics events
     */
    String value()
    {
        return value;
    }
}
