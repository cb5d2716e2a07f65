/*
 * Lets the user pick a CSV phone book file, a target group, a phone book layout and a character
 * encoding, then runs SharedContactUtils.ImportContactsWorker in the background with a shared
 * progress monitor. openDialog reuses one hidden instance, and initComponents builds the form,
 * fills defaults from the last sync type and the current charset, and wires the buttons. checkData
 * validates the file before a confirmation prompt, and the worker's done hook re-enables the
 * button and hides the dialog. The static importContact, parseCSV and addContactToGroup turn one
 * CSV line into a ContactImpl plus its parent group name, and store it in a named subgroup that is
 * created when needed.
 */
package net.java.dalvinix.communicator.plugin.contacts;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.swing.SIPCommDialog;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

public class ImportContactDialog extends SIPCommDialog
{
    private static final Logger logger = Logger.getLogger(ImportContactDialog.class);
    
    /**
     * Single dialog instance, created on the first openDialog and only hidden by close, so field
     * contents and selections persist between openings.
     */
    private static ImportContactDialog instance = null;
    
    private final ContactListServiceImpl contactListService;
    

    private final JTextField importFileField = new JTextField();
    private final JButton selectButton = new JButton(ContactListActivator.getResources().getI18NString("service.gui.SELECT"));
    private final GroupSelectBox groupSelectBox = new GroupSelectBox();
    private final JComboBox phoneTypeSelectBox = new JComboBox();
    private final JComboBox charCodeSelectBox = new JComboBox();
    private final JButton setButton = new JButton(ContactListActivator.getResources().getI18NString("service.gui.EXECUTE"));
    private final JButton cancelButton = new JButton(ContactListActivator.getResources().getI18NString("service.gui.CANCEL"));
    /**
     * One monitor serves every import run: the worker receives it to report progress from 0 to
     * 100, and close() and the cancel button close it.
     */
    private final ProgressMonitor monitor = new ProgressMonitor(ImportContactDialog.this, Resources.getString("service.gui.IMPORT_IN_PROGRESS"), " ", 0, 100);
    /**
     * Holds the last started import so the cancel button can stop it while it runs.
     */
    private SwingWorker<String, String> worker;

    public static void openDialog()
    {
        if (instance == null)
            instance = new ImportContactDialog();
        instance.setPreferredSize(new Dimension(400,200));
        instance.pack();
        instance.setVisible(true);
        
        // bring the dialog to front
        instance.setAlwaysOnTop(true);
        // Switching always-on-top on and then off raises the dialog above other windows without
        // leaving it pinned there.
        instance.setAlwaysOnTop(false);
    }
    private ImportContactDialog()
    {
        super(false);
        this.contactListService = ContactListActivator.getContactListService();
        initComponents();
    }
    
    private void initComponents()
    {
        setTitle(Resources.getString("plugin.contacts.IMPORT_FILE"));
        setLayout(new BorderLayout(0,5));

        JPanel mainPanel = new TransparentPanel(new BorderLayout(5,0));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                
        JPanel cmdPanel = new TransparentPanel(new BorderLayout());
        cmdPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        // dialog contents
        JPanel namePanel = new TransparentPanel(new GridLayout(0, 1, 10, 5));
        JPanel valuePanel = new TransparentPanel(new GridLayout(0, 1, 10, 5));
        mainPanel.add(namePanel, BorderLayout.WEST);
        mainPanel.add(valuePanel, BorderLayout.CENTER);
        
        // import file field
        JPanel filePanel = new TransparentPanel(new BorderLayout());
        filePanel.add(importFileField, BorderLayout.CENTER);
        filePanel.add(selectButton, BorderLayout.EAST);
        
        namePanel.add(new JLabel(Resources.getString("plugin.contacts.IMPORT_FILE_NAME")));
        namePanel.add(new JLabel(Resources.getString("plugin.contacts.IMPORT_GROUP")));
        namePanel.add(new JLabel(Resources.getString("plugin.contacts.EXPORT_PHONE_TYPE")));
        namePanel.add(new JLabel(Resources.getString("plugin.contacts.CHARCODE")));
        valuePanel.add(filePanel);
        valuePanel.add(groupSelectBox);
        valuePanel.add(phoneTypeSelectBox);
        valuePanel.add(charCodeSelectBox);

        //--- dialog command
        cmdPanel.add(new JSeparator(JSeparator.HORIZONTAL), BorderLayout.NORTH);
        
        JPanel buttonPanel = new TransparentPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        buttonPanel.add(setButton);
        buttonPanel.add(cancelButton);

        cmdPanel.add(new JLabel(), BorderLayout.CENTER);
        cmdPanel.add(buttonPanel, BorderLayout.EAST);
        
        //---- final dialog assembly ---------------
        add(mainPanel, BorderLayout.NORTH);
        add(cmdPanel, BorderLayout.SOUTH);
        
        // init view
        groupSelectBox.addItem(contactListService.getOwnGroup());
        groupSelectBox.addItem(contactListService.getSharedGroup());
        // Index 0 is the own group and index 1 the shared group; the execute handler maps the
        // selected index back to a ParentGroup by this order.
        groupSelectBox.setSelectedIndex(0); // default select own group
        
        phoneTypeSelectBox.addItem(new Resources.PhoneTypeItem(Resources.PhoneBookType.SAXA));
        phoneTypeSelectBox.addItem(new Resources.PhoneTypeItem(Resources.PhoneBookType.NAKAYO));
        
        // Preselects the layout that matches the last synced phone book type; if none matches, the
        // first added item stays selected.
        for(int i=0; i<phoneTypeSelectBox.getItemCount(); i++)
        {
            Resources.PhoneTypeItem item = (Resources.PhoneTypeItem)phoneTypeSelectBox.getItemAt(i);
            if (item.getKey().equals(SharedContactUtils.getLatestSyncPhoneBookType()))
            {
                phoneTypeSelectBox.setSelectedIndex(i);
                break;
            }
        }
        
        charCodeSelectBox.addItem("UTF-8");
        charCodeSelectBox.addItem("SJIS");
        int cnt = charCodeSelectBox.getItemCount();
        for(int i=0; i<cnt; i++)
        {
            String item = (String)charCodeSelectBox.getItemAt(i);
            // Preselects the encoding the contact list service currently uses; any other value
            // leaves UTF-8 selected.
            if (ContactListServiceImpl.CHARCODE.getCharCode().equals(item))
            {
                charCodeSelectBox.setSelectedIndex(i);
                break;
            }
        }

        //--- add listener for component
        selectButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showFileChooser();
            }
        });
        
        setButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                File file = checkData();
                // checkData has already shown an error popup when it returns null, so the handler
                // just stops.
                if (file == null) return;
                
                int ret = JOptionPane.showConfirmDialog(
                    ImportContactDialog.this,
                    Resources.getString("plugin.contacts.ALERT_CONTACT_COUNT"),
                    Resources.getString("service.gui.WARNING"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE
                );
                if (ret != JOptionPane.OK_OPTION) return;

                // Index 1 means the shared group; every other index, including -1 for no
                // selection, falls back to the own group.
                SharedContactUtils.ParentGroup parentGroup =
                    (groupSelectBox.getSelectedIndex()==1) ? SharedContactUtils.ParentGroup.SHARED : SharedContactUtils.ParentGroup.OWN;
                Resources.PhoneTypeItem phoneTypeItem =
                    (Resources.PhoneTypeItem)phoneTypeSelectBox.getSelectedItem();
                String charCode = (String)charCodeSelectBox.getSelectedItem();

                // The button stays disabled while the worker runs, so a second import cannot
                // start; done() turns it back on.
                setButton.setEnabled(false);
                worker = new SharedContactUtils.ImportContactsWorker(parentGroup, file, phoneTypeItem.getValue(), charCode, monitor) {
                    @Override
                    public void done()
                    {
                        // SwingWorker runs done on the event dispatch thread after the import
                        // finishes or is cancelled; close() then also closes the monitor.
                        super.done();
                        setButton.setEnabled(true);
                        close();
                    }
                };
                worker.execute();
            }
        });
        
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Cancels a running import, closes the progress monitor and re-enables the button
                // before hiding the dialog.
                if (worker != null && !worker.isDone())
                    worker.cancel(true);
                monitor.close();
                setButton.setEnabled(true);
               close();
            }
        });
    }
    
    
    /**
     * User enter data validation
     */
    private File checkData()
    {
        String error = null;
        File file = null;
        
        // check contact list file
        if (importFileField.getText().length() > 0)
        {
            file = new File(importFileField.getText());
            if (! (file.isFile() && file.canRead()))
                error = Resources.getString("service.gui.ERROR_IMPORT_FILE_INVALID");
        }
        else
        {
            error = Resources.getString("service.gui.ERROR_IMPORT_FILE_EMPTY");
        }
        
        // On either error the message appears in a popup, and null tells the caller to abort.
        if (error != null)
        {
            ContactListActivator.getUIService().getPopupDialog().showMessagePopupDialog(error,
                getTitle(),
                JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return file;
    }
    
    private boolean showFileChooser()
    {
        // Opens at the current path text, accepts only files and offers just a .csv filter; on
        // approval the chosen path replaces the field text and true is returned.
        JFileChooser chooser = new JFileChooser(importFileField.getText());
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addChoosableFileFilter(new FileNameExtensionFilter(
                Resources.getString("service.gui.FILETYPE_CSV") + " (*.csv)", "csv"));
        int ret = chooser.showOpenDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION)
        {
            File file = chooser.getSelectedFile();
            importFileField.setText(file.getPath());
            return true;
        }
        return false;
    }
    
    private void close()
    {
        close(false);
    }
    
    
    /**
     * Close the dialog
     */
    protected void close(boolean isEscaped)
    {
        if (monitor != null)
            monitor.close();
        setVisible(false);
    }
    
    /**
     * Parse phone book data to contact data
     * @param type phone book type
     * @param line csv line data
     * @return {contactImpl,parentGroupId}
     */
    static Object[] importContact(Resources.PhoneBookType type, String line)
    {
        // Columns are read against the key table of the chosen layout: key i normally reads column
        // i+1, so column 0 is skipped, and keys that consume extra columns advance idx, which
        // shifts every later key.
        String[] keys = (type == Resources.PhoneBookType.NAKAYO)
            ? Resources.PHONEBOOK_ITEM_NAKAYO
            : Resources.PHONEBOOK_ITEM_SAXA;
        // Lines that begin with a quote go through parseCSV so that quoted commas survive; other
        // lines are split plainly on commas.
        String[] data = line.startsWith("\"")
            ? parseCSV(line)
            : line.split(",");
        
        ContactListServiceImpl contactListService = ContactListActivator.getContactListService();
        String dispName=null, kana=null, shortcutDial=null, oneTouchDial=null, faxNum=null, note=null, parentGroup=null;
        int[] telNumType = new int[5];
        String[] telNumber = new String[5];
        int prefNumType = 0;
        String prefNum=null;
        // An accepted phone number consists only of ASCII letters, digits and the listed
        // punctuation; with the 31-character limit below, anything else becomes an empty string.
        Pattern pattern = Pattern.compile("^[\\da-zA-Z!#\\$%&'\\(\\)\\*\\+\\-\\./:;<=>\\?@\\[\\]\\\\\\^_{\\|}~]+$");
        
        // set values into contact items
        int size = keys.length;
        int d_size = data.length;
        for(int i=0, idx=1; i<size; i++, idx++)
        {
            String key = keys[i];
            // Missing trailing columns read as empty strings, so short lines still parse.
            String val = (idx < d_size) ? data[idx] : "";
            if ("dispName".equals(key))
                dispName = ContactListServiceImpl.CHARCODE.getCheckString(val);
            else if ("kana".equals(key))
            {
                // check valid kana (allow first blank char)
                kana = ContactListServiceImpl.CHARCODE.getCheckString(val);
                // Keeps only characters the charset accepts as kana and drops U+3000 spaces until
                // the first character is kept, since cnt is still zero then; two ideographic
                // spaces followed by two kana yield just the two kana.
                int cnt = 0;
                StringBuilder buf = new StringBuilder();
                for(int j=0, len=kana.length(); j<len; j++)
                {
                    char c = kana.charAt(j);
                    if (ContactListServiceImpl.CHARCODE.isValidKanaChar(c))
                    {
                        if (c != '\u3000' || cnt != 0) // allow first blank
                        {
                            buf.append(c);
                            cnt++;
                        }
                    }
                }
                kana = buf.toString();
            }
            else if ("prefNum".equals(key))
            {
                // keys is one of the two shared tables, so this reference comparison is true
                // exactly when the SAXA layout was chosen.
                if (keys.equals(Resources.PHONEBOOK_ITEM_SAXA))
                {
                    // In the SAXA layout this column holds the preferred number's type flag ("1"
                    // gives 1, anything else 0), and the number sits in the next column; idx++
                    // shifts every later key one column right. In the other layout val is the
                    // number itself.
                    prefNumType = val.equals("1") ? 1 : 0;
                    idx++;
                }
                String telNum = (idx < d_size) ? data[idx] : "";
                prefNum = (pattern.matcher(telNum).matches() && telNum.length() <= 31)
                    ? telNum
                    : "";
            }
            else if ("shortcutDial".equals(key))
            {
                shortcutDial = val;
                // A single digit is padded, so "5" becomes "05"; the value is then kept only if it
                // has two or three digits and is free in the shortcut table, otherwise it is
                // blanked.
                if (shortcutDial.matches("^\\d{1}$"))
                    shortcutDial = "0"+shortcutDial;
                if (shortcutDial.length() > 0 &&
                    (! (shortcutDial.matches("^\\d{2}$") || shortcutDial.matches("^\\d{3}$")) ||
                      ! contactListService.isEmptyShortCutDialTbl(shortcutDial, null)))
                {
                    shortcutDial = "";
                }
            }
            else if ("oneTouchDial".equals(key))
            {
                oneTouchDial = val;
                // Accepts 0 to 39 without a leading zero ("7" or "39", but not "40" or "07"), and
                // only when that one-touch slot is still empty.
                if (oneTouchDial.length() > 0 &&
                    (! oneTouchDial.matches("^(\\d|[1-3]\\d)$") ||
                      ! contactListService.isEmptyOneTouchDialTbl(oneTouchDial, null)))
                {
                    oneTouchDial = "";
                }
            }
            else if ("telNum".equals(key))
            {
                // Reads five numbers from columns idx to idx+4 and their type flags from idx+5 to
                // idx+9; a flag of "1" gives type 1, anything else 0.
                for(int j=0; j<5; j++)
                {
                    String telNum = (idx+j < d_size) ? data[idx+j] : "";
                    String telType = (idx+j+5 < d_size) ? data[idx+j+5] : "";
                    telNumber[j] = (pattern.matcher(telNum).matches() && telNum.length() <= 31)
                        ? telNum
                        : "";
                    telNumType[j] = telType.equals("1") ? 1 : 0;
                }
                // With the loop's own increment this moves idx by ten, past the five numbers and
                // five flags; if idx is 5 here, the next key reads column 15.
                idx += 9; // skip other numbers (totalTelNumCount)
            }
            else if ("faxNumber".equals(key))
            {
                faxNum = val;
            }
            else if ("note".equals(key))
            {
                note = val;
            }
            else if ("parentGroupId".equals(key))
            {
                parentGroup = val;
            }
        }
        
        // regist contact
        ContactImpl contact = new ContactImpl();
        contact.setDisplayName(dispName);
        contact.setKana(kana);
        contact.setShortcutDial(shortcutDial);
        contact.setOneTouchDial(oneTouchDial);
        contact.setFaxNum(faxNum);
        contact.setNote(note);
        
        int prefNumId = 0;
        int idx = 0;
        boolean added = false;
        // Non-blank numbers get consecutive ids from 0, so blanks leave no gaps; prefNumId points
        // at the id whose number equals prefNum and stays 0 when none does.
        for(int i=0; i<5; i++)
        {
            if (telNumber[i].length() > 0)
            {
                contact.addTelNum(idx, telNumType[i], telNumber[i]);
                if (telNumber[i].equals(prefNum))
                    prefNumId = idx;
                idx++;
                added = true;
            }
        }
        // if not has telNum, then add prefNum
        if (! added)
            contact.addTelNum(0, prefNumType, prefNum);
        
        contact.setPrefNumId(prefNumId);
        
        // check valid data
        if (dispName != null && dispName.length()>0)
        {
            return new Object[]{contact,parentGroup};
        }
        return null;
    }
    
    /** 
     * Custom csv parser that can handle on ","
     */
    private static String[] parseCSV(String line)
    {
        ArrayList<String> values = new ArrayList<String>();
        boolean inValue = false;
        boolean preQuoteMark = false;
        StringBuilder buf = new StringBuilder();
        for(int i=0; i<line.length(); i++)
        {
            char c = line.charAt(i);
            if (c == '"')
            {
                if (! inValue) // first quote mark
                    inValue = true;
                else if (! preQuoteMark) // prev char not quote mark then set status for next loop
                    preQuoteMark = true;
                else if (preQuoteMark) // prev char is quote mark then append quote mark
                {
                    buf.append(c);
                    preQuoteMark = false; // reset status
                }
            }
            else if (c == ',')
            {
                // A comma outside a quoted field is not kept, so text between quoted fields is
                // joined onto the next field's value.
                if (inValue)
                {
                    // inValue status and prev char is quote mark then is end of value
                    if (preQuoteMark)
                    {
                        values.add(buf.toString());
                        buf.setLength(0);
                        inValue = false; // reset status
                        preQuoteMark = false;
                    }
                    // inValue status and prev char not is quote mark then append comma
                    else
                        buf.append(c);
                }
            }
            else
            {
                buf.append(c);
            }
        }
        // The last field is added only when non-empty, so a trailing empty quoted field gives no
        // element and the array is shorter.
        if (buf.length() > 0)
            values.add(buf.toString());
        return values.toArray(new String[]{});
    }
    
    /**
     * Add contact under the specified group
     */
    static void addContactToGroup(ContactGroupImpl group, ContactImpl contact, String groupName)
    {
        ContactListServiceImpl contactListService = ContactListActivator.getContactListService();
        
        // get sub group
        if (groupName.length() > 0)
        {
            ContactGroupImpl[] subGroupList = group.getSubgroupList();
            for(ContactGroupImpl subGroup : subGroupList)
            {
                if (subGroup.getGroupName().equals(groupName))
                {
                    group = subGroup;
                    break;
                }
            }
            // create new sub group
            if (! group.getGroupName().equals(groupName))
            {
                ContactGroupImpl subGroup = new ContactGroupImpl(groupName);
                subGroup.setParentMetaContactGroup(group);
                contactListService.getStorageManager().addContactGroup(subGroup);
                group = subGroup;
            }
        }
        contact.setParentMetaContactGroup(group);
        contactListService.getStorageManager().addContact(contact);
    }
}
