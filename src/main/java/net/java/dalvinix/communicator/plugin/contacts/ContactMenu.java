/*
 * Builds one shared popup menu for a contact and handles its clicks. getMenu creates the instance
 * on first use, then setContact stores the contact, clears the menu and rebuilds it, so the menu
 * always reflects the contact of the latest request. The fax, edit and delete items are made once
 * and reused across rebuilds, while the call entry is made anew each time. Clicks on the reused
 * items and the single call item reach actionPerformed, which acts on the stored contact;
 * per-number entries dial through their own listeners.
 */
package net.java.dalvinix.communicator.plugin.contacts;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import net.java.dalvinix.communicator.util.Logger;

/**
 * コンテクストメニュー
 * 
 */
public class ContactMenu extends JPopupMenu implements ActionListener
{

    /**
     * ロガー
     */
    private Logger logger = Logger.getLogger(ContactMenu.class);

    /**
     * シングルトンインスタンス
     */
    private static ContactMenu instance = null;

    /**
     * 「発信」 
     */
    private JMenuItem callItem;

    /**
     * 「FAX送信」 
     */
    private JMenuItem sendFaxItem = new JMenuItem(
            Resources.getString("plugin.mailbox.MAIL_SEND"),
            new ImageIcon(ContactListActivator.getResources().getGuiStyleImageURL(
                    "gui.style.TRAYMENU_FAXMAIL_ICON")));

    /**
     * 「編集」
     */
    private JMenuItem editContactItem = new JMenuItem(
            Resources.getString("plugin.contacts.EDIT_CONTACT"),
            new ImageIcon(ContactListActivator.getResources().getImageURL(
                    "service.gui.icons.RENAME_16x16_ICON")));

    /**
     * 「削除」
     */
    private JMenuItem removeContactItem = new JMenuItem(
            Resources.getString("plugin.contacts.REMOVE_CONTACT"),
            new ImageIcon(ContactListActivator.getResources().getImageURL(
                    "service.gui.icons.DELETE_16x16_ICON")));

    /**
     * 対象連絡先
     */
    private ContactImpl contact;

    /**
     * 連絡先情報に従ってメニューを構築
     * 
     * @param org  連絡先情報
     * @return ContactMenu
     */
    public static ContactMenu getMenu(ContactImpl org)
    {
        // The instance is created on first request and reused afterwards, so asking for another
        // contact's menu replaces the previous one.
        if (instance == null)
        {
            instance = new ContactMenu();
        }
        // Rebuilding runs on every call, including the first, because the constructor adds no
        // items.
        instance.setContact(org);
        return instance;
    }

    /**
     * コンストラクタ
     */
    private ContactMenu()
    {
        // Listeners go on the reused items only here, once; adding them during each rebuild would
        // stack listeners and fire an action several times per click.
        sendFaxItem.addActionListener(this);
        editContactItem.addActionListener(this);
        removeContactItem.addActionListener(this);
    }

    /**
     * 連絡先情報に従ってメニューを再構築
     *
     * @param org  連絡先情報
     */
    private void setContact(ContactImpl org)
    {
        contact = org;
        // Clearing first stops the menu from growing with each rebuild and drops the previous
        // contact's call entry.
        removeAll();
        initComponent();
    }

    /**
     * メニュー構築
     */
    private void initComponent()
    {
        logger.error("initComponent: contact=" + contact);
        // A contact with no numbers gets no call entry at all.
        if (contact.getTelNumCount() > 0)
        {
            // One number gives a plain item handled by actionPerformed; two or more give a
            // submenu, e.g. three numbers yield entries for indexes 0, 1 and 2.
            if (contact.getTelNumCount() == 1)
            {
                callItem = new JMenuItem(Resources.getString("plugin.contacts.CALL"),
                        new ImageIcon(ContactListActivator.getResources().getImageURL(
                                "service.gui.icons.CALL_16x16_ICON")));
                callItem.addActionListener(this);
            }
            else
            {
                callItem = new JMenu(Resources.getString("plugin.contacts.CALL"));
                callItem.setIcon(new ImageIcon(ContactListActivator.getResources()
                        .getImageURL("service.gui.icons.CALL_16x16_ICON")));
                int cnt = contact.getTelNumCount();
                for (int i = 0; i < cnt; i++)
                {
                    // The loop variable changes, so it is copied into an effectively final local
                    // that the anonymous listener can capture.
                    final int telNo = i;
                    JMenuItem item = new JMenuItem(contact.getTelNumber(telNo));
                    item.addActionListener(new ActionListener() {
                        // The contact is captured at build time, so each entry dials the contact
                        // it was built for even after the shared field changes.
                        ContactImpl contact = ContactMenu.this.contact;

                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            contact.call(telNo);
                        }
                    });
                    callItem.add(item);
                }
            }

            add(callItem);
        }

        String faxNum = contact.getFaxNum();
        // The fax entry appears only when the fax number is neither null nor empty.
        if (faxNum != null && !faxNum.isEmpty())
        {
            add(sendFaxItem);
        }
        // Edit and delete are added for every contact, after the call and fax entries.
        add(editContactItem);
        add(removeContactItem);
    }

    /**
     * ActionListener実装メソッド
     *
     * @param e ActionEvent
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The source is compared with the stored items; submenu number entries have their own
        // listeners and never arrive here.
        Object item = e.getSource();
        if (item.equals(callItem))
        {
            contact.call();
        }
        else if (item.equals(sendFaxItem))
        {
            contact.sendFaxMail();
        }
        else if (item.equals(editContactItem))
        {
            EditContactDialog.openDialog(contact);
        }
        else if (item.equals(removeContactItem))
        {
            int answer = ContactListActivator.getUIService().getPopupDialog()
                    .showConfirmPopupDialog(
                            ContactListActivator.getResources().getI18NString(
                                    "plugin.contacts.REMOVE_CONTACT_TEXT",
                                    new String[] { contact.getDisplayName() }),
                            Resources.getString("plugin.contacts.REMOVE_CONTACT"),
                            0);

            // Only an answer of 0 removes the contact; any other answer leaves it untouched.
            if (answer == 0)
            {
                ContactListServiceImpl contactListService = ContactListActivator
                        .getContactListService();
                // The contact is removed and the list written out before the displayed list is
                // renewed and the update is sent, so both see the saved state.
                contactListService.getStorageManager().removeContact(contact);
                contactListService.getStorageManager().writeContactList();
                contactListService.getContactList().renewList();
                ContactListActivator.sendUpdateNotification();
            }
        }

    }

}
