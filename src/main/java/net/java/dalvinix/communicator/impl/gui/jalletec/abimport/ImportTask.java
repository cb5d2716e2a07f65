/*
 * Runs one address-book import and shows its progress. Contacts come from one of four paths: a web
 * XML document, CSV cards held by the wizard, JSON lines printed by an external program, or a
 * contact source query. Every contact goes through addContact, which checks ImportedContactsHashes
 * for duplicates and updates the counters label. When the chosen path ends, importFinished passes
 * the accepted cards to CABS.waitAddAll. pageShowing must run before pageShown, because it loads
 * the service and XML that pageShown and the import methods read.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.abimport;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecAddContactDialog;
import net.java.dalvinix.communicator.impl.gui.jalletec.vcard.ContactItem;
import net.java.dalvinix.communicator.impl.gui.jalletec.vcard.WiphoneVCard;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.ContactQuery;
import net.java.dalvinix.communicator.service.contactsource.ContactQueryListener;
import net.java.dalvinix.communicator.service.contactsource.ContactQueryStatusEvent;
import net.java.dalvinix.communicator.service.contactsource.ContactReceivedEvent;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.ExtendedContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.GenericSourceContact;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.gui.WizardPage;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.Base64;
import net.java.dalvinix.communicator.util.ImageUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;
import net.java.dalvinix.communicator.util.xml.XMLUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import jalletec.CABS;

/**
 * Import task page of the Address Book Import wizard.
 * 
 */
public class ImportTask
    extends TransparentPanel
    implements WizardPage, ContactQueryListener
{
	
    /**
     * The identifier of the contact list import wizard page.
     */
    public static final String IDENTIFIER = "IMPORT_TASK_PANEL";

    /**
     * The logger for this class.
     */
    private final Logger logger = Logger.getLogger(ImportTask.class.getName());

    /**
     * The GUI Metacontact list import wizard container.
     */
    private AddressBookImportWizard wizard;

    /**
     * The resource service.
     */
    private ResourceManagementService res_
            = GuiActivator.getResources();

    /**
     * Selected contact source, set in pageShowing. It is queried only when no other import path is
     * chosen.
     */
    private ContactSourceService service;
    /**
     * Counter label that addContact rewrites after each contact.
     */
    private JLabel show = new JLabel("");
    /**
     * Status line that importFinished sets, first to the sync message and then to the end message.
     */
    private JLabel result = new JLabel("");
    
    private JLabel title = new JLabel();
    
    /**
     * Set by stopQuery. The loop over query results stops once it is true, and the next
     * contactReceived call detaches the listener.
     */
    boolean cancelQuery = false;
    
    private ContactQuery query;
    
    JalletecAddContactDialog addcontact = new JalletecAddContactDialog(GuiActivator.getUIService().getMainFrame());
    
	JLabel bar = new JLabel(
    		new ImageIcon(res_.getImageInBytes("jalletec.wizard.progressbar")));

	String contattiimportati_ = res_.getI18NString("jalletec.wizard.contactsimported");
	String contattiduplicati_ = res_.getI18NString("jalletec.wizard.recordduplicati");
	String contattiscartati_ = res_.getI18NString("jalletec.wizard.recordscartati");

	

    /**
     * Web address book taken from the wizard in pageShowing. When it is null, the web import
     * finishes without adding anything.
     */
    Document xml;
    
    JSONArray jsoncontacts = null;
    
    int contactsAdded = 0;
    int contactsBlocked = 0;
    int contactsRejected = 0;
    /**
     * contactsCounter counts every card passed to addContact. contactsAdded, contactsBlocked and
     * contactsRejected split that total, so each card adds one to exactly one of them.
     */
    int contactsCounter = 0;
    
    /**
     * Cards accepted during this run. importFinished hands a copy to CABS and then clears the
     * list.
     */
    ArrayList<WiphoneVCard> contacts = new ArrayList<WiphoneVCard>();
    
    /**
     * Creates an instance of <tt>ImportTask</tt>.
     * 
     * @param w the Metacontact list import wizard container
     */
    public ImportTask(AddressBookImportWizard w)
    {
        // Set a border layout to the contact list panel.
        super(new BorderLayout(0, 10));
        
        // The wizard is kept for reading the import choice and its inputs, and for enabling the
        // Finish and Cancel buttons at the end.
        wizard = w;
        
        TransparentPanel container = new TransparentPanel(new BorderLayout());
        container.add(title, BorderLayout.NORTH);
        
        // Progress bar and the import counters.
        TransparentPanel r = new TransparentPanel(new GridLayout(2, 1, 10, 10));
              
        // Makes the animated progress image's label transparent. importFinished later removes the
        // image to show that work has stopped.
        bar.setOpaque(false);

        r.add(bar);
        show.setPreferredSize(new Dimension(40, 10));
        show.setHorizontalAlignment(JLabel.CENTER);
        show.setText(contattiimportati_);
		r.add(show);
		
		container.add(r, BorderLayout.CENTER);
		container.add(result, BorderLayout.SOUTH);
		
		this.add(container,BorderLayout.CENTER);		
    }

    
    /**
     * Wraps a source-contact result as a card so that every import path shares the checks in
     * addContact(WiphoneVCard).
     */
    private void addContact(SourceContact sourceContact)
    {
    	WiphoneVCard card = new WiphoneVCard(sourceContact);
    	addContact(card);
    }
    /**
     * A card whose hash is already recorded counts as a duplicate. A new card with no contact
     * entries counts as rejected. Any other card has its hash recorded and is queued. For example,
     * three cards, one duplicate and one empty, give "imported 1/3" plus one line for duplicates
     * and one line for rejected.
     */
    private void addContact(WiphoneVCard card)
    {
    	contactsCounter++;
    	String hash = card.getHash();
    	// A null hash is never counted as a duplicate, so such a card is only checked for
    	// emptiness.
    	if(hash != null && ImportedContactsHashes.Contains(hash))
    	{
    		contactsBlocked++;
    	}
    	else
    	{
    		if(card.getContacts().isEmpty())
    		{
    			contactsRejected++;
    			
    		}
    		else
    		{
    			// The hash is only added to the in-memory set here. It is written to the file only
    			// when saveImportedContacts is called.
    			ImportedContactsHashes.Add(hash);
    			
    	        contacts.add(card);
    	        contactsAdded++;
    		}
    	}
        // The label uses HTML so that the duplicate and rejected counts can be placed on their own
        // lines.
        String txt = "<html>" + contattiimportati_ + " " + (contactsAdded) + "/" + contactsCounter;
        
        if(contactsBlocked > 0)
        	txt += "<br>" + this.contattiduplicati_ + ": " + contactsBlocked;
        if(contactsRejected > 0)
        	txt += "<br>" + this.contattiscartati_ + ": " + contactsRejected;
        
        txt += "</html>";
        show.setText(txt);
    	
    }
    /**
     * Notifies the wizard that a contact from the source has been received. We
     * receive the contact in the form of <tt>SourceContact</tt>.
     * 
     * @param event the <tt>ContactReceivedEvent</tt> that notified us
     */
    public void contactReceived(ContactReceivedEvent event)
    {
        // Called by the query after pageShown has registered this listener. Contacts that arrive
        // later than the first results go through the same duplicate checks.
        SourceContact sourceContact = event.getContact();
        
        addContact(sourceContact);
        
        // After a stop request, the listener is detached, but only after the current contact has
        // been counted.
        if(cancelQuery && query != null)
        	query.removeContactQueryListener(this);
    }
    
    /**
     * Runs on whichever thread performed the import. The list is copied before being handed to
     * CABS, so clearing contacts afterwards cannot affect the copy being added.
     */
    private void importFinished()
    {
		ArrayList<WiphoneVCard> thecontacts = new ArrayList<WiphoneVCard>(contacts);
		
        result.setText(res_.getI18NString("jalletec.wizard.sincronizzazione"));
		
		// waitAddAll is called before the buttons are re-enabled, so Finish becomes available only
		// after this call returns.
		CABS.getInstance().waitAddAll(thecontacts);
		  
		contacts.clear();
        
	    result.setText(res_.getI18NString("jalletec.wizard.fineimport"));
	    this.wizard.setNextFinishButtonEnabled(true);
	    this.wizard.setCancelButtonEnabled(false);
	    bar.setIcon(null);
    }
    
    /**
     * Notifies the wizard that the query status changed. Stops listening to
     * the query and finishes the import.
     * 
     * @param event the <tt>ContactQueryStatusEvent</tt> that gives information
     * about the status of the query
     */
    public void queryStatusChanged(ContactQueryStatusEvent event)
    {
        event.getEventType();
        // Any status change counts as the end of the query. The listener is removed first, so
        // later events do not trigger a second finish.
        event.getQuerySource().removeContactQueryListener(this);
        
        importFinished();
        
        return;
    }

    /**
     * Returns the id of this wizard panel.
     * 
     * @return the id of this wizard panel.
     */
    public Object getIdentifier()
    {
        return IDENTIFIER;
    }

    /**
     * Returns the id of the next wizard panel.
     * 
     * @return the id of the next wizard panel.
     */
    public Object getNextPageIdentifier()
    {
        // Fixed identifier of the page that follows the import.
        return "FINISH";
    }

    /**
     * Returns the id of the previous wizard panel. In this way we clear the
     * backstory of the wizard and cannot return to this page.
     * 
     * @return the id of the previous wizard panel.
     */
    public Object getBackPageIdentifier()
    {
        // A null back page means the wizard cannot return from here while the import is running or
        // after it ends.
        return null;
    }

    /**
     * Returns the wizard form you want to be shown in the wizard.
     * 
     * @return the wizard form you want to be shown in the wizard.
     */
    public Object getWizardForm()
    {
        return this;
    }

    /**
     * Notifies the wizard that we're hiding the current panel.
     */
    public void pageHiding()
    {
    }

    /**
     * Reads each contact element under the document root. Voice, fax and message numbers from the
     * home and work sections become Phone details, and email becomes an Email detail. Empty values
     * are skipped.
     */
    private void importWebAddressBook()
    {
    	if(xml == null)
    	{
    		importFinished();
    		return;
    	}
		Element root = (Element) xml.getFirstChild();
		// This local list shadows the field of the same name. It holds XML elements, not the
		// queued cards.
		List<Element> contacts = XMLUtils.findChildren(root, "contact");
		for(Element e : contacts)
		{
			String displayName = XMLUtils.getText(XMLUtils.findChild(e, "fullname"));
			ArrayList<ContactDetail> details = new ArrayList<ContactDetail>(5);
	    	
			String[] sections = new String[] {"home","work"};
			for(String key : sections)
			{
				Element section = XMLUtils.findChild(e, key);
				if(section == null)
					continue;

				String voiceNumber = XMLUtils.getText(XMLUtils.findChild(section, "voicenumber"));
				String faxNumber = XMLUtils.getText(XMLUtils.findChild(section, "faxnumber"));
				String mobileNumber = XMLUtils.getText(XMLUtils.findChild(section, "msgnumber"));
				String email = XMLUtils.getText(XMLUtils.findChild(section, "email"));
				if(voiceNumber != null && voiceNumber.length() != 0)
					details.add(new ContactDetail(voiceNumber, "Phone", null));
				if(faxNumber != null && faxNumber.length() != 0)
					details.add(new ContactDetail(faxNumber, "Phone", null));
				if(mobileNumber != null && mobileNumber.length() != 0)
					details.add(new ContactDetail(mobileNumber, "Phone", null));
				if(email != null && email.length() != 0)
					details.add(new ContactDetail(email, "Email", null));
			}
			// Contacts with no usable details are skipped before addContact, so they do not appear
			// in any counter.
			if(details.size() > 0)
			{
				// If fullname is missing, the first detail's address becomes the display name, for
				// example the home voice number.
				if(displayName == null)
					displayName = details.get(0).getContactAddress();
			    GenericSourceContact contact = new GenericSourceContact(service,displayName,details);
				addContact(contact);
			}
		}

		importFinished();
		
    }
    private void importOutlook32() {
    	
    	// A null result means the external program could not be run or read. The import then ends
    	// with nothing added.
    	jsoncontacts = getOutlook32JSON();
    	if(jsoncontacts == null)
    	{
    		importFinished();
    		return;
    	}
    	
    	JSONArray contactsArray =  jsoncontacts;
    	
    	for (int i = 0; i < contactsArray.length(); i++) {

			JSONObject contact = null;		

			JSONArray phonesarray = null;
			JSONArray emailsarray = null;

	    	
			// One card per JSON entry. Phone entries use contact kind 1 and email entries use kind
			// 2.
			WiphoneVCard card = new WiphoneVCard();
			
	    	ArrayList<ContactDetail> details = new ArrayList<ContactDetail>(5);
			
	    	try {
				contact = contactsArray.getJSONObject(i);
				
						    	    	
				if(contact.has("phones"))
				{
					phonesarray = contact.getJSONArray("phones");
					for(int j = 0; j < phonesarray.length(); j++)
					{
						JSONObject phone = phonesarray.getJSONObject(j);
						// Each phone type is turned into a resource key by prefixing
						// "jalletec.outlook.", so the label shown is localized.
						card.addContact(phone.getString("number"), res_.getI18NString("jalletec.outlook." + phone.getString("type")), 1);
					}
				}
				if(contact.has("emailaddrs"))
				{
					emailsarray = contact.getJSONArray("emailaddrs");
					for(int j = 0; j < emailsarray.length(); j++)
					{
						card.addContact(emailsarray.getString(j),WiphoneVCard.phoneTypes[2], 2);
					}
				}
				// As in the web path, entries without phones or emails never reach addContact and
				// are not counted as rejected.
				if(card.getContacts().size() > 0)
				{
					if(contact.has("firstname"))
						card.setName(contact.getString("firstname"));
					if(contact.has("surname"))
						card.setSurname(contact.getString("surname"));
					// When first name and surname leave the display name empty, the name is split
					// from displayname. Without that, it is split from the first contact's number.
					if(card.getDisplayName().equals(""))
					{
						if(contact.has("displayname"))
							card.splitDisplayName(contact.getString("displayname"));
						else	
							card.splitDisplayName(((ContactItem) card.getContacts().get(0)).number);
					}
					
					String image64 = "";	    			
	    			if(contact.has("image"))
	    			{
	        			image64 = contact.getString("image");
	        			byte[] content = Base64.decode(image64);

	        			// Crop non-square avatars to a centered square.
	        			BufferedImage bufferedImage = ImageUtils.getBufferedImage(new ImageIcon(content).getImage());
	        			int width = bufferedImage.getWidth();
	        			int height = bufferedImage.getHeight();
	        			// A non-square image is cropped to a centred square. For example, a 120x80
	        			// image gives size 80 and origin (20, 0), which yields 80x80. A square
	        			// image keeps its original bytes.
	        			if(width != height)
	        			{
	        				int size = Math.min(width, height);
	        				bufferedImage = bufferedImage.getSubimage(width / 2 - size / 2, height / 2 - size / 2,size,size);
	        				card.avatar = ImageUtils.toByteArray(bufferedImage);
	        			}
	        			else
	        				card.avatar = content;
	    			}
					
					addContact(card);

				}

			} catch (JSONException ex) {
				// A bad field affects only this entry. The loop continues with the next contact.
				logger.error(ex);
			}
			 
    	}

    	importFinished();
	}
    
    
    private void importCSVAddressBook()
    {
    	// The CSV cards are already parsed by the wizard, so only the duplicate and emptiness
    	// checks are applied here.
    	for(WiphoneVCard card : wizard.getCSVCards())
    	{
    		addContact(card);
    	}
		importFinished();
    }
    /**
     * Shows the current page. Start querying the content of the contact list
     * source.
     */
    public void pageShown()
    {
    	
    	
    	// Only the added count and the queue are reset here. The other counters keep their values
    	// from any earlier run of this page.
    	contactsAdded = 0;
    	contacts.clear();

    	// When the wizard asks for it, the set of imported hashes is cleared and saved, so earlier
    	// imports no longer count as duplicates.
    	if(wizard.getHasToCancelContacts())
        	ImportedContactsHashes.Reset();
    	// Web, CSV and JSON imports each run on a new thread and return at once. The contact
    	// source query below runs on the calling thread.
    	if(wizard.isWebImport())
    	{
        	new Thread(){
        		public void run(){
        			importWebAddressBook();
        		}
        	}.start();
    		return;
    	}
    	else if(wizard.isCSVImport())
    	{
        	new Thread(){
        		public void run(){
        			importCSVAddressBook();
        		}
        	}.start();
    		return;
    	}
    	else if(wizard.isOutlook32Import())
    	{
        	new Thread(){
        		public void run(){
        			importOutlook32();
        		}
        	}.start();
    		return;
    	}
	    cancelQuery = false;
 
		// This pattern matches any single-line string, so the query asks for the whole contact
		// source.
		Pattern filterPattern = Pattern.compile("^.*$", Pattern.UNICODE_CASE);
        // The selected service must be an ExtendedContactSourceService, otherwise this cast fails.
        query = ((ExtendedContactSourceService) service)
            .queryContactSource(filterPattern);
        
        // Results the query already holds are processed directly. The listener is added afterwards
        // and handles contacts received later and the final status change.
        List<SourceContact> results = query.getQueryResults();
        
        if (results != null && !results.isEmpty())
        {
            Iterator<SourceContact> resultsIter = results.iterator();
            
            while (resultsIter.hasNext() && !cancelQuery)
            {
                SourceContact sourceContact 
                    = (SourceContact)resultsIter.next();
                
                addContact(sourceContact);
            }
        }
        query.addContactQueryListener(this);
    }

    /**
     * Notifies the wizard that we are showing the current page, which is the
     * list panel.
     */
    public void pageShowing()
    {
    	
        // Runs before pageShown. It copies the selected service and web XML from the wizard and
        // disables Finish until importFinished re-enables it.
        title.setText("<html>" + res_.getI18NString("jalletec.wizard.trasferimentodi", new String[]{wizard.getServiceName()}));
		service = wizard.getSelectedService();
		xml = wizard.getWebXML();
		wizard.setNextFinishButtonEnabled(false);
		wizard.setCancelButtonText(res_.getI18NString("jalletec.wizard.TERMINA"));
    }
    
    /**
     * Implements WizardPage.commitPage(). Nothing to commit.
     */
    public void commitPage()
    {
    }

    /**
     * Nothing to be done when going "Back".
     */
    public void pageBack()
    {
    }
    /**
     * Only sets a flag. The query loop and contactReceived check it, while the other three import
     * threads ignore it.
     */
    public void stopQuery()
    {
    	cancelQuery = true;
    }
    /**
     * Runs the external importer and reads its standard output until end of stream. Each non-empty
     * line must be one JSON object, and lines that fail to parse are logged and skipped. Any other
     * exception returns null.
     */
    private JSONArray getOutlook32JSON()
	{
		Process p = null;
		BufferedReader input = null;
		try
		{
			JSONArray json = new JSONArray();

			p = Runtime.getRuntime().exec("lib/OutlookImport32.exe");

			input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			boolean bfirst = true;
			while ((line = input.readLine()) != null) {
				if(line.length() < 1)
					continue;
				try
				{
					JSONObject contact = new JSONObject(line);
			    	json.put(contact);

				}
				catch(JSONException ex)
				{
					logger.warn("conatct is not a JSON object ", ex);
				}
			}
			input.close();
			
	    	return json;
		}
		catch (Exception err) {
	  			err.printStackTrace();
	  			return null;
	  	}
		finally {
			if (input != null)
				try { input.close(); } catch (Exception e) {}
			if (p != null) {
				try { p.getErrorStream().close(); } catch (Exception e) {}
				try { p.getOutputStream().close(); } catch (Exception e) {}
				p.destroy();
			}
		}
	}
	 

}
