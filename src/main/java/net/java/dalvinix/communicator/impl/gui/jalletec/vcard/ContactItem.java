/*
 * One contact entry of a vCard: an address (phone number or email), its label, its kind, and an
 * optional extra type, extra number and screen name. Every constructor funnels into the
 * six-argument one, which normalizes phone numbers and lowercases every address. toString packs
 * the entry into a "_|_"-separated string with the country code split off. toJSON produces the
 * contactTag/contactValue/contactId object used in a vCard's contactList.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.vcard;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.java.dalvinix.communicator.impl.gui.jalletec.PrefixesComboBox;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;

import org.json.JSONException;
import org.json.JSONObject;

import jalletec.JalletecType;

public class ContactItem {
	
	/**
	 * Kind codes stored in contactType; the number also appears as the second field of toString.
	 */
	public static final int PHONE = 1;
	public static final int EMAIL = 2;
	
	public String label;
	public int contactType;
	
	/**
	 * 
	 * This define the sub options for PHONE contact type
	 * 
	 */	
	public JalletecType wiphoneType;
	public String wiphonenumber=null;
	public String screen_name=null;
	
	public String number;
	
	/**
	 * The two-argument form defaults the kind to EMAIL, not PHONE.
	 */
	public ContactItem(String number, String label) {
		this(number, label, EMAIL, JalletecType.JALLETEC_UNKNOWN_TYPE, null);
	}
	public ContactItem(String number,String label, int contactyType) {
		this(number, label, contactyType, JalletecType.JALLETEC_UNKNOWN_TYPE, null);
	}
	
	public ContactItem(String number,String label, int contactType, JalletecType wiphoneType) {
			this(number, label, contactType, wiphoneType, null);
	}
	public ContactItem(String number,String label, int contactType, JalletecType wiphoneType, String wiphonenumber){
			this(number, label, contactType, wiphoneType, wiphonenumber,null);
		
	}
	
	public ContactItem(String number,String label, int contactType, JalletecType wiphoneType, String wiphonenumber, String screen_name){
		// Only PHONE addresses are normalized; the address must not be null, since it is
		// lowercased next.
		if (contactType == PHONE) number = JalletecUtils.normalizeNumber(number);
		this.number = number.toLowerCase();
		this.label = label;
		this.contactType = contactType;
		this.wiphoneType = wiphoneType;
		this.wiphonenumber = wiphonenumber;
		this.screen_name = screen_name;
	}
	
	/**
	 * The format of the string is the following:
	 * label_|_contactType_|_countryCode_|_number
	 * For information about the country code format read the @see PrefixesComboBox
	 * documentation.
	 */
	@Override
	public String toString() {
		// The code reads two parts from splitCountryCode: the country code first, then the
		// remaining number.
		String[] countryNumber = PrefixesComboBox.splitCountryCode(number);
		return label + "_|_" + contactType + "_|_" + countryNumber[0] + "_|_" + countryNumber[1];
	}
	
	public JSONObject toJSON(String id){
		JSONObject jres = new JSONObject();
		try {
			if (label != null) jres.put("contactTag", label);
			if (number != null) jres.put("contactValue", number);
			
			// contactId is always written, while tag and value are left out when null.
			jres.put("contactId", id);
			
		} catch (JSONException ex) {
			Logger.getLogger(ContactItem.class.getName()).
				log(Level.SEVERE,null, ex);
			// On a JSON error the entry is logged and null is returned instead of a partial
			// object.
			return null;
		}
		
		return jres;
	}
	
	/**
	 * Social means having a screen name; an empty string still counts here.
	 */
	public boolean isSocial(){
		return screen_name != null;
		
	}
}
