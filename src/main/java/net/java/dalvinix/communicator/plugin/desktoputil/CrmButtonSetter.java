package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiCrmService;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Puts in a panel the button that opens the CRM's page of a number, where a
 * CRM client is connected to the WebSocket API. The button says how the
 * CRM's lookup of the number is going: searching, found (open the contact)
 * or not found (search the CRM for the number).
 */
public class CrmButtonSetter
{
    private static final Logger sLog = Logger.getLogger(CrmButtonSetter.class);

    /**
     * The name of the number's owner, as shown.
     */
    private final String mName;

    /**
     * The number the button is for.
     */
    private final String mNumber;

    /**
     * The panel the button goes in.
     */
    private final JPanel mPanel;

    /**
     * The button, or null while there is none.
     */
    private JButton mButton;

    /**
     * Creates the setter of a button for a number.
     *
     * @param name the name of the number's owner
     * @param number the number
     * @param panel the panel the button goes in
     */
    public CrmButtonSetter(String name, String number, JPanel panel)
    {
        mName = name;
        mNumber = number;
        mPanel = panel;
    }

    /**
     * Creates the button and puts it in the panel, if a CRM client is
     * connected.
     *
     * @param lookupCompleted whether the CRM's lookup of the number has ended
     * @param lookupSuccessful whether the CRM found the number
     */
    public void createButton(boolean lookupCompleted, boolean lookupSuccessful)
    {
        final WebSocketApiCrmService crmService = getCrmService();
        if (crmService == null || !crmService.readyForCrmIntegration())
        {
            sLog.debug("No CRM client, no CRM button");
            return;
        }

        mButton = new JButton();
        mButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                sLog.info("Opening CRM page of " + Hasher.logHasher(mNumber)
                          + " for " + Hasher.logHasher(mName));
                crmService.openCrmContactPage(mNumber, null);
            }
        });
        updateButton(lookupCompleted, lookupSuccessful);
        mPanel.add(mButton);
    }

    /**
     * Shows on the button how the CRM's lookup of the number is going.
     *
     * @param lookupCompleted whether the lookup has ended
     * @param lookupSuccessful whether the CRM found the number
     */
    public void updateButton(boolean lookupCompleted, boolean lookupSuccessful)
    {
        if (mButton == null)
        {
            return;
        }

        String key = !lookupCompleted ? "service.gui.CRM_SEARCHING"
                   : lookupSuccessful ? "service.gui.CRM_OPEN"
                                      : "service.gui.CRM_SEARCH";
        ResourceManagementService resources = DesktopUtilActivator.getResources();
        mButton.setText(resources == null ? null : resources.getI18NString(key));
        mButton.setEnabled(lookupCompleted);
    }

    /**
     * @return the button, or null if there is none
     */
    public JButton getButton()
    {
        return mButton;
    }

    /**
     * @return the CRM service, or null
     */
    private static WebSocketApiCrmService getCrmService()
    {
        return DesktopUtilActivator.bundleContext == null ? null
            : ServiceUtils.getService(DesktopUtilActivator.bundleContext,
                                      WebSocketApiCrmService.class);
    }
}
