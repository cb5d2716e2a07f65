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

/**
 * Creates an AlertDialog for conferences that allows the user
 * to press a button to invite more participants
 */
public class StartingConferenceDialogCreator extends AlertDialogCreator
implements ActionListener
{
    /**
     * Logger.
     */
    private final static Logger sLog =
        Logger.getLogger(StartingConferenceDialogCreator.class);

    /**
     * Object to use for synchronization of the conference alert dialog.
     */
    private final Object mConfDialogLock = new Object();

    /**
     * Name for the invite button (to show contact list when clicked)
     */
    private final static String INVITE_BUTTON = "inviteButton";

    /**
     * String for heading
     */
    private final static String HEADING_TEXT = resources.getI18NString(
        "service.gui.conf.APP_CONFERENCE_INVITE_HEADING");

    /**
     * String for description
     */
    private final static String DESCRIPTION_TEXT = resources.getI18NString(
        "service.gui.conf.WAITING_FOR_PARTICIPANTS");

    /**
     * String to display in the more options popup menu
     */
    private final static String ADD_PARTICIPANTS_TEXT = resources.getI18NString(
        "service.gui.conf.ADD_CONFERENCE_PARTICIPANTS");

    /**
     * Base part of the resource name for images
     */
    private static final String RESOURCE_ID = "conf";

    /**
     * Conference we are alerting the user about
     */
    protected final Conference mConf;

    /**
     * Constructor
     *
     * @param conf Conference being alerted to the user
     */
    public StartingConferenceDialogCreator(Conference conf)
    {
        super(HEADING_TEXT, RESOURCE_ID);
        sLog.info("Creating starting dialog for conference: " + conf);
        mConf = conf;
        initComponents();
    }

    protected JButton createOkButton()
    {
        // Mac uses its own set of button images.
        String imageRes = OSUtils.IS_MAC ? "service.gui.button.conf.MAC.ACCEPT"
            : "service.gui.button.conf.ACCEPT";

        SIPCommSnakeButton okButton = createSIPCommSnakeButton(
            "service.gui.conf.START_NOW", imageRes, "OkButton",
            this);

        return okButton;
    }

    protected JComponent createCancelButton()
    {
        String imageRes = OSUtils.IS_MAC ? "service.gui.button.conf.MAC.REJECT"
            : "service.gui.button.conf.REJECT";

        return createSIPCommSnakeButton(
            "service.gui.CANCEL", imageRes, "CancelButton", this);
    }

    @Override
    protected JPanel createDescriptionComponent()
    {
        TransparentPanel panel =
            new TransparentPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // The prefix ends in a dot and is completed below with NORMAL, ROLLOVER or PRESSED.
        String imageRes = OSUtils.IS_MAC ?
            "service.gui.button.conf.MAC.WAITING.RIGHT."
            : "service.gui.button.conf.WAITING.RIGHT.";

        // Get bitmaps for the button
        SIPCommButton button = new SIPCommButton(
            resources.getBufferedImage(imageRes + "NORMAL"),
            resources.getBufferedImage(imageRes + "ROLLOVER"),
            resources.getBufferedImage(imageRes + "PRESSED"),
            null, null, null);

        // Set name to know later which button was clicked
        button.addActionListener(this);
        button.setName(INVITE_BUTTON);

        // The description text goes first, so with left flow layout and no gaps the invite button
        // sits directly after it.
        panel.add(createDescriptionLabel(getDescriptionText()));
        panel.add(button);

        return panel;
    }

    protected ImageIconFuture getIconImage()
    {
        // The conference avatar is scaled to fit within an ICON_SIZE square.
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
        // Every component registered with this listener must be a JButton, or this cast throws
        // ClassCastException.
        JButton button = (JButton) e.getSource();
        String buttonName = button.getName();
        sLog.info("User pressed " + buttonName);

        // Only the invite button is handled here; the start and cancel buttons fall through to the
        // parent's handling, so their names must differ from INVITE_BUTTON.
        if (INVITE_BUTTON.equals(buttonName))
        {
            // A new menu is built on every click, so its position follows the button's current
            // screen location.
            getInviteMoreParticipantsMenu(button).setVisible(true);
        }
        else
        {
            super.actionPerformed(e);
        }
    }

    /**
     * Called when the "Start Now" button is pressed
     */
    public void okButtonPressed()
    {
        sLog.info("User had chosen to start the conference");
        // Starting and cancelling share one lock, so the two never run on the conference at the
        // same time through this dialog.
        synchronized (mConfDialogLock)
        {
            mConf.start();
        }
    }

    /**
     * Called when the "Cancel" button is pressed
     */
    public void cancelButtonPressed()
    {
        sLog.info("User had chosen to cancel the conference");
        synchronized (mConfDialogLock)
        {
            mConf.cancel(true);
        }
    }

    /**
     * Returns the "invite more participants" menu just below owner
     *
     * @param owner Component to set the menu's invoker to (will have the menu
     * just below it)
     * @return Menu to select to invite more conference participants
     */
    private JPopupMenu getInviteMoreParticipantsMenu(Component owner)
    {
        sLog.info("Getting 'invite more participants' menu");
        JPopupMenu menu = new JPopupMenu();

        // Outside Mac the menu gets a one pixel dark grey outline around a two pixel white inner
        // margin.
        if (!OSUtils.IS_MAC)
        {
            Border outside = BorderFactory.createLineBorder(Color.DARK_GRAY);
            Border inside = BorderFactory.createLineBorder(Color.WHITE, 2);
            Border border = BorderFactory.createCompoundBorder(outside, inside);

            menu.setBorder(border);
        }

        // The cast picks the constructor overload taking a BufferedImageFuture; the item has no
        // icon.
        SIPCommMenuItem sendConferenceInvite =
            new SIPCommMenuItem(ADD_PARTICIPANTS_TEXT,
            (BufferedImageFuture) null);

        sendConferenceInvite.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                sLog.info("'Invite more participants' selected");
                mConf.showContactSelectDialog(false);
            }
        });

        menu.add(sendConferenceInvite);
        menu.setInvoker(owner);

        // getLocationOnScreen throws IllegalComponentStateException unless owner is showing, so
        // the menu can only be built from a visible button. The menu's top-left sits on the
        // owner's bottom-left: an owner at (100, 200) with height 30 puts the menu at (100, 230).
        Point locationOnScreen = owner.getLocationOnScreen();

        menu.setLocation(locationOnScreen.x,
            locationOnScreen.y + owner.getHeight());
        // The menu is returned hidden; the caller decides when to show it.
        menu.setVisible(false);

        AccessibilityUtils.setNameAndDescription(
            sendConferenceInvite,
            resources.getI18NString(
                "service.gui.conf.SEND_CONFERENCE_INVITE"),
            resources.getI18NString(
                "service.gui.conf.SEND_CONFERENCE_INVITE_DESCRIPTION"));

        return menu;
    }

    protected String getDescriptionText()
    {
        return DESCRIPTION_TEXT;
    }
}
