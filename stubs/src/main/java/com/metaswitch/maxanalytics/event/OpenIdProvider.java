// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * The single sign-on identity provider.
 */
public enum OpenIdProvider
{
    MICROSOFT("Microsoft"),
    NONE("None");

    private final String value;

    OpenIdProvider(String value)
    {
        this.value = value;
    }

    /**
     * @return the text sent in analytics events
     */
    public String getProvider()
    {
        return value;
    }
}
