// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * The device a user acted with.
 */
public enum InputDevice
{
    KEYBOARD("Keyboard"),
    MOUSE("Mouse");

    private final String value;

    InputDevice(String value)
    {
        this.value = value;
    }

    /**
     * @return the text sent in analytics events
     */
    public String getValue()
    {
        return value;
    }
}
