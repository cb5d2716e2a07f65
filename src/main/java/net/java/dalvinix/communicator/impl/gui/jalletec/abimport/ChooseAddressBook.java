package net.java.dalvinix.communicator.impl.gui.jalletec.abimport;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Iterator;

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

/**
 * The second step for the wizards, asks the user the address book to import.
 */
public class ChooseAddressBook
    implements WizardPage,
    ItemListener
{
    /**
     * The identifier.
     */
    public static final String IDENTIFIER = "CHOOSE_PANEL";

    /**
     * The wizard container.
     */
    private AddressBookImportWizard wizard;

    /**
     * The dialog panel.
     */
    private TransparentPanel panel = new TransparentPanel(new BorderLayout(10, 10));

    /**
     * The radio buttons group.
     */
    private ButtonGroup bgroup = new ButtonGroup();

    /**
     * The resource service.
     */
    private ResourceManagementService res_ = GuiActivator.getResources();

    /**
     * Whether the user wants to delete the previous imported address book.
     */
    private JCheckBox cancelCB = new JCheckBox();

    /**
     * True if the user wants to delete the previous imported address book.
     */
    private boolean bcancelcontacts = false;

    /**
     * The address book radio buttons panel.
     */
    TransparentPanel rubrichePanel = new TransparentPanel();

    /**
     * The outlook radio button.
     */
    JRadioButton rubricaOutlook32_;

    /**
     * The web radio button.
     */
    JRadioButton rubricaWeb_;

    /**
     * The CSV radio button.
     */
    JRadioButton rubricaCSV_;

    /**
     * The next page identifier. Since the wizard has to show different
     * next pages depending upon the user selection.
     */
    private String nextPage = "IMPORT_TASK_PANEL";

    /**
     * Creates the dialog panel.
     *
     * @param addressBookWizard the wizard container
     */
    public ChooseAddressBook(AddressBookImportWizard addressBookWizard) {

        this.wizard = addressBookWizard;

        JLabel title = new JLabel();
        title.setText("<html>"+res_.getI18NString("jalletec.wizard.sceltarubrica"));
        title.setFont(Constants.FONT.deriveFont(12f));
        title.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 0));
        cancelCB.setOpaque(false);
        cancelCB.setText(res_.getI18NString("jalletec.wizard.deleteimported"));
        cancelCB.addItemListener(this);

        rubrichePanel.setLayout(new BoxLayout(rubrichePanel,
            BoxLayout.Y_AXIS));
        panel.add(rubrichePanel, BorderLayout.CENTER);
        panel.add(title, BorderLayout.NORTH);
        panel.add(cancelCB, BorderLayout.SOUTH);
    }

    /**
     * Returns true if has to cancel the previous imported contacts.
     * 
     * @return true if has to cancel the previous imported contacts
     */
    public boolean getHasToCancelContacts() {
        return bcancelcontacts;
    }

    /**
     * Returns true if the selected address book is the web one.
     *
     * @return true if the selected address book is the web one
     */
    public boolean isWebImport() {
        return rubricaWeb_.isSelected();
    }

    /**
     * Returns true if the selected address book is the CSV one.
     * 
     * @return true if the selected address book is the CSV one
     */
    public boolean isCSVImport() {
        return rubricaCSV_.isSelected();
    }

    /**
     * Returns true if the selected address book is outlook32.
     *
     * @return true is the selected address book is outlook32
     */
    public boolean isOutlook32Import() {
        // The outlook32 button exists only when the probe ran and reported a version, so a null
        // button counts as not selected.
        return (rubricaOutlook32_ != null) ? rubricaOutlook32_.isSelected() : false;
    }

    /**
     * Returns the selected service.
     *
     * @return the selected service
     */
    public ContactSourceService getSelectedService() {
        // Each button's action command is compared with the display names of the contact sources.
        // The first match is returned and also becomes wizard.serviceName.
        String name = "";
        for (Enumeration elements = bgroup.getElements(); elements.hasMoreElements();) {
            JRadioButton button = (JRadioButton) elements.nextElement();
            if(button.isSelected()) {
                name = button.getActionCommand();
                Iterator<ExternalContactSource> contactSources =
                    TreeContactList.getContactSources().iterator();
                while (contactSources.hasNext()) {
                    ContactSourceService contactSource = contactSources.next()
                            .getContactSourceService();
                    if (contactSource.getDisplayName().equals(name)) {
                        wizard.serviceName = name;
                        return contactSource;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the panels contents. It contains all the available address books.
     *
     * @return the panel contents
     */
    private TransparentPanel getABServicesRadio()
    {
        Iterator<ExternalContactSource> contactSources =
            TreeContactList.getContactSources().iterator();

        // find other address books
        while (contactSources.hasNext()) {
            ContactSourceService contactSource =
                contactSources.next().getContactSourceService();
            // Only asynchronous contact sources get a button. The action command is the display
            // name, so getSelectedService can map the selection back to the source.
            if(contactSource instanceof AsyncContactSourceService) {
                JRadioButton rubrica = new JRadioButton();
                rubrica.setOpaque(false);
                rubrica.setText(contactSource.getDisplayName());
                rubrica.setActionCommand(contactSource.getDisplayName());
                rubrichePanel.add(rubrica);
                bgroup.add(rubrica);
            }
        }

        // find outlook32
        if(!bgroup.getElements().hasMoreElements()){
            Process proc = null;
            BufferedReader in = null;
            try {
                // find outlook32 version
                String ans = "";
                // The helper path is relative to the working directory. All output lines are
                // joined without separators.
                proc = Runtime.getRuntime().exec("lib/OutlookImport32.exe -h");
                in = new BufferedReader(new InputStreamReader(proc.getInputStream()));

                String line;
                while ((line = in.readLine()) != null) {
                    ans += line;
                }
                in.close();

                // Any answer other than "ko" adds the outlook32 button.
                if(!ans.equals("ko")) {
                    String[] version = ans.split("\\.");
                    String standardVersion = "";
                    if(version.length == 4){
                        if(version[0].equals("14"))
                            standardVersion = "2010";
                        else if(version[0].equals("12"))
                            standardVersion = "2007";
                        else if(version[0].equals("11"))
                            standardVersion = "2003";
                        else if(version[0].equals("10"))
                            standardVersion = "2002";
                    }
                    
                    // serviceName is set while the list is being built, before anything is chosen.
                    // A later page or getSelectedService overwrites it.
                    wizard.serviceName = res_.getI18NString("jalletec.rubriche.outlook")+" "+standardVersion;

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
                if (in != null)
                    try { in.close(); } catch (Exception e) {}
                if (proc != null) {
                    try { proc.getErrorStream().close(); } catch (Exception e) {}
                    try { proc.getOutputStream().close(); } catch (Exception e) {}
                    proc.destroy();
                }
            }
        }

        // web
        rubricaWeb_ = new JRadioButton();
        rubricaWeb_.setOpaque(false);
        rubricaWeb_.setText(res_.getI18NString("jalletec.rubriche.web"));
        rubricaWeb_.setActionCommand("web");
        rubrichePanel.add(rubricaWeb_);

        // csv
        rubricaCSV_ = new JRadioButton();
        rubricaCSV_.setOpaque(false);
        rubricaCSV_.setText(res_.getI18NString("jalletec.rubriche.csv"));
        rubricaCSV_.setActionCommand("csv");
        rubrichePanel.add(rubricaCSV_);

        rubrichePanel.add(Box.createVerticalGlue());

        // Web and CSV join the group only after the probe check, so they never suppress the probe.
        // They are added on every call.
        bgroup.add(rubricaWeb_);
        bgroup.add(rubricaCSV_);

        return rubrichePanel;
    }

    public Object getIdentifier() {
        return IDENTIFIER;
    }

    public Object getNextPageIdentifier() {
        return nextPage;
    }

    public Object getBackPageIdentifier() {
        return null;
    }

    public Object getWizardForm() {
        return panel;
    }

    public void pageHiding() {}

    public void pageShown() {
        JTextPane pane = new JTextPane();
        pane.setOpaque(false);
        pane.setEditable(false);

        ProtocolProviderServiceSipImpl provider = WiphoneVCard.getWiphoneProvider();
        // Without a registered provider no address book is offered and next stays disabled.
        if (provider == null || !provider.isRegistered()) {
            pane.setText(res_.getI18NString("jalletec.rubriche.non_registrato"));
            rubrichePanel.add(pane);
            wizard.setNextFinishButtonEnabled(false);
            return;
        }

        getABServicesRadio();
        if (bgroup.getElements().hasMoreElements()) {
            // The first button in the group is preselected. That is the first asynchronous source,
            // otherwise outlook32, otherwise web.
            bgroup.getElements().nextElement().setSelected(true);
            panel.validate();
        } else {
            pane.setText(res_.getI18NString("jalletec.rubriche.non_trovato"));
            rubrichePanel.add(pane);
            wizard.setNextFinishButtonEnabled(false);
        }
    }

    public void pageShowing() {}

    /**
     * Depending upon the address book selected changes the next page
     * identifier of the wizard.
     */
    public void commitPage()
    {
        // The selection decides the next page. For web, CSV and outlook32 it is set here.
        if (isWebImport()) {
            nextPage = "WEB_LOGIN";
        } else if (isCSVImport()) {
            nextPage = CSVFileChoose.IDENTIFIER;
            wizard.setPreferredSize(new Dimension(500,200));
            wizard.setMinimumSize(new Dimension(400,200));
        } else if (isOutlook32Import()) {
            nextPage = "IMPORT_TASK_PANEL";
        } else {
            // Otherwise an asynchronous source is selected. nextPage is left as it is, and
            // getSelectedService is called only for setting wizard.serviceName.
            wizard.setCancelButtonText(res_.getI18NString("jalletec.wizard.TERMINA"));
            getSelectedService();
        }
    }

    public void pageBack() { }

    /**
     * Manages the changes on the delete previously imported contacts.
     *
     * @param event the item event
     */
    public void itemStateChanged(ItemEvent event) {
        // The flag mirrors the checkbox and is read through getHasToCancelContacts.
        int status = event.getStateChange();
        if (status == ItemEvent.SELECTED)
            bcancelcontacts = true;
        else
            bcancelcontacts = false;
    }
}
