// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * What the user chose in the dialog offering the Teams desktop app.
 */
public enum TeamsInstallDesktopDialogActions
{
    OPEN_DOWNLOAD_LINK("Open download link"),
    DONT_ASK_AGAIN("Don't ask again"),
    OPEN_IN_BROWSER("Open in browser");

    private final String value;

    TeamsInstallDesktopDialogActions(String value)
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
