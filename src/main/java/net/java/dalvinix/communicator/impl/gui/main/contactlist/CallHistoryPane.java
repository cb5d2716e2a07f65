/*
 * Shows the recent calls as a secondary contact list pane titled "Recent Calls" and adds a Clear
 * link that wipes the stored call history. Clicking Clear asks for confirmation first. On a result
 * of 0 the history service erases its local store and the shown list is emptied. An IOException
 * brings up an error message instead.
 */
package net.java.dalvinix.communicator.impl.gui.main.contactlist;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.impl.gui.voipwidgets.UIUtils;

public class CallHistoryPane extends ContactListPane {

    protected final String titleText = "Recent Calls";
    
    /**
     * Creates an instance of <tt>CallHistoryPane</tt>.
     *
     * @param mainFrame the parent window
     */
    public CallHistoryPane(MainFrame mainFrame) {
        super(mainFrame);
        this.titleLabel.setText(titleText);
        // Marks this pane as not being the main contact list.
        this.isMain = false;
    }

    @Override
    protected void createClearListLabel(JPanel panel) {
        // When no panel is given, no Clear link is created.
        if (panel != null) {
            JLabel label = UIUtils.createSubTitle(
                    "Clear",
                    BorderFactory.createEmptyBorder(0, 0, 10, 10));
            label.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    try {
                        // An IOException from this block is reported to the user. The visible list then stays
                        // as it is.
                        int result = GuiActivator.getUIService().getPopupDialog()
                                .showConfirmPopupDialog(
                                        "Your recent call history is about to be cleared permanently."    
                                        + "\nWould you like to continue?",
                                        "Clear", 
                                        0);
                        // Only a result of 0 from the confirm dialog goes on to erase; any other
                        // answer leaves both the history and the list untouched.
                        if (result == 0) {
                            GuiActivator.getCallHistoryService().eraseLocallyStoredHistory();
                            getContactList().removeAll();
                        }
                    } catch (IOException e1) {
                        JOptionPane.showMessageDialog(e.getComponent(),
                                "Your recent call history could not be cleared.",
                                "Clear", JOptionPane.ERROR_MESSAGE);
                    }
                }

            });
            label.setForeground(UIUtils.VIP_VOIP_BACKGROUND_COLOR);
            // The link is placed on the east side of the header panel it was handed.
            panel.add(label, "East");
        }
    }
}
