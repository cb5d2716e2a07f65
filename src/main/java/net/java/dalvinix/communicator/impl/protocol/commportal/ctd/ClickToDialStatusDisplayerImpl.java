/*
 * Shows a small always-undecorated window that follows a click-to-dial call, animating icons while
 * first the caller's own phone and then the called phone ring, and showing names, numbers and end,
 * failure or network-error messages. The constructor finds a display name for the target from the
 * contact list, builds the window, starts the animation timer, sets the first status and then
 * starts a CRM lookup whose reply may replace the name and update a CRM button. After that,
 * setStatus drives the window, and the Hide and End Call buttons and several timers hide it. The
 * same object is passed to the CommPortal service for the end-call request. The target name is
 * shared with the CRM reply and is guarded by its own lock.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.ctd;

import static net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils.createEmptyBorder;
import static net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils.scaleInt;
import static org.jitsi.util.OSUtils.IS_MAC;

import com.explodingpixels.macwidgets.HudWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import javax.swing.JButton;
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
import net.java.dalvinix.communicator.plugin.desktoputil.CrmButtonSetter;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommSnakeButton;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiConstants;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiCrmService;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiError;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiMessageMap;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiRequestListener;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.json.JSONObject;

/**
 * Concrete implementation of the {@link ClickToDialStatusDisplayer} interface.
 *
 */
public class ClickToDialStatusDisplayerImpl implements ClickToDialStatusDisplayer
{

  /**
   * The class logger which can log messages to file.
   */
  private static final Logger sLog = Logger.getLogger(ClickToDialStatusDisplayerImpl.class);

  /**
   * Services are fetched once, when the class loads, and are shared by every displayer.
   */
  private static final ResourceManagementService sResources = CommPortalProtocolActivator.getResourceService();

  private static final CommPortalService sCpService = CommPortalProtocolActivator.getCommPortalService();

  private static final PhoneNumberUtilsService sPhoneNumberUtils = CommPortalProtocolActivator.getPhoneNumberUtils();

  private static final ImageIconFuture DEFAULT_IMAGE = sResources.getImage("plugin.cpprotocol.ctd.CALL_EITHER");

  /**
   * Frames for the stage where the user's own phone rings. Ten copies of the default image come
   * first, so at the 100 ms timer rate each 1.5 s cycle shows the default image for 1 s and then
   * five animation frames.
   */
  private final ImageIconFuture[] mCallYouImages = {
      DEFAULT_IMAGE,
      DEFAULT_IMAGE,
      DEFAULT_IMAGE,
      DEFAULT_IMAGE,
      DEFAULT_IMAGE,
      DEFAULT_IMAGE,
      DEFAULT_IMAGE,
      DEFAULT_IMAGE,
      DEFAULT_IMAGE,
      DEFAULT_IMAGE,
      sResources.getImage("plugin.cpprotocol.ctd.CALL_YOU_01"),
      sResources.getImage("plugin.cpprotocol.ctd.CALL_YOU_02"),
      sResources.getImage("plugin.cpprotocol.ctd.CALL_YOU_03"),
      sResources.getImage("plugin.cpprotocol.ctd.CALL_YOU_04"),
      sResources.getImage("plugin.cpprotocol.ctd.CALL_YOU_05")
  };

  /**
   * Frames for the stage where the called phone rings. This array has 18 entries, so one cycle
   * takes 1.8 s, of which 1 s shows the default image.
   */
  private final ImageIconFuture[] mCallThemImages = {
      DEFAULT_IMAGE,
      DEFAULT_IMAGE,
      DEFAULT_IMAGE,
      DEFAULT_IMAGE,
      DEFAULT_IMAGE,
      DEFAULT_IMAGE,
      DEFAULT_IMAGE,
      DEFAULT_IMAGE,
      DEFAULT_IMAGE,
      DEFAULT_IMAGE,
      sResources.getImage("plugin.cpprotocol.ctd.CALL_THEM_01"),
      sResources.getImage("plugin.cpprotocol.ctd.CALL_THEM_02"),
      sResources.getImage("plugin.cpprotocol.ctd.CALL_THEM_03"),
      sResources.getImage("plugin.cpprotocol.ctd.CALL_THEM_04"),
      sResources.getImage("plugin.cpprotocol.ctd.CALL_THEM_05"),
      sResources.getImage("plugin.cpprotocol.ctd.CALL_THEM_06"),
      sResources.getImage("plugin.cpprotocol.ctd.CALL_THEM_07"),
      sResources.getImage("plugin.cpprotocol.ctd.CALL_THEM_08")
  };

  /**
   * Created once in the constructor. It is disposed on every hide, and showing it again recreates
   * its native window.
   */
  private final JDialog mDisplay;

  /**
   * Status text. It is only added to the panel off Mac, but its text always goes to the dialog
   * title as well.
   */
  private final JLabel mEasStatus = new JLabel();

  /**
   * Shows the name, or the formatted number when there is no name.
   */
  private final JLabel mPersonBeingCalled = new JLabel();

  /**
   * Shows the formatted number under the name. It is hidden when there is no name.
   */
  private final JTextPane mNumberBeingCalled = new JTextPane();

  private final JLabel mStatusIcon = new JLabel();

  private final String mSourceNumber;

  private final String mSourceName;
  
  private final String mTargetNumber;

  /**
   * Null when no name is known. It is written by the constructor and by the CRM reply, which can
   * arrive on another thread, so it is only read or written under mTargetNameLock.
   */
  private String mTargetName;
  private final Object mTargetNameLock = new Object();
  
  /**
   * Its current call is cleared every time the window is hidden.
   */
  private final ClickToDialDataHandler mDataHandler;

  /**
   * Advances the status icon every 100 ms. Its first tick is also what first shows the window.
   */
  private final Timer mAnimationTimer = new Timer(
      100,
      new ActionListener()
  {

    // Kept across switches between the two frame arrays. The modulo uses the current array's
    // length, so the index always stays in range. For example, at 16 in the 18-frame array, a
    // switch to the 15-frame array gives 17 % 15 = 2.
    private int frameNumber = 0;

    @Override
    public void actionPerformed(final ActionEvent e)
    {
      if (mDisplay == null)
      {
        return;
      }
      // Reads mCallingUser on each tick, so a status change switches the animation at the next
      // frame.
      final ImageIconFuture[] frames = mCallingUser ? mCallYouImages : mCallThemImages;
      ++frameNumber;
      frameNumber %= frames.length;
      mStatusIcon.setIcon(frames[frameNumber].resolve());
      mStatusIcon.repaint();
      if (!mDisplay.isVisible())
      {
        setVisible(true);
      }
    }
  });

  /**
   * Set by the Hide button. Once it is true, setVisible still does its hiding work but never shows
   * the dialog again, including for later failures and network errors.
   */
  private boolean mHidden = false;

  /**
   * True while the user's own phone is being rung. It picks the frame set and the failure icon.
   */
  private boolean mCallingUser = true;

  /**
   * Null until setCallId is called. It is sent with the end-call request.
   */
  private String mCallId;
  
  /**
   * Set by End Call so that a normal call end hides the window at once instead of after 3 s.
   */
  private boolean mUserEnded;

  private SIPCommSnakeButton mEndCallButton;
  
  /**
   * Passed to the CRM button setter together with mCrmLookupSuccessful. Both stay false until the
   * CRM reply arrives or the request is terminated.
   */
  private boolean mCrmLookupCompleted;

  private boolean mCrmLookupSuccessful;


  /**
   * The last status received. It decides whether the CRM panel is visible and whether a CRM reply
   * refreshes the name fields.
   */
  private ClickToDialCallStatus.CallStatus mCallStatus;

  private final JPanel mCrmButtonPanel = new JPanel();
  private CrmButtonSetter mCrmButtonSetter;

  private static final int THIN_MARGIN = 10;
  private static final int THICK_MARGIN = 20;

  /**
   * True only when no contact matched the target number, so a name from the contact list is never
   * replaced by the CRM name.
   */
  private boolean mUseCrmLookupDisplayName;

  /**
   * Create a new displayer object
   * @param sourceNumber the number we will be calling from
   * @param sourceName the name of the user we will be calling from
   * @param targetNumber the number being called
   * @param dataHandler the data handler being used by this displayer
   */
  public ClickToDialStatusDisplayerImpl(final String sourceNumber, final String sourceName, final String targetNumber,
                                        final ClickToDialDataHandler dataHandler)
  {
    // Numbers and names are hashed before they are logged.
    sLog.info("Creating displayer for number " + Hasher.logHasher(sourceNumber) + ", with name " + Hasher.logHasher(sourceName) + ", calling " + Hasher.logHasher(targetNumber));
    mSourceNumber = sourceNumber;
    mSourceName = sourceName;
    mTargetNumber = targetNumber;
    mDataHandler = dataHandler;

    // If the call is being placed to a name returned from the local contacts
    // list, we will use that name, and not override it with any CRM lookup.
    // In any other instance, we will allow any CRM lookup to override the user
    // display name.
    mUseCrmLookupDisplayName = false;

    final List<MetaContact> contacts = CommPortalProtocolActivator.getMetaContactListService().
        findMetaContactByNumber(targetNumber);
    // No matching contact leaves the name null, so the number is shown alone until a CRM name
    // arrives.
    if (contacts.isEmpty())
    {
      setTargetDisplayName(null);
      mUseCrmLookupDisplayName = true;
    }
    else
    {
      final String name = contacts.get(0).getDisplayName();
      final int contactsCount = contacts.size();
      // The first contact's name is used, with a count of the others. For example, three matches
      // give the X_OR_N_OTHERS string with that name and "2".
      switch (contactsCount)
      {
        case 1:
          setTargetDisplayName(name);
          break;
        case 2:
          setTargetDisplayName(sResources.getI18NString("impl.protocol.sip.X_OR_1_OTHER", new String[] {name}));
          break;
        default:
          setTargetDisplayName(sResources.getI18NString("impl.protocol.sip.X_OR_N_OTHERS",
                                                        new String[] {name, String.valueOf(contactsCount - 1)}));
      }
    }

    sLog.debug("Found matching name: " + Hasher.logHasher(getTargetDisplayName()));

    mDisplay = createDialog();
    final JPanel contentPanel = new JPanel(new BorderLayout(0, scaleInt(THIN_MARGIN)));
    // On Mac the HUD window has a dark background, so the text is white. Elsewhere the panel gets
    // a black line border and the desktop background colour.
    if (IS_MAC)
    {
      contentPanel.setBorder(createEmptyBorder(THIN_MARGIN, THIN_MARGIN, THIN_MARGIN, THIN_MARGIN));
      contentPanel.setOpaque(false);
      mEasStatus.setForeground(Color.WHITE);
      mPersonBeingCalled.setForeground(Color.WHITE);
      mNumberBeingCalled.setForeground(Color.WHITE);
    }
    else
    {
      final Border border = BorderFactory.
          createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
                               createEmptyBorder(THIN_MARGIN, THIN_MARGIN, THIN_MARGIN, THIN_MARGIN));
      contentPanel.setBorder(border);
      final Color bg = new Color(sResources.getColor("service.gui.DESKTOP_BACKGROUND"));
      contentPanel.setBackground(bg);
    }

    mEasStatus.setFont(mEasStatus.getFont().deriveFont(Font.ITALIC));
    final Font personFont = mPersonBeingCalled.getFont();
    // The name is 1.5 times the default size and the number 0.9 times. For example, a 12 pt font
    // gives 18 pt and 10.8 pt.
    mPersonBeingCalled.setFont(personFont.deriveFont(personFont.getSize2D() * 1.5f));
    final Font numberFont = mNumberBeingCalled.getFont();
    mNumberBeingCalled.setFont(numberFont.deriveFont(numberFont.getSize2D() * 0.9f));

    // The number pane is made to look like a label: transparent, borderless, not editable and
    // disabled.
    mNumberBeingCalled.setOpaque(false);
    mNumberBeingCalled.setBorder(BorderFactory.createEmptyBorder());
    mNumberBeingCalled.setEditable(false);
    mNumberBeingCalled.setEnabled(false);
    mNumberBeingCalled.setForeground(Color.BLACK);

    final StyledDocument doc = mNumberBeingCalled.getStyledDocument();
    final SimpleAttributeSet center = new SimpleAttributeSet();
    StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
    doc.setParagraphAttributes(0, doc.getLength(), center, false);

    final JPanel textPanel = new TransparentPanel();
    textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
    textPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    mEasStatus.setAlignmentX(Component.CENTER_ALIGNMENT);
    mEasStatus.setBorder(createEmptyBorder(0, 0, THIN_MARGIN, 0));
    mPersonBeingCalled.setAlignmentX(Component.CENTER_ALIGNMENT);
    mNumberBeingCalled.setAlignmentX(Component.CENTER_ALIGNMENT);
    mStatusIcon.setBorder(createEmptyBorder(THICK_MARGIN, 0, THICK_MARGIN, 0));
    mStatusIcon.setHorizontalAlignment(SwingConstants.CENTER);
    // On Mac the status is shown only through the dialog title.
    if (!IS_MAC)
    {
      textPanel.add(mEasStatus);
    }
    textPanel.add(mPersonBeingCalled);
    textPanel.add(mNumberBeingCalled);

    mCrmButtonPanel.setOpaque(false);
    textPanel.add(mCrmButtonPanel);
    // The button is built before the CRM lookup starts, with both lookup flags still false.
    createCrmButton();

    contentPanel.add(textPanel, BorderLayout.NORTH);
    contentPanel.add(mStatusIcon, BorderLayout.CENTER);
    contentPanel.add(createButtonsPanel(), BorderLayout.SOUTH);
    mDisplay.add(contentPanel);

    // Coalescing merges queued ticks, so a busy event thread skips frames instead of replaying
    // them.
    mAnimationTimer.setRepeats(true);
    mAnimationTimer.setCoalesce(true);
    mAnimationTimer.start();

    // Each call starts with the user's own phone ringing, which also sets the title and the source
    // name fields.
    setStatus(new ClickToDialCallStatus(ClickToDialCallStatus.CallStatus.CallingPhoneRinging,
                                        null,
                                        null));

    // Started only once the dialog and the CRM button exist, as the reply updates both. The reply
    // can update mTargetName at any later time, which is why access to it is guarded by
    // mTargetNameLock.
    performCrmNameLookup();
  }

  /**
   * On Mac a HUD window is used, with no close button, an italic title and no focus, so it does
   * not take focus from other windows. Both kinds of dialog are undecorated.
   */
  private JDialog createDialog()
  {
    final JDialog dialog;
    if (IS_MAC)
    {
      final HudWindow window = new HudWindow();
      window.hideCloseButton();
      final String title = sResources.getI18NString("impl.protocol.commportal.MAKE_CALL_FROM");
      dialog = window.getJDialog();
      dialog.setFocusableWindowState(false);
      dialog.setTitle(title);
      dialog.setFont(dialog.getFont().deriveFont(Font.ITALIC));
    }
    else
    {
      dialog = new JDialog();
    }

    dialog.setUndecorated(true);

    return dialog;
  }

  private TransparentPanel createButtonsPanel()
  {
    final TransparentPanel buttonsPanel = new TransparentPanel();
    // One row of two buttons with a 10 pixel gap.
    buttonsPanel.setLayout(new GridLayout(1, 2, 10, 0));
    final String hideText = sResources.getI18NString("service.gui.HIDE");
    final SIPCommSnakeButton hideButton = new SIPCommSnakeButton(
        hideText,
        "plugin.cpprotocol.ctd.CANCEL",
        true);
    hideButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        sLog.user("Hide selected in CTD status window");
        // Uses the same monitor as setStatus, so hiding never interleaves with a status update.
        synchronized (ClickToDialStatusDisplayerImpl.this)
        {
          setVisible(false);
          // Set after the hide, so this hide still completes and every later setVisible call
          // returns before showing the window.
          mHidden = true;
        }
      }
    });

    final String endText = sResources.getI18NString("service.gui.END_CALL");
    mEndCallButton = new SIPCommSnakeButton(
        endText,
        "service.gui.button.ctd.REJECT",
        true);
    mEndCallButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        sLog.user("Call ended on CTD status window");
        // The animation is stopped and the default image shown at once, before the server confirms
        // the end.
        mAnimationTimer.stop();
        DEFAULT_IMAGE.addToLabel(mStatusIcon);
        mUserEnded = true;
        // Passes this displayer as both arguments. The end-call and network-error methods below
        // are what it provides for that request.
        sCpService.performAction(ClickToDialStatusDisplayerImpl.this, ClickToDialStatusDisplayerImpl.this);
      }
    });

    buttonsPanel.add(hideButton);
    buttonsPanel.add(mEndCallButton);

    return buttonsPanel;
  }

  @Override
  public synchronized void setStatus(final ClickToDialCallStatus status)
  {
    mCallStatus = status.getCallStatus();
    sLog.debug("Updating status, is " + mCallStatus);
    // The title key is built from the status name, for example
    // "impl.protocol.commportal.CalledPhoneRinging".
    final String title = sResources.getI18NString("impl.protocol.commportal." + mCallStatus);
    mEasStatus.setText(title);
    mDisplay.setTitle(title);
    switch (mCallStatus)
    {
      // An answered call stops the animation and shows the complete icon, then falls through so
      // the target's fields are shown too.
      case CalledPhoneAnswered:
        mAnimationTimer.stop();
        sResources.getImage("plugin.cpprotocol.ctd.COMPLETE").addToLabel(mStatusIcon);
        // no break
      case CalledPhoneRinging:
        // The name is read at this point, so a CRM name that arrived earlier is used.
        setNameFields(mTargetNumber, getTargetDisplayName());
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
    }
    // Runs after every status, so the CRM panel follows the current stage.
    setCrmButtonPanelVisibility();
  }

  /**
   * Shows the failure in red, hides End Call, shows the window if it is not already showing, and
   * hides it again after 4 s.
   */
  private void handleCallFailed(final ClickToDialCallStatus status)
  {
    final ClickToDialCallStatus.CallFailReason reason = status.getCallFailReason();
    sLog.info("Call failed for reason " + reason);
    final String reasonString = sResources.getI18NString("impl.protocol.commportal.failure." + reason);
    final String text;
    // A missing reason, or one with no text, uses the generic unknown-failure message. Otherwise
    // the reason text is put into the CallFailed message.
    if (reason == null || reasonString == null)
    {
      text = sResources.getI18NString("impl.protocol.commportal.CallFailed.UNKNOWN");
    }
    else
    {
      text = sResources.getI18NString("impl.protocol.commportal." + status.getCallStatus(),
                                      new String[] {reasonString});
    }
    mAnimationTimer.stop();
    (mCallingUser ? sResources.getImage("plugin.cpprotocol.ctd.FAIL_YOU")
                  : sResources.getImage("plugin.cpprotocol.ctd.FAIL_THEM")).addToLabel(mStatusIcon);
    mDisplay.setTitle(text);
    mEasStatus.setText(text);
    mEasStatus.setForeground(Color.RED);
    mEndCallButton.setVisible(false);
    if (!mDisplay.isVisible())
    {
      setVisible(true);
    }
    hideWindow(4000);
  }

  /**
   * Hides End Call. A normal end hides the window after 3 s, or at once if the user pressed End
   * Call; a path replacement hides it at once. Any other reason leaves the window showing.
   */
  private void handleCallEnded(final ClickToDialCallStatus status)
  {

    final ClickToDialCallStatus.CallEndReason callEndReason = status.getCallEndReason();
    sLog.debug("Call ended " + callEndReason);
    mEndCallButton.setVisible(false);
    switch (callEndReason)
    {
      case normal:
        hideWindow(mUserEnded ? 0 : 3000);
        break;
      case pathReplacement:
        hideWindow(0);
        break;
    }
  }

  /**
   * Hides the window once, after the given delay in milliseconds, through a one-shot Swing timer.
   * The hide runs on the event thread, even when the delay is 0.
   */
  private void hideWindow(final int initialDelay)
  {
    final Timer timer = new Timer(initialDelay, new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        setVisible(false);
      }
    });
    timer.setRepeats(false);
    timer.setCoalesce(true);
    timer.start();
  }

  private void setNameFields(String number, final String name)
  {
    // The number is always formatted for display before it is shown.
    number = sPhoneNumberUtils.formatNumberForDisplay(number);
    if (name == null)
    {
      // With no name, the number moves into the large label and the number pane is hidden.
      mNumberBeingCalled.setText(" "); // Need some content to display the line
      mNumberBeingCalled.setVisible(false);
      mPersonBeingCalled.setText(number);
    }
    else
    {
      mNumberBeingCalled.setText(number);
      mNumberBeingCalled.setVisible(true);
      mPersonBeingCalled.setText(name);
    }
  }

  /**
   * Hiding always stops the animation, clears the handler's current call and disposes the dialog,
   * even after Hide was pressed.
   */
  private void setVisible(final boolean visible)
  {
    if (!visible)
    {
      mAnimationTimer.stop();
      mDataHandler.clearCurrentCall();
      // Release the dialog's native window; showing it again recreates it
      mDisplay.dispose();
    }

    if (mHidden)
    {
      return;
    }

    if (visible && !mDisplay.isVisible())
    {
      // The width is at least 230 scaled pixels and the height is the preferred height. The dialog
      // is then packed and centred on the screen.
      final Dimension preferredSize = mDisplay.getPreferredSize();
      final int width = Math.max(scaleInt(230), preferredSize.width);
      final int height = preferredSize.height;
      mDisplay.setPreferredSize(new Dimension(width, height));
      mDisplay.pack();
      mDisplay.setLocationRelativeTo(null);
    }
    mDisplay.setVisible(visible);
  }

  @Override
  public void setCallId(final String callId)
  {
    mCallId = callId;
  }

/////// Support using this displayer to handle "end call" actions

  public String getSIName()
  {
    // Name of the end-call request.
    return "EndCall";
  }

  public void onDataError(final CPDataError error)
  {
    sLog.error("Data error ending call " + error);
  }

  /**
   * Builds the end-call request. The key "connectionToBeCleared" maps to a JSON object holding the
   * call ID and, as the device ID, the source number. putOpt leaves out a null call ID.
   */
  public Map<String, Object> getRequestParams()
  {
    final Map<String, Object> map = new HashMap<>();
    final String name = "connectionToBeCleared";
    final JSONObject value = new JSONObject();
    value.putOpt("callID", mCallId);
    value.putOpt("deviceID", mSourceNumber);
    map.put(name, value);
    return map;
  }

  /**
   * Logs the response and returns true for every response.
   */
  public boolean onActionComplete(final String responseData)
  {
    sLog.info("Call end action complete " + responseData);
    return true;
  }

/////// End support for handling "end call" actions

 
////// Support using this displayer to handle the reporting of network errors

  @Override
  public void onNetworkError(final CPNetworkError error)
  {
    sLog.info("Network error " + error);
    mEasStatus.setForeground(Color.RED);
    final String title = sResources.getI18NString("impl.protocol.commportal.NETWORK_ERROR_TITLE");
    final String text = sResources.getI18NString("impl.protocol.commportal.NETWORK_ERROR_TEXT");
    mEasStatus.setText(title);
    mDisplay.setTitle(title);
    mAnimationTimer.stop();
    DEFAULT_IMAGE.addToLabel(mStatusIcon);
    setVisible(true);
    mPersonBeingCalled.setText("");
    mNumberBeingCalled.setText(text);
    hideWindow(5000);
  }

////// End support for reporting network errors

  private void performCrmNameLookup()
  {
    final WebSocketApiCrmService crmService = CommPortalProtocolActivator.getWebSocketApiCrmService();
    if (crmService != null)
    {
      crmService.crmDnLookup(mTargetNumber, new CtdCrmNameQueryListener());
    }
  }

  private void setTargetDisplayName(final String displayName)
  {
    synchronized (mTargetNameLock)
    {
      mTargetName = displayName;
    }
  }

  private String getTargetDisplayName()
  {
    synchronized (mTargetNameLock)
    {
      return mTargetName;
    }
  }

  /**
   * Holds the name lock while the setter reads mTargetName. On Mac the button text is white, to
   * match the dark window.
   */
  private void createCrmButton()
  {
    synchronized (mTargetNameLock)
    {
      mCrmButtonSetter = new CrmButtonSetter(mTargetName, mTargetNumber, mCrmButtonPanel);

      mCrmButtonSetter.createButton(mCrmLookupCompleted, mCrmLookupSuccessful);

      final JButton crmButton = mCrmButtonSetter.getButton();
      if (crmButton != null && IS_MAC)
      {
        crmButton.setForeground(Color.WHITE);
      }

      setCrmButtonPanelVisibility();
    }
  }

  /**
   * Passes the current lookup flags to the existing button under the name lock.
   */
  private void updateCrmButton()
  {
    synchronized (mTargetNameLock)
    {
      mCrmButtonSetter.updateButton(mCrmLookupCompleted, mCrmLookupSuccessful);
      setCrmButtonPanelVisibility();
    }
  }

  /**
   * The CRM panel is only visible while the called phone rings or after it answers. The dialog is
   * packed each time, so its size follows the panel.
   */
  private void setCrmButtonPanelVisibility()
  {
    if (mCallStatus == ClickToDialCallStatus.CallStatus.CalledPhoneRinging ||
        mCallStatus == ClickToDialCallStatus.CallStatus.CalledPhoneAnswered)
    {
      mCrmButtonPanel.setVisible(true);
    }
    else
    {
      mCrmButtonPanel.setVisible(false);
    }
    mDisplay.pack();
    mDisplay.repaint();
  }

  /**
   * Handles the reply to the CRM lookup started by the constructor.
   */
  private class CtdCrmNameQueryListener implements WebSocketApiRequestListener
  {
    public void responseReceived(final boolean success,
                                 final WebSocketApiMessageMap responseMessage)
    {
      // Any reply marks the lookup as completed. Only a reply that yields a display name also
      // marks it as successful.
      mCrmLookupCompleted = true;

      if (success)
      {
        try
        {
          final String crmDisplayName = (String) responseMessage.getFieldOfType(WebSocketApiConstants.WebSocketApiMessageField.DN_LOOKUP_DISPLAY_NAME);
          sLog.debug("Successful CRM lookup, update target display name");
          mCrmLookupSuccessful = true;

          // The CRM name replaces the target name only when no contact matched the number.
          if (mUseCrmLookupDisplayName)
          {
            setTargetDisplayName(crmDisplayName);
          }

          // The fields are only refreshed while the called phone rings. In other stages the new
          // name is picked up by the next setStatus call for the target.
          if (mCallStatus == ClickToDialCallStatus.CallStatus.CalledPhoneRinging)
          {
            // Now CRM name lookup should be complete,
            // the CRM display name will be used
            setNameFields(mTargetNumber, getTargetDisplayName());
          }
          updateCrmButton();
        }
        catch (WebSocketApiError.WebSocketApiMessageException e)
        {
          // Could not get display name from CRM lookup
          sLog.debug(
              "Exception hit when trying to retrieve CRM display name from lookup:\n" + e);
          // A reply with no usable display name is treated like a terminated request.
          requestTerminated();
        }
      }
      else
      {
        sLog.debug("Unsuccessful CRM lookup, terminate request");
        requestTerminated();
      }
    }

    /**
     * Marks the lookup as completed but unsuccessful and updates the CRM button to match.
     */
    public void requestTerminated()
    {
      sLog.debug("Terminating CRM request");
      mCrmLookupCompleted = true;
      mCrmLookupSuccessful = false;
      updateCrmButton();
    }
  }

}
