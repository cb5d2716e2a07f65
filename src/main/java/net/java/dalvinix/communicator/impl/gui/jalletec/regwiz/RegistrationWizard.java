/*
 * Builds the contact-import wizard from a welcome page and the address book choice page, and
 * exposes that page's choices to its callers. The public fields are written by pages: LoginData
 * stores the chosen service name in serviceName. The query methods all delegate to the single
 * LoginData instance, so their answers reflect its radios and checkbox.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.regwiz;

import java.awt.Dimension;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.customcontrols.wizard.Wizard;
import net.java.dalvinix.communicator.impl.gui.customcontrols.wizard.WizardEvent;
import net.java.dalvinix.communicator.impl.gui.customcontrols.wizard.WizardListener;
import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.impl.gui.jalletec.abimport.WelcomeVoidContactlist;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;

import org.w3c.dom.Document;

/**
 * The <tt>RegistrationWizard</tt> is a wizard that guides the user
 * through choosing an address book to import contacts from.
 */
public class RegistrationWizard
    extends Wizard implements WizardListener
{
    private ResourceManagementService res_ = GuiActivator.getResources();
    private LoginData loginData;
    public String serviceName;
    public Document xmlWeb;
    
    public RegistrationWizard(MainFrame f)
    {
        super(f);
        super.addWizardListener(this);
        // The wizard starts small; LoginData enlarges it when CSV import is chosen.
        setPreferredSize(new Dimension(380, 300));
        setMinimumSize(new Dimension(320, 240));

        setFinishButtonText(res_.getI18NString("jalletec.wizard.CHIUDI"));
        setNextButtonText(res_.getI18NString("jalletec.wizard.CONTINUA"));

        WelcomeVoidContactlist page1 = new WelcomeVoidContactlist(this);
        registerWizardPage("WELCOME_PANEL",
                           page1);

        // The same LoginData instance is registered and kept, so later queries read the page the
        // user actually filled in.
        loginData = new LoginData(this);
        registerWizardPage(LoginData.IDENTIFIER,
                           loginData);
  
    }

    public void showWelcomeImport()
    {
        setCurrentPage("WELCOME_PANEL");
        showDialog(true);
    }
    
    public void showChooseImport()
    {
        setCurrentPage("CHOOSE_PANEL");
        showDialog(true);
    }
    
	/**
	 * May return null when the selected entry is not a contact source.
	 */
	public ContactSourceService getSelectedService() {
		return loginData.getSelectedService();
	}
	
    public boolean getHasToCancelContacts()
    {
    	return loginData.getHasToCancelContacts();
    }

    public boolean isWebImport()
    {
    	return loginData.isWebImport();
    }
    
    public boolean isCSVImport() {
    	return loginData.isCSVImport();
    }
    
    public boolean isOutlook32Import() {
    	return loginData.isOutlook32Import();
    }
    
    /**
     * Set either by Outlook detection or when a contact source is resolved.
     */
    public String getServiceName() {
    	return serviceName;
    }

	public void wizardFinished(WizardEvent e)
	{
	}
}
