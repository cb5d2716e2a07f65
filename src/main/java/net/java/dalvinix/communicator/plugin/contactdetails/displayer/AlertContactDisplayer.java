package net.java.dalvinix.communicator.plugin.contactdetails.displayer;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.java.dalvinix.communicator.plugin.contactdetails.ContactDetailsWindow;
import net.java.dalvinix.communicator.plugin.contactdetails.Resources;
import net.java.dalvinix.communicator.plugin.desktoputil.CreateConferenceMenu;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Specialized version of {@link ViewContactDisplayer} which is displayed when a
 * contact becomes available. This is a simpler window with less information.
 * <p>
 * It shows the contact's name, and photo, and includes buttons to allow the
 * user to start an IM, call (if they are a phone number), or invite the contact
 * to a meeting.
 * 
 */
public class AlertContactDisplayer extends ViewContactDisplayer
{

    /**
     * Logger.
     */
    private static final Logger sLog = 
        Logger.getLogger(AlertContactDisplayer.class);

    /**
     * The reference to the window so that can be hidden after an action.
     */
    private final ContactDetailsWindow mWindow;

    /**
     * Creates a new instance of {@link AlertContactDisplayer}.
     * 
     * @param detailsWindow The parent window.
     * @param metaContact The meta contact being displayed.
     */
    protected AlertContactDisplayer(ContactDetailsWindow detailsWindow,
                                    MetaContact metaContact)
    {
        super(detailsWindow, metaContact);
        // The alert appears unprompted when a contact becomes available, so it is kept above other
        // windows rather than opening behind them.
        detailsWindow.setAlwaysOnTop(true);
        
        // Store a reference to the window
        mWindow = detailsWindow;
    }
    
    /**
     * Alerts offer only OK, which disposes the window; the IM, call and meeting actions hide it
     * themselves.
     */
    @Override
    protected JButton[] getControlButtons()
    {
        JButton okBtn = createButton("service.gui.OK", ControlButtonTypes.OK);
        return new JButton[] { okBtn };
    }

    @Override
    public String createTitle()
    {
        return Resources.getString("service.gui.contactavailable.TITLE");
    }
    
    @Override
    protected void addPhoto(TransparentPanel detailsPanel)
    {
        // A 40x40 photo keeps the alert compact compared with the full view window.
        JLabel photo = createImage(40, 40);
        GridBagConstraints constraints = createPanelGridBagConstraints(0);
        constraints.gridx = 0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weighty = 0.5;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.gridheight = 10;
        detailsPanel.add(photo, constraints);
    }
    
    @Override
    protected void addName(TransparentPanel detailsPanel)
    {
        // The contact's name is inserted into the localized "is available" sentence, which
        // replaces the plain name label.
        String name = Resources.getString("service.gui.contactavailable.IS_AVAILABLE", getNameDetail());

        JLabel status = new JLabel(name);
        status.setFont(status.getFont().deriveFont(Font.BOLD).deriveFont(16f));
        
        GridBagConstraints constraints = createPanelGridBagConstraints(10);
        constraints.gridx = 0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weighty = 0.5;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.gridheight = 10;
        detailsPanel.add(status, constraints);
        
        // Add a separator.
        constraints = new GridBagConstraints();
        constraints.gridy = 20;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(2, 0, 2, 0);
        constraints.fill =  GridBagConstraints.BOTH;
        detailsPanel.add(new JSeparator(), constraints);
    }

    /**
     * Empty overrides suppress the base class's sections; alerts show only photo, name and action
     * buttons.
     */
    @Override
    protected void addEmailDetails(TransparentPanel detailsPanel)
    {
        // Not shown for alerts
    }

    @Override
    protected void addAddressDetails(TransparentPanel detailsPanel)
    {
        // Not shown for alerts
    }

    @Override
    protected void addMainDetails(TransparentPanel detailsPanel)
    {
        // Not shown for alerts
    }
    
    /**
     * The window is hidden before delegating, because an always-on-top alert would otherwise cover
     * the chat that opens.
     */
    @Override
    protected void chatToContact(String address)
    {
        sLog.info("Chat to contact on " + address);
        
        // Close this window before starting the chat
        mWindow.setVisible(false);
        
        super.chatToContact(address);
    }
    
    /**
     * Hidden first for the same reason as chat: the call UI must not open beneath the alert.
     */
    @Override
    protected void callContact(String number)
    {
        sLog.info("Call contact on " + number);
        
        // Close this window before starting the call
        mWindow.setVisible(false);
        
        super.callContact(number);
    }
    
    /**
     * The alert is hidden only when the menu closes without being cancelled, since that is when an
     * item may have been chosen.
     */
    @Override
    protected void inviteContactToMeeting(JButton button)
    {
        sLog.info("Showing 'create meeting' menu for " + mMetaContact);
        
        JPopupMenu confMenu =
            new CreateConferenceMenu(mMetaContact).getJPopupMenu(button);
        confMenu.addPopupMenuListener(new PopupMenuListener()
        {
            // Swing sends popupMenuCanceled before popupMenuWillBecomeInvisible, so this flag is
            // already set when the hide event decides.
            private boolean mCancelled = false;
            
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                // Reset the cancelled status before we show the menu
                sLog.debug("About to become visible");
                // Cleared on each show, so a cancel from an earlier showing cannot stop the window
                // hiding after a later selection.
                mCancelled = false;
            }
            
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                sLog.debug("Popup menu hiding - cancelled is " + mCancelled);
                
                // If the menu wasn't cancelled then it's possible the user
                // selected an item so hide the window
                if (!mCancelled)
                {
                    mWindow.setVisible(false);
                }
            }
            
            @Override
            public void popupMenuCanceled(PopupMenuEvent e)
            {
                sLog.debug("Cancelling popup menu");
                mCancelled = true;
            }
        });
        confMenu.setVisible(true);
    }
}
