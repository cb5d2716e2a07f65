/*
 * Shows the dialog for the person starting a conference, letting them start it now, cancel it, or
 * invite more people while waiting. Clicks from every button this class creates arrive at
 * actionPerformed, which tells them apart by component name. The invite button is handled here;
 * the rest go to the superclass, which calls okButtonPressed or cancelButtonPressed. Those two
 * methods call start() and cancel(true) on the wrapped Conference under one lock, so they never
 * run at the same time.
 */
package net.java.dalvinix.communicator.plugin.conference;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

import net.java.dalvinix.communicator.plugin.conference.impls.Conference;
import net.java.dalvinix.communicator.plugin.desktoputil.AlertDialogCreator;
import net.java.dalvinix.communicator.plugin.desktoputil.ImageUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommMenuItem;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommSnakeButton;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.util.AccessibilityUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.util.OSUtils;
import org.jitsi.util.swing.TransparentPanel;

public class StartingConferenceDialogCreator
        extends AlertDialogCreator
        implements ActionListener
{
    private static final Logger sLog =
            Logger.getLogger(StartingConferenceDialogCreator.class);

    /**
     * Per-dialog lock that keeps start() and cancel(true) on mConf from running concurrently when
     * both buttons fire from different threads.
     */
    private final Object mConfDialogLock = new Object();

    /**
     * Component name used by actionPerformed to tell the invite button apart from the OK and
     * Cancel buttons.
     */
    private static final String INVITE_BUTTON = "inviteButton";

    private static final String HEADING_TEXT =
            resources.getI18NString("service.gui.conf.APP_CONFERENCE_INVITE_HEADING");

    private static final String DESCRIPTION_TEXT =
            resources.getI18NString("service.gui.conf.WAITING_FOR_PARTICIPANTS");

    private static final String ADD_PARTICIPANTS_TEXT =
            resources.getI18NString("service.gui.conf.ADD_CONFERENCE_PARTICIPANTS");

    private static final String RESOURCE_ID = "conf";

    protected final Conference mConf;

    public StartingConferenceDialogCreator(Conference conf)
    {
        super(HEADING_TEXT, RESOURCE_ID);

        sLog.info("Creating starting dialog for conference: " + conf);

        mConf = conf;
        initComponents();
    }

    protected JButton createOkButton()
    {
        String imageRes = "service.gui.button.conf.ACCEPT";
        SIPCommSnakeButton okButton = createSIPCommSnakeButton("service.gui.conf.START_NOW",
                imageRes, "OkButton", this);
        return okButton;
    }

    protected JComponent createCancelButton()
    {
        String imageRes = "service.gui.button.conf.REJECT";
        return createSIPCommSnakeButton("service.gui.CANCEL", imageRes,
                "CancelButton", this);
    }

    @Override
    protected JPanel createDescriptionComponent()
    {
        JPanel descriptionPanel = new TransparentPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        String imageRes = "service.gui.button.conf.WAITING.RIGHT.";
        // Only the normal, rollover and pressed images are supplied; the three remaining image
        // slots are left null.
        SIPCommButton button =
                new SIPCommButton(
                        resources.getBufferedImage(imageRes + "NORMAL"),
                        resources.getBufferedImage(imageRes + "ROLLOVER"),
                        resources.getBufferedImage(imageRes + "PRESSED"),
                        null,
                        null,
                        null);
        button.addActionListener(this);
        // Without this name, clicks would not match INVITE_BUTTON and would fall through to
        // super.actionPerformed.
        button.setName(INVITE_BUTTON);
        descriptionPanel.add(createDescriptionLabel(getDescriptionText()));
        descriptionPanel.add(button);
        return descriptionPanel;
    }

    protected ImageIconFuture getIconImage()
    {
        return ImageUtils.scaleIconWithinBounds(
                sImageLoaderService.getImage(ImageLoaderService.CONFERENCE_AVATAR),
                ICON_SIZE, ICON_SIZE);
    }

    protected String getHeadingText()
    {
        return HEADING_TEXT;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The cast assumes every registered source is a JButton. That holds for the invite button
        // here, and the OK and Cancel buttons register this listener too.
        JButton button = (JButton)e.getSource();
        String buttonName = button.getName();
        sLog.user(buttonName + " clicked");

        if (INVITE_BUTTON.equals(buttonName)) {
            // A fresh menu is built on every click, and its position is read from the button's
            // current screen location.
            JPopupMenu menu = getInviteMoreParticipantsMenu(button);
            menu.setVisible(true);
        }
        else {
            super.actionPerformed(e);
        }
    }

    public void okButtonPressed()
    {
        sLog.user("Start conference confirmed");
        synchronized (mConfDialogLock) {
            mConf.start();
        }
    }

    public void cancelButtonPressed()
    {
        sLog.user("Cancel conference selected");
        synchronized (mConfDialogLock) {
            // The argument true is passed to Conference.cancel on this path.
            mConf.cancel(true);
        }
    }

    private JPopupMenu getInviteMoreParticipantsMenu(Component owner)
    {
        sLog.info("Getting 'invite more participants' menu");

        JPopupMenu menu = new JPopupMenu();

        // On platforms other than Mac the menu gets a compound border: a one-pixel dark-gray line
        // outside a two-pixel white line.
        if (!OSUtils.IS_MAC) {
            Border outside = BorderFactory.createLineBorder(Color.DARK_GRAY);
            Border inside = BorderFactory.createLineBorder(Color.WHITE, 2);
            Border border = BorderFactory.createCompoundBorder(outside, inside);
            menu.setBorder(border);
        }

        SIPCommMenuItem sendConferenceInvite =
                new SIPCommMenuItem(ADD_PARTICIPANTS_TEXT, (BufferedImageFuture) null);
        sendConferenceInvite.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                sLog.info("'Invite more participants' selected");
                // Passes false to showContactSelectDialog when opening the contact picker for
                // adding people.
                mConf.showContactSelectDialog(false);
            }
        });

        menu.add(sendConferenceInvite);
        menu.setInvoker(owner);

        Point locationOnScreen = owner.getLocationOnScreen();

        // Place the menu directly below the invite button
        menu.setLocation(locationOnScreen.x, locationOnScreen.y + owner.getHeight());
        // The menu is returned hidden; the caller in actionPerformed makes it visible after
        // placement.
        menu.setVisible(false);
        AccessibilityUtils.setNameAndDescription(
                sendConferenceInvite,
                resources.getI18NString("service.gui.conf.SEND_CONFERENCE_INVITE"),
                resources.getI18NString("service.gui.conf.SEND_CONFERENCE_INVITE_DESCRIPTION")
        );
        return menu;
    }

    protected String getDescriptionText()
    {
        return DESCRIPTION_TEXT;
    }
}
