/*
 * Swing menu that shows and edits BCM call-manager settings. The constructor builds the DEFAULT
 * and DND top-level items, a priority-callers toggle, one item per ringing action, separators and
 * a more-options item, and leaves the menu disabled until data arrives. The data handler calls
 * back into the synchronized onDataReceived and failed... methods, which pass the data to setData.
 * setData sets the selection, enabling and visibility of every item and keeps the data as mData.
 * actionPerformed changes mData to match the user's choice and passes that same object to the
 * handler's sendChangedData.
 */
package net.java.dalvinix.communicator.plugin.callmanager.bcm;

import java.awt.event.ActionEvent;
import java.util.EnumMap;

import javax.swing.JMenuItem;
import javax.swing.JSeparator;

import net.java.dalvinix.communicator.plugin.callmanager.AbstractCallManagerDataHandler;
import net.java.dalvinix.communicator.plugin.callmanager.AbstractCallManagerStatusBar;
import net.java.dalvinix.communicator.plugin.callmanager.CallManagerStatesEnum;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommMenuItem;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.util.AccessibilityUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;

/**
  UI for BCM status control
 */
public class BCMStatusBar extends AbstractCallManagerStatusBar
{
  private static final long serialVersionUID = 0L;

  /**
   * The logger of this class
   */
  private static final Logger sLog = Logger.getLogger(BCMStatusBar.class);

  /**
   * Menu items corresponding to the top level status options:
   * default and do not disturb
   */
  private final EnumMap<CallManagerStatesEnum, JMenuItem> mTopLevelItems =
    new EnumMap<>(CallManagerStatesEnum.class);

  /**
   * Menu item corresponding to allow priority ringers
   */
  private final JMenuItem mAllowPriorityCallersItem;

  /**
   * Menu items corresponding to the items in the ringing actions sub-menu
   */
  private final EnumMap<BCMRingingActionEnum, JMenuItem> mRingingActions =
    new EnumMap<>(BCMRingingActionEnum.class);

  /**
   * The line between the top level items
   */
  private final JSeparator mTopLevelSeparator;

  /**
   * The line between the top level items and the priority ringer items
   */
  private final JSeparator mAllowRingersSeparator;

  /**
   * The line before the ringing actions
   */
  private final JSeparator mRingActionSeparator;

  /**
   * Current data to save changes into
   */
  private BCMData mData;

  /**
   * Create the status bar
   */
  public BCMStatusBar()
  {
    sLog.info("Creating BCM status bar");

    // generate top level items
    final CallManagerStatesEnum[] enumTypes = {
      CallManagerStatesEnum.DEFAULT,
      CallManagerStatesEnum.DND
    };

    for(final CallManagerStatesEnum status : enumTypes)
    {
      final String statusName = getText(status.getStatusNameRes());
      final ImageIconFuture statusImage = getImage(status.getStatusIconRes());
      final JMenuItem menuItem = new SIPCommMenuItem(statusName, statusImage);

      // The item name is set to the enum's string so that actionPerformed can turn it back into
      // the constant with valueOf.
      menuItem.setName(status.toString());
      menuItem.addActionListener(this);
      add(menuItem);

      mTopLevelItems.put(status, menuItem);
    }

    mTopLevelSeparator = SIPCommMenuItem.createSeparator();
    add(mTopLevelSeparator);

    // allow priority callers
    final String title = getText("plugin.callmanager.bcm.ALLOW_PRIORITY");
    mAllowPriorityCallersItem = new SIPCommMenuItem(
      title, (BufferedImageFuture)null);

    // This name is only logged; actionPerformed recognises the item by reference, not by name.
    mAllowPriorityCallersItem.setName("Allow_Prioity");
    mAllowPriorityCallersItem.addActionListener(this);
    add(mAllowPriorityCallersItem);

    mAllowRingersSeparator = SIPCommMenuItem.createSeparator();
    add(mAllowRingersSeparator);

    // generate all possible ringing actions
    for(final BCMRingingActionEnum action : BCMRingingActionEnum.values())
    {
      // set up the ringing action menu item
      final String name = getText(action.getStatusNameRes());
      final ImageIconFuture image = getImage(action.getImageIconRes());
      final JMenuItem menuItem = new SIPCommMenuItem(name, image);
      menuItem.setName(action.toString());
      menuItem.addActionListener(this);
      add(menuItem);

      mRingingActions.put(action, menuItem);
    }

    mRingActionSeparator = SIPCommMenuItem.createSeparator();
    add(mRingActionSeparator);

    addMoreOptionsItem();

    // Locks on the same monitor as the data callbacks. The menu stays disabled while no data has
    // been set, and onDataReceived enables it.
    synchronized(this)
    {
      if(mData == null)
      {
        setEnabled(false);
      }
    }
  }

  @Override
  public void actionPerformed(final ActionEvent e)
  {
    // Every item built in the constructor uses this object as its listener, so the event source is
    // treated as a JMenuItem.
    final JMenuItem menuItem = (JMenuItem) e.getSource();
    final String itemName = menuItem.getName();

    sLog.user("User selected a BCM item " + itemName);
    final boolean sendChangeToServer;

    // The branch is chosen by which map or field holds this exact item instance.
    if(mTopLevelItems.containsValue(menuItem))
    {
      final CallManagerStatesEnum newTopLevel =
        CallManagerStatesEnum.valueOf(itemName);

      sLog.debug("User changing top level state to " + newTopLevel);
      mData.setState(newTopLevel);
      sendChangeToServer = true;
    }
    else if(mAllowPriorityCallersItem == menuItem)
    {
      // toggle so that if enabled then disable and vice versa
      mData.setAllowPriorityRingers(!mData.isAllowPriorityRingers());
      sLog.debug("User changed priority ringers to " +
                 mData.isAllowPriorityRingers());
      sendChangeToServer = true;
    }
    else if(mRingingActions.containsValue(menuItem))
    {
      final BCMRingingActionEnum ringingAction =
        BCMRingingActionEnum.valueOf(itemName);

      sLog.debug("User changed ringing action to " + ringingAction);

      // Immediate forwarding needs a target number, so the user is asked for one, starting from
      // the current number. A null answer is treated as a cancel, and then nothing in mData
      // changes and nothing is sent.
      if(ringingAction == BCMRingingActionEnum.FORWARD_CALLS_IMMEDIATELY)
      {
        final String newForward =
          getForwardNumber(mData.getForwardNumber());

        if(newForward == null)
        {
          sLog.debug("User cancelled forward number change");
          sendChangeToServer = false;
        }
        else
        {
          sLog.debug("User changed forward number to " + newForward);
          mData.setAvailableAction(ringingAction);
          mData.setForwardumber(newForward);
          sendChangeToServer = true;
        }
      }
      else
      {
        mData.setAvailableAction(ringingAction);
        sendChangeToServer = true;
      }
    }
    else
    {
      // Items that are not BCM items, such as more options, are handled by the superclass.
      sLog.debug("User selected another option " + itemName);
      super.actionPerformed(e);
      sendChangeToServer = false;
    }

    // The mutated mData object itself is passed to the handler, not a copy.
    if(sendChangeToServer)
    {
      sLog.debug("Sending changed data to server");
      ((BCMDataHandler)getDataHandler()).sendChangedData(mData);
    }
  }

  /**
   * Data got set/updated (e.g. came from the portal), update the
   * menu items accordingly
   */
  public synchronized void onDataReceived(final BCMData bcmData)
  {
    // Null data leaves the menu items as they are, but the menu is still enabled below.
    sLog.info("New data received from server, top level " +
              ((bcmData == null) ? "Unknown" : bcmData.getState()));
    setData(bcmData);
    setEnabled(true);
  }

  /**
   * The given data, if not null, is shown, and the menu is always disabled so the user cannot edit
   * state that could not be loaded.
   */
  public synchronized void failedToGetData(final BCMData bcmData)
  {
    sLog.info("Failed to get data from server, top level now " +
              ((bcmData == null) ? "Unknown" : bcmData.getState()));
    setData(bcmData);
    setEnabled(false);
  }

  /**
   * Disables the menu, applying the data if it is not null, and then tells the user the update
   * failed.
   */
  public synchronized void failedToSendData(final BCMData bcmData)
  {
    sLog.info("Failed to send data to server");
    failedToGetData(bcmData);
    showUpdateFailedDialog();
  }

  /**
   * The outcome depends on the reason: skipped does nothing; invalidValue shows the data again but
   * leaves the enabled state alone and reports a bad forward number; any other reason disables the
   * menu and shows the general update-failed dialog.
   */
  public synchronized void failedToSendData(
    final BCMData bcmData, final CPDataError reason)
  {
    sLog.info("Failed to send data to server, data rejected: " + reason);

    if(reason != CPDataError.skipped)
    {
      if(reason == CPDataError.invalidValue)
      {
        setData(bcmData);
        showInvalidForwardDialog();
      }
      else
      {
        failedToGetData(bcmData);
        showUpdateFailedDialog();
      }
    }
  }

  /**
   * Update menu items based on the given data
   */
  private void setData(final BCMData bcmData)
  {
    // Null leaves both the menu and mData unchanged.
    if(bcmData == null)
    {
      return;
    }

    final CallManagerStatesEnum newStatus = bcmData.getState();
    setStatus(newStatus);
    repaint();

    // update top level items
    for(final CallManagerStatesEnum key : mTopLevelItems.keySet())
    {
      final JMenuItem menuItem = mTopLevelItems.get(key);
      // At most one top-level item is selected; a state outside DEFAULT and DND, such as FORWARD,
      // leaves both unselected.
      menuItem.setSelected(key == newStatus);
      AccessibilityUtils.reflectSelectionState(menuItem);
      // Without a DND subscription the top-level items, the priority toggle and both separators
      // around them are hidden.
      menuItem.setVisible(bcmData.isDNDSubscribed());
    }

    mTopLevelSeparator.setVisible(bcmData.isDNDSubscribed());

    // allow priority callers
    mAllowPriorityCallersItem.setSelected(bcmData.isAllowPriorityRingers());
    AccessibilityUtils.reflectSelectionState(mAllowPriorityCallersItem);
    // The priority toggle is only clickable while DND is on, though its checked state is always
    // shown.
    mAllowPriorityCallersItem
      .setEnabled(newStatus == CallManagerStatesEnum.DND);
    mAllowPriorityCallersItem.setVisible(bcmData.isDNDSubscribed());

    mAllowRingersSeparator.setVisible(bcmData.isDNDSubscribed());

    // ringing actions
    // they are available only if DND is not active OR priority callers are on
    final boolean enabled =
      ((newStatus == CallManagerStatesEnum.DEFAULT) ||
       bcmData.isAllowPriorityRingers());

    boolean atLeastOneVisibleAction = false;

    for(final BCMRingingActionEnum action : mRingingActions.keySet())
    {
      final JMenuItem menuItem = mRingingActions.get(action);
      menuItem.setEnabled(enabled);

      // the item is selected only if ringing actions are available
      menuItem.setSelected(
        enabled && (action == bcmData.getRingingAction()));

      AccessibilityUtils.reflectSelectionState(menuItem);

      // Each action's own isVisible decides from the data whether its item is shown.
      final boolean visible = action.isVisible(bcmData);
      menuItem.setVisible(visible);

      atLeastOneVisibleAction |= visible;
    }

    // The separator is hidden when no ringing action is visible, so it never sits next to nothing.
    mRingActionSeparator.setVisible(atLeastOneVisibleAction);

    // mData is replaced only after the items are updated, and it is the object that later user
    // actions change and send.
    mData = bcmData;
    updateGlobalStatus();
  }

  @Override
  protected AbstractCallManagerDataHandler createDataHandler()
  {
    // The handler is built through getInstance with this bar as its callback target.
    return BCMDataHandler.getInstance(this);
  }

  @Override
  protected String getMoreOptionsLocation()
  {
    return "bcm.html";
  }
}
