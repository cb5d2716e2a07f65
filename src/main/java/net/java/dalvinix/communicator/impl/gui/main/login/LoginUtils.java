/*
 * Helpers for the login and contact screens: pick a default account, pick a writable contact group
 * for new contacts, read or replace a contact detail, and build or look up name and password
 * records. getDefaultAccount scans the registered providers. getDefaultMetaContactGroup uses a
 * provider's permissions to decide whether the contact list root can take new entries.
 * updateDetail and readDetailValue both treat the first non-empty value stored under a key as the
 * current one. Records made by createContcatInfoObject carry CONTACT_DETAIL_OBJECT_ID, which
 * findName and findPassword match on together with the key.
 */
package net.java.dalvinix.communicator.impl.gui.main.login;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.OperationSet;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresencePermissions;
import net.java.dalvinix.communicator.service.protocol.OperationSetPresence;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.account.AccountUtils;

public class LoginUtils {

	/**
	 * Type ids stored in LoginInfoObject.id. The value 0 marks an object with no type yet, which
	 * is what the no-argument constructor sets.
	 */
	public static final int CONTACT_INVALID_OBJECT_ID = 0;
	public static final int CONTACT_NUMBER_OBJECT_ID = 1;
	public static final int CONTACT_EMAIL_OBJECT_ID = 2;
	public static final int CONTACT_DETAIL_OBJECT_ID = 3;

	/**
	 * Detail keys recognised by createContcatInfoObject and searched for by findName and
	 * findPassword. Matching uses equals, so it is case-sensitive.
	 */
	public static final String LOGIN_NAME_KEY = "Name";
	public static final String LOGIN_PASSWORD_KEY = "Password";

	/**
	 * Returns the first provider, in the iteration order of AccountUtils.getRegisteredProviders,
	 * that passes three checks: it is not hidden, it supports presence, and its server-stored
	 * contact root is not read-only. Returns null when no provider qualifies.
	 */
	public static ProtocolProviderService getDefaultAccount()
	{
		Iterator<ProtocolProviderService> providers = AccountUtils.getRegisteredProviders().iterator();
		while(providers.hasNext())
		{
			ProtocolProviderService provider = providers.next();
			if (provider.getAccountID().isHidden())
				continue;
			
			// A provider without a presence operation set falls through to the next iteration.
			OperationSet opSet = provider.getOperationSet(OperationSetPresence.class);
			if (opSet != null)
			{
				// The read-only check runs only when the provider exposes both the permissions set
				// and the persistent-presence set. If either is missing, the provider is accepted
				// as it is.
				OperationSetPersistentPresencePermissions opSetPermissions = provider.getOperationSet(OperationSetPersistentPresencePermissions.class);
				if (opSetPermissions != null)
				{
					OperationSetPersistentPresence persistentPresence = provider.getOperationSet(OperationSetPersistentPresence.class);
					if (persistentPresence != null
						&& opSetPermissions.isReadOnly(persistentPresence.getServerStoredContactListRoot()))
						continue;
				}
				
				return provider;
			}
		}
		return null;
	}
	
	/**
	 * Picks the group that new contacts for the given provider should go into. It returns the
	 * contact list root unless the provider marks its server root read-only. In that case it
	 * returns the first persistent subgroup that holds a writable group for that provider, or null
	 * if there is none. A null provider always yields the root.
	 */
	public static MetaContactGroup getDefaultMetaContactGroup(ProtocolProviderService provider)
	{
		OperationSetPersistentPresencePermissions opsetPermissions = null;
		// Stays false when the provider is null or lacks either operation set, so those cases go
		// straight to the root.
		boolean isRootReadOnly = false;
		if (provider != null)
		{
			opsetPermissions = provider.getOperationSet(OperationSetPersistentPresencePermissions.class);
		
			OperationSetPersistentPresence opsetPresence = provider.getOperationSet(OperationSetPersistentPresence.class);
		
			if ((opsetPermissions != null)
					&& (opsetPresence != null))
				isRootReadOnly = opsetPermissions.isReadOnly(opsetPresence.getServerStoredContactListRoot());
		}
		
		if (!isRootReadOnly)
			return GuiActivator.getContactListService().getRoot();
		else
		{
			
			Iterator<MetaContactGroup> groupList = GuiActivator.getContactListService().getRoot().getSubgroups();
			while(groupList.hasNext())
			{
				MetaContactGroup group = groupList.next();
				if(!group.isPersistent())
					continue;

				if ((provider != null) && (opsetPermissions != null))
				{
					// A meta group qualifies as soon as one of its protocol groups for this
					// provider is not read-only. A group with no protocol groups for the provider
					// never qualifies.
					Iterator<ContactGroup> protoGroupsIter = group.getContactGroupsForProvider(provider);
					boolean foundWritableGroup = false;
					for(;protoGroupsIter.hasNext();)
					{
						ContactGroup gr = protoGroupsIter.next();
						if (!opsetPermissions.isReadOnly(gr))
						{
							foundWritableGroup = true;
							break;
						}
					}
					if (foundWritableGroup)
						return group;
				}
				else
					return group;
			}
			
			return null;
		}
	}

	/**
	 * Replaces the first non-empty value stored under key with value and returns true. If the
	 * contact has no values for the key, value is added as a new detail and the method returns
	 * false. It also returns false when every stored value is null or empty, or when a call
	 * throws. So false does not by itself mean nothing was written.
	 */
	public static boolean updateDetail(MetaContact metaContact, String key, String value)
	{
		try {

			List<String> details = metaContact.getDetails(key);
			if (details == null || details.isEmpty() ) {
				metaContact.addDetail(key, value);
				return false;
			}
			Iterator iterator = details.iterator();
			String listValue;
			while (iterator.hasNext()) {
				listValue = (String) iterator.next();
				// Null or empty entries are skipped, so only a real value is replaced. Only the
				// first such value changes; later values stay as they are.
				if (listValue == null || listValue.isEmpty())
					continue;
				metaContact.changeDetail(key, listValue, value);
				return true;
			}

		}
		catch (Exception e)
		{
			return false;
		}

		return false;
	}

	/**
	 * Returns the first non-null, non-empty value stored under key, or null when there is none. A
	 * null list from getDetails throws inside the try and is caught, so that case also yields
	 * null.
	 */
	public static String readDetailValue(MetaContact metaContact, String key) {
		try {
			List <String> details = metaContact.getDetails(key);
			Iterator iterator = details.iterator();
			String listValue;
			while (iterator.hasNext()) {
				listValue = (String) iterator.next();
				if (listValue == null || listValue.isEmpty())
					continue;
				return listValue;
			}
		}
		catch (Exception e)
		{
			return null;
		}
		return null;
	}


	/**
	 * Mutable key/value record tagged with one of the CONTACT_*_OBJECT_ID type ids. A new instance
	 * starts with a null key, a null value and the invalid id.
	 */
	public static class LoginInfoObject {

		private int id;
		private String key;
		private String value;

		public LoginInfoObject() {
			key = null;
			value = null;
			id = CONTACT_INVALID_OBJECT_ID;
		}

		public int getId() {
			return id;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public void setValue(String value) {
			this.value = value;
		}

	}

	/**
	 * Builds a LoginInfoObject with all three fields set. It writes the private fields directly,
	 * which the enclosing class may do for its nested class.
	 */
	public static LoginInfoObject ContcatInfoObjectFactory(int id,String key,String value) {
		LoginInfoObject contcatInfoObject =  new LoginInfoObject();
		contcatInfoObject.id = id;
		contcatInfoObject.key = key;
		contcatInfoObject.value = value;
		return contcatInfoObject;

	}
	/**
	 * Creates a login detail object for the name or password key.
	 *
	 * @param key the detail key
	 * @param value the detail value
	 * @return the created object, or null if the key is neither name nor password
	 */
	public static LoginInfoObject createContcatInfoObject(String key, String value)
	{
		LoginInfoObject contcatInfoObject = null;
		// Both keys get CONTACT_DETAIL_OBJECT_ID (3), the id that findName and findPassword
		// require. For example, key "Password" gives id 3 with key "Password". Key "password"
		// matches neither constant, so the method returns null.
		if (LOGIN_NAME_KEY.equals(key)) {
			contcatInfoObject = ContcatInfoObjectFactory(CONTACT_DETAIL_OBJECT_ID, LOGIN_NAME_KEY, value);
		}
		else if (LOGIN_PASSWORD_KEY.equals(key)) {
			contcatInfoObject = ContcatInfoObjectFactory(CONTACT_DETAIL_OBJECT_ID, LOGIN_PASSWORD_KEY, value);
		}
		return contcatInfoObject;
	}

	/**
	 * Returns the first element whose id is CONTACT_DETAIL_OBJECT_ID and whose key equals
	 * LOGIN_NAME_KEY, or null if there is none. An element with that id must have a non-null key,
	 * since equals is called on it.
	 */
	public static LoginInfoObject findName(ArrayList<LoginInfoObject> contcatInfoObjects) {
		Iterator<LoginUtils.LoginInfoObject> iterator = contcatInfoObjects.iterator();

		while (iterator.hasNext()) {
			LoginInfoObject contcatInfoObject = iterator.next();
			if ((contcatInfoObject.id == LoginUtils.CONTACT_DETAIL_OBJECT_ID)
					&& (contcatInfoObject.key.equals(LoginUtils.LOGIN_NAME_KEY)))
				return contcatInfoObject;
		}
		return null;
	}
	/**
	 * Same search as findName, but for LOGIN_PASSWORD_KEY. An empty list returns null.
	 */
	public static LoginInfoObject findPassword(ArrayList<LoginInfoObject> contcatInfoObjects) {
		Iterator<LoginUtils.LoginInfoObject> iterator = contcatInfoObjects.iterator();

		while (iterator.hasNext()) {
			LoginInfoObject contcatInfoObject = iterator.next();
			if ((contcatInfoObject.id == LoginUtils.CONTACT_DETAIL_OBJECT_ID)
					&& (contcatInfoObject.key.equals(LoginUtils.LOGIN_PASSWORD_KEY)))
				return contcatInfoObject;
		}
		return null;
	}
}
