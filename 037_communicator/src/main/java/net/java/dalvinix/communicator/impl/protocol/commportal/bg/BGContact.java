/*
 * Turns one BG subscriber entry, received as a JSON object, into a contact and back again. The
 * overriding methods map the keys SubscriberUID, DirectoryNumber, IntercomDialingCode and Name to
 * a UID, phone details, name details and a display name, and toJson writes those same keys back
 * from the stored values. Every BG contact reports the BG presence status, and its overlay icon is
 * chosen from the size of the area it is drawn in.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.bg;

import java.awt.Dimension;
import java.util.ArrayList;

import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCPContact;
import net.java.dalvinix.communicator.impl.protocol.commportal.CPPresenceStatus;
import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivator;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ImageIconFuture;
import org.json.JSONException;
import org.json.JSONObject;

public class BGContact extends AbstractCPContact
{
    private static final Logger sLog =
            Logger.getLogger(BGContact.class);

    /**
     * Both overlay images are looked up once, when the class is first loaded, through the
     * activator's resource service, and all contacts share them.
     */
    private static final ImageIconFuture OVERLAY_IMAGE_SMALL =
            CommPortalProtocolActivator.getResourceService().getImage(
                    "impl.protocol.commportal.bg.SMALL");

    private static final ImageIconFuture OVERLAY_IMAGE_LARGE =
            CommPortalProtocolActivator.getResourceService().getImage(
                    "impl.protocol.commportal.bg.LARGE");

    public BGContact(JSONObject jsonData,
                     ProtocolProviderService protocolProvider,
                     ContactGroup parentGroup,
                     boolean resolved)
    {
        super(jsonData, protocolProvider, parentGroup, resolved);
    }

    @Override
    protected String createUID(JSONObject jsonData)
    {
        // optString without a fallback yields an empty string, not null, when SubscriberUID is
        // absent.
        return jsonData.optString("SubscriberUID");
    }

    @Override
    protected ArrayList<ServerStoredDetails.GenericDetail> createDetails(JSONObject jsonData)
    {
        ArrayList<ServerStoredDetails.GenericDetail> details =
                new ArrayList<ServerStoredDetails.GenericDetail>();
        String dn = jsonData.optString("DirectoryNumber");
        if (dn != null)
        {
            details.add(new ServerStoredDetails.WorkPhoneDetail(dn));
        }
        // set the phone number for the contact for call
        String intercom = jsonData.optString("IntercomDialingCode", null);

        // Because the fallback is null, the intercom detail is added only when the key is present
        // in the JSON.
        if (intercom != null)
        {
            details.add(new PersonalContactDetails.OtherPhoneDetail(intercom));
        }
        String name = jsonData.optString("Name");
        if (name != null)
        {
            // The last space separates the surname: "Ann Marie Smith" gives index 9, so the first
            // name is "Ann Marie" and the surname is "Smith". "Cher" gives -1, so only a
            // first-name detail is added. A trailing space yields an empty surname detail.
            int nameSplit = name.lastIndexOf(" ");
            String firstName = nameSplit==-1 ? name : name.substring(0, nameSplit);
            String surName = nameSplit==-1 ? null : name.substring(nameSplit + 1, name.length());
            details.add(new ServerStoredDetails.FirstNameDetail(firstName));
            if (surName!=null)
            {
                details.add(new ServerStoredDetails.LastNameDetail(surName));
            }
        }
        return details;
    }

    @Override
    protected String createDisplayName(JSONObject jsonData)
    {
        return jsonData.optString("Name");
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject result = new JSONObject();
        try
        {
            result.put("SubscriberUID", getUID());
            // If several details of one type exist, each put replaces the earlier value, so the
            // last one wins. The name details are not written; Name comes from the display name
            // instead.
            for (ServerStoredDetails.GenericDetail detail : getDetails())
            {
                if (detail instanceof ServerStoredDetails.WorkPhoneDetail)
                {
                    result.put("DirectoryNumber", detail.getDetailValue());
                }
                else if (detail instanceof PersonalContactDetails.OtherPhoneDetail)
                {
                    result.put("IntercomDialingCode", detail.getDetailValue());
                }
            }
            result.put("Name", getDisplayName());
        }
        catch (JSONException jsone)
        {
            // On failure the object is returned with whatever keys were put before the exception.
            sLog.error("Exception converting contact to JSON", jsone);
        }
        return result;
    }

    @Override
    public PresenceStatus getPresenceStatus()
    {
        return CPPresenceStatus.BG;
    }

    @Override
    public ImageIconFuture getOverlay(Dimension container)
    {
        // The large image is used only when half the smaller side exceeds its width. For example,
        // a 64x48 container gives size 48 and half 24, so a 20-pixel-wide large image is chosen,
        // but a 24-pixel-wide one is not.
        int size = Math.min(container.width, container.height);
        if (size / 2 > OVERLAY_IMAGE_LARGE.resolve().getIconWidth())
        {
            return OVERLAY_IMAGE_LARGE;
        }
        else
        {
            return OVERLAY_IMAGE_SMALL;
        }
    }
}
