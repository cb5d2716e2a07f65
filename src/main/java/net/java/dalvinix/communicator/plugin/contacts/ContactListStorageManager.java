/*
 * Loads a tree of contact groups from an XML file in private persistent storage, keeps it in
 * memory as a list of top-level ContactGroupImpl trees, and writes that list back. The single
 * instance is made by getInstance; its constructor restores and parses the file, or seeds it with
 * default groups, then builds the group records. While building them it makes sure the root group
 * has the own, shared and cloud subgroups, and it points the service's references at the parsed
 * objects. The add, modify and remove methods walk every tree recursively and match groups by
 * equals against a parent link, keeping the service's dial tables in step for contacts.
 * writeContactList builds a new DOM from the in-memory list and stores it inside the fail-safe
 * transaction; node creation and parsing both work on the shared contactListDocument field.
 */
package net.java.dalvinix.communicator.plugin.contacts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jitsi.service.fileaccess.FailSafeTransaction;
import org.jitsi.service.fileaccess.FileAccessService;
import net.java.dalvinix.communicator.util.Logger;
import org.jitsi.util.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContactListStorageManager {

	private Logger logger = Logger.getLogger(ContactListStorageManager.class);
	/**
	 * The one shared instance, created by the first getInstance call.
	 */
	private static ContactListStorageManager storageManager = null;
	/**
	 * Taken from the activator once, when the instance is built; if it is null, readContactList
	 * does nothing and the document stays null.
	 */
	private FileAccessService fileAccessService = ContactListActivator.getFileAccessService();
	private ContactListServiceImpl contactListService;
	private File contactListFile = null;
	private FailSafeTransaction contactListTrans = null;
	/**
	 * Current DOM: parsing reads it, the node factories create elements in it, and
	 * writeContactList replaces it with a fresh one before storing.
	 */
	private Document contactListDocument = null;
	/**
	 * Cached top-level groups, filled once by getGroupRecords; every add, modify and remove method
	 * edits the trees in this list in place.
	 */
	private List<ContactGroupImpl> groupList = null;
	
	/**
	 * The first call creates the instance with its argument; later calls return that same instance
	 * and ignore the service passed in.
	 */
	public static ContactListStorageManager getInstance(ContactListServiceImpl service) {
		if (storageManager == null) {
			storageManager = new ContactListStorageManager(service);
		}
		return storageManager;
	}
	
	/**
	 * The service must be set before readContactList, because seeding a new file reads its default
	 * groups. readContactList must run before getGroupRecords, which parses the document it loads.
	 */
	private ContactListStorageManager(ContactListServiceImpl service) {
		contactListService = service;
		readContactList();
		getGroupRecords();
	}
	
	/**
	 * Works in three steps, each in its own try block: get or create the file, restore it through
	 * the transaction, then parse it or seed it. A failure in one step is logged and the next
	 * still runs.
	 */
	private void readContactList() {
		if (fileAccessService  != null)
		{
			try {
				contactListFile = fileAccessService.getPrivatePersistentFile(
						"contacts.xml");
				// Only a missing file that cannot be created raises the IOException; the catch
				// below logs it and the method carries on.
				if (!contactListFile.exists() && !contactListFile.createNewFile()) {
					throw new IOException("Failed to create file" + contactListFile.getAbsolutePath());
				}
			} 
			catch (Exception ex) 
			{
				logger.error("Failed to get a reference to the contact list file:" +
						"contacts.xml" + ". error was:" + ex.getMessage());
			}
			
			try
			{	
				// restoreFile is asked to bring back the last committed contents if an earlier
				// write through this transaction was left unfinished, before the file is read.
				contactListTrans = fileAccessService.createFailSafeTransaction(contactListFile);
				contactListTrans.restoreFile();
			}
			catch (Exception e)
			{
				logger.error("some error occured : ", e);
			}
			
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// The contact list never contains a DOCTYPE, so refuse one.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// feature not supported by this parser
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				
				/**
				 * An empty file starts a fresh document.
				 */
				if (contactListFile.length() == 0) {
					contactListDocument = builder.newDocument();
					initVirginDocument(contactListDocument);
					
					// Writing the seeded document at once leaves a non-empty file, so the next
					// start parses it instead of seeding again.
					storeContactList0();
				} 
				else {
					try {
						contactListDocument = builder.parse(contactListFile);
					} 
					catch (Throwable ex) {
						// A file that cannot be parsed is deleted and recreated, and replaced by a
						// freshly seeded document, so its earlier contents are lost.
						logger.error("Error parsing configuration file", ex);
						contactListFile.delete();
						contactListFile.createNewFile();
						contactListDocument = builder.newDocument();
						initVirginDocument(contactListDocument);
						
						storeContactList0();
					}
				}
			} catch (Exception e) {
				logger.error("some error occured : ", e);
			}
		}
	}
	
	/**
	 * Builds the default content: a motphone root element holding one group element for the
	 * service's root group, with the own, shared and cloud group nodes nested inside that root's
	 * subGroups element. The nodes are created in contactListDocument, so doc must be that field.
	 */
	private void initVirginDocument(Document doc) {
		Element root = doc.createElement("motphone");
		doc.appendChild(root);
		
		Element rootGroup = createContactGroupNode(contactListService.getRoot());
		root.appendChild(rootGroup);
		
		/**
		 * Add member contactgroup's
		 */
		Element ownGroup = createContactGroupNode(contactListService.getOwnGroup());
		Element sharedGroup = createContactGroupNode(contactListService.getSharedGroup());
		Element cloudGroup = createContactGroupNode(contactListService.getCloudGroup());
		
		// Looks for the subGroups element that createContactGroupNode put under the root group
		// node, and stops after the first one.
		NodeList nodes = rootGroup.getChildNodes();
		int len = nodes.getLength();
		for(int i=0 ; i < len ; i++){
			Node node2 = nodes.item(i);
			if (node2.getNodeName().equals("subGroups")) {
				
				node2.appendChild(ownGroup);
				node2.appendChild(sharedGroup);
				node2.appendChild(cloudGroup);
				break;
			}
		}
	}
	
	/**
	 * This method acts like a factory producer for contactgroup nodes.
	 *
	 * @param group The specified contactgroup to create a node for.
	 *
	 * @return a newly created node for the specified contactgroup.
	 */
	private Element createContactGroupNode(ContactGroupImpl group)
	{
		// Recursive: a group element holds a childContacts element with one contact element per
		// contact, then a subGroups element with one group element per subgroup. A root with two
		// subgroups of one contact each gives group, childContacts, subGroups, then two groups
		// that each hold one contact.
		Element groupElement = contactListDocument.createElement(
			"group");
		
		/* Name */
		groupElement.setAttribute(
				"name", group.getGroupName());
		
		groupElement.setAttribute("uid", group.getMetaUID());
		
		/* Child Contacts */
		Element childContactsElement = contactListDocument.createElement(
				"childContacts");
		groupElement.appendChild(childContactsElement);
		
		// Contacts are written before subgroups; parseToGroupRecord finds both by element name, so
		// this order does not matter when reading.
		ContactImpl[] childContacts = group.getContactList();
		logger.info("create group node[" + group.getGroupName()
				+ "] contacts= " + childContacts.length);
		for (ContactImpl contact:childContacts) {
			Element contactEl = createMetaContactNode(contact);
			
			childContactsElement.appendChild(contactEl);
		}

		/* Subgroups */
		Element subgroupsElement = contactListDocument.createElement(
				"subGroups");
		groupElement.appendChild(subgroupsElement);

		ContactGroupImpl[] subGroups = group.getSubgroupList();
		for (ContactGroupImpl subgroup : subGroups) {
			Element subgroupEl = createContactGroupNode(subgroup);
			
			subgroupsElement.appendChild(subgroupEl);
		}
		
		return groupElement;
	}
	
   
	/**
	 * Creates an element representing <tt>metaContact</tt> with its display
	 * name, kana, telephone numbers, dial settings, fax number and note.
	 *
	 * @param   metaContact the <tt>ContactImpl</tt> to make and xml
	 * representation for.
	 * @return  an xml Element representing the <tt>metaContact</tt> node.
	 */
	private Element createMetaContactNode(ContactImpl metaContact){
		// dispName is always written; kana is written only when it is non-null.
		Element metaContactElement = contactListDocument.createElement("contact");
		
		metaContactElement.setAttribute("uid", metaContact.getMetaUID());
		
		/* DispName */
		Element displayNameNode = contactListDocument.createElement(
				"dispName");
		displayNameNode.appendChild( contactListDocument.createTextNode(
				metaContact.getDisplayName()));
		metaContactElement.appendChild(displayNameNode);

		if (metaContact.getKana() != null) {
			Element kanaNode = contactListDocument.createElement(
					"kana");
			kanaNode.appendChild( contactListDocument.createTextNode(
					metaContact.getKana()));
			metaContactElement.appendChild(kanaNode);
		}
		
		int telNumCount = metaContact.getTelNumCount();
		for (int i=0; i < telNumCount; i++) {
			Element telNumNode = contactListDocument.createElement(
					"telNum");
			// Each number's id is its position, 0 to count minus 1, and type is written as a
			// number; parseToContactRecord reads both back with Integer.valueOf.
			telNumNode.setAttribute("id", String.valueOf(i));
			telNumNode.setAttribute("type", 
					String.valueOf(metaContact.getTelType(i)));
			telNumNode.setAttribute("number", 
					metaContact.getTelNumber(i));
			metaContactElement.appendChild(telNumNode);
		}
		
		/* Pref Num */
		Element prefNumIdNode = contactListDocument.createElement(
				"prefNumId");
		// On reading, prefNumId has no branch of its own and reaches the contact through the
		// generic setData call, by element name.
		prefNumIdNode.appendChild(contactListDocument.createTextNode(
				String.valueOf(metaContact.getPrefNumId())));
		metaContactElement.appendChild(prefNumIdNode);
		
		/* Shortcut Dial */
		Element shortcutDialNode = contactListDocument.createElement(
				"shortcutDial");
		shortcutDialNode.appendChild(contactListDocument.createTextNode(
				metaContact.getShortcutDial()));
		metaContactElement.appendChild(shortcutDialNode);

		/* One Touch Dial */
		Element oneTouchDialNode = contactListDocument.createElement(
				"oneTouchDial");
		oneTouchDialNode.appendChild(contactListDocument.createTextNode(
				metaContact.getOneTouchDial()));
		metaContactElement.appendChild(oneTouchDialNode);

		/* Fax Num */
		Element faxNumNode = contactListDocument.createElement(
				"faxNumber");
		faxNumNode.appendChild(contactListDocument.createTextNode(
				metaContact.getFaxNum()));
		metaContactElement.appendChild(faxNumNode);

		/* Note */
		Element noteNode = contactListDocument.createElement(
				"note");
		noteNode.appendChild(contactListDocument.createTextNode(
				metaContact.getNote()));
		metaContactElement.appendChild(noteNode);
		
		return metaContactElement;
	}

	/**
	 * Opens the transaction, overwrites the whole file with the indented XML of
	 * contactListDocument, then commits. An IllegalStateException from the transaction is only
	 * logged and the write still goes on. An IOException from the stream goes to the caller.
	 */
	private void storeContactList0() throws IOException {
		try
		{
			contactListTrans.beginTransaction();
		} 
		catch (IllegalStateException e)
		{
			logger.error("the contactlist file is missing", e);
		}
			
		OutputStream stream = new FileOutputStream(contactListFile);
		try {
			XMLUtils.indentedWriteXML(contactListDocument, stream);
		} finally {
			// The stream is closed even when writing fails; the commit happens only after writing
			// succeeds.
			stream.close();
		}
		
		try
		{
			contactListTrans.commit();
		} 
		catch (IllegalStateException e)
		{
			logger.error("the contactlist file is missing", e);
		}
	}

	/**
	 * The first call parses the document; later calls return the same list object, so edits made
	 * through it are seen by every holder.
	 */
	public List<ContactGroupImpl> getGroupRecords() {
		if (groupList == null) {
			groupList = parseToRecords();
		}
		return groupList;
	}

	/**
	 * Collects one record for each valid group child of every motphone element. It then rebinds
	 * the service's root and special groups to the parsed objects, and fills in any that are
	 * missing.
	 */
	private ArrayList<ContactGroupImpl> parseToRecords()
	{
		Document doc = contactListDocument;
		
		ArrayList<ContactGroupImpl> groupList = new ArrayList<ContactGroupImpl>();
		
		NodeList nodes = null;
		int len = 0;
		// The document is null when the file service is missing or reading failed; the loop then
		// runs zero times and only the default root is added below.
		if (doc != null) {
			nodes= doc.getElementsByTagName("motphone");
			len = nodes.getLength();
		}
		logger.info("read document: " +
				(doc == null ? "NULL" : doc.getDocumentURI() + "(node= " + len + ")") );
		for(int i=0; i < len; i++){
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			NodeList childNodes = node.getChildNodes();
			int c_len = childNodes.getLength();

			for (int j=0; j < c_len; j++) {
				Node child = childNodes.item(j);

				if (child.getNodeType() != Node.ELEMENT_NODE || 
						!child.getNodeName().equals("group"))
				{
					continue;
				}
				
				ContactGroupImpl group = parseToGroupRecord(child, null);
				if (group != null)
					groupList.add(group);
			}
		}
		
		// Finds the parsed group whose uid matches the service's current root and makes the
		// service use it and its own, shared and cloud subgroups, so the service and this list
		// share the same objects.
		for(ContactGroupImpl group: groupList){
			if (group.getMetaUID().equals(contactListService.getRoot().getMetaUID()))
			{
				contactListService.setRoot(group);
				ContactGroupImpl[] subGroups = group.getSubgroupList();
				logger.error("... group[" + group.getGroupName()
						+ "] subgroups= " + subGroups.length);
				for (ContactGroupImpl subgroup : subGroups) {
					if (subgroup.getMetaUID().equals("ownGroup"))
						contactListService.setOwnGroup(subgroup);
					else if (subgroup.getMetaUID().equals("sharedGroup"))
						contactListService.setSharedGroup(subgroup);
					else if (subgroup.getMetaUID().equals("cloudGroup"))
						contactListService.setCloudGroup(subgroup);					
				}
				break;
			}
		}

		// Second pass, matching the literal RootContactGroup uid. If the file holds a root with
		// only ownGroup, hasShared and hasCloud stay false, so the service's shared and cloud
		// groups are added to that parsed root.
		boolean hasRoot = false, hasOwn = false, hasShared = false, hasCloud = false;
		ContactGroupImpl root = null;
		for (ContactGroupImpl group : groupList) {
			if (group.getMetaUID().equals("RootContactGroup")) {
				hasRoot = true;
				root = group;
				
				for (ContactGroupImpl subGroup : group.getSubgroupList()) {
					if (subGroup.getMetaUID().equals("ownGroup")) {
						hasOwn = true;
					} else if (subGroup.getMetaUID().equals("sharedGroup")) {
						hasShared = true;
					} else if (subGroup.getMetaUID().equals("cloudGroup")) {
						hasCloud = true;
					}
				}
			}
		}
		
		if (!hasRoot || !hasOwn || !hasShared || !hasCloud) {
			if (!hasRoot) {
				// With no parsed root, the service's own root object is used, and the missing
				// special groups are attached to it.
				root = contactListService.getRoot();
			}
			
			if (!hasOwn) {
				root.addSubGroup(contactListService.getOwnGroup());
			}
			if (!hasShared) {
				root.addSubGroup(contactListService.getSharedGroup());
			}
			if (!hasCloud) {
				root.addSubGroup(contactListService.getCloudGroup());
			}
			
			// Removing before adding puts the root last in the list and keeps it from appearing
			// twice.
			if (groupList.contains(root)) {
				groupList.remove(root);
			}
			groupList.add(root);
		}
		
		return groupList;
	}

	/**
	 * Returns null when the name or uid attribute is missing or empty, which drops that group and
	 * its whole subtree. Otherwise it builds the group from its subGroups and childContacts
	 * elements.
	 */
	private ContactGroupImpl parseToGroupRecord(Node node, ContactGroupImpl parent)
	{
		NamedNodeMap attrs = node.getAttributes();
		Node attr = null;
		String name = null, uid = null;
		
		if ((attr = attrs.getNamedItem("name")) != null) {
			name = attr.getNodeValue();
		}
		if ((attr = attrs.getNamedItem("uid")) != null) {
			uid = attr.getNodeValue();
		}
		
		if (name == null  || name.length() == 0 
				|| uid == null || uid.length() == 0) {
			return null;
		}
		
		ContactGroupImpl group = new ContactGroupImpl(name, uid);

		NodeList childNodes = node.getChildNodes();
		int len = childNodes.getLength();
		logger.info("parse group node[" + group.getGroupName() + "]");
		for (int i=0; i < len; i++) {
			Node child = childNodes.item(i);
			
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			
			if (child.getNodeName().equals("subGroups")) {
				NodeList subGroups = child.getChildNodes();
				int g_len = subGroups.getLength();
				
				int added = 0;
				// Only group elements that parse to a record are added and counted; invalid ones
				// are skipped.
				for (int j = 0; j < g_len; j++) {
					Node subGroupNode = subGroups.item(j);

					if (subGroupNode.getNodeType() == Node.ELEMENT_NODE
							&& subGroupNode.getNodeName().equals(
							"group")) {
						ContactGroupImpl subGroup = 
							parseToGroupRecord(subGroupNode, group);
						if (subGroup != null) {
							logger.info("....[" + group.getGroupName()
									+ "] subGroup: " + subGroup.getGroupName());
							group.addSubGroup(subGroup);
							added++;
						}
					}
				}
				logger.info("....[" + group.getGroupName() + "] subGroup: " 
						+ added);
			}
			else if (child.getNodeName().equals("childContacts")) {
				NodeList contacts = child.getChildNodes();
				int c_len = contacts.getLength();
				
				int added = 0;
				for (int j = 0; j < c_len; j++) {
					Node contactNode = contacts.item(j);

					if (contactNode.getNodeType() == Node.ELEMENT_NODE
							&& contactNode.getNodeName().equals(
							"contact")) {
						ContactImpl contact = 
							parseToContactRecord(contactNode, group);
						if (contact != null) {
							group.addChildContact(contact);
							// Each contact read from the file is registered in the service's dial
							// tables as it is loaded.
							contactListService.addToDialTbls(contact);
							added++;
						}
					}
				}
				logger.info("....[" + group.getGroupName() + "] contact: " 
						+ added);
			} 
		} // for
		
		return group;
	}
	
	/**
	 * Parses <tt>node</tt> into a <tt>ContactImpl</tt> instance.
	 *
	 * @param   node a contact <tt>node</tt> to parse.
	 * @param   group the <tt>ContactGroupImpl</tt> that the contact
	 * belongs to.
	 *
	 * @return  the contact created from the specified Xml <tt>node</tt>,
	 *          or null if the node has no uid.
	 */
	private ContactImpl parseToContactRecord(Node node, ContactGroupImpl group)
    {
		NamedNodeMap attrs = node.getAttributes();
		Node attr = null;
		String uid = null;
		
		if ((attr = attrs.getNamedItem("uid")) != null) {
			uid = attr.getNodeValue();
		}
		if (uid == null || uid.length() == 0) {
			return null;
		}
		
		ContactImpl contact = new ContactImpl(uid);
		
		// Every element child becomes data on the contact, keyed by its element name; telNum and
		// shortcutDial get special handling.
		NodeList childNodes = node.getChildNodes();
		int len = childNodes.getLength();
		for (int i=0; i < len; i++) {
			Node child = childNodes.item(i);
			
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			
			String name = child.getNodeName();
			// Text content of the element; telNum ignores it and reads its attributes instead.
			String val = child.getTextContent();
			if (name.equals("telNum")) {
				String id = null, type = null, telnum = null;

				attrs = child.getAttributes();
				if ((attr = attrs.getNamedItem("id")) != null) {
					id = attr.getNodeValue();
				}
				if ((attr = attrs.getNamedItem("type")) != null){
					type = attr.getNodeValue();
				}
				if ((attr = attrs.getNamedItem("number")) != null) {
					telnum = attr.getNodeValue();
				}
				
				// A telNum with any attribute missing or empty is skipped; id and type must be
				// decimal integers for Integer.valueOf.
				if (id == null || id.length() == 0 
						|| type == null || type.length() == 0
						|| telnum == null || telnum.length() == 0) {
					continue;
				}
				
				contact.addTelNum(Integer.valueOf(id),
							Integer.valueOf(type), telnum);
			} // telNum
			else if (name.equals("shortcutDial"))
			{
				// A one-character shortcut dial is padded with a leading zero, so 7 becomes 07;
				// two-character values are stored unchanged.
				if (val != null & val.length()==1)
					val = "0"+val;
				contact.setData(name, val);
			}
			else
			{
				// Every other element, such as dispName, kana, prefNumId, oneTouchDial, faxNumber
				// and note, is handed to setData under its element name.
				contact.setData(name, val);
			}
		}
		
		int prefNo = contact.getPrefNumId();
		// Keeps the preferred number inside the parsed list: prefNumId 3 with only two numbers
		// becomes 0.
		prefNo = (prefNo < contact.getTelNumCount()) ? prefNo : 0;
		contact.setPrefNumId(prefNo);
		
		// The add, modify and remove methods match this parent link, by equals, to find the
		// contact's group.
		contact.setParentMetaContactGroup(group);

		return contact;
    }
	
	/**
	 * Searches the trees in list order and stops at the first one where the contact's parent is
	 * found; if no group matches, nothing is added.
	 */
	public void addContact(ContactImpl contact) {
		for (ContactGroupImpl group : groupList) {
			if (addContact(contact, group)) {
				break;
			}
		}
	}
	
	private boolean addContact(ContactImpl contact, ContactGroupImpl searchGroup) {
		// Depth-first search: the group itself is checked before its subgroups, and the first
		// match also registers the contact in the dial tables.
		if (searchGroup.equals(contact.getParentMetaContactGroup())) {
			searchGroup.addChildContact(contact);
			contactListService.addToDialTbls(contact);
			
			return true;
		}
		
		ContactGroupImpl[] subGroups = searchGroup.getSubgroupList();
		for (ContactGroupImpl subgroup : subGroups) {
			if ( addContact(contact, subgroup) ) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Visits every group in every tree, with no early stop. Old is removed from its parent and
	 * contact is added to its own parent, each with a dial-table update. If old is null, this
	 * works as an add.
	 */
	public void modifyContact(ContactImpl contact, ContactImpl old) {
		for (ContactGroupImpl group : groupList) {
			modifyContact(contact, old, group);
		}
	}
	
	private void modifyContact(ContactImpl contact, ContactImpl old, ContactGroupImpl searchGroup) {
		if (old != null && 
		    searchGroup.equals(old.getParentMetaContactGroup())) 
		{
			searchGroup.removeChildContact(old);
			contactListService.removeFromDialTbls(old);
		}
		
		// When old and contact share a parent, old is removed first and contact is then added to
		// that same group.
		if (searchGroup.equals(contact.getParentMetaContactGroup())) {
			searchGroup.addChildContact(contact);
			contactListService.addToDialTbls(contact);
		}
		
		ContactGroupImpl[] subGroups = searchGroup.getSubgroupList();
		for (ContactGroupImpl subgroup : subGroups) {
			modifyContact(contact, old, subgroup);
		}
	}
	
	/**
	 * Removes the contact from every group equal to its parent, in all trees, and drops it from
	 * the dial tables at each match.
	 */
	public void removeContact(ContactImpl contact) {
		for (ContactGroupImpl group : groupList) {
			removeContact(contact, group);
		}
	}
	
	/**
	 * Rebuilds each tree without the listed contacts and groups, then swaps the new trees into the
	 * list and repoints the service at the rebuilt special groups.
	 */
	public void removeContactsAndGroups(Set<String> delContactIds, Set<String> delGroupIds) {
		List<ContactGroupImpl> newList = new ArrayList<ContactGroupImpl>();
		for (ContactGroupImpl group : groupList) {
			ContactGroupImpl restGroup = getRestGroup(group, delContactIds, delGroupIds);
			if (restGroup != null) {
				newList.add(restGroup);
			}
		}
		// Clear and addAll, rather than a new assignment, keep the list object that
		// getGroupRecords handed out and fill it with the new trees.
		groupList.clear();
		groupList.addAll(newList);
		
		/**
		 * reset group instance in contactlist service.
		 */
		ContactGroupImpl rootGroup = newList.get(0);
		// The first remaining tree is taken as the root. getRestGroup never drops the root or the
		// special groups, so these are new copies and the service must be pointed at them.
		contactListService.setRoot(rootGroup);
		ContactGroupImpl[] subGroups = rootGroup.getSubgroupList();
		for (ContactGroupImpl group : subGroups) {
			if (group.getMetaUID().equals("ownGroup")) {
				contactListService.setOwnGroup(group);
			} else if (group.getMetaUID().equals("sharedGroup")) {
				contactListService.setSharedGroup(group);
			} else if (group.getMetaUID().equals("cloudGroup")) {
				contactListService.setCloudGroup(group);
			}
		}
	}
	
	/**
	 * Returns a new group with the same name and uid, its surviving contacts and rebuilt
	 * subgroups, or null if the group is deleted. The root and the three special groups are kept
	 * even when their uid is listed. For example, deleting g1 with two contacts under ownGroup
	 * removes both contacts from the dial tables, and the copy of ownGroup has no g1.
	 */
	private ContactGroupImpl getRestGroup(ContactGroupImpl group, 
			Set<String> delContactIds, Set<String> delGroupIds) {
		String groupId = group.getMetaUID();
		if (!contactListService.getRoot().equals(group)
				&& !contactListService.getOwnGroup().equals(group)
				&& !contactListService.getSharedGroup().equals(group)
				&& !contactListService.getCloudGroup().equals(group)) {
			
			if (delGroupIds.contains(groupId)) {
				removeGroupFromDialTbls(group);
				return null;
			}
		}
		
		// The group objects are new, but the contacts kept are the same instances, added to the
		// new group.
		ContactGroupImpl restGroup = new ContactGroupImpl(group.getGroupName(), groupId);
		for (ContactImpl contact : group.getContactList()) {
			if (!delContactIds.contains(contact.getMetaUID())) {
				restGroup.addChildContact(contact);
			} else {
				contactListService.removeFromDialTbls(contact);
			}
		}
		
		for (ContactGroupImpl subGroup : group.getSubgroupList()) {
			ContactGroupImpl restSubGroup = 
				getRestGroup(subGroup, delContactIds, delGroupIds);
			if (restSubGroup != null) {
				restGroup.addSubGroup(restSubGroup);
			}
		}
		
		return restGroup;
	}
	
	/**
	 * Removes every contact in the group and in all of its nested subgroups from the dial tables.
	 */
	private void removeGroupFromDialTbls(ContactGroupImpl group) {
		for (ContactImpl contact : group.getContactList()) {
			contactListService.removeFromDialTbls(contact);
		}
		for (ContactGroupImpl subGroup : group.getSubgroupList()) {
			removeGroupFromDialTbls(subGroup);
		}
	}
	
	private void removeContact(ContactImpl contact, ContactGroupImpl searchGroup) {
		if (searchGroup.equals(contact.getParentMetaContactGroup())) {
			searchGroup.removeChildContact(contact);
			contactListService.removeFromDialTbls(contact);
		}
		
		ContactGroupImpl[] subGroups = searchGroup.getSubgroupList();
		for (ContactGroupImpl subgroup : subGroups) {
			removeContact(contact, subgroup);
		}
	}
	
	/**
	 * Same first-match search as addContact, keyed on the group's parent link; dial tables are not
	 * touched.
	 */
	public void addContactGroup(ContactGroupImpl group) {
		for (ContactGroupImpl searchGroup : groupList) {
			if (addContactGroup(group, searchGroup)) {
				break;
			}
		}
	}
	
	private boolean addContactGroup(ContactGroupImpl group, ContactGroupImpl searchGroup) {
		if (searchGroup.equals(group.getParentMetaContactGroup())) {
			searchGroup.addSubGroup(group);
			
			return true;
		}
		
		ContactGroupImpl[] subGroups = searchGroup.getSubgroupList();
		for (ContactGroupImpl subgroup : subGroups) {
			if (addContactGroup(group, subgroup)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Visits every group: old is detached from its parent, then group is attached to its own
	 * parent.
	 */
	public void modifyContactGroup(ContactGroupImpl group, ContactGroupImpl old) {
		for (ContactGroupImpl searchGroup : groupList) {
			modifyContactGroup(group, old, searchGroup);
		}
	}
	
	private void modifyContactGroup(ContactGroupImpl group, 
			ContactGroupImpl old, ContactGroupImpl searchGroup) {
		if (old != null && searchGroup.equals(old.getParentMetaContactGroup())) {
			searchGroup.removeSubGroup(old);
		}
		
		if (searchGroup.equals(group.getParentMetaContactGroup())) {
			searchGroup.addSubGroup(group);
		}
		
		ContactGroupImpl[] subGroups = searchGroup.getSubgroupList();
		for (ContactGroupImpl subgroup : subGroups) {
			modifyContactGroup(group, old, subgroup);
		}
	}
	
	/**
	 * Detaches the group from every group equal to its parent, in all trees.
	 */
	public void removeContactGroup(ContactGroupImpl group) {
		for (ContactGroupImpl searchGroup : groupList) {
			removeContactGroup(group, searchGroup);
		}
	}
	
	private void removeContactGroup(ContactGroupImpl group, ContactGroupImpl searchGroup) {
		if (searchGroup.equals(group.getParentMetaContactGroup())) {
			searchGroup.removeSubGroup(group);
		}
		
		ContactGroupImpl[] subGroups = searchGroup.getSubgroupList();
		for (ContactGroupImpl subgroup : subGroups) {
			removeContactGroup(group, subgroup);
		}
	}

	/**
	 * Replaces the document with a new motphone element holding one group element per top-level
	 * tree, then stores it. Exceptions from making the builder or from storing are caught here and
	 * not passed on to the caller.
	 */
	public void writeContactList() {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			contactListDocument = builder.newDocument();
		} catch (Exception e) {
			// do nothing
		}

		Element root = contactListDocument.createElement("motphone");
		contactListDocument.appendChild(root);
		
		for (ContactGroupImpl group : groupList) {
			Element el = createContactGroupNode(group);
			root.appendChild(el);
		}

		try {
			storeContactList0();
		} catch (Exception e) {
			// do nothing
		}
	}
}
