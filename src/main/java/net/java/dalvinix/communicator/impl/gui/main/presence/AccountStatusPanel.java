/*
 * Shows the user's display name and global status message, and lets the user pick a status. The
 * name comes from the global display details service, whose listener keeps the label current. The
 * status comes from GlobalStatusServiceImpl, which this panel listens to, and a pick is sent back
 * as the do-not-disturb, busy and away flags. Combo index i always stands for CHOICES[i]. Both
 * listeners are added in the constructor and removed by dispose.
 */
package net.java.dalvinix.communicator.impl.gui.main.presence;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.utils.PluginContainer;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.event.GlobalAvatarChangeEvent;
import net.java.dalvinix.communicator.service.globaldisplaydetails.event.GlobalDisplayDetailsListener;
import net.java.dalvinix.communicator.service.globaldisplaydetails.event.GlobalDisplayNameChangeEvent;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusEnum;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The account panel at the top of the main window: the user's name and
 * global status, a choice of status that sets it, and below them the
 * components plugins register for the account panel.
 */
public class AccountStatusPanel
    extends JPanel
    implements GlobalStatusService.GlobalStatusChangeListener
{
    private static final long serialVersionUID = 0L;

    private static final Logger logger = Logger.getLogger(AccountStatusPanel.class);

    /**
     * The statuses the user can choose.
     */
    private static final GlobalStatusEnum[] CHOICES = {
        GlobalStatusEnum.ONLINE,
        GlobalStatusEnum.AWAY,
        GlobalStatusEnum.BUSY,
        GlobalStatusEnum.DO_NOT_DISTURB};

    private final JLabel nameLabel = new JLabel();

    private final JLabel statusLabel = new JLabel();

    /**
     * Items are added in CHOICES order, so the selected index is an index into CHOICES, and
     * changing one means changing the other.
     */
    private final JComboBox<String> statusChoice = new JComboBox<>();

    private final JPanel southPanel = new JPanel();

    private final PluginContainer pluginContainer;

    /**
     * Null when GuiActivator gives no service; then picks are ignored and the status label stays
     * blank.
     */
    private final GlobalStatusServiceImpl globalStatusService;

    /**
     * Kept with the listener below so dispose can remove it; both stay null when there is no
     * display details service.
     */
    private GlobalDisplayDetailsService displayDetailsService;

    private GlobalDisplayDetailsListener displayDetailsListener;

    /**
     * Whether the choice is being set to the status, not by the user.
     */
    private boolean showingStatus;

    public AccountStatusPanel()
    {
        super(new BorderLayout());
        globalStatusService = GuiActivator.getGlobalStatusService();

        JPanel statusPanel = new JPanel(new BorderLayout());
        statusPanel.add(nameLabel, BorderLayout.NORTH);
        statusPanel.add(statusLabel, BorderLayout.CENTER);
        statusPanel.add(statusChoice, BorderLayout.EAST);
        for (GlobalStatusEnum status : CHOICES)
        {
            statusChoice.addItem(status.getStatusName());
        }
        // JComboBox fires this for setSelectedIndex calls too, not only for user picks, which is
        // why statusChosen checks showingStatus.
        statusChoice.addActionListener(e -> statusChosen(statusChoice.getSelectedIndex()));
        add(statusPanel, BorderLayout.CENTER);

        southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.Y_AXIS));
        add(southPanel, BorderLayout.SOUTH);
        pluginContainer = new PluginContainer(southPanel, Container.CONTAINER_ACCOUNT_SOUTH);

        GlobalDisplayDetailsService displayDetails = GuiActivator.getGlobalDisplayDetailsService();
        if (displayDetails != null)
        {
            nameLabel.setText(displayDetails.getGlobalDisplayName());
            displayDetailsService = displayDetails;
            displayDetailsListener = new GlobalDisplayDetailsListener()
            {
                @Override
                public void globalDisplayNameChanged(GlobalDisplayNameChangeEvent event)
                {
                    // The service may call from any thread, so the label is set on the Swing event
                    // thread.
                    SwingUtilities.invokeLater(
                        () -> nameLabel.setText(event.getNewDisplayName()));
                }

                @Override
                public void globalDisplayAvatarChanged(GlobalAvatarChangeEvent event)
                {
                }
            };
            displayDetails.addGlobalDisplayDetailsListener(displayDetailsListener);
        }

        if (globalStatusService != null)
        {
            globalStatusService.addStatusChangeListener(this);
            // Called once directly so the label and the choice show the current status before any
            // change arrives.
            onStatusChanged();
        }
    }

    /**
     * Sets the status the user chose.
     */
    private void statusChosen(int choice)
    {
        if (globalStatusService == null || choice < 0 || showingStatus)
        {
            return;
        }

        GlobalStatusEnum status = CHOICES[choice];
        logger.user("Status chosen: " + status);
        // All three flags are set on every pick, so at most one stays true. For example, BUSY sets
        // do-not-disturb false, busy true and away false, and ONLINE clears all three. Each setter
        // that actually changes a flag triggers its own publish and notification.
        globalStatusService.setDoNotDisturbEnabled(status == GlobalStatusEnum.DO_NOT_DISTURB);
        globalStatusService.setBusy(status == GlobalStatusEnum.BUSY);
        globalStatusService.setAway(status == GlobalStatusEnum.AWAY);
    }

    @Override
    public void onStatusChanged()
    {
        // Moved to the Swing event thread because the service calls this from whatever thread
        // changed the status. Statuses missing from CHOICES, such as OFFLINE or ON_THE_PHONE,
        // leave the previous choice selected while the label still shows the message.
        SwingUtilities.invokeLater(() ->
        {
            statusLabel.setText(globalStatusService.getStatusMessage());
            GlobalStatusEnum status = globalStatusService.getGlobalStatus();
            for (int i = 0; i < CHOICES.length; i++)
            {
                if (CHOICES[i] == status)
                {
                    // The flag brackets the call so statusChosen ignores the action event it
                    // fires. Both run on the event thread, so no user pick can fall between them.
                    showingStatus = true;
                    statusChoice.setSelectedIndex(i);
                    showingStatus = false;
                }
            }
        });
    }

    /**
     * Stops following the status and the plugins.
     */
    public void dispose()
    {
        pluginContainer.dispose();
        if (globalStatusService != null)
        {
            globalStatusService.removeStatusChangeListener(this);
        }
        if (displayDetailsService != null)
        {
            displayDetailsService.removeGlobalDisplayDetailsListener(displayDetailsListener);
        }
    }
}
