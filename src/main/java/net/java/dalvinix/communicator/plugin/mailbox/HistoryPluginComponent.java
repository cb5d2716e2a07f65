/*
 * Supplies a menu item, labelled from the plugin.mailbox.HISTORY_TITLE resource key and built on
 * first use, whose click calls the static actionPerformed to show the MailHistoryDialog instance.
 */
package net.java.dalvinix.communicator.plugin.mailbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.Container;

public class HistoryPluginComponent extends AbstractPluginComponent {
    private String nameTag = "plugin.mailbox.HISTORY_TITLE";

    private JMenuItem aboutMenuItem;

    /**
     * Shows the MailHistoryDialog instance; the menu item's listener calls this.
     */
    public static void actionPerformed() {
        MailHistoryDialog.getInstance().setVisible(true);
    }

    /**
     * Create a new {@link HistoryPluginComponent}.
     * @param container Container
     */
    public HistoryPluginComponent(Container container) {
        super(container);
    }

    @Override
    public Object getComponent() {
        // Built on the first call and reused afterwards, so every caller gets the same item with a
        // single listener.
        if (aboutMenuItem == null) {
            aboutMenuItem = new JMenuItem(getName());
            // The mnemonic comes from the same resource key as the label.
            aboutMenuItem.setMnemonic(MailboxActivator.getResources().getI18nMnemonic(nameTag));
            aboutMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    HistoryPluginComponent.actionPerformed();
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
}
