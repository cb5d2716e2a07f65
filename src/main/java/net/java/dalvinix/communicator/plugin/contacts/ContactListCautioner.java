/*
 * Shortens contact display names and kana readings so that their byte length fits the limit of the
 * given phone book type. The limits are 50 bytes by default, 20 for SAXA, and 16 for display names
 * or 15 for kana under NAKAYO. The two adjust methods share the same code-point walk and differ
 * only in which limit they look up.
 */
package net.java.dalvinix.communicator.plugin.contacts;

import net.java.dalvinix.communicator.plugin.contacts.Resources.PhoneBookType;
import net.java.dalvinix.communicator.util.Logger;

/**
 * コンタクト名を電話帳種類ごとの最大バイト数に調整する
 */
public class ContactListCautioner 
{
	private static final Logger logger = Logger.getLogger(ContactListCautioner.class);

	/** displayNameの文字数制限 */
	private static final int	MAX_LENGTH_DISPLAYNAME			= 50;

	/** contactKanaの文字数制限 */
	private static final int	MAX_LENGTH_CONTACTKANA			= 50;

	/** displayNameの文字数制限SAXA */
	private static final int	MAX_LENGTH_DISPLAYNAME_SAXA		= 20;

	/** displayNameの文字数制限NAKAYO */
	private static final int	MAX_LENGTH_DISPLAYNAME_NAKAYO	= 16;

	/** contactKanaの文字数制限SAXA */
	private static final int	MAX_LENGTH_CONTACTKANA_SAXA		= 20;

	/** contactKanaの文字数制限NAKAYO */
	private static final int	MAX_LENGTH_CONTACTKANA_NAKAYO	= 15;

	/**
	 * @param cName　チェックする名前
	 * @param phoneBookType　アダプター種類
	 * @return　調整後のcName
	 */
	static public String adjustDisplayName(String cName, PhoneBookType phoneBookType)
	{
		int maxLength = getDisplayNameByteLengthFromType(phoneBookType);

		if (cName == null)
		{
			return cName;
		}

		// Bytes come from String.getBytes with the platform default charset, so the same name can
		// measure differently on another platform.
		if ((cName.getBytes().length) <= maxLength)
		{
			// A name already within the limit is returned as the same object.
			return cName;
		}

		StringBuilder subbedStr = new StringBuilder();

		int byteCnt = 0;
		// Walks whole code points, so a surrogate pair is never split, and stops at the first one
		// that would pass the limit. Example: with a 20-byte limit and twelve 2-byte characters,
		// the first ten are kept, 20 bytes in all.
		for (int i = 0; i < (cName.length() - 1); i = cName.offsetByCodePoints(i, 1))
		{
			String sSingle = cName.substring(i, cName.offsetByCodePoints(i, 1));
			byte[] bSingle = sSingle.getBytes();

			if (byteCnt + bSingle.length > maxLength)
			{
				break;
			}
			subbedStr.append(sSingle);
			byteCnt = byteCnt + bSingle.length;
		}

		return subbedStr.toString();
	}

	/**
	 * @param cName　チェックする名前
	 * @param phoneBookType　アダプター種類
	 * @return　調整後のcName
	 */
	static public String adjustContactKana(String cName, PhoneBookType phoneBookType)
	{
		int maxLength = getContactKanaByteLengthFromType(phoneBookType);

		if (cName == null)
		{
			return cName;
		}

		if ((cName.getBytes().length) <= maxLength)
		{
			return cName;
		}

		StringBuilder subbedStr = new StringBuilder();

		int byteCnt = 0;
		for (int i = 0; i < (cName.length() - 1); i = cName.offsetByCodePoints(i, 1))
		{
			String sSingle = cName.substring(i, cName.offsetByCodePoints(i, 1));
			byte[] bSingle = sSingle.getBytes();

			if (byteCnt + bSingle.length > maxLength)
			{
				break;
			}
			subbedStr.append(sSingle);
			byteCnt = byteCnt + bSingle.length;
		}

		return subbedStr.toString();
	}

	/**
	 * phoneBookTypeに従って、displayNameの文字数制限長を決める
	 *
	 * @param phoneBookType phoneBookType
	 * @return displayNameの文字数制限長
	 */
	static private int getDisplayNameByteLengthFromType(PhoneBookType phoneBookType)
	{
		int maxLength = MAX_LENGTH_DISPLAYNAME;

		// A null type, or any type other than SAXA and NAKAYO, keeps the default limit.
		if (phoneBookType != null)
		{
			if (phoneBookType == PhoneBookType.SAXA)
			{
				maxLength = MAX_LENGTH_DISPLAYNAME_SAXA;
			}
			else if (phoneBookType == PhoneBookType.NAKAYO)
			{
				maxLength = MAX_LENGTH_DISPLAYNAME_NAKAYO;
			}
		}
		return maxLength;
	}

	/**
	 * phoneBookTypeに従って、contactKanaの文字数制限長を決める
	 *
	 * @param phoneBookType phoneBookType
	 * @return contactKanaの文字数制限長
	 */
	static private int getContactKanaByteLengthFromType(PhoneBookType phoneBookType)
	{
		int maxLength = MAX_LENGTH_CONTACTKANA;

		if (phoneBookType != null)
		{
			if (phoneBookType == PhoneBookType.SAXA)
			{
				maxLength = MAX_LENGTH_CONTACTKANA_SAXA;
			}
			else if (phoneBookType == PhoneBookType.NAKAYO)
			{
				maxLength = MAX_LENGTH_CONTACTKANA_NAKAYO;
			}
		}
		return maxLength;
	}
}
