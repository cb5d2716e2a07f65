package net.java.dalvinix.communicator.impl.gui.jalletec.abimport;

import java.awt.Dimension;
import java.util.ArrayList;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.customcontrols.wizard.Wizard;
import net.java.dalvinix.communicator.impl.gui.customcontrols.wizard.WizardEvent;
import net.java.dalvinix.communicator.impl.gui.customcontrols.wizard.WizardListener;
import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.impl.gui.jalletec.vcard.WiphoneVCard;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;

import org.w3c.dom.Document;

/**
 * Manages the different import address book wizards.
 */
public class AddressBookImportWizard extends Wizard implements WizardListener {

    /**
     * The resource service.
     */
    private ResourceManagementService res_ = GuiActivator.getResources();

    /**
     * The wizard selection page.
     */
    private ChooseAddressBook choose;

    /**
     * The task page.
     */
    private ImportTask importTask;

    /**
     * The web login page.
     */
    private WebLogin webLogin;

    /**
     * The CSV file page.
     */
    private CSVFileChoose csvFile;

    /**
     * The address book service name.
     */
    public String serviceName;

    /**
     * The address book service xml.
     */
    public Document xmlWeb;

    /**
     * Creates the wizard.
     *
     * @param parent the parent
     */
    public AddressBookImportWizard(MainFrame parent)
    {
        super(parent);

        // The wizard listens to its own events, so wizardFinished runs when the dialog finishes.
        super.addWizardListener(this);

        this.setPreferredSize(new Dimension(400,300));
        this.setMinimumSize(new Dimension(400,240));

        this.setFinishButtonText(res_.getI18NString("jalletec.wizard.CHIUDI"));
        this.setNextButtonText(res_.getI18NString("jalletec.wizard.CONTINUA"));

        WelcomeVoidContactlist welcomePage = new WelcomeVoidContactlist(this);
        // Page keys must equal the identifiers that pages return, e.g. "CSVFILE_CHOOSE_PANEL" is
        // CSVFileChoose.IDENTIFIER. A page's next-page identifier that matches no key here leads
        // to no page.
        registerWizardPage("WELCOME_PANEL", welcomePage);

        choose = new ChooseAddressBook(this);
        registerWizardPage("CHOOSE_PANEL" , choose);

        importTask = new ImportTask(this);
        this.registerWizardPage("IMPORT_TASK_PANEL", importTask);

        webLogin = new WebLogin(this);
        this.registerWizardPage("WEB_LOGIN", webLogin);

        csvFile = new CSVFileChoose(this);
        this.registerWizardPage("CSVFILE_CHOOSE_PANEL", csvFile);

    }

    /**
     * Shows the welcome import wizard.
     */
    public void showWelcomeImport()
    {
        this.setCurrentPage("WELCOME_PANEL");
        this.showDialog(true);
    }

    /**
     * Shows the choose address book wizard.
     */
    public void showChooseImport() {
        this.setCurrentPage("CHOOSE_PANEL");
        this.showDialog(true);
    }

    /**
     * Returns the selected service.
     * 
     * @return the selected service
     */
    public ContactSourceService getSelectedService() {
        // Null when no radio button is selected or none matches a contact source's display name.
        return choose.getSelectedService();
    }

    /**
     * Returns true if has to cancel the previous imported contacts.
     * 
     * @return true if has to cancel the previous imported contacts
     */
    public boolean getHasToCancelContacts() {
        return choose.getHasToCancelContacts();
    }

    /**
     * Returns true if the selected address book is the web one.
     * 
     * @return true if the selected address book is the web one
     */
    public boolean isWebImport() {
        return choose.isWebImport();
    }

    /**
     * Returns true if the selected address is the CSV one.
     * 
     * @return true if the selected address is the CSV one
     */
    public boolean isCSVImport() {
        return choose.isCSVImport();
    }

    /**
     * Returns true is the selected address book is outlook32.
     * 
     * @return true is the selected address book is outlook32
     */
    public boolean isOutlook32Import() {
        return choose.isOutlook32Import();
    }

    /**
     * Returns the name of the selected service.
     *
     * @return the name of the selected service.
     */
    public String getServiceName()
    {
       // Written by ChooseAddressBook (selected service or outlook32 label) and by CSVFileChoose
       // ("CSV " plus the detected type), so it holds whichever page wrote it last.
       return serviceName;
    }

    /**
     * Returns the web XML address book.
     * 
     * @return the web XML address book
     */
    public Document getWebXML()
    {
        return webLogin.getWebXML();
    }

    /**
     * Returns the contact cards.
     *
     * @return the contact cards
     */
    public ArrayList<WiphoneVCard> getCSVCards()
    {
        // Null until the CSV page's import button has run, because the cards are collected only
        // then.
        return csvFile.cards;
    }
    
    /**
     * Imported contact hashes are saved before a running import query is stopped.
     */
    public void wizardFinished(WizardEvent event) {
        ImportedContactsHashes.saveImportedContacts();
        if (this.containsPage("IMPORT_TASK_PANEL"))
            importTask.stopQuery();
    }
}
