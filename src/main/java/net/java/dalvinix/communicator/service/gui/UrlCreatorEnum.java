package net.java.dalvinix.communicator.service.gui;

/**
 * The web pages the UI service can show in its browser panel.
 */
public enum UrlCreatorEnum
{
    /** The settings page. */
    SETTINGS,

    /** The applications page. */
    APPLICATIONS,

    /** The groups page. */
    GROUPS,

    /** The conference page. */
    CONFERENCE,

    /** The call manager page. */
    CALL_MANAGER
}
