/*
 * A BG contact variant that reads its work phone from ExternalDirectoryNumber and its short code,
 * stored as an other-phone detail, from ShortCode. It takes no part in IM auto-population.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.bg;

import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

import org.jitsi.util.Hasher;
import org.json.JSONObject;

public class BGNamedShortCodeContact extends BGContact
{

	public BGNamedShortCodeContact(JSONObject data, ProtocolProviderService provider, ContactGroup group, boolean resolved)
	{
		super(data, provider, group, resolved);
	}

	@Override
	protected String getWorkPhoneLabel()
	{
		return "ExternalDirectoryNumber";
	}

	@Override
	protected String getOtherPhoneLabel()
	{
		return "ShortCode";
	}

	@Override
	protected String createUID(JSONObject data)
	{
		// No subscriber ID field is used; the UID is a hash of the record's whole JSON text, so it
		// depends on every field, not on one.
		return Hasher.sha224(data.toString(), 10);
	}

	@Override
	public boolean supportsIMAutoPopulation()
	{
		return false;
	}
}
