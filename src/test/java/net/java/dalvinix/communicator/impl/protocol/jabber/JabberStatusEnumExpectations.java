/*
 * Uses reflection to overwrite eight status name fields of a given JabberStatusEnum, so each field
 * holds the string dummy followed by the field's own name.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import mockit.Deencapsulation;
import mockit.NonStrictExpectations;

import net.java.dalvinix.communicator.service.protocol.jabberconstants.JabberStatusEnum;

public final class JabberStatusEnumExpectations
    extends NonStrictExpectations
{

	public JabberStatusEnumExpectations(JabberStatusEnum _jse)
	{
		// Every value is distinct, so a test can match a result string back to the one field it
		// came from.
		Deencapsulation.setField(_jse, "AWAY", "dummyAWAY");
		Deencapsulation.setField(_jse, "ON_THE_PHONE", "dummyON_THE_PHONE");
		Deencapsulation.setField(_jse, "IN_MEETING", "dummyIN_MEETING");
		Deencapsulation.setField(_jse, "BUSY", "dummyBUSY");
		Deencapsulation.setField(_jse, "EXTENDED_AWAY", "dummyEXTENDED_AWAY");
		Deencapsulation.setField(_jse,
			"DO_NOT_DISTURB",
			"dummyDO_NOT_DISTURB");
		Deencapsulation.setField(_jse, "FREE_FOR_CHAT", "dummyFREE_FOR_CHAT");
		Deencapsulation.setField(_jse, "AVAILABLE", "dummyAVAILABLE");
	}
}
