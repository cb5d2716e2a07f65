/*
 * Classifies the meeting client's install state; every state except NOT_INSTALLED counts as
 * installed, even a wrong version or location.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

enum ZoomClientState
{
    INSTALLED(true),
    WRONG_VERSION(true),
    WRONG_LOCATION(true),
    NOT_INSTALLED(false);

    private final boolean mInstalled;

    ZoomClientState(boolean installed)
    {
        mInstalled = installed;
    }

    boolean isInstalled()
    {
        return mInstalled;
    }
}
