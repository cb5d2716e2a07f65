/*
 * Maps a BG contact's JSON record to a UID, a display name and a list of contact details, and maps
 * a contact back to JSON. Each JSON key comes from a label getter that is used both when reading
 * and in toJson, so a subclass can change a key by overriding its getter. createDetails reads the
 * phone, name and email fields. It keeps the intercom code only while a global config flag allows
 * it. The class also picks an overlay image by icon size and reports the BG presence status.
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
	private static final Logger sLog = Logger.getLogger(BGContact.class);

	/**
	 * Both images are looked up once when the class initializes, so the activator's resource
	 * service must be reachable before BGContact is first used.
	 */
	private static final ImageIconFuture OVERLAY_IMAGE_SMALL = CommPortalProtocolActivator
		.getResourceService().getImage("impl.protocol.commportal.bg.SMALL");
	private static final ImageIconFuture OVERLAY_IMAGE_LARGE = CommPortalProtocolActivator
		.getResourceService().getImage("impl.protocol.commportal.bg.LARGE");

	/**
	 * Global config key that decides whether intercom codes become details; createDetails defaults
	 * it to true.
	 */
	private static final String BRAND_USE_INTERCOM_CODES = "net.java.dalvinix.communicator.impl.protocol.commportal.bg.USE_INTERCOM_CODES";

	public BGContact(JSONObject data, ProtocolProviderService provider,
					 ContactGroup group, boolean resolved)
	{
		super(data, provider, group, resolved);
	}

	/**
	 * BGNamedShortCodeContact overrides this label and the other-phone label to read different
	 * keys.
	 */
	protected String getWorkPhoneLabel()
	{
		return "DirectoryNumber";
	}

	protected String getOtherPhoneLabel()
	{
		return "IntercomDialingCode";
	}

	protected String getDisplayNameLabel()
	{
		return "Name";
	}

	protected String getSubscriberUidLabel() { return "SubscriberUID"; }

	protected String getAADEmailAddressLabel() { return "AADEmailAddress"; }

	@Override
	protected String createUID(JSONObject data)
	{
		// optString without a default does not return null, so a record with no SubscriberUID
		// still yields a non-null UID.
		return data.optString(getSubscriberUidLabel());
	}

	@Override
	protected ArrayList<ServerStoredDetails.GenericDetail> createDetails(JSONObject data)
	{
		ArrayList<ServerStoredDetails.GenericDetail> details = new ArrayList<>();

		// The null default tells a missing key apart from a present one, so an absent field adds
		// no detail.
		String directoryNumber = data.optString(getWorkPhoneLabel(), null);
		if (directoryNumber != null)
		{
			details.add(new ServerStoredDetails.WorkPhoneDetail(directoryNumber));
		}

		// The flag is read on each call, so the setting in force when details are created decides
		// whether the intercom code is kept.
		boolean useIntercomCodes = CommPortalProtocolActivator
				.getConfigService().global()
				.getBoolean(BRAND_USE_INTERCOM_CODES, true);

		if (useIntercomCodes)
		{
			String intercom = data.optString(getOtherPhoneLabel(), null);
			if (intercom != null)
			{
				details.add(new PersonalContactDetails.OtherPhoneDetail(intercom));
			}
		}

		String name = data.optString(getDisplayNameLabel(), null);
		if (name != null)
		{
			// Splits at the last space: "Mary Ann Smith" gives first name "Mary Ann" and last name
			// "Smith", while "Smith" alone gives only a first name.
			int lastSpace = name.lastIndexOf(" ");
			String firstName = (lastSpace == -1) ? name : name.substring(0, lastSpace);
			String lastName = (lastSpace == -1) ? null : name.substring(lastSpace + 1, name.length());

			details.add(new ServerStoredDetails.FirstNameDetail(firstName));
			if (lastName != null)
			{
				details.add(new ServerStoredDetails.LastNameDetail(lastName));
			}
		}

		String aadEmailAddress = data.optString(getAADEmailAddressLabel(), null);
		if (aadEmailAddress != null) {
			details.add(new ServerStoredDetails.AADEmailAddressDetail(aadEmailAddress));
		}


		return details;
	}

	@Override
	protected String createDisplayName(JSONObject data)
	{
		// Unlike createDetails, this uses no null default, so a missing Name still gives a
		// non-null display name.
		return data.optString(getDisplayNameLabel());
	}

	@Override
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put(getSubscriberUidLabel(), getUID());
			// Only work-phone and other-phone details are copied; if a type occurs twice, the
			// later put replaces the earlier value under the same key.
			for (ServerStoredDetails.GenericDetail detail : getDetails())
			{
				if (detail instanceof ServerStoredDetails.WorkPhoneDetail)
				{
					json.put(getWorkPhoneLabel(), detail.getDetailValue());
				}
				else if (detail instanceof PersonalContactDetails.OtherPhoneDetail)
				{
					json.put(getOtherPhoneLabel(), detail.getDetailValue());
				}
			}
			// The name is written from the display name, not rebuilt from the first- and last-name
			// details.
			json.put(getDisplayNameLabel(), getDisplayName());
		}
		catch (JSONException e)
		{
			// On a JSONException the partly filled object is still returned.
			sLog.error("Exception converting contact to JSON", e);
		}
		return json;
	}

	@Override
	public ImageIconFuture getOverlay(Dimension size)
	{
		// Select the app icon overlay size based on the minimum of width and height
		// of the icon in pixels, then divide by two because the area for overlaying
		// the avatar icon is assumed to be half the width and half the height.
		// The LARGE icon is only used when that half dimension exceeds the
		// width of the LARGE icon; otherwise the SMALL icon is used.
		int minDimension = Math.min(size.width, size.height);
		ImageIconFuture overlay;

		// Example: for a 100x60 size, minDimension is 60 and the half is 30, so LARGE is used only
		// if its icon is narrower than 30 pixels.
		if (minDimension / 2 > OVERLAY_IMAGE_LARGE.resolve().getIconWidth())
		{
			overlay = OVERLAY_IMAGE_LARGE;
		}
		else
		{
			overlay = OVERLAY_IMAGE_SMALL;
		}

		return overlay;
	}

	@Override
	public PresenceStatus getPresenceStatus()
	{
		return CPPresenceStatus.BG;
	}

	@Override
	public boolean supportsIMAutoPopulation()
	{
		return true;
	}
}
