/*
 * Lets the user export the contacts of a group to a CSV file after choosing the group, the target
 * path, a phone-book layout, a field set and a character encoding. Pressing execute checks the
 * path and starts an ExportContactWorker. The worker walks the group tree on a background thread,
 * builds one comma-separated line per contact and reports progress to a shared ProgressMonitor.
 * Its done() runs on the event thread: it hides the dialog, writes the text in the chosen encoding
 * and shows a success, warning or error popup. One dialog instance is reused every time it is
 * opened.
 */
package net.java.dalvinix.communicator.plugin.contacts;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.java.dalvinix.communicator.plugin.contacts.Resources.PhoneBookType;
import net.java.dalvinix.communicator.util.CharCodeUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.swing.SIPCommDialog;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

/**
 * The single instance keeps its combo boxes, monitor and path field for the whole session, and
 * close only hides the window, so selections and the file path carry over to the next open.
 */
public class ExportContactDialog
    extends SIPCommDialog {

    private static Logger logger = Logger.getLogger(
                                             ExportContactDialog.class);

    /**
     * Created lazily by openDialog and never cleared.
     */
    private static ExportContactDialog instance = null;

    private ContactListServiceImpl contactListService;

    private final GroupSelectBox groupSelectBox = new GroupSelectBox();
    private final JComboBox phoneTypeSelectBox = new JComboBox();
    private final JComboBox exportFieldsSelectBox = new JComboBox();
    private final JComboBox charCodeSelectBox = new JComboBox();
    private final JTextField exportFileField = new JTextField();
    private final JButton selectButton = new JButton(
                                          ContactListActivator.getResources().
                                             getI18NString("service.gui.SELECT"));
    private final JButton setButton = new JButton(
                                          ContactListActivator.getResources().
                                             getI18NString("service.gui.EXECUTE"));
    private final JButton cancelButton = new JButton(
                                         ContactListActivator.getResources().
                                            getI18NString("service.gui.CANCEL"));

    /**
     * One monitor is shared by every worker: each run resets it to 0 and done() closes it. Its
     * range of 0 to 100 matches the percentage the worker passes to setProgress.
     */
    private final ProgressMonitor monitor = new ProgressMonitor(
               this, Resources.getString("service.gui.EXPORT_IN_PROGRESS"), " ", 0, 100);

    /**
     * The worker of the latest run, or null before the first one; it is replaced on each execute
     * click.
     */
    private ExportContactWorker worker;

    /**
     * アドレス帳エクスポートダイアログのオープン
     */
    public static void openDialog() {
        // Only the first call builds the dialog; later calls reuse it, so the preferred size of
        // 400 by 250 is applied again and pack recomputes the layout each time.
        if (instance == null) {
            instance = new ExportContactDialog();
        }

        instance.setPreferredSize(
                                new java.awt.Dimension(400, 250));
        instance.pack();
        instance.open();
    }


    /**
     * コンストラクタ
     */
    private ExportContactDialog() {
        super(false);
        this.contactListService = ContactListActivator.getContactListService();
        // initComponents reads contactListService, so the service must be assigned before it runs.
        initComponents();
    }

    /**
     * コンポーネントの初期化
     */
    private void initComponents() {
        this.setTitle(Resources.getString("plugin.contacts.EXPORT_FILE"));
        this.setLayout(new java.awt.BorderLayout(0, 5));

        final JPanel mainPanel = new TransparentPanel(
                                                new java.awt.BorderLayout(5, 0));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        final JPanel cmdPanel = new TransparentPanel(new java.awt.BorderLayout());
        cmdPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Labels and value widgets sit in two single-column grids, so the Nth label lines up with
        // the Nth value only while both panels receive their children in the same order.
        final JPanel namePanel = new TransparentPanel(
                                                new java.awt.GridLayout(0, 1, 10, 5));
        final JPanel valuePanel = new TransparentPanel(
                                                new java.awt.GridLayout(0, 1, 10, 5));

        mainPanel.add(namePanel, java.awt.BorderLayout.WEST);
        mainPanel.add(valuePanel, java.awt.BorderLayout.CENTER);

        final JPanel filePanel = new TransparentPanel(new java.awt.BorderLayout());
        filePanel.add(exportFileField, BorderLayout.CENTER);
        filePanel.add(selectButton, BorderLayout.EAST);

        namePanel.add(
                new JLabel(Resources.getString("plugin.contacts.EXPORT_GROUP")));
        namePanel.add(
                new JLabel(Resources.getString("plugin.contacts.EXPORT_FILE_NAME")));
        namePanel.add(
                new JLabel(Resources.getString("plugin.contacts.EXPORT_PHONE_TYPE")));
        namePanel.add(
                new JLabel(Resources.getString("plugin.contacts.EXPORT_FIELDS")));
        namePanel.add(
                new JLabel(Resources.getString("plugin.contacts.CHARCODE")));

        valuePanel.add(groupSelectBox);
        valuePanel.add(filePanel);
        valuePanel.add(phoneTypeSelectBox);
        valuePanel.add(exportFieldsSelectBox);
        valuePanel.add(charCodeSelectBox);

        cmdPanel.add(new JSeparator(JSeparator.HORIZONTAL), BorderLayout.NORTH);
        final JPanel buttonPanel = new TransparentPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(setButton);
        buttonPanel.add(cancelButton);
        cmdPanel.add(new JLabel(), BorderLayout.CENTER);
        cmdPanel.add(buttonPanel, BorderLayout.EAST);

        this.add(mainPanel, BorderLayout.NORTH);
        this.add(cmdPanel, BorderLayout.SOUTH);

        // Only the own and shared groups are offered; index 0 makes the own group the default.
        groupSelectBox.addItem(contactListService.getOwnGroup());
        groupSelectBox.addItem(contactListService.getSharedGroup());
        groupSelectBox.setSelectedIndex(0);

        phoneTypeSelectBox.addItem(
            new Resources.PhoneTypeItem(PhoneBookType.SAXA));
        phoneTypeSelectBox.addItem(
            new Resources.PhoneTypeItem(PhoneBookType.NAKAYO));
        // Preselects the layout that matches the last synchronised phone-book type; if none
        // matches, the combo box keeps its first added item, SAXA.
        for (int i = 0; i < phoneTypeSelectBox.getItemCount(); i++) {
            Resources.PhoneTypeItem item =
                (Resources.PhoneTypeItem)phoneTypeSelectBox.getItemAt(i);
            if (item.getKey()
                    .equals(SharedContactUtils.getLatestSyncPhoneBookType())) {
                phoneTypeSelectBox.setSelectedIndex(i);
                break;
            }
        }

        exportFieldsSelectBox.addItem(
                new Resources.ExportFieldsItem("ALL"));
        exportFieldsSelectBox.addItem(
                new Resources.ExportFieldsItem("PHONE"));

        charCodeSelectBox.addItem("UTF-8");
        charCodeSelectBox.addItem("SJIS");

        // The same preselection for the encoding, using the service's configured character code;
        // with no match UTF-8 stays selected.
        int cnt = charCodeSelectBox.getItemCount();
        for (int i = 0; i < cnt; i++) {
            String item = (String)charCodeSelectBox.getItemAt(i);
            if (ContactListServiceImpl.CHARCODE.getCharCode().equals(item)) {
                charCodeSelectBox.setSelectedIndex(i);
                break;
            }
        }

        selectButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        showFileChooser();
                    }
                });

        setButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // checkData shows its own error popup and returns null for a bad path. The
                        // returned File only decides whether to start, because done() reads the
                        // path from the text field again.
                        File file = checkData();

                        if (file != null) {
                            // A still-running earlier export is cancelled before the new worker
                            // replaces it, and the monitor is reset to 0 so its bar starts over.
                            if ((worker != null) && !worker.isDone()) {
                                worker.cancel(true);
                            }
                            monitor.setProgress(0);
                            worker = new ExportContactWorker();
                            worker.execute();
                        }
                    }
                });

        cancelButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Cancels any worker, closes the monitor and re-enables the execute
                        // button, which the worker disables while it runs, then hides the dialog.
                        if (worker != null) {
                            worker.cancel(true);
                        }
                        monitor.close();
                        setButton.setEnabled(true);
                        close();
                    }
                });
    }

    /**
     * ファイルチューザーの表示
     */
    private boolean showFileChooser() {
        // The chooser starts from the path already typed in the field.
        JFileChooser chooser = new JFileChooser(exportFileField.getText());
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addChoosableFileFilter(new FileNameExtensionFilter (
                Resources.getString("service.gui.FILETYPE_CSV") + " (*.csv)",
                "csv"
        ));
        int ret = chooser.showOpenDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            String fileName = file.getPath();
            if (fileName != null && fileName.length() > 0) {
                // The suffix test is case-sensitive: "list.csv" is kept, while "list" and
                // "list.CSV" become "list.csv" and "list.CSV.csv". The method returns true only
                // when a non-empty path was approved.
                if (fileName.endsWith(".csv")) {
                    exportFileField.setText(fileName);
                } else {
                    exportFileField.setText(fileName + ".csv");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 入力データのチェック
     */
    private File checkData() {
        String error = null;
        File file = null;

        String fileName = exportFileField.getText();
        // An empty path, an existing directory, or an existing file without write permission is
        // rejected. A path that does not exist yet passes, since the file is only created when
        // done() writes it.
        if (fileName.length() <= 0) {
            error = Resources.getString("service.gui.ERROR_EXPORT_FILE_EMPTY");
        } else {
            file = new File(fileName);
            if (file.isDirectory() ||
               (file.isFile() && !file.canWrite())) {
                error = Resources.getString("service.gui.ERROR_EXPORT_FILE_INVALID");
            }
        }

        if (error != null) {
            // Message type 0 shows the popup as an error.
            ContactListActivator.getUIService()
                                .getPopupDialog()
                                    .showMessagePopupDialog(
                                                    error,
                                                    this.getTitle(),
                                                    0);
            return null;
        }
        return file;
    }

    /**
     * open dialog
     */
    private void open() {
        // Switching always-on-top on and straight off raises the dialog above other windows
        // without leaving it pinned there.
        setVisible(true);
        setAlwaysOnTop(true);
        setAlwaysOnTop(false);
    }

    /**
     * close dialog
     */
    private void close() {
        this.close(false);
    }

    /**
     * close dialog
     */
    protected void close(boolean isEscaped) {
        // Only hides and never disposes, so the singleton and its widget state can be shown again;
        // isEscaped is ignored.
        this.setVisible(false);
    }

    /**
     * Each worker runs one export. doInBackground builds the whole CSV text in memory, process
     * feeds the monitor note, and done writes the result. The three flags collect warnings during
     * the run and are reported once in done; because every run gets a fresh worker, they start at
     * false each time.
     */
    private class ExportContactWorker
        extends SwingWorker<String, String> {

        /**
         * Set in doInBackground from the selected encoding. It is used both for half-width kana
         * conversion and, in done, as the output charset, so done relies on doInBackground having
         * reached that assignment.
         */
        private CharCodeUtils.CharControl mCharControl;
        private boolean nameWasAdjusted = false;
        private boolean cntOvered = false;
        private boolean containsEmptyKanaData = false;

        public ExportContactWorker() {
            // Forwards each progress change to the shared monitor. If the user pressed the
            // monitor's own cancel button, the worker is cancelled, and done later sees this and
            // skips writing.
            this.addPropertyChangeListener(new PropertyChangeListener() {
                private final ProgressMonitor monitor = ExportContactDialog.this.monitor;
                public void propertyChange(PropertyChangeEvent e) {
                    String strPropertyName = e.getPropertyName();
                    if ("progress".equals(strPropertyName)) {
                        monitor.setProgress((Integer)e.getNewValue());
                        if (monitor.isCanceled()) {
                            ((SwingWorker<?, ?>)e.getSource()).cancel(true);
                        }
                    }
                }
           });
        }

        @Override
        public String doInBackground() {
            String id = "";
            ExportContactDialog.this.setButton.setEnabled(false);
            String str;
            StringBuilder data = new StringBuilder();
            // All settings are read once at the start, so changing the combo boxes during a run
            // does not affect it.
            ContactGroupImpl group = ExportContactDialog.this.groupSelectBox.getSelectedItem();
            ArrayList<ContactImpl> contactList = new ArrayList<ContactImpl>();
            contactList = getAllContacts(group, contactList);
            int current = 1;                                    //進捗状況更新処理用
            int addCount = 0;
            int lengthOfTask = contactList.size();              //進捗状況更新処理用
            // getAll is true for the ALL field set. Otherwise only the first five layout columns
            // are written, the row count is capped and names and kana are adjusted to the layout.
            boolean getAll = (((Resources.ExportFieldsItem)ExportContactDialog.this.exportFieldsSelectBox.getSelectedItem()).getKey().equals("ALL") ? true: false);
            PhoneBookType exportType = ((Resources.PhoneTypeItem)ExportContactDialog.this.phoneTypeSelectBox.getSelectedItem()).getValue();

            String charCode = (String)charCodeSelectBox.getSelectedItem();
            mCharControl = CharCodeUtils.getCharControlFromCode(charCode);

            if (lengthOfTask > 0) {
                //進捗表示用
                publish(current + "/" + lengthOfTask);
                for (ContactImpl contact : contactList) {

                    // The cap counts written rows, not visited contacts. After 501 rows addCount
                    // is 501, so the next contact sets cntOvered and stops the loop; a list with
                    // exactly 501 exportable contacts ends without the flag.
                    if (!getAll && (addCount > 500)) {
                        cntOvered = true;
                        break;
                    }

                    // Row ids come from the count of rows already written, so skipped contacts
                    // leave no gap: 0 rows written gives "001", 41 gives "042", and past 999 the
                    // number grows to four digits.
                    id = String.format("%03d", addCount + 1);
                    str = exportContact(exportType, getAll, id, contact);
                    // exportContact returns null for a contact skipped for missing kana. Such a
                    // contact adds no line and does not advance addCount, but still counts toward
                    // progress.
                    if  ((str != null) && (str.length() > 0)) {
                        data.append(str).append("\r\n");
                        addCount++;
                    }

                    // Integer percentage of contacts visited, so 3 contacts give 33, 66 and 100.
                    // The note shows the index just processed, as "current/total".
                    setProgress(current * 100 / lengthOfTask);          // 進捗状況更新
                    publish(current + "/" + lengthOfTask);
                    current++;
                }
            } else {
                // An empty group jumps straight to 100 so the monitor completes, and done then
                // writes an empty file.
                setProgress(100);                                       // 進捗状況更新
            }

            contactList.clear();
            return data.toString();
        }

        /**
         * Depth-first: a group's own contacts come before those of its subgroups, and each
         * subgroup is finished before the next. The same list is filled and returned.
         */
        private ArrayList<ContactImpl> getAllContacts(ContactGroupImpl group,
                                              ArrayList<ContactImpl> list) {
            ContactImpl[] childContacts = group.getContactList();
            for (ContactImpl contact : childContacts) {
                list.add(contact);
            }

            ContactGroupImpl[] subGroups = group.getSubgroupList();
            for (ContactGroupImpl subgroup : subGroups) {
                list = getAllContacts(subgroup, list);
            }
            return list;
        }

        private String exportContact(PhoneBookType type,
                                     boolean getAll,
                                     String id,
                                     ContactImpl contact) {
            // Each line starts with the id, followed by one comma-prefixed value per layout key.
            StringBuilder sb = new StringBuilder(id);

            // In the short export under a Japanese locale, a contact without kana is dropped and
            // flagged instead of being written with an empty kana column.
            if (!getAll && Locale.JAPANESE.equals(ContactListServiceImpl.LOCALE)) {
                String kana = contact.getKana();
                if (kana == null || kana.length() <= 0) {
                    containsEmptyKanaData = true;
                    return null;
                }
            }

            switch (type) {
            case SAXA:
                // The short export takes the first five keys of the layout table and the full
                // export takes all of them. Values such as telNum or SAXA's prefNum contain commas
                // themselves, so a line can hold more than cnt plus one columns.
                int cnt = (getAll ? Resources.PHONEBOOK_ITEM_SAXA.length: 5);
                for (int i = 0; i < cnt; i++) {
                    sb.append(",")
                        .append(getValue(type,
                                         Resources.PHONEBOOK_ITEM_SAXA[i],
                                         contact, getAll));
                }
                break;

            case NAKAYO:
                cnt = (getAll ? Resources.PHONEBOOK_ITEM_NAKAYO.length: 5);
                for (int i = 0; i < cnt; i++) {
                    sb.append(",")
                        .append(getValue(type,
                                         Resources.PHONEBOOK_ITEM_NAKAYO[i],
                                         contact, getAll));
                }
                break;
            }
            return sb.toString();
        }

        private String getValue(PhoneBookType type, String key, ContactImpl contact,
                                boolean getAll) {
            if ("dispName".equals(key)) {
                // The full export writes the name as stored. The short export passes it through
                // ContactListCautioner for the chosen layout and sets nameWasAdjusted when the
                // result differs.
                if (getAll) {
                    return contact.getDisplayName();
                } else {
                    String fName =
                        ContactListCautioner
                            .adjustDisplayName(contact.getDisplayName(),
                                               type);
                    if (nameWasAdjusted == false &&
                        !fName.equals(contact.getDisplayName())) {
                        nameWasAdjusted = true;
                    }
                    return fName;
                }

            } else if ("kana".equals(key)) {
                String kana = contact.getKana();
                if (kana == null) {
                    kana = "";
                }
                // SAXA keeps the kana as stored, while NAKAYO gets it converted to half-width by
                // the selected character control. In the short export the kana, raw or converted,
                // is then adjusted for the layout, and a change is flagged like the display name.
                if (getAll) {
                    if (type == PhoneBookType.SAXA) {
                        return kana;
                    } else {
                        return mCharControl.toHalfChar(kana);
                    }
                } else {
                    if (type == PhoneBookType.SAXA) {
                        String fName = ContactListCautioner
                                            .adjustContactKana(kana, type);
                        if (nameWasAdjusted == false &&
                            !fName.equals(kana)) {
                            nameWasAdjusted = true;
                        }
                        return fName;
                    } else {
                        String fName = ContactListCautioner
                                            .adjustContactKana(
                                                mCharControl.toHalfChar(kana),
                                                type);
                        if (nameWasAdjusted == false &&
                            !fName.equals(mCharControl.toHalfChar(kana))) {
                            nameWasAdjusted = true;
                        }
                        return fName;
                    }
                }

            } else if ("prefNum".equals(key)) {
                // SAXA emits the type and number of the preferred entry as two columns; NAKAYO
                // emits the number only.
                int pref = contact.getPrefNumId();
                switch (type) {
                case SAXA:
                    return contact.getTelType(pref) + "," + contact.getTelNumber(pref);
                case NAKAYO:
                    return contact.getTelNumber(pref);
                }

            } else if ("shortcutDial".equals(key)) {
                return contact.getShortcutDial();
            } else if ("oneTouchDial".equals(key)) {
                return contact.getOneTouchDial();

            } else if ("telNum".equals(key)) {
                // Numbers are padded to five columns, then types to five, giving ten columns when
                // there are at most five entries. With two entries the result is
                // "n0,n1,,,,t0,t1,,,", because the trailing comma of the type part is cut off.
                StringBuilder sb_num = new StringBuilder();
                StringBuilder sb_type = new StringBuilder();
                int i = 0;
                for (; i < contact.getTelNumCount(); i++) {
                    sb_num.append(contact.getTelNumber(i)).append(",");
                    sb_type.append(contact.getTelType(i)).append(",");
                }
                for (; i < 5; i++) {
                    sb_num.append(",");
                    sb_type.append(",");
                }
                return sb_num.toString() +
                       sb_type.substring(0, sb_type.length() - 1);
            } else if ("faxNumber".equals(key)) {
                return contact.getFaxNum();
            } else if ("note".equals(key)) {
                return contact.getNote();
            } else if ("parentGroupId".equals(key)) {
                return contact.getParentMetaContactGroup().getGroupName();
            }
            // A key not handled above is written as its own name.
            return key;
        }

        @Override
        protected void process(List<String> chunks) {
            for (String message : chunks) {
                monitor.setNote(message);
            }
        }

        /**
         * Runs on the event thread after the background work. If the worker or the monitor was
         * cancelled, nothing is written and no message is shown. Warnings are joined with
         * newlines.
         */
        @Override
        public void done() {
            ExportContactDialog.this.setButton.setEnabled(true);
            // close() clears the monitor's cancel state, so it is read first.
            boolean canceled = isCancelled() || ExportContactDialog.this.monitor.isCanceled();
            ExportContactDialog.this.monitor.close();

            if (!canceled) {
                StringBuilder warnMsgBuf = new StringBuilder();
                if (nameWasAdjusted) {
                    warnMsgBuf.append(Resources.getString(
                        "plugin.contacts.WARNING_EXPORT_CONTACT_DATA_WAS_ADJUSTED"));
                }
                if (containsEmptyKanaData) {
                    if (warnMsgBuf.length() > 0) warnMsgBuf.append("\n");
                    warnMsgBuf.append(Resources.getString(
                        "plugin.contacts.WARNING_EXPORT_EMPTY_KANA_DATA"));
                }
                if (cntOvered) {
                    if (warnMsgBuf.length() > 0) warnMsgBuf.append("\n");
                    warnMsgBuf.append(Resources.getString(
                        "plugin.contacts.ERROR_CONTACT_COUNT_OWNGROUP_EXPORT"));
                }

                // The dialog is hidden before the file is written; the popup shown afterwards
                // reports the outcome.
                ExportContactDialog.this.close();
                boolean isSuccess = false;
                FileOutputStream fos = null;
                OutputStreamWriter writer = null;

                try {
                    // An existing file is overwritten. get() returns the text built in
                    // doInBackground, and any failure, including an unopenable path or an unknown
                    // charset name, is logged and leads to the export-failed popup.
                    File f = new File(ExportContactDialog.this.exportFileField.getText());
                    fos = new FileOutputStream(f);
                    writer = new OutputStreamWriter(fos, mCharControl.getCharCode());
                    writer.write(get());
                    isSuccess = true;
                } catch (Exception ex) {
                    logger.error(ex);
                } finally {
                    try {
                        if (writer != null) writer.close();
                        if (fos != null) fos.close();
                    } catch (IOException e1) {}
                }

                // message types: 0 = error, 1 = information, 2 = warning
                String msg;
                int msgType;
                // A failed write takes priority: it shows only the error, and the collected
                // warnings are dropped.
                if (!isSuccess) {
                    msg = Resources.getString("service.gui.EXPORT_FAILED");
                    msgType = 0;

                } else if (warnMsgBuf.length() > 0){
                    msg = warnMsgBuf.toString();
                    msgType = 2;

                } else {
                    msg = Resources.getString("service.gui.EXPORT_SUCCEEDED");
                    msgType = 1;
                }

                ContactListActivator
                    .getUIService()
                        .getPopupDialog()
                            .showMessagePopupDialog(
                                msg,
                                ExportContactDialog.this.getTitle(),
                                msgType);
            }
        }
    }

}
