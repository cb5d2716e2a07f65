/*
 * A single shared Swing dialog for creating a contact group or renaming and re-parenting an
 * existing one. openDialog builds the instance once, then initData refills the title, name field
 * and parent combo box for the given group before the dialog is shown. The set button runs
 * checkData, which checks for an empty name and then calls checkGroupName for characters and byte
 * length. Only when both pass does setData save the group through the storage manager, write and
 * refresh the contact list, and hide the dialog. The name field is also checked when it loses
 * focus, and errors appear through showErrorMsg.
 */
package net.java.dalvinix.communicator.plugin.contacts;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.java.dalvinix.communicator.service.gui.PopupDialog;
import net.java.dalvinix.communicator.util.swing.SIPCommDialog;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

/**
 * This is the dialog for creating and editing groups.
 *
 */
public class EditContactGroupDialog
    extends SIPCommDialog
{
    ContactListServiceImpl contactListService = ContactListActivator.getContactListService();
    ContactListStorageManager storageManager = contactListService.getStorageManager();

    /**
     * One dialog is reused across all openDialog calls, so every per-use value must be reset in
     * initData rather than in the constructor.
     */
    private static EditContactGroupDialog instance = null;

    private JTextField groupNameField = new JTextField();
    private GroupSelectBox parentGroupBox = new GroupSelectBox();

    private JButton setButton;
    private JButton cancelButton;

    private ContactGroupImpl group;

    private PopupDialog errorDialog = null;

    public static void openDialog() {
        // A null group puts the dialog in create mode, with the create title and an empty name
        // field.
        openDialog(null, null);
    }

    public static void openDialog(ContactGroupImpl group) {
        // Edit mode: the group's current parent is passed on so that it is preselected in the
        // combo box.
        openDialog(group, (ContactGroupImpl) group.getParentMetaContactGroup());
    }

    public static void openDialog(ContactGroupImpl group, ContactGroupImpl parentGroup) {
        if (instance == null) {
            instance = new EditContactGroupDialog();
        }
        // initData runs before setVisible so a reused instance never briefly shows the previous
        // group's values.
        instance.initData(group, parentGroup);

        instance.setVisible(true);

        // bring the dialog to the front
        instance.setAlwaysOnTop(true);
        // Turning always-on-top on and then off raises the window above others without leaving it
        // pinned there.
        instance.setAlwaysOnTop(false);

        instance.groupNameField.requestFocus();
    }

    /**
     * Private so that instances are only made lazily by openDialog.
     */
    private EditContactGroupDialog() {
        super(ContactListActivator.getContactListService().getContactListFrame());

        setButton =  new JButton(ContactListActivator.getResources().getI18NString("plugin.contacts.SETTING"));
        cancelButton = new JButton(ContactListActivator.getResources().getI18NString("service.gui.CANCEL"));

        initComponents();
        pack();
    }

    private void initData(ContactGroupImpl group, ContactGroupImpl parentGroup) {
        this.group = group;

        // Stays 0, the first listed group, when parentGroup is not matched in the list.
        int parentIndex = 0;

        // title
        String ttl = group != null ? "plugin.contacts.EDIT_GROUP" : "plugin.contacts.CREATE_GROUP";
        setTitle(Resources.getString(ttl));

        // parent group
        ContactGroupImpl[] groupList = contactListService.getGroupComboBoxItems(null);
        parentGroupBox.removeAllItems();
        int cnt = 0;
        // cnt counts only the groups added to the box, so cnt - 1 is the box index of the last
        // added item. For example, with A (can hold subgroups), B (cannot) and C (can) and parent
        // C, C gets box index 1, not list index 2.
        for (ContactGroupImpl g : groupList) {
            if (g.canContainSubgroups()) {
                parentGroupBox.addItem(g);
                cnt++;
            }
            if (g.equals(parentGroup)) {
                parentIndex = cnt - 1;
            }
        }

        // group name
        if (group != null) {
            groupNameField.setText(group.getGroupName());
        }else {
            groupNameField.setText("");
        }
        // Applied after the box is refilled, because removeAllItems discards any earlier
        // selection.
        parentGroupBox.setSelectedIndex(parentIndex);
    }

    private void initComponents() {

        setLayout(new BorderLayout(0, 5));

        JPanel mainPanel = new TransparentPanel(new BorderLayout(5, 0));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JPanel cmdPanel = new TransparentPanel(new BorderLayout(0, 5));
        cmdPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        add(mainPanel, BorderLayout.NORTH);
        add(new JSeparator(JSeparator.HORIZONTAL), BorderLayout.CENTER);
        add(cmdPanel, BorderLayout.SOUTH);

        JPanel namePanel = new TransparentPanel(new GridLayout(0, 1, 10, 5));
        JPanel valuePanel = new TransparentPanel(new GridLayout(0, 1, 10, 5));

        mainPanel.add(namePanel, BorderLayout.WEST);
        mainPanel.add(valuePanel, BorderLayout.CENTER);

        namePanel.add(new JLabel(Resources.getString("plugin.contacts.GROUP_NAME")));
        namePanel.add(new JLabel(Resources.getString("plugin.contacts.PARENT_GROUP")));

        valuePanel.add(groupNameField);
        valuePanel.add(parentGroupBox);

        groupNameField.addFocusListener(new FocusListener() {
            String oldVal;

            @Override
            public void focusGained(FocusEvent e) {
                oldVal = groupNameField.getText();
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Validates as soon as the user leaves the field, before the set button is
                // pressed.
                String error = checkGroupName();
                if (error != null) {
                    showErrorMsg(error);
                }
            }
        });

        JPanel buttonPanel = new TransparentPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(setButton);
        buttonPanel.add(cancelButton);

        cmdPanel.add(new JLabel(), BorderLayout.CENTER);
        cmdPanel.add(buttonPanel, BorderLayout.EAST);

        setButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // On failure the dialog stays open with the user's input kept, so it can be
                // corrected.
                if (checkData()) {
                    setData();
                    close();
                }
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });

        // Fixed size: the dialog is not resizable and is sized for exactly two label/value rows.
        setPreferredSize(new Dimension(340, 150));
        setResizable(false);
    }

    private boolean checkData() {
        String error = null;

        // The empty check is done here because checkGroupName skips its character check for an
        // empty name.
        if (groupNameField.getText() == null || groupNameField.getText().length() == 0) {
            error = ContactListActivator.getResources().getI18NString("plugin.contacts.ERROR_INPUT_EMPTY", new String[]{Resources.getString("plugin.contacts.GROUP_NAME")});
        }

        if (error != null) {
            showErrorMsg(error);
            return false;
        }

        // A name rejected by checkGroupName returns false without calling showErrorMsg here.
        if ((error = checkGroupName()) != null) {
            return false;
        }

        return true;
    }

    private void setData() {
        // Guards against a null text value so that the group name is never set to null.
        String name = groupNameField.getText() == null ? "" : groupNameField.getText();

        ContactGroupImpl newGroup = null;
        // In create mode a new group object is built; in edit mode the existing object is changed
        // in place.
        if (group == null) { // creating a new group
            newGroup = new ContactGroupImpl(name);
        }else { // editing
            newGroup = group;
            newGroup.setGroupName(name);
        }

        newGroup.setParentMetaContactGroup(parentGroupBox.getSelectedItem());

        // The original group is passed along with the result, so the storage manager gets null
        // when a group is being created.
        contactListService.getStorageManager().modifyContactGroup(newGroup, group);

        // The list is saved first and the in-memory contact list is renewed second, so the
        // refreshed view reflects the written state.
        contactListService.getStorageManager().writeContactList();
        contactListService.getContactList().renewList();
    }

    /**
     * Returns a localized error message for an invalid name, or null when the name passes both
     * checks.
     */
    private String checkGroupName() {
        String groupName = groupNameField.getText();
        // a non-empty name must consist of valid characters
        if (groupName != null && groupName.length() > 0 && !ContactListServiceImpl.CHARCODE.isValidString(groupName)) {
            return ContactListActivator.getResources().getI18NString("plugin.contacts.ERROR_INPUT_INVALID", new String[]{Resources.getString("plugin.contacts.GROUP_NAME")});
        }
        // The limit is on bytes as counted by CHARCODE, not on characters: 40 bytes passes and 41
        // bytes is rejected.
        if (ContactListServiceImpl.CHARCODE.getByteLength(groupName) > 40) {
            return Resources.getString("plugin.contacts.ERROR_GROUP_NAME_LENGTH");
        }

        // TODO: check duplicated group name

        return null;
    }

    private void showErrorMsg(String error) {
        if (errorDialog == null) {
            errorDialog = ContactListActivator.getUIService().getPopupDialog();
            // While errorDialog is non-null, later messages are not shown. It is cleared however
            // the popup is closed.
            errorDialog.showConfirmPopupDialog(error, getTitle(), -1);
            // showConfirmPopupDialog is called with this dialog's title as the popup caption.
            errorDialog = null;
        }
    }

    private void close() {
        close(false);
    }

    /**
     * Hides this window.
     *
     * @param isEscaped indicates if the window has been closed because of an
     * escape or an actual close event
     */
    @Override
    protected void close(boolean isEscaped) {
        // Only hides the dialog; the shared instance survives so that the next openDialog can
        // reuse it.
        setVisible(false);
    }

    /**
     * Pairs a group with display text: toString gives the group's name and getId its meta UID.
     */
    private class ComboItem {
        private ContactGroupImpl group;

        public ComboItem(ContactGroupImpl group) {
            this.group = group;
        }

        @Override
        public String toString() {
            return group.getGroupName();
        }

        public String getId() {
            return group.getMetaUID();
        }

        public ContactGroupImpl getGroup() {
            return group;
        }
    }
}
