package net.java.dalvinix.communicator.service.cdap;

import org.json.JSONObject;

/**
 * One service provider from the CDAP provider list:
 * {"id":..,"name":{"default":..},"region":..,"hidden":..}.
 */
public class ServiceProviderDetails
{
    private final String mId;

    private final String mName;

    private final String mRegion;

    private final boolean mHidden;

    /**
     * @param provider the provider's entry in the list
     */
    public ServiceProviderDetails(JSONObject provider)
    {
        mId = provider.optString("id");
        JSONObject name = provider.optJSONObject("name");
        mName = name == null ? provider.optString("name") : name.optString("default");
        mRegion = provider.optString("region");
        mHidden = provider.optBoolean("hidden", false);
    }

    /**
     * @return the provider's ID, which its branding is fetched by
     */
    public String getId()
    {
        return mId;
    }

    /**
     * @return the name shown to the user
     */
    public String getName()
    {
        return mName;
    }

    /**
     * @return the provider's region
     */
    public String getRegion()
    {
        return mRegion;
    }

    /**
     * @return whether the provider is left out of the list shown to the user
     */
    public boolean isHidden()
    {
        return mHidden;
    }

    @Override
    public String toString()
    {
        return mName + " (" + mId + ", " + mRegion + (mHidden ? ", hidden)" : ")");
    }
}
