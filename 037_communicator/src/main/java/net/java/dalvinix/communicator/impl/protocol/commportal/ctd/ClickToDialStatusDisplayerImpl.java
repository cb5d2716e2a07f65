package net.java.dalvinix.communicator.impl.protocol.commportal.ctd;

import com.explodingpixels.macwidgets.HudWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivator;
import net.java.dalvinix.communicator.impl.protocol.commportal.ctd.ClickToDialCallStatus.CallEndReason;
import net.java.dalvinix.communicator.impl.protocol.commportal.ctd.ClickToDialCallStatus.CallFailReason;
import net.java.dalvinix.communicator.impl.protocol.commportal.ctd.ClickToDialCallStatus.CallStatus;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommSnakeButton;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;
import org.json.JSONObject;

/**
 * @see ClickToDialStatusDisplayer
 */
public class ClickToDialStatusDisplayerImpl implements ClickToDialStatusDisplayer
{
    private static final Logger sLog =
        Logger.getLogger(ClickToDialStatusDisplayerImpl.class);
    private static final ResourceManagementService sResources =
        CommPortalProtocolActivator.getResourceService();
    private static final CommPortalService sCpService =
        CommPortalProtocolActivator.getCommPortalService();
    private static final PhoneNumberUtilsService sPhoneNumberUtils =
        CommPortalProtocolActivator.getPhoneNumberUtils();

    /** We display this image when we want to hide the animation stuff */
    private static final ImageIconFuture DEFAULT_IMAGE =
            sResources.getImage("plugin.cpprotocol.ctd.CALL_EITHER");

    /** These are the icons we use for CallYou status updates */
    private final ImageIconFuture[] mCallYouImages =
    {
        // The default image is held for the first ten frames
        DEFAULT_IMAGE, DEFAULT_IMAGE, DEFAULT_IMAGE, DEFAULT_IMAGE, DEFAULT_IMAGE,
        DEFAULT_IMAGE, DEFAULT_IMAGE, DEFAULT_IMAGE, DEFAULT_IMAGE, DEFAULT_IMAGE,
        sResources.getImage("plugin.cpprotocol.ctd.CALL_YOU_01"),
        sResources.getImage("plugin.cpprotocol.ctd.CALL_YOU_02"),
        sResources.getImage("plugin.cpprotocol.ctd.CALL_YOU_03"),
        sResources.getImage("plugin.cpprotocol.ctd.CALL_YOU_04"),
        sResources.getImage("plugin.cpprotocol.ctd.CALL_YOU_05")
    };

    /** These are the icons we use for CallThem status updates */
    private final ImageIconFuture[] mCallThemImages =
    {
        // The default image is held for the first ten frames
        DEFAULT_IMAGE, DEFAULT_IMAGE, DEFAULT_IMAGE, DEFAULT_IMAGE, DEFAULT_IMAGE,
        DEFAULT_IMAGE, DEFAULT_IMAGE, DEFAULT_IMAGE, DEFAULT_IMAGE, DEFAULT_IMAGE,
        sResources.getImage("plugin.cpprotocol.ctd.CALL_THEM_01"),
        sResources.getImage("plugin.cpprotocol.ctd.CALL_THEM_02"),
        sResources.getImage("plugin.cpprotocol.ctd.CALL_THEM_03"),
        sResources.getImage("plugin.cpprotocol.ctd.CALL_THEM_04"),
        sResources.getImage("plugin.cpprotocol.ctd.CALL_THEM_05"),
        sResources.getImage("plugin.cpprotocol.ctd.CALL_THEM_06"),
        sResources.getImage("plugin.cpprotocol.ctd.CALL_THEM_07"),
        sResources.getImage("plugin.cpprotocol.ctd.CALL_THEM_08")
    };

    /** This is the display to show the user what is happening */
    private final JDialog mDisplay;

    private final JLabel mEasStatus = new JLabel();
    private final JLabel mPersonBeingCalled = new JLabel();
    private final JTextPane mNumberBeingCalled = new JTextPane();
    private final JLabel mStatusIcon = new JLabel();
    private final String mSourceNumber;
    private final String mSourceName;
    private final String mTargetNumber;
    private final String mTargetName;
    private final ClickToDialDataHandler mDataHandler;

    /** This timer is associated with the CallYou/CallThem animations */
    private final Timer mAnimationTimer = new Timer(100, new ActionListener()
    {
        /** The frame number we are currently on */
        private int frameNumber = 0;

        @Override
        public void actionPerformed(final ActionEvent e)
        {
            if (mDisplay == null)
            {
                // No display, do nothing
                return;
            }

            final ImageIconFuture[] frames = mCallingUser ? mCallYouImages : mCallThemImages;

            // Move to next frame
            ++frameNumber;
            // The frame array can change between ticks when setStatus flips mCallingUser, so the
            // index is reduced by the length of whichever array is current. For example, frame 16
            // of the 18 CallThem frames becomes 17 % 15 = 2 of CallYou. Because the increment
            // comes before the first draw, index 0 is only reached again after a wrap.
            frameNumber %= frames.length;

            mStatusIcon.setIcon(frames[frameNumber].resolve());
            mStatusIcon.repaint();

            // The constructor never shows the dialog itself, so it first appears on the first
            // tick, about 100 ms after construction. This has no effect once the user has pressed
            // Hide, because setVisible ignores everything while mHidden is set.
            if (!mDisplay.isVisible())
            {
                // Make sure we are on display
                setVisible(true);
            }
        }
    });

    private boolean mHidden = false;
    private boolean mCallingUser = true;

    /** This is the call id, used to identify the call when we are ending it */
    private String mCallId;

    /** <code>true</code> if user told us to end call */
    private boolean mUserEnded;

    /** The button the user can press to end the call  */
    private SIPCommSnakeButton mEndCallButton;

    /**
     * Create CTD display
     *
     * @param sourceNumber source number
     * @param sourceName source name
     * @param targetNumber target number
     * @param dataHandler Data handler to use for performing actions
     */
    public ClickToDialStatusDisplayerImpl(final String sourceNumber,
                                          final String sourceName,
                                          final String targetNumber,
                                          final ClickToDialDataHandler dataHandler)
    {
        // Save our source and target info
        sLog.info("Creating displayer for number " + sourceNumber
                + ", with name " + sourceName +
                ", calling " + targetNumber);

        mSourceNumber = sourceNumber;
        mSourceName = sourceName;
        mTargetNumber = targetNumber;
        mDataHandler = dataHandler;

        // Work out the name of the target
        final List<MetaContact> matchingContacts =
                CommPortalProtocolActivator.getMetaContactListService()
                    .findMetaContactByNumber(targetNumber);
        // With no contact, mTargetName stays null, and setNameFields then shows the number in the
        // name label.
        if (matchingContacts.isEmpty())
        {
            // No contact
            mTargetName = null;
        }
        else
        {
            // We found at least one contact
            final String displayName = matchingContacts.get(0).getDisplayName();
            final int size = matchingContacts.size();
            // For example, 3 matching contacts give the first one's name with size - 1 = 2
            // "others".
            switch (size)
            {
                case 1:
                    // Only one
                    mTargetName = displayName;
                    break;

                case 2:
                    // One other
                    mTargetName = sResources.getI18NString("impl.protocol.sip.X_OR_1_OTHER",
                                                           new String[] {displayName});
                    break;

                default:
                    // Many others
                    mTargetName = sResources.getI18NString("impl.protocol.sip.X_OR_N_OTHERS",
                                                           new String[] {displayName,
                                                                         String.valueOf(size - 1)});
                    break;
            }
        }
        sLog.debug("Found matching name: " + mTargetName);

        // Now setup the display
        // This is platform dependent
        mDisplay = createDialog();

        // Set up the border and layout things
        final JPanel contentPanel = new JPanel(new BorderLayout());
        if (OSUtils.IS_MAC)
        {
            // On Mac we don't provide a visible border of our own
            contentPanel.setBorder(ScaleUtils.createEmptyBorder(10, 10, 10, 10));
            contentPanel.setOpaque(false);

            mEasStatus.setForeground(Color.WHITE);
            mPersonBeingCalled.setForeground(Color.WHITE);
            mNumberBeingCalled.setForeground(Color.WHITE);
        }
        else
        {
            // We provide our own border and match system theme (so the
            // border and the background)
            final Border border =
                    BorderFactory.createCompoundBorder(
                            BorderFactory.createLineBorder(Color.BLACK),
                            ScaleUtils.createEmptyBorder(10, 10, 10, 10));
            contentPanel.setBorder(border);

            final Color bg = new Color(sResources.getColor("service.gui.DESKTOP_BACKGROUND"));
            contentPanel.setBackground(bg);
        }

        // Make status text italic
        mEasStatus.setFont(mEasStatus.getFont().deriveFont(Font.ITALIC));

        // Scale up person text
        Font f = mPersonBeingCalled.getFont();
        mPersonBeingCalled.setFont(f.deriveFont(f.getSize2D() * 1.5f));

        // Scale down number text
        f = mNumberBeingCalled.getFont();
        mNumberBeingCalled.setFont(f.deriveFont(f.getSize2D() * 0.9f));

        // Remove white background from number area
        mNumberBeingCalled.setOpaque(false);
        mNumberBeingCalled.setBorder(BorderFactory.createEmptyBorder());
        mNumberBeingCalled.setEditable(false);
        mNumberBeingCalled.setEnabled(false);
        mNumberBeingCalled.setForeground(Color.BLACK);

        // Fix centering of text in text pane
        final StyledDocument doc = mNumberBeingCalled.getStyledDocument();
        final SimpleAttributeSet center = new SimpleAttributeSet();
        StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
        doc.setParagraphAttributes(0, doc.getLength(), center, false);

        // Put all info in a panel
        final TransparentPanel textPanel = new TransparentPanel();
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
        // BoxLayout centres children only when they share an alignmentX, so every row below also
        // uses 0.5.
        textPanel.setAlignmentX(0.5f);

        mEasStatus.setAlignmentX(0.5f);
        mEasStatus.setBorder(ScaleUtils.createEmptyBorder(0, 0, 10, 0));
        mPersonBeingCalled.setAlignmentX(0.5f);
        mNumberBeingCalled.setAlignmentX(0.5f);

        mStatusIcon.setHorizontalAlignment(SwingConstants.CENTER);


        // On Mac we use the window title to convey the status, rather than an
        // additional label
        if (!OSUtils.IS_MAC)
        {
            // On Mac mEasStatus is never added, but it is still updated, and only the dialog title
            // shows the status.
            textPanel.add(mEasStatus);
        }

        textPanel.add(mPersonBeingCalled);
        textPanel.add(mNumberBeingCalled);

        contentPanel.add(textPanel, BorderLayout.NORTH);
        contentPanel.add(mStatusIcon, BorderLayout.CENTER);
        contentPanel.add(createButtonsPanel(), BorderLayout.SOUTH);

        // The dialog and the end call button must exist before the initial setStatus below, which
        // sets the dialog title and may touch the button.
        mDisplay.add(contentPanel);

        // Initial status is that we are calling you
        setStatus(new ClickToDialCallStatus(CallStatus.CallingPhoneRinging, null, null));

        // Animate continuously
        mAnimationTimer.setRepeats(true);
        // If ticks back up, they are merged into one, so frames are skipped rather than drawn in a
        // burst.
        mAnimationTimer.setCoalesce(true);
        mAnimationTimer.start();
    }

    /**
     * Create the base dialog used for our CTD panel.
     *
     * @return Created dialog
     */
    private JDialog createDialog()
    {
        final JDialog dialog;

        if (OSUtils.IS_MAC)
        {
            final HudWindow window = new HudWindow();

            // Remove the option to close, the window is closed with the hide button
            window.hideCloseButton();

            final String title = sResources.getI18NString("impl.protocol.commportal.MAKE_CALL_FROM");

            dialog = window.getJDialog();
            // The dialog never takes keyboard focus when it appears.
            dialog.setFocusableWindowState(false);
            dialog.setTitle(title);
            dialog.setFont(dialog.getFont().deriveFont(Font.ITALIC));
        }
        else
        {
            // On non-Mac we use the title label instead
            dialog = new JDialog();
        }

        // This must be called before the dialog is first packed or shown. On non-Mac there is then
        // no title bar, so the status is visible only through mEasStatus.
        dialog.setUndecorated(true);

        return dialog;
    }

    /**
     * @return Button panel for CTD panel
     */
    private TransparentPanel createButtonsPanel()
    {
        final TransparentPanel buttonsPanel = new TransparentPanel();
        buttonsPanel.setLayout(new GridLayout(1, 2, 10, 0));

        final String hideText = sResources.getI18NString("service.gui.HIDE");
        final SIPCommSnakeButton hideButton =
            new SIPCommSnakeButton(hideText, "plugin.cpprotocol.ctd.CANCEL", true);
        hideButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                sLog.info("User selected hide");

                // setVisible(false) must run before mHidden is set. Otherwise it would return
                // early and leave the dialog shown and the current call uncleared.
                synchronized (ClickToDialStatusDisplayerImpl.this)
                {
                    setVisible(false);
                    mHidden = true;
                }
            }
        });

        final String endText = sResources.getI18NString("service.gui.END_CALL");
        mEndCallButton =
            new SIPCommSnakeButton(endText, "service.gui.button.ctd.REJECT", true);
        mEndCallButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                sLog.info("User ending the call");
                // mUserEnded makes a later normal CallEnded status hide the dialog at once instead
                // of after 3 s. This object is passed as both the action and its callback: it
                // supplies getSIName and getRequestParams and receives the results.
                mAnimationTimer.stop();
                DEFAULT_IMAGE.addToLabel(mStatusIcon);
                mUserEnded = true;
                sCpService.performAction(ClickToDialStatusDisplayerImpl.this,
                                         ClickToDialStatusDisplayerImpl.this);
            }
        });

        buttonsPanel.add(hideButton);
        buttonsPanel.add(mEndCallButton);

        return buttonsPanel;
    }

    @Override
    public synchronized void setStatus(final ClickToDialCallStatus status)
    {
        CallStatus callStatus = status.getCallStatus();
        sLog.debug("Updating status, is " + callStatus);
        // The key is built from the enum constant's name, for example
        // "impl.protocol.commportal.CallEnded".
        final String title =
                sResources.getI18NString("impl.protocol.commportal." + callStatus);
        mEasStatus.setText(title);
        mDisplay.setTitle(title);

        switch (callStatus)
        {
            case CalledPhoneAnswered:
                // Stop the animation
                mAnimationTimer.stop();

                // Show "complete" icon
                sResources.getImage("plugin.cpprotocol.ctd.COMPLETE").addToLabel(mStatusIcon);

                // Other than the icon, the name fields are as for the called
                // phone ringing, so fall through
            case CalledPhoneRinging:
                setNameFields(mTargetNumber, mTargetName);
                // From the next tick the animation uses the CallThem frames; the CallFailed icon
                // choice also depends on this flag.
                mCallingUser = false;
                break;

            case CallingPhoneAnswered:
            case CallingPhoneRinging:
                setNameFields(mSourceNumber, mSourceName);
                mCallingUser = true;
                break;

            case CallEnded:
                handleCallEnded(status);
                break;

            case CallFailed:
                handleCallFailed(status);
                break;

            default:
                // Do nothing
        }
    }

    /**
     * Handles a callFailed status.
     *
     * @param status Status of call
     */
    private void handleCallFailed(final ClickToDialCallStatus status)
    {
        final CallFailReason reason = status.getCallFailReason();
        sLog.info("Call failed for reason " + reason);

        String reasonString =
                sResources.getI18NString("impl.protocol.commportal.failure." + reason);

        final String text;

        // With a null reason the lookup key ends in "failure.null". Either that or any reason
        // without a resource falls back to the generic text.
        if (reason == null  || reasonString == null)
        {
            text = sResources.getI18NString("impl.protocol.commportal.CallFailed.UNKNOWN");
        }
        else
        {
            // Here the status is CallFailed, so this formats the CallFailed string with the reason
            // inserted.
            text = sResources.getI18NString("impl.protocol.commportal." +
                                                status.getCallStatus(),
                                            new String[] {reasonString});
        }

        // Stop animation
        mAnimationTimer.stop();

        // Show X depending on if we were calling us or them
        (mCallingUser ? sResources.getImage("plugin.cpprotocol.ctd.FAIL_YOU")
                      : sResources.getImage("plugin.cpprotocol.ctd.FAIL_THEM"))
            .addToLabel(mStatusIcon);

        // Show failure message to user
        mDisplay.setTitle(text);
        mEasStatus.setText(text);
        mEasStatus.setForeground(Color.RED);
        // There is no call left to end.
        mEndCallButton.setVisible(false);

        if (!mDisplay.isVisible())
        {
            // Show the display again as this is an important message
            setVisible(true);
        }

        // Hide after 4s
        hideWindow(4000);
    }

    /**
     * Handles a call ended status.
     *
     * @param status Status of call
     */
    private void handleCallEnded(final ClickToDialCallStatus status)
    {
        // Handle reasons for hiding specially
        CallEndReason callEndReason = status.getCallEndReason();
        sLog.debug("Call ended " + callEndReason);
        mEndCallButton.setVisible(false);
        // callEndReason must not be null here, because switching on a null enum throws
        // NullPointerException.
        switch (callEndReason)
        {
            case normal:
                // Hide immediately if user ended the call, otherwise display
                // completed status for 3 seconds first
                hideWindow(mUserEnded ? 0 : 3000);
                break;

            case pathReplacement:
                hideWindow(0);
                break;

            // The end call button is already hidden, so for these reasons only Hide closes the
            // dialog.
            default:
                // Leave other end reasons open for user action
        }
    }

    /**
     * Hide the window after allowing it to be displayed for a given time
     *
     * @param initialDelay The length of time in milliseconds that the window should
     *                     remained display for as delay to hiding
     */
    private void hideWindow(final int initialDelay)
    {
        // Each call starts its own one-shot timer, and earlier ones are not cancelled, so several
        // hides may fire. A delay of 0 still hides on a later event rather than before this method
        // returns.
        final Timer timer = new Timer(initialDelay, new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                // Hide
                setVisible(false);
            }
        });

        timer.setRepeats(false);
        timer.setCoalesce(true);
        timer.start();
    }

    /**
     * Formats the given number for display in our window, setting the
     * resultant string into the UI.
     *
     * @param number The number to be formatted
     * @param name The name to set, or <code>null</code> to use number
     */
    private void setNameFields(String number, String name)
    {
        // Format number for display
        number = sPhoneNumberUtils.formatNumberForDisplay(number);

        // A single space keeps the number line's height, so the layout does not shift between the
        // two cases.
        if (name == null)
        {
            // Leave space and use number for name
            mNumberBeingCalled.setText(" ");
            mPersonBeingCalled.setText(number);
        }
        else
        {
            // Just do it
            mNumberBeingCalled.setText(number);
            mPersonBeingCalled.setText(name);
        }
    }

    /**
     * Set this panel visible/not visible
     *
     * @param visible Set this panel visible/not visible
     */
    private void setVisible(final boolean visible)
    {
        // This runs before the mHidden check, so any hide stops the animation and frees the data
        // handler for another call. That includes the Hide button and each pending hideWindow
        // timer.
        if (!visible)
        {
            // Stop animation
            mAnimationTimer.stop();

            // Indicate to data handler we can start taking another call
            mDataHandler.clearCurrentCall();

            // Release the dialog's native window; showing it again recreates it
            mDisplay.dispose();
        }

        // Once set, mHidden is never cleared, so the dialog is never shown or hidden again.
        // Failure and network error messages stay unseen after the user has pressed Hide.
        if (mHidden)
        {
            // User hid this, ignore call to show
            return;
        }

        if (visible && !mDisplay.isVisible())
        {
            // Ensure we are big enough
            final Dimension preferredSize = mDisplay.getPreferredSize();
            // The width is at least 230 scaled pixels, while the height stays as packed.
            final int width = Math.max(ScaleUtils.scaleInt(230), preferredSize.width);
            final int height = preferredSize.height;
            mDisplay.setPreferredSize(new Dimension(width, height));
            mDisplay.pack();

            // If setting visible, center on the screen
            mDisplay.setLocationRelativeTo(null);
        }

        // Finally actually update visibility
        mDisplay.setVisible(visible);
    }

    @Override
    public void setCallId(final String callId)
    {
        mCallId = callId;
    }

    // CTD End Call actions
    public String getSIName()
    {
        return "EndCall";
    }

    public void onDataError(final CPDataError error)
    {
        sLog.error("Data error ending call " + error);
    }

    public Map<String, Object> getRequestParams()
    {
        final Map<String, Object> map = new HashMap<>();

        // JSON from which deviceID and connectionID parameters MAY be retrieved.
        // topObj: {"connectionToBeCleared":
        //          {"callID": x,
        //           "deviceID": y}}
        final String name = "connectionToBeCleared";
        final JSONObject value = new JSONObject();
        // putOpt skips null values, so callID is omitted if setCallId was never called, and
        // deviceID is omitted for a null source number.
        value.putOpt("callID", mCallId);
        value.putOpt("deviceID", mSourceNumber);

        map.put(name, value);

        return map;
    }

    public boolean onActionComplete(final String responseData)
    {
        sLog.info("Call end action complete " + responseData);
        return true;
    }

    @Override
    public void onNetworkError(final CPNetworkError error)
    {
        // Stays red for the rest of this dialog's life; nothing resets the colour.
        sLog.info("Network error " + error);

        // A network error occurred while making the call
        mEasStatus.setForeground(Color.RED);

        final String title =
                sResources.getI18NString("impl.protocol.commportal.NETWORK_ERROR_TITLE");
        final String text =
                sResources.getI18NString("impl.protocol.commportal.NETWORK_ERROR_TEXT");

        mEasStatus.setText(title);
        mDisplay.setTitle(title);

        // No more dialling...
        mAnimationTimer.stop();

        // ...instead show the default image
        DEFAULT_IMAGE.addToLabel(mStatusIcon);

        // Show the display as this is an important message
        setVisible(true);

        // Replace the number text with a helpful message
        mPersonBeingCalled.setText("");
        mNumberBeingCalled.setText(text);

        // Hide after 5 seconds
        hideWindow(5000);
    }
}
