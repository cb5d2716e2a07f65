/*
 * Adds or edits one address book contact through a single reused dialog: name, kana (shown only
 * under a Japanese locale), shortcut dial, one-touch dial, fax, note, five phone rows with a
 * preferred-number radio, and a parent group. openDialog builds the one instance lazily, then
 * initData either fills every field from the given contact or clears them, and only then is the
 * window shown. Each field is checked when it loses focus, and its earlier text is put back on
 * error. The set button reruns every check through checkData, then a new thread runs setData to
 * build a fresh ContactImpl, store it, write the list and send an update notice. The components
 * are shared between openings, so initData must run before each show.
 */
package net.java.dalvinix.communicator.plugin.contacts;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.java.dalvinix.communicator.service.gui.PopupDialog;
import net.java.dalvinix.communicator.util.CharCodeUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.swing.SIPCommDialog;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

/**
 * Addressbook Contact Editor
 */
public class EditContactDialog extends SIPCommDialog {
    /** Logger */
    private Logger logger = Logger.getLogger(EditContactDialog.class);
    /** ContactListService*/
    ContactListServiceImpl  contactListService = ContactListActivator.getContactListService();
    /** ContactListStorageManager */
    ContactListStorageManager storageManager = contactListService.getStorageManager();
    /**デフォルトインスタンス*/
    private static EditContactDialog instance = null;
    /** UI parts */
    private JTextField dispNameField = new JTextField();
    /**
     * Only added to the layout under a Japanese locale, but setData still reads it in every
     * locale.
     */
    private JTextField kanaField = new JTextField();
    private JTextField shortcutDialField  = new JTextField();
    private JTextField oneTouchDialField = new JTextField();
    private JTextField faxNumField = new JTextField();
    /**
     * Three rows tall with zero columns, so its width comes from the layout rather than a column
     * count.
     */
    private JTextArea noteArea = new JTextArea(3, 0);
    private GroupSelectBox parentGroupBox = new GroupSelectBox();
    /**
     * Five phone rows, created in initComponents. initData indexes them by the contact's stored
     * numbers, so it assumes a contact has at most five numbers.
     */
    private TelNumPanel[] telNumPanels = new TelNumPanel[5];
    /**
     * Disabled while a save is running and when the edited contact is a cloud group member.
     */
    private JButton setButton = new JButton(ContactListActivator.getResources().getI18NString("plugin.contacts.SETTING"));
    private JButton cancelButton = new JButton(ContactListActivator.getResources().getI18NString("service.gui.CANCEL"));
    /**
     * Null while adding. Otherwise it is the contact being edited, passed to the duplicate-dial
     * lookups and to modifyContact as the old record.
     */
    private ContactImpl contact;
    /** Error popup */
    private PopupDialog errorDialog = null;

    /**
     * openDialog
     */
    public static void openDialog(){
        // Opens the dialog to add a new contact with no group preselected.
        openDialog(null, null);
    }

    /**
     * openDialog
     * @param parentGroup ContactGroupImpl
     */
    public static void openDialog(ContactGroupImpl parentGroup){
        // Opens the dialog to add a new contact with the given group preselected in the combo box.
        openDialog(null, parentGroup);
    }

    /**
     * openDialog
     * @param contact ContactImpl
     */
    public static void openDialog(ContactImpl contact){
        // Opens the dialog to edit a contact. The contact must be non-null, and its parent group
        // is cast to ContactGroupImpl, so any other group type throws ClassCastException.
        openDialog(contact, (ContactGroupImpl)contact.getParentMetaContactGroup());
    }

    /**
     * openDialog
     * @param contact
     * @param parentGroup
     */
    public static void openDialog(ContactImpl contact, ContactGroupImpl parentGroup){
        // The dialog is built once on first use and then reused, so its components and listeners
        // are created only once.
        if ( instance == null ) {
            instance = new EditContactDialog();
        }
        // initData returns true on every path, so the dialog is shown after every refill.
        boolean flg = instance.initData(contact, parentGroup);
        if ( flg == true ) {
            instance.setVisible(true);
            // 前面化・背面化・フォーカス欲しい
            instance.setAlwaysOnTop(true);
            // Switching always-on-top on and then off brings the window in front of others and
            // then restores normal stacking.
            instance.setAlwaysOnTop(false);
            instance.dispNameField.requestFocus();
        }
    }

    /** コンストラクタ */
    private EditContactDialog(){
        // Owned by the contact list frame.
        super(ContactListActivator.getContactListService().getContactListFrame());
        initComponents();
        // pack picks up the 400x550 preferred size set at the end of initComponents.
        pack();
    }

    /** 表示用データ設定 */
    private boolean initData(ContactImpl contact, ContactGroupImpl parentGroup){
        this.contact = contact;

        // ダイアログタイトル
        String ttl = contact != null ? "plugin.contacts.EDIT_CONTACT" : "plugin.contacts.ADD_CONTACT";
        // The title key depends on whether an existing contact was passed (edit) or not (add).
        setTitle(Resources.getString(ttl));

        // コンボボックス
        ContactGroupImpl[] groupList = contactListService.getGroupComboBoxItems(null);
        // The group list is rebuilt on every open, with the given parent group preselected.
        parentGroupBox.addGroups(groupList, parentGroup);

        // 設定ボタン
        setButton.setEnabled(contact == null || contact.isCloudGroupMember() == false);

         if ( contact != null ){
            dispNameField.setText(contact.getDisplayName());
            kanaField.setText(contact.getKana());

            String scDial = contact.getShortcutDial();

            shortcutDialField.setText(scDial);
            oneTouchDialField.setText(contact.getOneTouchDial());
            faxNumField.setText(contact.getFaxNum());
            noteArea.setText(contact.getNote());
            // Moves the caret to the start so a long note opens scrolled to the top.
            noteArea.setCaretPosition(0);
            int i = 0;
            int cnt = contact.getTelNumCount();

            // Loads the stored numbers into the first rows. The stored type is turned back into a
            // TelType through its ordinal, and each row selects its radio when its index equals
            // prefNumId. Example: two numbers with prefNumId 1 fill rows 0 and 1 and select row
            // 1's radio.
            for (; i < cnt; i++) {
                telNumPanels[i].loadData(i,
                        ContactImpl.TelType.values()[contact.getTelType(i)],
                        contact.getTelNumber(i),
                        contact.getPrefNumId());
            }
            // The index carries on from the stored count, so the remaining rows are cleared to
            // INTERNAL with empty text.
            cnt = telNumPanels.length;
            for (; i < cnt; i++) {
                telNumPanels[i].loadData(i, ContactImpl.TelType.INTERNAL, "", contact.getPrefNumId());
            }
        }
        else {
            dispNameField.setText("");
            kanaField.setText("");
            shortcutDialField.setText("");
            oneTouchDialField.setText("");
            faxNumField.setText("");
            noteArea.setText("");
            int len = telNumPanels.length;
            for (int i = 0; i < len; i++) {
                // Every row is blanked with preferred id 0, which selects row 0's radio.
                telNumPanels[i].loadData(i, ContactImpl.TelType.INTERNAL, "", 0);
            }
            // Row 0 is marked as the preferred number for a new contact.
            telNumPanels[0].getPrefRadio().setSelected(true);
        }

        return true;
    }

    /** レイアウト定義 */
    private void initComponents(){
        // Input fields scroll at the top, a separator sits in the middle and the buttons are at
        // the bottom.
        getContentPane().setLayout(new BorderLayout());

        JScrollPane scrollPane = new JScrollPane();
        JPanel mainPanel = new TransparentPanel(new BorderLayout(0, 5));
        JPanel cmdPanel = new TransparentPanel(new BorderLayout(0, 5));

        scrollPane.getViewport().setView(mainPanel);
        add(scrollPane, BorderLayout.NORTH);
        add(new JSeparator(JSeparator.HORIZONTAL), BorderLayout.CENTER);
        add(cmdPanel, BorderLayout.SOUTH);

        JPanel userInfoPanel = new TransparentPanel(new BorderLayout(5, 5));
        JPanel telInfoPanel = new TransparentPanel(new BorderLayout(5, 5));
        JPanel parentGroupPanel = new TransparentPanel(new BorderLayout(5, 5));

        // 全ての入力項目を囲むパネル
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        userInfoPanel.setBorder(BorderFactory.createTitledBorder(
                ContactListActivator.getResources().getI18NString("plugin.contacts.EDIT_CONTACT_TTL_USERINFO")));
        telInfoPanel.setBorder(BorderFactory.createTitledBorder(
                ContactListActivator.getResources().getI18NString("plugin.contacts.EDIT_CONTACT_TTL_TELINFO")));
        mainPanel.add(userInfoPanel, BorderLayout.NORTH);
        mainPanel.add(telInfoPanel, BorderLayout.CENTER);
        mainPanel.add(parentGroupPanel, BorderLayout.SOUTH);

        // コマンドパネル
        JPanel buttonPanel = new TransparentPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(setButton);
        buttonPanel.add(cancelButton);

        cmdPanel.add(new JLabel(), BorderLayout.CENTER);
        cmdPanel.add(buttonPanel, BorderLayout.EAST);
        cmdPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));


        // 連絡先パネル
        JPanel northPanel = new TransparentPanel(new BorderLayout(5, 5));
        JPanel centerPanel = new TransparentPanel(new BorderLayout(0, 0));

        userInfoPanel.add(northPanel, BorderLayout.NORTH);
        userInfoPanel.add(centerPanel, BorderLayout.CENTER);

        JPanel names = new TransparentPanel(new GridLayout(0, 1, 10, 5));
        JPanel values = new TransparentPanel(new GridLayout(0, 1, 10, 5));

        names.add(new JLabel(Resources.getString("plugin.contacts.CONTACT_NAME")));
        JLabel kanaLabel = new JLabel(Resources.getString("plugin.contacts.CONTACT_KANA"));
        names.add(kanaLabel);
        names.add(new JLabel(Resources.getString("plugin.contacts.CONTACT_SHORT_DIAL")));
        names.add(new JLabel(Resources.getString("plugin.contacts.CONTACT_ONE_TOUCH_DIAL")));
        names.add(new JLabel(Resources.getString("plugin.contacts.CONTACT_FAXNUM")));

        values.add(dispNameField);
        values.add(kanaField);
        values.add(shortcutDialField);
        values.add(oneTouchDialField);
        values.add(faxNumField);

        // Outside a Japanese locale the kana label and field are removed together, so the two
        // single-column grids keep matching row counts.
        if(!Locale.JAPANESE.equals(ContactListServiceImpl.getLocale())){
            // カナは日本のみの機能
            names.remove(kanaLabel);
            values.remove(kanaField);
        }

        northPanel.add(names, BorderLayout.WEST);
        northPanel.add(values, BorderLayout.CENTER);

        // 備考欄
        noteArea.setLineWrap(true);

        JScrollPane scroll = new JScrollPane();
        scroll.setViewportView(noteArea);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        JLabel lb = new JLabel(Resources.getString("plugin.contacts.CONTACT_NOTE"));
        // The fixed width of 112 sets the note label's column width. Height 0 leaves the height to
        // BorderLayout.
        lb.setPreferredSize( new Dimension( 112, 0 ) );

        centerPanel.add(lb, BorderLayout.WEST);
        centerPanel.add(scroll, BorderLayout.CENTER);

        // 連絡先用イベントリスナ類
        dispNameField.addFocusListener(new FocusListener(){
            String oldVal;
            public void focusGained(FocusEvent e) {
                oldVal = dispNameField.getText();
            }

            public void focusLost(FocusEvent e) {
                String error = checkDispName();
                if(error != null){
                    showErrorMsg(error);
                    dispNameField.setText(oldVal);
                }
            }
        });
        kanaField.addFocusListener(new FocusListener(){
            String oldVal;
                public void focusGained(FocusEvent e) {
                oldVal = kanaField.getText();
            }

            public void focusLost(FocusEvent e) {
                String error = checkKana();
                if(error != null){
                    showErrorMsg(error);
                    kanaField.setText(oldVal);
                }
            }
        });
        shortcutDialField.addFocusListener(new FocusListener(){
            String oldVal;
            public void focusGained(FocusEvent e) {
                oldVal = shortcutDialField.getText();
            }

            public void focusLost(FocusEvent e) {
                String error = checkShortcutDial();
                if(error != null){
                    showErrorMsg(error);
                    shortcutDialField.setText(oldVal);
                }
            }
        });

        oneTouchDialField.addFocusListener(new FocusListener(){
            String oldVal;
            public void focusGained(FocusEvent e) {
                oldVal = oneTouchDialField.getText();
            }

            public void focusLost(FocusEvent e) {
                String error = checkOneTouchDial();
                if(error != null){
                    showErrorMsg(error);
                    oneTouchDialField.setText(oldVal);
                }
            }
        });

        faxNumField.addFocusListener(new FocusListener(){
            String oldVal;
            public void focusGained(FocusEvent e) {
                oldVal = faxNumField.getText();
            }

            public void focusLost(FocusEvent e) {
                // Writes the fax text to the log on every focus loss before checking it.
                logger.error("check FAX input: " + faxNumField.getText());
                String error = checkTelNum(faxNumField.getText(), Resources.getString("plugin.contacts.CONTACT_FAXNUM"));
                if(error != null){
                    showErrorMsg(error);
                    faxNumField.setText(oldVal);
                }
            }
        });
        noteArea.addFocusListener(new FocusListener(){
            String oldVal;
            public void focusGained(FocusEvent e) {
                oldVal = noteArea.getText();
            }

            public void focusLost(FocusEvent e) {
                String error = checkNote();
                if(error != null){
                    showErrorMsg(error);
                    noteArea.setText(oldVal);
                    // Restores the caret to the start after putting back the old note.
                    noteArea.setCaretPosition(0);
                }
            }
        });

        // 電話番号パネルと排他チェック
        telInfoPanel.setLayout(new BoxLayout(telInfoPanel, BoxLayout.Y_AXIS));
        // One ButtonGroup across all five rows makes the preferred radios mutually exclusive.
        ButtonGroup gr = new ButtonGroup();
        int len = telNumPanels.length;
        for (int i = 0; i < len; i++) {
            // The rows are created here, so telNumPanels holds nulls until the constructor has
            // run.
            telNumPanels[i] = new TelNumPanel();
            gr.add(telNumPanels[i].getPrefRadio());
            telInfoPanel.add(telNumPanels[i]);
            telInfoPanel.add(Box.createVerticalStrut(5));
        }

        // 所属グループ
        parentGroupPanel.add(new JLabel(Resources.getString("plugin.contacts.PARENT_GROUP")), BorderLayout.WEST);
        parentGroupPanel.add(parentGroupBox, BorderLayout.CENTER);

        setButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // ボタンを無効化し、登録処理は別スレッドで行う
                setButton.setEnabled(false);
                cancelButton.setEnabled(false);

                if(checkData()){
                    // Saving runs off the event thread so storage writes do not block the UI.
                    // After closing, the buttons are enabled again because the same instance is
                    // reopened later.
                    new Thread() {
                        public void run() {
                            setData();
                            close();
                            setButton.setEnabled(true);
                            cancelButton.setEnabled(true);
                        }
                    }.start();
                }
                else {
                    // When validation fails, the buttons come back at once and the dialog stays
                    // open.
                    setButton.setEnabled(true);
                    cancelButton.setEnabled(true);
                }

            }
        });

        cancelButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // Hides the dialog without saving. The field contents are overwritten by initData
                // on the next open.
                close();
            }
        });

        // ダイアログサイズ
        setPreferredSize(new Dimension(400, 550));
    }


    /**
     * 入力チェック
     * @return boolean
     */
    private boolean checkData(){
        // The checks run in a fixed order. An empty name fails at once; after that each check runs
        // only while no error has been found, and focus moves to the first failing field. Then the
        // phone rows are checked, and at least one non-empty number is required.
        String error = null;

        // 連絡先名
        if(dispNameField.getText() == null || dispNameField.getText().length() == 0){
            error = ContactListActivator.getResources().getI18NString(
                        "plugin.contacts.ERROR_INPUT_EMPTY",
                        new String[]{Resources.getString("plugin.contacts.CONTACT_NAME")});
        }
        if(error != null){
            // 連絡先名が空の場合はその時点でエラーとする
            showErrorMsg(error);
            // Returns before any other check runs, so only the empty-name message is shown.
            return false;
        }
        error = checkDispName();
        // checkDispName itself lets empty text pass, which is why emptiness is checked separately
        // above.
        if(error != null) dispNameField.requestFocus();

        // カナ
        if(error == null){
            error = checkKana();
            if(error != null) kanaField.requestFocus();
        }

        // ショートカットダイアルNo
        if(error == null){
            error = checkShortcutDial();
            if(error != null) shortcutDialField.requestFocus();
        }

        // ワンタッチダイアルNo
        if(error == null){
            error = checkOneTouchDial();
            if(error != null) oneTouchDialField.requestFocus();
        }

        // FAX番号
        if(error == null){
            error = checkTelNum(faxNumField.getText(), Resources.getString("plugin.contacts.CONTACT_FAXNUM"));
            if(error != null) faxNumField.requestFocus();
        }

        // 備考
        if(error == null){
            error = checkNote();
            if(error != null) noteArea.requestFocus();
        }

        // 電話番号パネル
        int telcnt = 0;
        if(error == null){
            int len = telNumPanels.length;
            // Stops at the first invalid row and counts the non-empty ones. Example: rows "",
            // "0312", "", "", "" all pass the pattern, telcnt becomes 1, and the data is accepted.
            for (int i = 0; i < len; i++) {
                String telNum = telNumPanels[i].getTelNum();
                error = checkTelNum(telNum, Resources.getString("plugin.contacts.CONTACT_TELNUM"));
                if(error != null) break; // 【TODO】 要フォーカス移動
                if(telNum.length() > 0) telcnt++;
            }
        }
        if(error != null){
            showErrorMsg(error);
            return false;
        }
        else if(telcnt == 0){
            error = ContactListActivator.getResources().getI18NString(
                        "plugin.contacts.ERROR_INPUT_EMPTY",
                        new String[]{Resources.getString("plugin.contacts.CONTACT_TELNUM")});
            showErrorMsg(error);
            return false;
        }

        return true;
    }


    /**
     * 連絡先名の入力チェック
     * @return String
     */
    private String checkDispName(){
        // Normalises the name with getValidString and then checks the result with isValidString.
        // Null or empty results pass.
        CharCodeUtils.CharControl mgr = ContactListServiceImpl.getCharControl();
        String dispName = mgr.getValidString(dispNameField.getText());
        if(dispName != null && dispName.length() > 0){
            if(mgr.isValidString(dispName) == false){
            return ContactListActivator.getResources().getI18NString(
                        "plugin.contacts.ERROR_INPUT_INVALID",
                        new String[]{Resources.getString("plugin.contacts.CONTACT_NAME")});
            }
        }
        return null;
    }


    /**
     * カナの入力チェック
     * @return String
     */
    private String checkKana(){
        // Under any other locale the kana field is hidden, so its content is never rejected.
        if(!Locale.JAPANESE.equals(ContactListServiceImpl.getLocale())){
            // カナは日本のみの機能なので常にValid OK
            return null;
        }

        if(!isValidKana(kanaField.getText())){
            return Resources.getString("plugin.contacts.ERROR_CONTACT_KANA_INVALID");
        }
        return null;
    }

    /**
     * The rule itself lives in the shared CharControl.
     */
    private boolean isValidKana(String kana){
        return ContactListServiceImpl.getCharControl().isValidKana(kana);
    }

    /**
     * ショートカットダイアル番号の入力チェック
     * @return String
     */
    private String checkShortcutDial(){
        // Empty text passes. Otherwise the value must be exactly two or three digits, at most 500,
        // and not already taken. Example: "07" passes as 7, "5" and "0500" fail the digit count,
        // and "501" fails the limit.
        String shortcutDial = shortcutDialField.getText();
        if(shortcutDial != null && shortcutDial.length() > 0){
            // 許可するのは2桁または3桁の数字のみ
            if(shortcutDial.matches("^\\d{3}$")){
                ;
            }
            else if(shortcutDial.matches("^\\d{2}$")){
                ;
            }
            else {
                return Resources.getString("plugin.contacts.ERROR_CONTACT_SHORTCUT_DIAL");
            }
            // 値の上限チェック 500
            if(Integer.valueOf(shortcutDial) > 500){
                return Resources.getString("plugin.contacts.ERROR_CONTACT_SHORTCUT_DIAL");
            }

            // The edited contact is passed along with the number to the duplicate lookup.
            if (!contactListService.isEmptyShortCutDialTbl(shortcutDial, contact) ) {
                //重複不可
                return Resources.getString("plugin.contacts.ERROR_CONTACT_SHORTCUT_DIAL_DUPLICATE");
            }
        }
        return null;
    }

    /**
     * ワンタッチダイアル番号の入力チェック
     * @return String
     */
    private String checkOneTouchDial(){
        String dial = oneTouchDialField.getText();
        if(dial != null && dial.length() > 0){
            // 許可する数値は1-30のみ
            if (!dial.matches("^(\\d|[1-3]\\d)$") || dial.equals("0") || Integer.parseInt(dial) > 30) {
                return Resources.getString("plugin.contacts.ERROR_CONTACT_ONE_TOUCH_DIAL");
            }

            // Same duplicate rule as the shortcut dial, checked against the one-touch table.
            if (!contactListService.isEmptyOneTouchDialTbl(dial, contact) ) {
                //重複不可
                return Resources.getString("plugin.contacts.ERROR_CONTACT_ONE_TOUCH_DIAL_DUPLICATE");
            }
        }
        return null;
    }


    /**
     * 電話番号の入力チェック
     * @return String
     */
    private String checkTelNum(String telNum, final String itemName){
        // Returns null when valid, otherwise the message to show.
        String error = null;
        // 許可する文字列は先頭の+(plus)、数値、#、*、カンマ、括弧、ハイフン、空白のみ
        Pattern p = Pattern.compile("^\\+?[\\d#\\*,\\(\\)\\-\\s]*$");
        Matcher m = p.matcher(telNum);
        if(!m.matches()){
            error = ContactListActivator.getResources().getI18NString(
                        "plugin.contacts.ERROR_INPUT_INVALID",
                        new String[]{itemName});
        }else if ( 31 < telNum.length() ) {
            error = Resources.getString("plugin.contacts.ERROR_TELNUM_LENGTH");
        }
        return error;
    }

    /**
     * 備考の入力チェック
     * @return String
     */
    private String checkNote(){
        // Empty notes pass. Otherwise the text must pass CharControl's validity check and measure
        // at most 120 bytes by its getByteLength.
        CharCodeUtils.CharControl mgr = ContactListServiceImpl.getCharControl();
        String note = noteArea.getText();
        if(note != null && note.length() > 0){
            if(!mgr.isValidString(note, true)){
                return ContactListActivator.getResources().getI18NString(
                        "plugin.contacts.ERROR_INPUT_INVALID",
                        new String[]{Resources.getString("plugin.contacts.CONTACT_NOTE")});
            }
            else if(mgr.getByteLength(note) > 120){
                return Resources.getString("plugin.contacts.ERROR_CONTACT_NOTE_LENGTH");
            }
        }
        return null;
    }


    /**
     * ポップアップダイアログでエラーメッセージ表示
     * @param error String
     */
    private void showErrorMsg(String error){
        // errorDialog is non-null only between getting the popup and clearing it after
        // showConfirmPopupDialog returns. A call that arrives during that window shows nothing.
        if( errorDialog == null ) {
            errorDialog = ContactListActivator.getUIService().getPopupDialog();
            errorDialog.showConfirmPopupDialog(
                    error,
                    getTitle(),
                    -1);
            // The popup is cleared however the user closes it.
            errorDialog = null;
        }
    }


    /**
     * データベース、表示の更新
     */
    private void setData(){
        // Builds a new ContactImpl rather than changing the old one. When editing, it reuses the
        // old meta UID.
        CharCodeUtils.CharControl mgr = ContactListServiceImpl.getCharControl();

        // 設定データ設定
        ContactImpl newContact = (contact == null)?
                                    new ContactImpl() :
                                    new ContactImpl(contact.getMetaUID());
        String str;
        str = mgr.getValidString(dispNameField.getText());
        newContact.setDisplayName(str);
        str = mgr.getValidKana(kanaField.getText());
        // Kana is stored only when getValidKana returns non-null. The dial, fax and note texts are
        // stored as entered.
        if(str != null) newContact.setKana(str);
        newContact.setShortcutDial(shortcutDialField.getText());
        newContact.setOneTouchDial(oneTouchDialField.getText());
        newContact.setFaxNum(faxNumField.getText());
        newContact.setNote(noteArea.getText());
        newContact.setParentMetaContactGroup(parentGroupBox.getSelectedItem());

        // Numbers are cleared and the preferred id reset to 0, then every row appends its number
        // in order. Example: rows "", "100", "", "200" (preferred), "" are stored with ids 0 and
        // 1, and prefNumId becomes 1.
        newContact.clearTelNumList();
        newContact.setPrefNumId(0);
        int len = telNumPanels.length;
        for (int i = 0; i < len; i++) {
            telNumPanels[i].setData(newContact);
        }

        // The new contact is handed over with the old one (null when adding), then the list is
        // written, renewed and the update notice sent, in that order.
        contactListService.getStorageManager().modifyContact(newContact, contact);
        contactListService.getStorageManager().writeContactList();

        // 連絡先リストを明示的に最新化
        contactListService.getContactList().renewList();

        // Addressbookウィンドウに更新通知
        ContactListActivator.sendUpdateNotification();
    }

    /**
     * Dialog を閉じる
     */
    private void close() {
        // A normal close; the flag is false because this was not triggered by Escape.
        this.close(false);
    }

    /**
     * Dialog を必要に応じた引数で close
     * @param isEscaped
     */
    @Override
    protected void close(boolean isEscaped) {
        // Only hides the window, so the single instance keeps its components for the next
        // openDialog. The isEscaped flag makes no difference.
        this.setVisible(false);
    }

    /**
     * 電話番号欄用コンポーネント
     */
    private class TelNumPanel extends TransparentPanel{
        /**
         * Row index while loading. setData replaces it with the number's position in the saved
         * contact.
         */
        private int id;
        private JRadioButton mRbIsPref = new JRadioButton();
        /**
         * The selected index is used directly as a TelType ordinal in both loadData and setData,
         * so these two entries must follow the TelType order.
         */
        private JComboBox mSbTelType = new JComboBox(
                        new String[]{Resources.getString("plugin.contacts.TEL_EXT"), Resources.getString("plugin.contacts.TEL_OUT")});
        private JTextField mTfTelNum = new JTextField();

        public TelNumPanel(){
            super(new BorderLayout(5, 0));
            JPanel P1 = new TransparentPanel(new BorderLayout(3, 0));
            P1.add(mRbIsPref, BorderLayout.WEST);
            P1.add(mSbTelType, BorderLayout.CENTER);
            // Clearing the preferred size makes the combo box go back to its computed size.
            mSbTelType.setPreferredSize(null);
            add(P1, BorderLayout.WEST);
            add(mTfTelNum, BorderLayout.CENTER);

            // Same keep-or-restore check as the dialog's own fields, using the shared checkTelNum
            // and popup.
            mTfTelNum.addFocusListener(new FocusListener(){
                private String oldValue;

                public void focusGained(FocusEvent e) {
                    oldValue = mTfTelNum.getText();
                }

                public void focusLost(FocusEvent e) {
                    String error = checkTelNum(
                                    mTfTelNum.getText(),
                                    Resources.getString("plugin.contacts.CONTACT_TELNUM"));
                    if(error != null){
                        showErrorMsg(error);
                        mTfTelNum.setText(oldValue);
                    }
                }

            });
            // Fixed row height of 30 within the vertical BoxLayout.
            setPreferredSize(new Dimension(400, 30));
        }

        /**
         * @return String
         */
        public String getTelNum(){
            return mTfTelNum.getText();
        }


        /**
         * 電話番号を表示
         * @param id int
         * @param telType ContactImpl.TelType
         * @param telNum String
         * @param prefNo int
         */
        public void loadData(int id, ContactImpl.TelType telType, String telNum, int prefNo){
            this.id = id;
            mSbTelType.setSelectedIndex(telType.ordinal());
            mTfTelNum.setText(telNum);
            // The radio is selected only in the row whose index equals the preferred id. The
            // ButtonGroup keeps at most one selected.
            mRbIsPref.setSelected(id == prefNo);
        }


        /**
         * 選択ボタン取得
         * @return JRadioButton
         */
        public JRadioButton getPrefRadio(){
            return mRbIsPref;
        }


        /**
         * 入力を ContactImpl に設定
         * @param contact ContactImpl
         */
        public void setData(ContactImpl contact){
            String telnum = mTfTelNum.getText();
            // Blank rows add nothing, so saved numbers are packed with no gaps.
            if(telnum != null && telnum.length() > 0){
                // The id is the count of numbers already added, so ids run 0, 1, 2 with no gaps
                // whatever row they came from.
                id = contact.getTelNumCount();
                contact.addTelNum(id, mSbTelType.getSelectedIndex(), telnum);
                if(mRbIsPref.isSelected()){
                    // The preferred id points at this row's new, packed position, not at its row
                    // index.
                    contact.setPrefNumId(id);
                }
            }
        }
    }
}
