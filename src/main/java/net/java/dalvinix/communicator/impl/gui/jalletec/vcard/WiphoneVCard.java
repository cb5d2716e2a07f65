/*
 * Holds one person's vCard: name, surname, avatar bytes and URL, an id, a private-data string
 * carrying a preferred flag, and a list of ContactItem entries. It can be built from server JSON,
 * from a MetaContact of the contact list, or from a SourceContact. The JSON and SourceContact
 * routes keep only valid emails and addresses that normalize to a 00 prefix, while the MetaContact
 * route copies its SIP contacts as they are. toJSON writes the same field names back. The hash
 * joins name, surname and every address and is recomputed only by the constructors, so setters and
 * addContact used afterwards do not change getHash. A static helper finds and caches the IMS SIP
 * provider.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.vcard;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;
import net.java.dalvinix.communicator.impl.protocol.sip.ContactSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.ProtocolProviderServiceSipImpl;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.ImageUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jalletec.JalletecAuthenticationClient;
import jalletec.JalletecConstants;
import jalletec.JalletecType;

public class WiphoneVCard {
    /**
     * Raw image bytes, public and assigned directly by the constructors; null when no image was
     * found.
     */
    public byte[] avatar = null;
    private String avatarURL = null;
    private String name;
    private String surname = "";
    /**
     * Entries in insertion order; toJSON numbers them 0, 1, 2 as contactId.
     */
    private ArrayList<ContactItem> contacts = new ArrayList<ContactItem>(5);
    private String hash;
    private String uid = null;
    /**
     * Comma-separated key=value pairs; the JSON constructor reads only a leading preferred pair
     * from it.
     */
    private String pcData = "";
    /**
     * "y" means preferred; any other value, including empty, means not.
     */
    private String preferred = "";
    
    private static final ResourceManagementService res_ =
    	GuiActivator.getResources();
    /**
     * Localized labels by resource key; the SourceContact constructor uses index 1 for phones and
     * index 2 for emails.
     */
    public static String[] phoneTypes = {
    	res_.getI18NString("jalletec.addAccount.cellulare"),
    	res_.getI18NString("jalletec.addAccount.telefono"),
    	res_.getI18NString("jalletec.addAccount.email"),
    	res_.getI18NString("jalletec.addAccount.altro")
    };
    
    /**
     * Reads the server form. org.json getString throws JSONException for an absent key, so
     * vCardID, name, surname, avatarURL and pcData must be present, while contactList is optional.
     * The text "null" counts as no name or surname.
     */
    public WiphoneVCard(JSONObject json)throws JSONException{
        
        uid = json.getString("vCardID");
        
        name = json.getString("name");
        surname = json.getString("surname");
 
        // A name is then taken from displayName split at the first space; e.g. "A B C" gives name
        // "A" and surname "B C", and a single word leaves the surname as read.
        if (name == null || name.equals("null")) {
        	String displayname = json.getString("displayName");
        	if (displayname == null) throw new JSONException("[WiphoneVCard] no displayname");
        	String[] slices = displayname.split(" ", 2);
        	name = slices[0];
        	if (slices.length == 2) surname = slices[1];
        }
        
        if (surname == null || surname.equals("null")) surname="";
        
        avatarURL = json.getString("avatarURL");
        // The avatar is downloaded only when avatarURL is not JSON null; a download or decode
        // failure is logged and avatar stays null.
        if (avatarURL != null && !json.isNull("avatarURL")) {
        	try {
        	   avatar = ImageUtils.toByteArray(ImageUtils.getBufferedImage(new URL(avatarURL)));
			} catch (Exception ex) {
				Logger.getLogger(WiphoneVCard.class).warn(ex);
			}
        }
        
        pcData = json.getString("pcData");
        // Only the first pair is checked; e.g. "preferred=y,x=1" sets preferred to "y", while
        // "x=1,preferred=y" leaves it empty.
        if (pcData != null && !json.isNull("pcData")) {
        	String[] datiprivati = pcData.split(",");
        	if (datiprivati.length > 0) {
        		String[] keyvalue = datiprivati[0].split("=");
        		if (keyvalue.length == 2 && keyvalue[0].equals("preferred")) {
        			preferred = keyvalue[1];
        		}
        	}
        }
        
        String[] sn = {"brakko","pego","gecko"};
        if( json.has("contactList") ){
            JSONArray jcontacts = json.getJSONArray("contactList");
            for (int i=0; i < jcontacts.length(); i++) {
                JSONObject contact = jcontacts.getJSONObject(i);
                // Each entry needs contactValue, contactTag, priceTag and wiPhoneIMPU keys; a
                // "null" value skips the entry and a "null" tag becomes an empty label.
                String number = contact.getString("contactValue");
                String label = contact.getString("contactTag");
                if (label.equals("null")) label = "";
                if (number == null || number.equals("null")) continue;

	                int type = ContactItem.EMAIL;
	                String screen_name = null;
	                // Valid emails stay EMAIL; anything else is kept only if it normalizes to a
	                // number starting with 00, and then becomes PHONE.
	                if (JalletecAuthenticationClient.isValidEmail(number)) type = ContactItem.EMAIL;
	                else if (!JalletecUtils.normalizeNumber(number).startsWith("00")) continue;
	                else {
	                	type = ContactItem.PHONE;
	                }
	                // A screen name is set only when present, not JSON null and non-empty, which
	                // makes the item social.
	                if(contact.has("screenname") &&
	                		!contact.isNull("screenname") && !contact.getString("screenname").equals(""))
	                		screen_name=contact.getString("screenname");
	                
	                json.isNull(surname);
                String cost = contact.getString("priceTag");
                String wiPhoneIMPU = contact.getString("wiPhoneIMPU");
                	
                // The item's extra type is derived from priceTag and wiPhoneIMPU together, and the
                // raw wiPhoneIMPU is kept as its extra number.
                ContactItem item = new ContactItem(number, label, type,
                		JalletecConstants.getType(cost,wiPhoneIMPU),wiPhoneIMPU,screen_name);
                
                	
                
                contacts.add(item);
            }
        }
        
        // Runs last so the hash covers every entry added above.
        calculateHash();
        
    }
    public boolean isPreferred() {
		return preferred.equals("y");
	}
    /**
     * Any "preferred" pair is removed from pcData. A call with true then puts "preferred=y" as the
     * first pair, and a call with false clears the flag.
     */
    public void setPreferred(boolean isPreferred) {
		// Every preferred pair is removed wherever it sits, then any leading comma left behind;
		// e.g. "a=1,preferred=n,b=2" becomes "a=1,b=2", and true then gives "preferred=y,a=1,b=2".
		pcData = pcData.replaceAll("(^|,)preferred=[^,]*", "").replaceAll("^,", "");
		if (isPreferred) {
			preferred = "y";
			if (pcData.length() == 0) {
				pcData = "preferred=y";
			}else{
				pcData = "preferred=y," + pcData;
			}
		}else{
			preferred = "";
		}
	}
    public void splitDisplayName(String displayName) {
    	if (displayName != null) {
            // Outer spaces are trimmed and a leading and a trailing single quote removed; if
            // nothing is left, name and surname stay as they were.
            displayName = displayName.trim().replaceAll("^'", "").replaceAll("'$", "");
            
            if (displayName.length() > 0) {
            	String[] names = displayName.split(" ", 2);
            	setName(names[0]);
            	if (names.length == 2) setSurname(names[1]);
            }
        }
    }
    public WiphoneVCard(){}
    public WiphoneVCard(MetaContact mc) {
    	
    	// Both parts come from the MetaContact and must be non-null, since the setters trim them;
    	// the display name is split only when both end up empty.
    	setName(mc.getName());
    	setSurname(mc.getSurname());

    	if (getDisplayName().length() == 0) {
    		splitDisplayName(mc.getDisplayName());
    	}
    	if (mc.getAvatar() != null) {
			avatar = mc.getAvatar();
		}
    	uid = mc.getMetaUID();
    	// pcData starts empty here, so it ends as "preferred=y" or stays empty.
    	setPreferred(JalletecUtils.isPreferred(mc));
		Iterator<Contact> protoContacts = mc.getContacts();
    	while(protoContacts.hasNext()) {
    		Contact c = protoContacts.next();
    		// Only SIP contacts become entries; each one overwrites avatar, so the last SIP
    		// contact's image is what remains.
    		if (!(c instanceof ContactSipImpl)) continue;
    		ContactSipImpl csip = (ContactSipImpl) c;
    		avatar = csip.getImage();
    		String label = csip.getLabel();
    		// A label in the toString form "label_|_type_|_country_|_number" gives its kind from
    		// the second part; any other label is used whole and the entry defaults to EMAIL. A
    		// non-numeric second part makes parseInt throw.
    		String[] slices = label.split("_\\|_", 4);
    		String l = slices[0];
    		int t = ContactItem.EMAIL;
    		if (slices.length == 4){
    			t = Integer.parseInt(slices[1]);
                
    		}
    		
    		
    		addContactItem(csip.getAddress(), l, t
    				,csip.getJalletecType(),
    	    		 csip.getLabel());
    		
    	}
    	calculateHash();
    	
    }
    
    /**
     * Details with no category or category "Phone" become PHONE entries labeled phoneTypes[1],
     * others EMAIL entries labeled phoneTypes[2]. Invalid emails and phone numbers that do not
     * normalize to a 00 prefix are skipped, and a detail's first own label replaces the default.
     */
    public WiphoneVCard(SourceContact contactDetail) {
    	splitDisplayName(contactDetail.getDisplayName());
		if (contactDetail.getImage() != null) {
			avatar = contactDetail.getImage();
		}
		List<ContactDetail> details = contactDetail.getContactDetails();
		for (int i=0; i < details.size(); i++) {
			ContactDetail cd = details.get(i);
			
			String number = cd.getContactAddress();
			if (number == null || number.length() == 0) continue;
			String label = phoneTypes[2];
			int type = ContactItem.EMAIL;
			
			if (cd.getCategory() == null || cd.getCategory().equals("Phone")) {
				label = phoneTypes[1];
				type = ContactItem.PHONE;
			}
			if (type == ContactItem.EMAIL) {
				if (!JalletecAuthenticationClient.isValidEmail(number)) continue;
			}else{
				number = JalletecUtils.normalizeNumber(number);
				if (!number.startsWith("00")) continue;
			}
			Collection<String> labels = cd.getLabels();
			if (!labels.isEmpty()) {
				label = labels.iterator().next();
			}
			// When no display name was split, the first kept address becomes the name.
			if (name == null) name = number;
			addContact(number, label, type);
		}
		calculateHash();
	}
    
    /**
     * Cache for getWiphoneProvider; once set it is returned without searching again.
     */
    static ProtocolProviderServiceSipImpl protocolProviderSipJalletec = null;
    /**
     * Tries to find a Wiphone account id
     * @return The Wiphone ProtocolProviderService
     */
    public static ProtocolProviderServiceSipImpl getWiphoneProvider(){
        // If several providers have the protocol display name "IMS", the last one in iteration
        // order is kept. null is returned when the UI service or main frame is absent or nothing
        // matches, and a null result is not cached, so later calls search again.
        if (protocolProviderSipJalletec != null) return protocolProviderSipJalletec;
        if (GuiActivator.getUIService() == null) return null;
        MainFrame mf = GuiActivator.getUIService().getMainFrame();
        if (mf == null) return null;
        
        Iterator<ProtocolProviderService> providers = mf.getProtocolProviders();
        while(providers.hasNext()) {
            ProtocolProviderService provider = providers.next();
            if (provider.getAccountID().getProtocolDisplayName().equals("IMS")){
                protocolProviderSipJalletec = (ProtocolProviderServiceSipImpl)provider;
            }
        }
        return protocolProviderSipJalletec;
    }
    
    public void setUID(String id) {
    	this.uid = id;
    }
    public void setName(String name) {
        // Trims and keeps at most 64 characters; the argument must not be null.
        this.name = (name.trim().length() > 64) ? name.trim().substring(0, 64) : name.trim();
    }
    public void setSurname(String surname) {
        this.surname = (surname.trim().length() > 64) ? surname.trim().substring(0, 64) : surname.trim();
    }
    public String getDisplayName() {
        // Surname comes first: name "A" and surname "B" give "B A"; with an empty surname the trim
        // drops the extra space.
        return (getSurname() + " " + getName()).trim();
    }
    public byte[] getAvatar() {
    	return avatar;
    }
    public String getUID() {
    	return uid;
    }
    public String getHash() {
        return hash;
    }
    public String getName() {
        return name == null ? "" : name.trim();
    }
    public String getSurname() {
        return surname.trim();
    }
    /**
     * Returns the list held by this vCard, so changes made through it show in toJSON.
     */
    public ArrayList<ContactItem> getContacts() {
        return contacts;
    }
    public static MetaContactGroup getGroup(){
        return GuiActivator.getContactListService().getRoot();
    }
    private void addContactItem(String number, String label, int cType
    		, JalletecType wType, String wNumber) {
    	// The address is cut to 64 and the label to 16 characters before ContactItem normalizes a
    	// phone number, so the cut applies to the raw text.
    	ContactItem item = new ContactItem( (number.length() > 64) ? number.substring(0, 64) : number, (label.length() > 16) ? label.substring(0, 16) : label, cType,wType,wNumber);
        contacts.add(item);
    }
    public void addContact(String number,String label, int contactType){
        addContactItem(number, label, contactType, JalletecType.JALLETEC_UNKNOWN_TYPE,null);
    }
    
    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }
    
    public String getAvatarURL() {
        return avatarURL;
    }
    /**
     * Absent values are left out: vCardID when uid is null, avatarURL when null, pcData when
     * empty; any JSON error returns null.
     */
    public JSONObject toJSON(){
        JSONObject jres = new JSONObject();
        try {
        	if (uid != null) jres.put("vCardID", uid);
        	jres.put("name", getName());
            jres.put("surname", getSurname());
            if (avatarURL != null) jres.put("avatarURL", avatarURL);
            jres.put("displayName", getDisplayName());
            if (pcData != null && pcData.length() > 0) jres.put("pcData", pcData);
        } catch (JSONException ex) {
            Logger.getLogger(WiphoneVCard.class).warn(ex.getMessage());
            return null;
        }
        
        JSONArray jcontacts = new JSONArray();
        int i=0;
        for (ContactItem ci : contacts) {
            // contactId is the entry's position as text, so ids start again at 0 on every export.
            jcontacts.put(ci.toJSON(String.valueOf(i)));
            i++;
        }
        try {
            jres.put("contactList", jcontacts);
        } catch (JSONException ex) {
            Logger.getLogger(WiphoneVCard.class).warn(ex.getMessage());
            return null;
        }
        
        return jres;
    }
    private String calculateHash(){
        hash = getName()+";"+getSurname()+";";
        for (ContactItem c :contacts) {
            hash += c.number+";";
        }
        return hash;
    }
    
}
