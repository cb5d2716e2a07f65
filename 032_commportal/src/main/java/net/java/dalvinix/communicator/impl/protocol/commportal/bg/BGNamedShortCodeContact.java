package net.java.dalvinix.communicator.impl.protocol.commportal.bg;

import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Hasher;

import org.json.JSONObject;

/**
 * A named short code contact in a business group. These have no subscriber
 * UID, so the UID is computed from a hash of the contact's JSON data.
 */
public class BGNamedShortCodeContact extends BGContact
{
    public BGNamedShortCodeContact(JSONObject data, ProtocolProviderService provider,
                                   ContactGroup group, boolean resolved)
    {
        super(data, provider, group, resolved);
    }

    @Override
    protected String getWorkPhoneLabel()
    {
        // Named short codes read ExternalDirectoryNumber and ShortCode for their two phone
        // details. The name label is inherited.
        return "ExternalDirectoryNumber";
    }

    @Override
    protected String getOtherPhoneLabel()
    {
        return "ShortCode";
    }

    /**
     * Take a hash of the complete JSON data as the UID
     */
    @Override
    protected String createUID(JSONObject data)
    {
        // The UID depends on every field of the entry, so identical entries share one UID.
        return Hasher.sha224(data.toString(), 10);
    }

    @Override
    public boolean supportsIMAutoPopulation()
    {
        // Named short codes are excluded from IM auto-population, unlike ordinary BG contacts.
        return false;
    }
}
