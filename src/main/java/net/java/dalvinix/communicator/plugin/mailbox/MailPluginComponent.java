/*
 * Provides the menu item that opens the mailbox window, and passes a target number on to Mailbox,
 * either given directly or taken from a contact's faxNumber detail. The item is created on the
 * first getComponent call and reused afterwards; its label and mnemonic come from the
 * plugin.mailbox.TITLE resource key.
 */
package net.java.dalvinix.communicator.plugin.mailbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.Container;

public class MailPluginComponent extends AbstractPluginComponent {
    private String nameTag = "plugin.mailbox.TITLE";

    private JMenuItem aboutMenuItem;

    /**
     * Opens the mailbox window through Mailbox's static method; the menu item's listener calls
     * this.
     */
    public static void actionPerformed() {
        Mailbox.openWindow();
    }

    /**
     * Create a new {@link MailPluginComponent}.
     * @param container Container
     */
    public MailPluginComponent(Container container) {
        super(container);
    }

    @Override
    public Object getComponent() {
        // Created once, so repeated calls return the same item and do not stack listeners.
        if (aboutMenuItem == null) {
            aboutMenuItem = new JMenuItem(getName());
            aboutMenuItem.setMnemonic(MailboxActivator.getResources().getI18nMnemonic(nameTag));
            aboutMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MailPluginComponent.actionPerformed();
                }
            });
        }
        return aboutMenuItem;
    }

    @Override
    public String getName() {
        return MailboxActivator.getResources().getI18NString(nameTag);
    }

    public String getNameTag() {
        return nameTag;
    }

    /**
     * Forwards straight to the static Mailbox setter, so the result does not depend on this
     * instance.
     */
    public void setTargetNumber(String targetnumber) {
        Mailbox.setTargetNumber(targetnumber);
    }


    /**
     * Meta Contact から FAX 番号を取得して宛先に設定する.
     * @param contact
     */
    public void setCurrentContact(MetaContact contact) {
        // A missing entry passes null on as the target number.
        String faxNum = contact.getDetail("faxNumber");
        Mailbox.setTargetNumber(faxNum);
    }
}
