/*
 * Central constants and small helpers for the contacts plugin. They cover the phone book export
 * formats (key, character set and column order per format), the element and attribute names of the
 * contacts XML file, list colours, and localized labels for export choices. The Color fields and
 * getString call ContactListActivator.getResources(), so the resource service must be reachable
 * when the class is first initialized and whenever a label is rendered. The item classes build a
 * resource key from a prefix and a key, and resolve it through getString only when toString is
 * called.
 */
package net.java.dalvinix.communicator.plugin.contacts;

import java.awt.Color;

import net.java.dalvinix.communicator.util.CompileUtils;

public class Resources {
	// 電話帳の機種種別
	public enum PhoneBookType {
		SAXA,
		NAKAYO,
		CTI,
		ETC;

		/**
		 * Returns NAKAYO as "nky" and every other type as its lower-cased name, so SAXA gives
		 * "saxa" and ETC gives "etc"; fromValue maps these strings back.
		 */
		public String getKey(){
			switch(this){
			case NAKAYO:
				return "nky";
			default:
				return toString().toLowerCase();
			}
		}
		/**
		 * Only CTI uses UTF-8, and every other type, ETC included, falls to EUC-JP.
		 */
		public String getCharCode(){
			switch(this){
			case CTI:
				return "UTF-8";
			default:
				return "EUC-JP";
			}
		}
		/**
		 * Matching is exact and case-sensitive, so "SAXA", null or any unknown string gives ETC;
		 * the four getKey values each round-trip to their own type.
		 */
		public static PhoneBookType fromValue(String val){
			if("nky".equals(val)){
				return NAKAYO;
			} else if("saxa".equals(val)){
				return SAXA;
			} else if("cti".equals(val)){
				return CTI;
			} else {
				return ETC;
			}
		}
	}

	// SAXA電話帳の項目定義
	//   1. dispName
	//   2. kana
	//   3. prefNum
	//   4. shortcutDial
	//   5. oneTouchDial
	//   6. telNum
	//   7. faxNumber
	//   8. note
	//   9. parentGroupId
	public static final String[] PHONEBOOK_ITEM_SAXA = {
			Resources.CONTACT_DISPLAY_NAME_NODE_NAME,
			Resources.CONTACT_KANA_NODE_NAME,
			Resources.CONTACT_PREFERRD_NUMBER,
			Resources.CONTACT_SHORTCUT_DIAL_NODE_NAME,
			Resources.CONTACT_ONETOUCH_DIAL_NODE_NAME,
			Resources.CONTACT_TELNUM_NODE_NAME,
			Resources.CONTACT_FAXNUM_NODE_NAME,
			Resources.CONTACT_NOTE_NODE_NAME,
			Resources.CONTACT_PARENT_GROUP_ID_NODE_NAME};
	public static final int PHONEBOOK_ITEM_CNT_SAXA = 5;

	// ナカヨ電話帳の項目定義
	//   1. prefNum
	//   2. kana
	//   3. dispName
	//   4. "1"
	//   5. "1"
	//   6. telNum
	//   7. shortcutDial
	//   8. oneTouchDial
	//   9. faxNumber
	//   10.note
	//   11.parentGroupId
	public static final String[] PHONEBOOK_ITEM_NAKAYO = {
			Resources.CONTACT_PREFERRD_NUMBER,
			Resources.CONTACT_KANA_NODE_NAME,
			Resources.CONTACT_DISPLAY_NAME_NODE_NAME,
			"1",
			"1",
			Resources.CONTACT_TELNUM_NODE_NAME,
			Resources.CONTACT_SHORTCUT_DIAL_NODE_NAME,
			Resources.CONTACT_ONETOUCH_DIAL_NODE_NAME,
			Resources.CONTACT_FAXNUM_NODE_NAME,
			Resources.CONTACT_NOTE_NODE_NAME,
			Resources.CONTACT_PARENT_GROUP_ID_NODE_NAME};
	public static final int PHONEBOOK_ITEM_CNT_NAKAYO = 5;

	public static final String DEFAULT_FILE_NAME = "contacts.xml";
	/*
	 * XML Schema Definitions
	 */
	public static final String DOCUMENT_ROOT_NAME    = "motphone";
	public static final String GROUP_NODE_NAME       = "group";
	public static final String GROUP_NAME_ATTR_NAME  = "name";
	public static final String GROUP_UID_ATTR_NAME   = "uid";
	public static final String SUBGROUPS_NODE_NAME   = "subGroups";
	public static final String CHILD_CONTACTS_NODE_NAME = "childContacts";

	public static final String CONTACT_NODE_NAME             = "contact";
	public static final String CONTACT_UID_ATTR_NAME         = "uid";
	public static final String CONTACT_DISPLAY_NAME_NODE_NAME = "dispName";
	public static final String CONTACT_KANA_NODE_NAME        = "kana";
	public static final String CONTACT_TELNUM_NODE_NAME      = "telNum";
	public static final String CONTACT_PREFNUM_ID_NODE_NAME  = "prefNumId";
	public static final String CONTACT_SHORTCUT_DIAL_NODE_NAME = "shortcutDial";
	public static final String CONTACT_ONETOUCH_DIAL_NODE_NAME = "oneTouchDial";
	public static final String CONTACT_NOTE_NODE_NAME        = "note";
	public static final String CONTACT_FAXNUM_NODE_NAME      = "faxNumber";
	public static final String CONTACT_PARENT_GROUP_ID_NODE_NAME = "parentGroupId";

	public static final String CONTACT_TELNUM_ID_ATTR_NAME     = "id";
	public static final String CONTACT_TELNUM_TYPE_ATTR_NAME   = "type";
	public static final String CONTACT_TELNUM_NUMBER_ATTR_NAME = "number";

	public static final String CONTACT_TELNUM_COUNT = "telNumCnt";
	public static final String CONTACT_PREFERRD_NUMBER = "prefNum";

	/*
	 * UI Renderings
	 */
	public static final Color CONTACT_LIST_GROUP_BG_COLOR =
			new Color(ContactListActivator.getResources().getColor("service.gui.CONTACT_LIST_GROUP_ROW"));
	public static final Color CONTACT_LIST_GROUP_BG_GRADIENT_COLOR =
			new Color(ContactListActivator.getResources().getColor(
								"service.gui.CONTACT_LIST_GROUP_GRADIENT"));

	public static final Color CONTACT_LIST_ROOT_GROUP_BG_COLOR =
			new Color(ContactListActivator.getResources().getColor(
								"service.gui.CONTACT_LIST_ROOT_GROUP_ROW"));
	public static final Color CONTACT_LIST_ROOT_GROUP_BG_GRADIENT_COLOR =
			new Color(ContactListActivator.getResources().getColor(
								"service.gui.CONTACT_LIST_ROOT_GROUP_GRADIENT"));

	public static final Color SELECTED_COLOR =
			new Color(ContactListActivator.getResources().getColor("service.gui.LIST_SELECTION_COLOR"));

	/**
	 * Helper method that returns a string class localization.
	 *
	 * @param key The key of the string in the resource.
	 * @param params The parameters to personalize the string with.
	 *
	 * @return the localized string.
	 */
	public static String getString(String key, String... params)
	{
		return ContactListActivator.getResources().getI18NString(key, params);
	}

	// for UI
	public static final String ROOT_GROUP_ID = "RootContactGroup";
	public static final String OWN_GROUP_ID = "ownGroup";
	public static final String SHARED_GROUP_ID = "sharedGroup";
	public static final String CLOUD_GROUP_ID = "cloudGroup";

	public static class PhoneTypeItem extends StringItem {
		private PhoneBookType value;

		public PhoneTypeItem(PhoneBookType value){
			// The tag uses the enum name, not getKey, so NAKAYO resolves
			// "plugin.contacts.EXPORT_PHONE_TYPE_NAKAYO".
			super("plugin.contacts.EXPORT_PHONE_TYPE_", value.toString());
			this.value = value;
		}
		public PhoneBookType getValue() {
			return value;
		}
	}
	public static class ExportFieldsItem extends StringItem{
		public ExportFieldsItem(String key) {
			super("plugin.contacts.EXPORT_FIELDS_", key);
		}
		/**
		 * Only the key "ALL" gets the application name passed as a parameter to its localized
		 * string; every other key uses the plain lookup.
		 */
		public String toString(){
			if("ALL".equals(getKey())){
				String appName = CompileUtils.getApplicationName();
				return Resources.getString(getTag(), appName);
			}else{
				return super.toString();
			}
		}
	}

	/**
	 * Holds a resource key prefix and a key. The full tag is their concatenation, so prefix
	 * "plugin.contacts.EXPORT_FIELDS_" and key "ALL" give "plugin.contacts.EXPORT_FIELDS_ALL".
	 */
	private static class StringItem {
		private String tagPrefix;
		private String key;

		public StringItem (String tag, String key){
			this.tagPrefix = tag;
			this.key = key;
		}
		public String getKey() {
			return key;
		}
		public String getTag() {
			return tagPrefix + key;
		}
		/**
		 * Looks the label up on each call instead of caching it, so the text follows the current
		 * resources.
		 */
		public String toString(){
			return Resources.getString(getTag());
		}
	}

	// 連絡先数の上限
	public static final int MAX_CONTACT_CNT = 500;
}
