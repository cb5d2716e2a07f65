package net.java.dalvinix.communicator.plugin.callmanager.ecm;

import java.awt.event.ActionEvent;
import java.util.EnumMap;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.callmanager.AbstractCallManagerDataHandler;
import net.java.dalvinix.communicator.plugin.callmanager.AbstractCallManagerStatusBar;
import net.java.dalvinix.communicator.plugin.callmanager.CallManagerStatesEnum;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommMenuItem;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ImageIconFuture;

/**
 * The top level class for the SimpleECM status bar - control what the UI looks like and the state of
 * the status bar
 * 
 */
public class ECMStatusBar extends AbstractCallManagerStatusBar {

  private static final long serialVersionUID = 1L;


  private static final Logger sLog = Logger.getLogger(AbstractCallManagerStatusBar.class);

  // A map of the members of the UI
  private final EnumMap<CallManagerStatesEnum, JMenuItem> mMenuItems =
      new EnumMap<CallManagerStatesEnum, JMenuItem>(CallManagerStatesEnum.class);

  /** The data which was last received from the server */
  private SimpleICM mSimpleICM;

  /**
   * The main constructor
   */
  public ECMStatusBar() {
    sLog.debug("Creating status bar");

    // Start with the UI disabled until we get data
    updateMenuButton(false);

    // Create the UI for the status buttons
    for (CallManagerStatesEnum status : CallManagerStatesEnum.values()) {
      createMenuItem(status);
    }

    add(SIPCommMenuItem.createSeparator());

    addMoreOptionsItem();
  }

  /**
   * Create a single menu item
   * @param status The status for the new state button, see {@link CallManagerStatesEnum} 
   */
  private void createMenuItem(CallManagerStatesEnum status) {
    ImageIconFuture image = getImage(status.getStatusIconRes());
    String label = getText(status.getStatusNameRes());

    JMenuItem menuItem = new SIPCommMenuItem(label, image);
    // actionPerformed maps this name back with SimpleICMProfile.valueOf. Only states whose name is
    // also a SimpleICMProfile constant are sent to the server. Any other item goes to the
    // superclass.
    menuItem.setName(status.toString());
    menuItem.addActionListener(this);
    add(menuItem);

    mMenuItems.put(status, menuItem);
  }

  // ActionListener method - process menu item events
  @Override
  public void actionPerformed(ActionEvent event) {
    JMenuItem menuItem = (JMenuItem) event.getSource();
    String itemName = menuItem.getName();
    SimpleICM.SimpleICMProfile profileType = null;

    sLog.user("ECM status changed to: " + itemName);

    try {
      profileType = SimpleICM.SimpleICMProfile.valueOf(itemName);
    } catch (IllegalArgumentException e) {
      sLog.debug("Unknown profile type " + itemName);
    }

    if (profileType != null) {
      sLog.debug("ECM item selected");
      boolean sendChange = true;
      if (profileType == SimpleICM.SimpleICMProfile.FORWARD) {
        // A null result means the dialog was cancelled. In that case nothing is sent and the
        // selection is left unchanged.
        String newForwardNumber = getForwardNumber(mSimpleICM.mForward);

        if (newForwardNumber != null) {
          sLog.user("Forward number changed");
          mSimpleICM.mForward = newForwardNumber;
        } else {
          sLog.user("Forwarding dialog cancelled");
          sendChange = false;
        }
      }

      if (sendChange) {
        sLog.debug("Sending change to server");
        // The shared mSimpleICM is changed before the send. If the send fails, failedToSendData
        // replaces it with the handler's last stored data, which reverts the UI.
        mSimpleICM.setProfile(profileType);
        menuItem.setSelected(true);
        ((ECMDataHandler)getDataHandler()).sendChangedData(mSimpleICM);
      }
    } else {
      super.actionPerformed(event);
    }
  }

  /**
   * Get the top level status of this status bar
   * @return The top level status for this class
   */
  private SimpleICM.SimpleICMProfile getTopLevelStatus() {
    // When there is no data or no profile, the status falls back to DEFAULT.
    boolean profileUnknown = mSimpleICM == null || mSimpleICM.getProfile() == null;

    if (profileUnknown) {
      sLog.warn("Getting top level status but profile unknown");
    } else {
      sLog.debug("Got top level status of " + mSimpleICM.getProfile());
    }

    return profileUnknown ? SimpleICM.SimpleICMProfile.DEFAULT : mSimpleICM.getProfile();
  }

  /**
   * The ECM data handler callback for when a data fetch is failed, including retries but caused by a
   * network error or similar - not for cases when the server has properly handled the data fetch
   * but there was some problem with the data.
   */
  void failedToGetData(SimpleICM lastGoodData) {
    sLog.info("Failed to get any data");
    // This must be assigned before setStatus and updateMenuButton, because both read mSimpleICM.
    mSimpleICM = lastGoodData;
    setStatus(convertSimpleICMState(getTopLevelStatus()));

    // A fetch failure disables the UI. A send failure and received data leave it enabled whenever
    // a profile is known.
    updateMenuButton(true);
    updateGlobalStatus();
  }

  /**
   * The ECM data handler callback for when a data send fails, including retries
   */
  void failedToSendData(SimpleICM lastGoodData) {
    sLog.debug("Failed to send data");
    showUpdateFailedDialog();

    mSimpleICM = lastGoodData;
    setStatus(convertSimpleICMState(getTopLevelStatus()));

    updateMenuButton(false);
    updateGlobalStatus();
  }

  /**
   * Callback from the {@link ECMDataHandler} when data is received from the server
   * @param newIcmConfig The data received, as a {@link SimpleICM} object
   */
  void onDataReceived(SimpleICM newIcmConfig) {

    mSimpleICM = newIcmConfig;
    CallManagerStatesEnum newStatus = convertSimpleICMState(getTopLevelStatus());
    setStatus(newStatus);
    sLog.info("Data received from server, status now " + newStatus);

    updateMenuButton(false);
    updateGlobalStatus();
  }


  /**
   * Only DND and FORWARD have their own states. Null and every other profile map to DEFAULT.
   */
  private CallManagerStatesEnum convertSimpleICMState(SimpleICM.SimpleICMProfile profile) {
    CallManagerStatesEnum status;

    if (profile == null) {
      status = CallManagerStatesEnum.DEFAULT;
    } else {
      switch (profile) {
      case DND:
        status = CallManagerStatesEnum.DND;
        break;
      case FORWARD:
        status = CallManagerStatesEnum.FORWARD;
        break;
      default:
        status = CallManagerStatesEnum.DEFAULT;
        break;
      }
    }

    return status;
  }

  /**
   * Update the menu button to match the status in the last data received
   *
   * @param forceDisableUI If true, disable all the components because there has been some network issue
   */
  private void updateMenuButton(final boolean forceDisableUI) {
    sLog.debug("Updating menu button");
    // Make sure that we run this code on the EDT
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        sLog.debug("Updating UI on EDT");
        SimpleICM.SimpleICMProfile profile =
            mSimpleICM == null ? null : mSimpleICM.getProfile();
        CallManagerStatesEnum currentState = convertSimpleICMState(profile);
        for (CallManagerStatesEnum state : mMenuItems.keySet()) {
          mMenuItems.get(state).setSelected(state == currentState);
        }

        boolean dataAvailable = mSimpleICM != null && mSimpleICM.getProfile() != null;
        // The bar is enabled only when a profile is known and no network failure forced it off.
        setEnabled(dataAvailable && !forceDisableUI);
      }
    });
  }

  @Override
  protected AbstractCallManagerDataHandler createDataHandler() {
    return ECMDataHandler.getInstance(this);
  }

  @Override
  protected String getMoreOptionsLocation() {
    return "callmanager.html";
  }
}
