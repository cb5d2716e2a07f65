/*
 * Builds the wizard page where the user picks the address book to import contacts from, and
 * records the page that choice leads to. When shown, it checks that the provider from WiphoneVCard
 * is registered. It then fills one button group with a radio for each asynchronous contact source,
 * or with an Outlook entry found by running an external helper when there are none, followed by
 * fixed web and CSV entries. commitPage reads the selection to set the next page identifier or
 * resolve the contact source, and RegistrationWizard reads the choices back through the query
 * methods. A checkbox is mirrored into a flag that says whether previously imported contacts
 * should be deleted.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.regwiz;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.TreeContactList;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.contactsource.ExternalContactSource;
import net.java.dalvinix.communicator.impl.gui.jalletec.vcard.WiphoneVCard;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.impl.protocol.sip.ProtocolProviderServiceSipImpl;
import net.java.dalvinix.communicator.service.contactsource.AsyncContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.gui.WizardPage;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

public class LoginData
    implements WizardPage, ItemListener
{
    /**
     * The identifier of this wizard page.
     */
    public static final String IDENTIFIER = "LOGINDATA_PANEL";

    /**
     * The main wizard.
     */
    private RegistrationWizard wizard;

    /**
     * The panel containing the controls of this wizard page.
     */
    private TransparentPanel panel = new TransparentPanel(new BorderLayout(10, 10));

    /**
     * One group keeps a single source selected; getSelectedService and pageShown walk it in the
     * order buttons were added.
     */
    private ButtonGroup bgroup = new ButtonGroup();

	private ResourceManagementService res_ = GuiActivator.getResources();
    private JCheckBox cancelCB = new JCheckBox();
    private boolean bcancelcontacts = false;
    TransparentPanel rubrichePanel = new TransparentPanel();
    /**
     * Stays null unless Outlook detection produced a button, which is why isOutlook32Import checks
     * for null.
     */
    JRadioButton rubricaOutlook32_;
    JRadioButton rubricaWeb_;
    JRadioButton rubricaCSV_;
    /**
     * Keeps IMPORT_TASK_PANEL until commitPage overwrites it for the web or CSV choice.
     */
    private String nextPage = "IMPORT_TASK_PANEL";

    public LoginData(RegistrationWizard w)
    {
        this.wizard = w;

        JLabel title = new JLabel();
        title.setText("<html>"+res_.getI18NString("jalletec.wizard.sceltarubrica"));
        title.setFont(Constants.FONT.deriveFont(12f));
        title.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 0));

        cancelCB.setOpaque(false);
		cancelCB.setText(res_.getI18NString("jalletec.wizard.deleteimported"));
        // The page listens to its own checkbox, and itemStateChanged copies its state into
        // bcancelcontacts.
        cancelCB.addItemListener(this);
        
        rubrichePanel.setLayout(new BoxLayout(rubrichePanel, BoxLayout.PAGE_AXIS));
        
        panel.add(rubrichePanel, BorderLayout.CENTER);
        panel.add(title, BorderLayout.NORTH);
        panel.add(cancelCB, BorderLayout.SOUTH);
    }
    
    public boolean getHasToCancelContacts()
    {
    	return bcancelcontacts;
    }
    

    /**
     * rubricaWeb_ is created only in getABServicesRadio, so this needs pageShown to have built the
     * radios.
     */
    public boolean isWebImport() {
    	return rubricaWeb_.isSelected();
    }
    

    public boolean isCSVImport() {
    	return rubricaCSV_.isSelected();
    }
    
    public boolean isOutlook32Import() {
    	return rubricaOutlook32_ != null ? rubricaOutlook32_.isSelected() : false;
    }

    /**
     * Only the selected button is matched: its action command is compared with each contact
     * source's display name. The web, CSV and Outlook buttons carry the commands web, csv and
     * outlook32, so they resolve only if a source has exactly that display name.
     */
    public ContactSourceService getSelectedService() {
    	Iterator<ExternalContactSource> contactSources;
    	String name = "";
		for (Enumeration elements = bgroup.getElements(); elements.hasMoreElements();) {
			JRadioButton b = (JRadioButton)elements.nextElement();
			if (b.isSelected()) {
				name = b.getActionCommand();
				contactSources = TreeContactList.getContactSources().iterator();
				while (contactSources.hasNext())
				{
					ContactSourceService contactSource
						= contactSources.next().getContactSourceService();

					if (contactSource.getDisplayName().equals(name)) {
						// Besides returning the source, the match records its name in the wizard
						// for later pages.
						wizard.serviceName = name;
						return contactSource;
					}
				}
			}
		}
		// Returns null when nothing is selected or no display name matches.
		return null;
    }
    
	private TransparentPanel getABServicesRadio() {
		Iterator<ExternalContactSource> contactSources = TreeContactList.getContactSources().iterator();
		while (contactSources.hasNext())
		{
			ContactSourceService contactSource
				= contactSources.next().getContactSourceService();

			if (contactSource instanceof AsyncContactSourceService)
			{
				JRadioButton rubrica = new JRadioButton();
				rubrica.setOpaque(false);
				rubrica.setText(contactSource.getDisplayName());
				rubrica.setActionCommand(contactSource.getDisplayName());
				rubrichePanel.add(rubrica);
				bgroup.add(rubrica);
			}
		}
		
	    // The Outlook probe runs only when no asynchronous source added a button.
	    if (!bgroup.getElements().hasMoreElements())
	    {
	        // test Outlook
	        Process p = null;
	        BufferedReader input = null;
	        try {
	            String ans = "";
	            
	            // Runs the helper with -h from a relative path and joins its standard output into
	            // one string, with the line breaks dropped.
	            p = Runtime.getRuntime().exec("lib/OutlookImport32.exe -h");
	            input = new BufferedReader
	               (new InputStreamReader(p.getInputStream()));
	            String line;
	            while ((line = input.readLine()) != null) {
	                ans += line ;
	            }
	            input.close();
	            if (!ans.equals("ko")) {
		           	String[] versions = ans.split("\\.");
		           	String version = "";
		           	if (versions.length == 4) {
		           		String v1 = versions[0];
		             	if (v1.equals("14"))
		           			version = "2010";
		           		else if (v1.equals("12"))
		           			version = "2007";
		           		else if (v1.equals("11"))
		           			version = "2003";
		           		else if (v1.equals("10"))
		           			version = "2002";
		          	}

		           	// The wizard's service name is set to this label as soon as the entry is
		           	// found, before the user selects anything.
		           	wizard.serviceName = res_.getI18NString("jalletec.rubriche.outlook") + " " + version;
	            	rubricaOutlook32_ = new JRadioButton();
	            	rubricaOutlook32_.setOpaque(false);
	            	rubricaOutlook32_.setText(wizard.serviceName);
	            	
	            	rubricaOutlook32_.setActionCommand("outlook32");
	            	rubrichePanel.add(rubricaOutlook32_);
	            	bgroup.add(rubricaOutlook32_);
	            }
	        } catch (Exception err) {
	        	err.printStackTrace();
	        } finally {
	            // The streams are closed and the process destroyed whether or not the probe
	            // succeeded, so no helper process is left running.
	            if (input != null)
	                try { input.close(); } catch (Exception e) {}
	            if (p != null) {
	                try { p.getErrorStream().close(); } catch (Exception e) {}
	                try { p.getOutputStream().close(); } catch (Exception e) {}
	                p.destroy();
	            }
	        }
	    }
       	// The web and CSV entries are always added after the others, so they appear last in both
       	// the panel and the group.
       	rubricaWeb_ = new JRadioButton();
    	rubricaWeb_.setOpaque(false);
    	rubricaWeb_.setText(res_.getI18NString("jalletec.rubriche.web"));
    	rubricaWeb_.setActionCommand("web");
       	rubrichePanel.add(rubricaWeb_);
       	
       	rubricaCSV_ = new JRadioButton();
    	rubricaCSV_.setOpaque(false);
    	rubricaCSV_.setText(res_.getI18NString("jalletec.rubriche.csv"));
    	rubricaCSV_.setActionCommand("csv");
       	rubrichePanel.add(rubricaCSV_);
    	
    	rubrichePanel.add(Box.createVerticalGlue());
    	
    	bgroup.add(rubricaWeb_);
    	bgroup.add(rubricaCSV_);

		return rubrichePanel;
	}


    /**
     * Returns the identifier of this wizard page.
     * @return the identifier of this wizard page
     */
    public Object getIdentifier()
    {
        return IDENTIFIER;
    }

    /**
     * Returns the next wizard page identifier.
     * @return the next wizard page identifier
     */
    public Object getNextPageIdentifier()
    {
        return nextPage;
    }

    /**
     * Returns the back wizard page identifier.
     * @return the back wizard page identifier
     */
    public Object getBackPageIdentifier()
    {
        return null;
    }

    /**
     * Returns the wizard form component displayed by this page.
     * @return the wizard form component displayed by this page
     */
    public Object getWizardForm()
    {
        return panel;
    }

    /**
     * Indicates that the user has moved forward to the next wizard page.
     */
    public void pageHiding()
    {
        // do nothing
    	
    }

    /**
     * Fills the page with the available address book sources, or shows a
     * message and disables the next button if none can be offered.
     */
    public void pageShown()
    {
    	// The text pane is added only when a message must be shown instead of, or after, the
    	// choices.
    	JTextPane pane = new JTextPane();
    	pane.setOpaque(false);
    	pane.setEditable(false);
    	ProtocolProviderServiceSipImpl provider = WiphoneVCard.getWiphoneProvider();
        if (provider != null && provider.isRegistered()) {
        	getABServicesRadio();
        	if (!bgroup.getElements().hasMoreElements()) {
        		pane.setText(res_.getI18NString("jalletec.rubriche.non_trovato"));
        		rubrichePanel.add(pane);
        		wizard.setNextFinishButtonEnabled(false);
        	}
        	else {
        		((AbstractButton)bgroup.getElements().nextElement()).setSelected(true);
        		panel.validate();
        	}
            return;
        }
        // Without a registered provider no radios are built; the message is shown and Next is
        // disabled.
        pane.setText(res_.getI18NString("jalletec.rubriche.non_registrato"));
        rubrichePanel.add(pane);
        wizard.setNextFinishButtonEnabled(false);
    }

    /**
     * Indicates that the user has moved back to this page.
     */
    public void pageShowing()
    {
        // do nothing
    }

    /**
     * Chooses the next page according to the selected address book.
     */
    public void commitPage()
    {
    	// Web is checked first, then CSV, then Outlook, and anything else is treated as an
    	// asynchronous contact source.
    	if (isWebImport()){
    		nextPage = "WEB_LOGIN";
    	}
    	else if (isCSVImport()){
    		nextPage = "CSVFILE_CHOOSE_PANEL";
        	// The CSV path enlarges the wizard to fit the file chooser page that follows.
        	wizard.setPreferredSize(new Dimension(500, 200));
        	wizard.setMinimumSize(new Dimension(400, 200));
        }
    	else if (isOutlook32Import()) {
    		nextPage = "IMPORT_TASK_PANEL";
        }
    	else {
        	// For a contact source, the cancel button is relabelled and the source is resolved so
        	// the wizard's service name is set; nextPage keeps its current value.
        	wizard.setCancelButtonText(res_.getI18NString("jalletec.wizard.TERMINA"));
    		getSelectedService();
    	}
    }

    public void pageBack()
    {
    	
    }
    
	public void itemStateChanged(ItemEvent ie)
	{
		// SELECTED sets the flag; any other change, that is deselection, clears it.
		int status = ie.getStateChange();
		if (status == ItemEvent.SELECTED)
			bcancelcontacts = true;
		else
			bcancelcontacts = false;
	}
}
