package net.java.dalvinix.communicator.plugin.callmanager.ecm;

import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The subscriber's contact groups (the "Meta_Subscriber_MetaSphere_ContactGroups" SI), which the
 * ICM configuration names in its conditions. Each group carries its ID as {"Id":{"_":..}} and its
 * service tags (such as "@EcmVipCallers=true") as {"ServiceTags":[{"_":..}]}.
 */
public class SIContactGroups
{
    private static final Logger sLog = Logger.getLogger(SIContactGroups.class);

    /**
     * The groups, or null if the data held none.
     */
    private final JSONArray mGroups;

    /**
     * @param data the "data" object of the contact groups SI
     */
    public SIContactGroups(JSONObject data)
    {
        mGroups = data == null ? null : data.optJSONArray("Group");
    }

    /**
     * @param id the ID of a group
     * @return the group with that ID, or null
     */
    public JSONObject findGroupFromId(String id)
    {
        for (int i = 0; mGroups != null && i < mGroups.length(); i++)
        {
            JSONObject group = mGroups.optJSONObject(i);
            if (group != null && id.equals(SimpleICM.getString(group, "Id._")))
            {
                return group;
            }
        }
        return null;
    }

    /**
     * @param tag a service tag, e.g. "@EcmVipCallers=true"
     * @return the ID of the first group carrying that tag, or null
     */
    public String findGroupIdByTag(String tag)
    {
        for (int i = 0; mGroups != null && i < mGroups.length(); i++)
        {
            JSONObject group = mGroups.optJSONObject(i);
            JSONArray tags = group == null ? null : group.optJSONArray("ServiceTags");
            for (int j = 0; tags != null && j < tags.length(); j++)
            {
                JSONObject serviceTag = tags.optJSONObject(j);
                if (serviceTag != null && tag.equals(serviceTag.optString("_")))
                {
                    return SimpleICM.getString(group, "Id._");
                }
            }
        }
        sLog.info("No contact group tagged " + tag);
        return null;
    }
}
