// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * The kind of a legal document.
 */
public enum DocumentType
{
    APP_EULA("App EULA"),
    APP_PRIVACY("App privacy"),
    CARRIER_EULA("Carrier EULA");

    private final String value;

    DocumentType(String value)
    {
        this.value = value;
    }

    /**
     * @return the text sent in analytics events
     */
    public String getValue$maxanalytics()
    {
        return value;
    }
}
