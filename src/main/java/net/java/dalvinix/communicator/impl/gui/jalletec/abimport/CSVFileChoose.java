/*
 * Shows a file dialog as soon as the page appears, reads the chosen file with CsvReader and
 * reports whether its format was recognised. It then takes over the wizard's back and next
 * buttons. Back becomes a customise button that opens a CSVPreview. Next becomes an import button
 * that stores the preview's cards in the public cards field before passing the event on to the
 * next button's displaced listener. The wizard later reads those cards through getCSVCards and the
 * label stored in serviceName.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.abimport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.jalletec.vcard.WiphoneVCard;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.service.gui.WizardPage;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.swing.GenericFileDialog;
import net.java.dalvinix.communicator.util.swing.SipCommFileChooser;
import net.java.dalvinix.communicator.util.swing.SipCommFileFilter;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import jalletec.CsvReader;

/**
 * The second step of the CSV address book import wizard. Shows a file dialog.
 */
public class CSVFileChoose implements WizardPage,
    ActionListener
{
    /**
     * The identifier.
     */
    public static final String IDENTIFIER = "CSVFILE_CHOOSE_PANEL";

    /**
     * The resource service.
     */
    private ResourceManagementService res_ = GuiActivator.getResources();

    /**
     * The Wizard
     */
    private AddressBookImportWizard wizard;

    /**
     * The panel.
     */
    private TransparentPanel panel= new TransparentPanel(new BorderLayout(10,10));

    /**
     * csvType shows the detected format in green, or a red warning for an unknown one; message
     * holds the matching HTML explanation.
     */
    private JLabel csvType = new JLabel();
    private JLabel message = new JLabel();

    /**
     * Static, so the absolute path of the last chosen file is shared across every instance of this
     * page and used as the dialog's starting location next time.
     */
    private static String lastDir = "";

    /**
     * Set in pageShown; actionPerformed passes it to CSVPreview, so the rewired buttons only work
     * after a file has been read.
     */
    private CsvReader csv;

    /**
     * The contact cards.
     */
    public ArrayList<WiphoneVCard> cards;

    /**
     * The preview dialog.
     */
    private CSVPreview preview;

    /**
     * The next listener.
     */
    ActionListener nextActList;

    /**
     * Creates the page.
     *
     * @param addressBookWizard the wizard container
     */
    public CSVFileChoose(AddressBookImportWizard addressBookWizard)
    {
        // Only the layout is built here; the file dialog waits until pageShown.
        this.wizard = addressBookWizard;
        JLabel title = new JLabel();
        title.setText(res_.getI18NString("jalletec.wizard.csvtitle"));
        title.setFont(Constants.FONT.deriveFont(Font.BOLD,12));

        TransparentPanel north = new TransparentPanel(new BorderLayout(10,10));

        north.add(title, BorderLayout.NORTH);
        north.add(csvType, BorderLayout.CENTER);

        panel.add(north, BorderLayout.NORTH);
        panel.add(message, BorderLayout.CENTER);
    }

    public Object getIdentifier() {
        return IDENTIFIER;
    }

    public Object getNextPageIdentifier() {
        return "IMPORT_TASK_PANEL";
    }

    public Object getBackPageIdentifier() {
        return null;
    }

    public Object getWizardForm() {
        return panel;
    }

    public void pageHiding() { }

    public void pageShown() {
        wizard.setPreferredSize(new Dimension(500,240));
        wizard.setMinimumSize(new Dimension(400,240));
        wizard.pack();

        // A new chooser is created on every showing, starting from lastDir.
        SipCommFileChooser chooser = GenericFileDialog.create(null,
            res_.getI18NString("jalletec.wizard.aprifilecsv"),
            SipCommFileChooser.LOAD_FILE_OPERATION, lastDir);

        ImageFilter filter = new ImageFilter();
        chooser.addFilter(filter);

        File selectedFile = chooser.getFileFromDialog();

        // A null file means the dialog was cancelled, which closes the whole wizard instead of
        // staying on an empty page.
        if(selectedFile == null)
        {
            wizard.dispose();
            return;
        }

        lastDir = selectedFile.getAbsolutePath();

        try {
            csv = new CsvReader(selectedFile.toString());
        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(wizard,
                    e.getMessage(),
                    GuiActivator.getResources().getI18NString("service.gui.ERROR"),
                    JOptionPane.ERROR_MESSAGE);
            // Reopens the dialog after the error message, and keeps doing so until a readable file
            // is chosen or the dialog is cancelled.
            pageShown();
            return;
        }

        JButton backbutton = wizard.getBackButton();
        // Every back listener is removed so that clicking back no longer navigates; only this page
        // handles BackButtonActionCommand.
        for (ActionListener al : backbutton.getActionListeners())
            backbutton.removeActionListener(al);
        backbutton.addActionListener(this);
        backbutton.setText(res_.getI18NString("jalletec.csv.personalizza"));
        wizard.setBackButtonEnabled(true);

        // only the first listener of the next button is replaced
        JButton nextbutton = wizard.getNextButton();
        for (ActionListener al : nextbutton.getActionListeners()){
            // The displaced listener is kept so that an import click can be forwarded after the
            // cards are collected.
            this.nextActList = al;
            nextbutton.removeActionListener(al);
            break;
        }
        nextbutton.addActionListener(this);
        nextbutton.setText(res_.getI18NString("jalletec.csv.import"));

        // With an unknown format, next stays disabled from pageShowing, and the user can still map
        // the columns through the customise button.
        if(csv.csvFileType.equals(res_.getI18NString("jalletec.csv.filesconosciuto"))) {
            csvType.setForeground(new Color(0xd30202));
            csvType.setText(res_.getI18NString("jalletec.csv.formatosconosciuto"));
            message.setText("<html>" + res_.getI18NString("jalletec.csv.formatosconosciutomsg") + "</html>");
        } else {
            csvType.setForeground(new Color(0x649200));
            csvType.setText(res_.getI18NString("jalletec.csv.formatonoto", 
                    new String[] { csv.csvFileType }));
            message.setText("<html>" + res_.getI18NString("jalletec.csv.formatonotomsg") + "</html>");
            wizard.setNextFinishButtonEnabled(true);
        }

        // For example, a detected type "Outlook" gives the label "CSV Outlook".
        wizard.serviceName = "CSV " + csv.csvFileType;
        
        wizard.pack();
        panel.validate();
    }

    public void pageShowing() {
        // Next stays disabled until pageShown has read a file whose format is recognised.
        wizard.setNextFinishButtonEnabled(false);
        wizard.setPreferredSize(new Dimension(500,200));
        wizard.setMinimumSize(new Dimension(400,200));
    }
    public void commitPage() { }
    public void pageBack() { }

    /**
     * Manages the customize and import buttons.
     *
     * @param e the action event
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();

        if (cmd.equals("BackButtonActionCommand")) {
            // The preview is created once and reused, so column choices made in it persist across
            // clicks.
            if (preview == null)
                preview = new CSVPreview(csv, wizard.getDialog());

            preview.setVisible(true);
            // Closing the preview without confirming closes the whole wizard.
            if(!preview.ok) {
                wizard.dispose();
                return;
            }

            wizard.getNextButton().setEnabled(true);
            // The programmatic click runs this same method with NextButtonActionCommand, which
            // collects the cards and advances.
            wizard.getNextButton().doClick();
        } else if (cmd.equals("NextButtonActionCommand")) {
            // Importing without customising builds a preview with its defaults but never shows it,
            // and takes the cards from it.
            if (preview == null)
                preview = new CSVPreview(csv, wizard.getDialog());

            cards = preview.getVcards();
            // Passing the event on lets the wizard's own next handling move to the import task
            // page.
            nextActList.actionPerformed(e);
        }
    }

    /**
     * A filter for CSV and text files.
     */
    private static class ImageFilter
        extends SipCommFileFilter
    {        
        /**
         * Returns true if the specified file can be accepted.
         * @param file the file
         * @return true if the file can be accepted
         */
        public boolean accept(File file) {
            // Directories are accepted so the user can browse into them.
            if (file.isDirectory()) {
                return true;
            }

            String extension = getExtension(file);
            if (extension != null)
            {
                // getExtension lowercases its result, so "Contacts.CSV" is accepted too.
                if ((extension.equals("csv") ||
                     extension.equals("txt")))
                        return true;
                else
                    return false;
            }

            return false;
        }

        /**
         * Returns the description of this file filter.
         * @return the description of this file filter.
         */
        public String getDescription() {
            return "CSV file";
        }

        /**
         * Returns the extension of a file as a String.
         * @param file the file to extract the extension from
         * @return the extension of a file as a String
         */
        public String getExtension(File file) {
            String ext = null;
            String name = file.getName();
                int i = name.lastIndexOf('.');

            // i > 0 rejects names such as ".csv" that start with the dot, and i < length - 1
            // rejects a trailing dot such as "a.". Both give null, which accept treats as no
            // match.
            if (i > 0 &&  i < name.length() - 1)
                ext = name.substring(i+1).toLowerCase();

            return ext;
        }
    }
}
