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

/**
 * Implementation of a CommPortal Business Group contact. Business group (BG)
 * contacts have several labels for different directory numbers that
 * determine how they are stored in CommPortal. By abstraction the type of
 * directory number in the subclasses the code for creating the contact is
 * changed.
 * e.g. Requesting ExternalDirectoryNumber versus DirectoryNumber in the
 * getWorkPhoneLabel() method.
 */
public class BGContact extends AbstractCPContact
{
    private static final Logger sLog = Logger.getLogger(BGContact.class);
    private static final ImageIconFuture OVERLAY_IMAGE_SMALL = CommPortalProtocolActivator
            .getResourceService().getImage("impl.protocol.commportal.bg.SMALL");
    private static final ImageIconFuture OVERLAY_IMAGE_LARGE = CommPortalProtocolActivator
            .getResourceService().getImage("impl.protocol.commportal.bg.LARGE");

    public BGContact(JSONObject data, ProtocolProviderService provider,
                     ContactGroup group, boolean resolved)
    {
        super(data, provider, group, resolved);
    }

    // Labels of the JSON fields read for this contact; subclasses override
    // them to read other fields
    protected String getWorkPhoneLabel() { return "DirectoryNumber"; };
    protected String getOtherPhoneLabel() { return "IntercomDialingCode"; };
    protected String getDisplayNameLabel() { return "Name"; };
    protected String getSubscriberUidLabel() { return "SubscriberUID"; };

    /**
     * gets the UID for the data
     */
    @Override
    protected String createUID(JSONObject data)
    {
        // optString gives an empty string when the field is absent, so a contact without this
        // field gets an empty UID.
        return data.optString(getSubscriberUidLabel());
    }

    /**
     * Create and return a list of generic details.
     *
     * @param data JSON data representing the contact.
     * @return new GenericDetails.
     */
    @Override
    protected ArrayList<ServerStoredDetails.GenericDetail> createDetails(JSONObject data)
    {
        ArrayList<ServerStoredDetails.GenericDetail> details = new ArrayList<>();

        // An absent field comes back from optString as an empty string, so the work phone detail
        // is added even when its field is missing.
        String directoryNumber = data.optString(getWorkPhoneLabel());
        if (directoryNumber != null) {
            details.add(new ServerStoredDetails.WorkPhoneDetail(directoryNumber));
        }

        String intercom = data.optString(getOtherPhoneLabel(), null);
        if (intercom != null) {
            details.add(new PersonalContactDetails.OtherPhoneDetail(intercom));
        }

        String name = data.optString(getDisplayNameLabel());
        if (name != null) {
            // Split at the last space: "A B C" gives first name "A B" and last name "C". A name
            // with no space is used whole as the first name, with no last name. A trailing space
            // gives an empty last name.
            final int lastSpace = name.lastIndexOf(" ");
            String firstName = lastSpace == -1 ? name : name.substring(0, lastSpace);
            String lastName = lastSpace == -1 ? null : name.substring(lastSpace + 1, name.length());
            details.add(new ServerStoredDetails.FirstNameDetail(firstName));
            if(lastName != null) {
                details.add(new ServerStoredDetails.LastNameDetail(lastName));
            }
        }

        return details;
    }

    @Override
    protected String createDisplayName(JSONObject data)
    {
        return data.optString(getDisplayNameLabel());
    }

    /**
     * Convert the contact to a JSON object. This rebuilds it from the stored
     * details
     * TODO: Save the original object instead and already deserialize in the constructor,
     * return that as a JSON object
     * @return JSON representation of the contact, may not be EXACTLY the original object
     */
    @Override
    public JSONObject toJson()
    {
        // Only the UID, the two phone numbers and the display name are written back. The split
        // first and last name details are not written. Labels come from the overridable getters,
        // so a subclass writes its own field names.
        JSONObject json = new JSONObject();
        try {
            json.put(getSubscriberUidLabel(), getUID());

            for (ServerStoredDetails.GenericDetail detail : getDetails()) {
                if (detail instanceof ServerStoredDetails.WorkPhoneDetail) {
                    json.put(getWorkPhoneLabel(), detail.getDetailValue());
                } else if (detail instanceof PersonalContactDetails.OtherPhoneDetail) {
                    json.put(getOtherPhoneLabel(), detail.getDetailValue());
                }
            }

            json.put(getDisplayNameLabel(), getDisplayName());
        } catch (JSONException e) {
            sLog.error("Exception converting contact to JSON", e);
        }
        return json;
    }

    /**
     * Get an overlay image based on the minimum dimension parameter
     * 
     * @return image overlay in a ImageIcon format
     * @see net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCPContact#getOverlay(java.awt.Dimension)
     */
    @Override
    public ImageIconFuture getOverlay(Dimension size)
    {
        // get the minimum dimension of the caller
        int minDimension = Math.min(size.width, size.height);
        ImageIconFuture overlay;

        // compute overlay size according to caller size
        if (minDimension / 2 > OVERLAY_IMAGE_LARGE.resolve().getIconWidth()) {
            overlay = OVERLAY_IMAGE_LARGE;
        } else {
            overlay = OVERLAY_IMAGE_SMALL;
        }

        return overlay;
    }

    @Override
    public PresenceStatus getPresenceStatus()
    {
        // Every BG contact reports the same fixed status whatever its real state.
        return CPPresenceStatus.BG;
    }

    /**
     * Subclasses should implement this if IM can be auto-enabled based on the contact type
     */
    @Override
    public boolean supportsIMAutoPopulation()
    {
        return true;
    }
}
