/*
 * Builds the dashboard panel, a vertical stack of sections: the active account's label, speed-dial
 * buttons for flagged contacts, a Do Not Disturb toggle, a caller-line (CLI) chooser, a
 * connected-device chooser and a dial pad that mirrors a GeneralDialPadDialog. Every
 * account-dependent step reads the active account ID from the configuration key
 * "vip.voip.system.active.account.id" at call time. A contact-list listener keeps the speed dials
 * current, hopping onto the Swing event thread first. Each speed-dial change schedules a delayed,
 * debounced window resize. The constructor must run before the static methods statusUpdated and
 * updateMyName, because both go through the static instance it sets.
 */
package net.java.dalvinix.communicator.impl.gui.main;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;

import net.java.dalvinix.communicator.impl.gui.EventSource;
import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.call.CallManager;
import net.java.dalvinix.communicator.impl.gui.main.call.DTMFHandler;
import net.java.dalvinix.communicator.impl.gui.main.call.ReceivedCallDialog;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.notifsource.NotificationGroup;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.impl.gui.voipwidgets.ComboBox;
import net.java.dalvinix.communicator.impl.gui.voipwidgets.DashboardButton;
import net.java.dalvinix.communicator.impl.gui.voipwidgets.DashboardSpeedDialButton;
import net.java.dalvinix.communicator.impl.gui.voipwidgets.SelectionButton;
import net.java.dalvinix.communicator.impl.gui.voipwidgets.UIUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.MessageDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommTextField;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.plugin.desktoputil.event.TextFieldChangeListener;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactAvatarUpdateEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactGroupEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListListener;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactModifiedEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactMovedEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactRenamedEvent;
import net.java.dalvinix.communicator.service.contactlist.event.ProtoContactEvent;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Receives Do Not Disturb results through OnSynced and OnSyncFailed, and account changes through
 * update.
 */
public class DashboardPanel extends JPanel implements  DoNotDisturbSync.ISyncObserver, EventSource.AccountObserver
{
	/**
	 * Resolved at class load, so the two item labels below are looked up once and shared by every
	 * use.
	 */
	static ResourceManagementService resources = GuiActivator.getResources();
	/**
	 * Used both as a device-combo entry and as the value the combo listener compares against, so
	 * both sides hold the same string.
	 */
	public static final String ITEM_DISABLE_SOFT_PHONE = resources.getI18NString("service.gui.SOFT_PHONE_DISABLE");
	public static final String ITEM_ENABLE_SOFT_PHONE = resources.getI18NString("service.gui.SOFT_PHONE_ENABLE");
	/**
	 * Written as a boolean by the device-combo listener and read back as a string through
	 * Boolean.parseBoolean in updateDeviceCombo.
	 */
	public static final String SOFT_PHONE_DISABLED_PROP = "net.java.dalvinix.communicator.SOFT_PHONE_DISABLED";

	/**
	 * Static, so every panel shares this one label; updateMyName writes its text.
	 */
	public static JLabel myNumberLabel = UIUtils.createLabel("");
	private final JLabel callQueuesLabel = UIUtils.createLabel("None");
	private final JLabel callGroupsLabel = UIUtils.createLabel("None");
    /**
     * Holds ITEM_DISABLE_SOFT_PHONE, then the account's device names or ITEM_ENABLE_SOFT_PHONE;
     * filled by updateDeviceCombo.
     */
    private final ComboBox connectedDeviceCombobox = UIUtils.createComboBox();
	/**
	 * Its wrapper row stays hidden until updateCLICombo finds at least one allowed DDI.
	 */
	private final ComboBox cliSwitchingCombobox = UIUtils.createComboBox();
	private final DashboardButton dashboardButton;
	/**
	 * One DoNotDisturbSync per account, added by AddDnDSyncForAccount; the button and its
	 * callbacks look up only the active account's entry.
	 */
	private final HashMap<AccountID, DoNotDisturbSync> dndMap = new HashMap<>();
	private final SelectionButton dndButton;
	/**
	 * Shown only while the speed-dial panel has buttons; resizeSpeedDials toggles it.
	 */
	private final JPanel speedDialsDivider;

	/**
	 * The dashboard's own dial field, kept in step with the dialog's call field by createDialPad.
	 */
	public GeneralDialPadDialog.CallField callField;
	private JPanel  speedDialsPanel;
	private FlowLayout speedDialsPanelLayout;

	/**
	 * True while code refills the device combo, so that the combo's select listener ignores
	 * selections made by the refill instead of writing them to the account.
	 */
	Boolean updateing = false;

	@Override
	public void update(String event)
	{
		updateing = true;
		updateMyName();
		createSpeedDials();
		updateDeviceCombo(true);
		onChangeAccountUpdateDnd();
		updateing = false;
	}

	/**
	 * Must run after speedDialsDivider is created and before createSpeedDials, which fills
	 * speedDialsPanel.
	 */
	private void makeSpeedDialContainer(){
		speedDialsPanel = new JPanel();
		speedDialsPanelLayout = new FlowLayout();
		speedDialsPanel.setLayout(speedDialsPanelLayout);
		speedDialsPanel.setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
		// Placeholder size only; resizeSpeedDials replaces it once buttons are measured.
		speedDialsPanel.setPreferredSize(new Dimension(640, 640));
		// Must come before getParent() below, which would otherwise return null.
		add(speedDialsPanel);


		MetaContactListService contactListService = GuiActivator.getContactListService();
		DashboardPanel self = this;
		// For added, modified, moved and renamed events, speedDialContact runs when the first
		// displayOnDashboard detail is "true"; for removal, removeSpeedDialContact runs.
		// Proto-contact and group events are ignored.
		contactListService.addMetaContactListListener(new MetaContactListListener() {
			@Override
			public void protoContactAdded(ProtoContactEvent evt) {}

			@Override
			public void protoContactRemoved(ProtoContactEvent evt) {}

			@Override
			public void protoContactModified(ProtoContactEvent evt) {}

			@Override
			public void protoContactMoved(ProtoContactEvent evt) {}

			@Override
			public void metaContactAdded(MetaContactEvent evt) {
				MetaContact contact = evt.getSourceMetaContact();
				// Only the first detail value is checked; an empty list means the contact is not
				// flagged.
				List<String> text = contact.getDetails("displayOnDashboard");
				if(!text.isEmpty())
				{
					String x = text.get(0);
					if(x.equals("true"))
					{
						self.speedDialContact(contact);
					}
				}
			}

			@Override
			public void metaContactRemoved(MetaContactEvent evt) {
				MetaContact contact = evt.getSourceMetaContact();
				List<String> text = contact.getDetails("displayOnDashboard");
				if(!text.isEmpty())
				{
					String x = text.get(0);
					if(x.equals("true"))
					{
						self.removeSpeedDialContact(contact);
					}
				}
			}

			@Override
			public void metaContactModified(MetaContactModifiedEvent evt) {
				// speedDialContact replaces an existing button only when its name or number
				// differs, so repeated modify events leave the panel unchanged.
				MetaContact contact = evt.getSourceMetaContact();
				List<String> text = contact.getDetails("displayOnDashboard");
				if(!text.isEmpty())
				{
					String x = text.get(0);
					if(x.equals("true"))
					{
						self.speedDialContact(contact);
					}
				}
			}

			@Override
			public void metaContactMoved(MetaContactMovedEvent evt) {
				MetaContact contact = evt.getSourceMetaContact();
				List<String> text = contact.getDetails("displayOnDashboard");
				if(!text.isEmpty())
				{
					String x = text.get(0);
					if(x.equals("true"))
					{
						self.speedDialContact(contact);
					}
				}
			}

			@Override
			public void metaContactRenamed(MetaContactRenamedEvent evt) {
				MetaContact contact = evt.getSourceMetaContact();
				List<String> text = contact.getDetails("displayOnDashboard");
				if(!text.isEmpty())
				{
					String x = text.get(0);
					if(x.equals("true"))
					{
						self.speedDialContact(contact);
					}
				}
			}

			@Override
			public void metaContactAvatarUpdated(MetaContactAvatarUpdateEvent evt) {

			}

			@Override
			public void metaContactGroupAdded(MetaContactGroupEvent evt) {

			}

			@Override
			public void metaContactGroupRemoved(MetaContactGroupEvent evt) {

			}

			@Override
			public void metaContactGroupModified(MetaContactGroupEvent evt) {

			}

			@Override
			public void childContactsReordered(MetaContactGroupEvent evt) {

			}
		});

		// The parent is this panel, so any width change recomputes the button sizes.
		speedDialsPanel.getParent().addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e) {
				super.componentResized(e);
				self.resizeSpeedDials();
			}
		});
	}

	/**
	 * Listener callbacks may arrive off the event thread, so the method posts itself there before
	 * touching components. If several buttons match, the last one scanned is removed.
	 */
	private void removeSpeedDialContact(MetaContact contact) {
		if (!SwingUtilities.isEventDispatchThread())
		{
			final MetaContact c = contact;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					removeSpeedDialContact(c);
				}
			});
			return;
		}
		Boolean exists = false;
		DashboardSpeedDialButton found = null;
		for (Component c : speedDialsPanel.getComponents())
		{
			if(c instanceof DashboardSpeedDialButton)
			{
				MetaContact met = ((DashboardSpeedDialButton)c).contact;
				if(met.equals(contact))
				{
					exists = true;
					found = (DashboardSpeedDialButton) c;
				}
			}
		}
		if(exists && found != null)
		{
			speedDialsPanel.remove(found);
			// Schedules a relayout so that the panel height and the divider follow the new button
			// count.
			triggerResize(true);
		}
	}

	/**
	 * Adds a button for a flagged contact of the active account, or refreshes its existing button.
	 * Like removeSpeedDialContact, it first moves onto the event thread.
	 */
	private void speedDialContact(MetaContact contact)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			final MetaContact c = contact;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					speedDialContact(c);
				}
			});
			return;
		}
		// As in createSpeedDials, only contacts of the active account get a button.
		String sAccountId = "";
		List<String> accountIdL = contact.getDetails("accountId");
		if (accountIdL.size() > 0)
			sAccountId = accountIdL.get(0);
		if (!sAccountId.equals(GuiActivator.getConfigurationService().getString("vip.voip.system.active.account.id", "")))
			return;
		Boolean exists = false;
		DashboardSpeedDialButton found = null;
		for (Component c : speedDialsPanel.getComponents())
		{
			if(c instanceof DashboardSpeedDialButton)
			{
				MetaContact met = ((DashboardSpeedDialButton)c).contact;
				if(met.equals(contact))
				{
					exists = true;
					found = (DashboardSpeedDialButton) c;
				}
			}
		}

		// A fresh button is built only to compare its name and number with the existing one. On a
		// difference the old button is swapped out and the new one is appended, so the contact
		// moves to the end; otherwise the fresh button is dropped.
		if(exists)
		{
			DashboardSpeedDialButton dummyButton = new DashboardSpeedDialButton(contact);
			if(found != null && (!found.name.equals(dummyButton.name) || !found.numberToDial.equals(dummyButton.numberToDial)))
			{
				speedDialsPanel.remove(found);
				speedDialsPanel.add(dummyButton);
			}
		}
		else
		{
			DashboardSpeedDialButton dashboardSpeedDialButton = new DashboardSpeedDialButton(contact);
			speedDialsPanel.add(dashboardSpeedDialButton);
		}
		// Runs even when nothing changed, so every event restarts the one-second resize delay.
		triggerResize(true);
	}

	/**
	 * Runs on the Timer thread and hops to the event thread. There it recomputes the speed-dial
	 * sizes, grows the window by one pixel when changeSize is set, and after one second restores
	 * the size captured before the change, so that Swing lays the window out again with the new
	 * preferred sizes.
	 */
	class RedrawWindowTimerTask extends TimerTask
	{
		private final DashboardPanel dashboardPanel;
		private final boolean changeSize;

		public RedrawWindowTimerTask(DashboardPanel dashboardPanel, boolean changeSize)
		{
			this.dashboardPanel = dashboardPanel;
			this.changeSize = changeSize;
		}

		@Override
		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					dashboardPanel.resizeSpeedDials();
					Window window = SwingUtilities.getWindowAncestor(dashboardPanel);
					// Width and height are captured before the change, so the restore returns to
					// the pre-nudge size even though d is modified.
					Dimension d = window.getSize();
					Double height = d.getHeight();
					Double width = d.getWidth();
					int toAdd = 0;
					if(changeSize)
					{
						toAdd = 1;
					}
					d.setSize(d.getWidth(), d.getHeight()+toAdd);
					window.setSize(d);
					// The one-second wait is on its own thread so that the event thread is not
					// blocked; the restore is posted back to it.
					Thread thread = new Thread(){
						public void run(){
							try { Thread.sleep(1000); } catch (Exception e) { }
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									window.setSize(width.intValue(), height.intValue());
								}
							});
						}
					};
					thread.start();
				}
			});
		}
	};

	/**
	 * At most one pending resize; each call to triggerResize replaces it with a new Timer, and so
	 * with a new timer thread.
	 */
	private Timer resizeWindowTimer = null;
	/**
	 * Debounces resizes: each call cancels the pending task and schedules a new one 1000 ms later.
	 * For example, five contact events 200 ms apart produce a single redraw one second after the
	 * last. It is synchronized because callers run on different threads.
	 */
	synchronized void triggerResize(boolean changeSize)
	{
		// cancel any pending resize and schedule a new one
		if (resizeWindowTimer != null)
		{
			try
			{
				// Cancelling discards the scheduled task and ends the old timer thread; any
				// exception is ignored so that the replacement is still scheduled.
				resizeWindowTimer.cancel();
			}
			catch (Exception e)
			{

			}
			resizeWindowTimer = null;
		}

		resizeWindowTimer = new Timer();
		resizeWindowTimer.schedule(
				new RedrawWindowTimerTask(this, changeSize),
				1000);
	}

	/**
	 * Full rebuild: clears the panel, then adds one button for each contact directly under the
	 * root group whose first displayOnDashboard detail is "true" and whose accountId matches the
	 * active account.
	 */
	private void createSpeedDials()
	{
		System.out.println("createSpeedDials");
		speedDialsPanel.removeAll();

		MetaContactGroup root = GuiActivator.getContactListService().getRoot();
		Iterator<MetaContact> contacts = root.getChildContacts();
		int componentWidth = 0;
		String activeAccountID =  GuiActivator.getConfigurationService().getString("vip.voip.system.active.account.id", "");
		Integer addedContacts = 0;
		while(contacts.hasNext())
		{
			MetaContact contact = contacts.next();
			boolean displayOnDashboard = false;

			// get(0) throws on a contact with no displayOnDashboard detail; the catch leaves such
			// a contact off the dashboard instead of aborting the loop.
			try {
				String sAccountId = "";
				List<String> accountIdL = contact.getDetails("accountId");
				if (accountIdL.size() > 0)
					sAccountId = accountIdL.get(0);
				String text = contact.getDetails("displayOnDashboard").get(0);
				if (text.equals("true") && sAccountId.equals(activeAccountID))
					displayOnDashboard = true;
			}catch(Exception e){}

			if(displayOnDashboard)
			{
				addedContacts++;
				DashboardSpeedDialButton dashboardSpeedDialButton = new DashboardSpeedDialButton(contact);
				speedDialsPanel.add(dashboardSpeedDialButton);
			}
		}
		triggerResize(true);
	}

	/**
	 * Scales buttons from 200x75 when the parent is narrower than 480 px, with the factor floored
	 * at 0.7. For example, parent 360 gives 0.75 and buttons of 150x56; parent 300 gives 0.625,
	 * clamped to 0.7, and buttons of 140x52. It then sizes the panel to hold the estimated rows.
	 */
	private void resizeSpeedDials()
	{
		System.out.println("resizeSpeedDials");
		int length = speedDialsPanel.getComponents().length;
		if(length > 0)
		{
			speedDialsDivider.setVisible(true);
		}
		else
		{
			speedDialsDivider.setVisible(false);
		}

		int parentWidth = speedDialsPanel.getParent().getWidth();

		float scaleFactor = 1;
		if(parentWidth < 480)
		{
			scaleFactor = new Float(parentWidth)/480f;
		}

		if(scaleFactor < 0.7f) { scaleFactor = 0.7f; }

		Float newWidthFloat = 200f * scaleFactor;
		int newWidthInt = newWidthFloat.intValue();

		Float newHeightFloat = 75f * scaleFactor;
		int newHeightInt = newHeightFloat.intValue();

		Dimension buttonDimension = new Dimension(newWidthInt, newHeightInt);

		int totalWidth = 0;
		int componentHeight = 0;
		for(int i = 0; i < speedDialsPanel.getComponentCount(); i++)
		{
			Component component = speedDialsPanel.getComponent(i);
			component.setMinimumSize(buttonDimension);
			component.setMinimumSize(buttonDimension);
			component.setPreferredSize(buttonDimension);
			// Uses each button's width from the last layout pass, plus the layout gap and a 25 px
			// margin, so the new preferred sizes are reflected only after the next layout.
			totalWidth += component.getWidth() + speedDialsPanelLayout.getHgap() + 25;

			if(component.getHeight() > componentHeight)
			{
				componentHeight = component.getHeight();
			}
		}

		int rowCount = 1;
		try {
			// For example, four buttons 200 wide with a 5 px gap add up to 4 × 230 = 920, and 920
			// / 600 + 1 gives 2 rows. A parent width of 0, before the panel is shown, throws
			// ArithmeticException, which leaves rowCount at 1.
			rowCount = (totalWidth / parentWidth)+1;
		}
		catch (Exception e)
		{

		}
		// Caps the rows at the button count, so an empty panel gets 0 rows and a height of 0.
		if(rowCount > speedDialsPanel.getComponentCount())
		{
			rowCount = speedDialsPanel.getComponentCount();
		}
		// Adds the vertical gap once per row. For example, a 75 px button plus a 5 px gap over 2
		// rows gives 160.
		componentHeight += speedDialsPanelLayout.getVgap();
		int newHeight = rowCount*componentHeight;
		if(newHeight < 75 && speedDialsPanel.getComponentCount() > 0){newHeight = 75;}

		// Minimum, preferred and maximum are all pinned, so the vertical BoxLayout gives the panel
		// exactly this size.
		Dimension dimension = new Dimension(parentWidth, newHeight);
		speedDialsPanel.setMinimumSize(dimension);
		speedDialsPanel.setPreferredSize(dimension);
		speedDialsPanel.setMaximumSize(dimension);
	}

	/**
	 * The order of steps matters: instance is set first for the static helpers, the divider exists
	 * before makeSpeedDialContainer, and the device combo is filled under the updateing flag.
	 * Observer registration comes last, so MainFrame.singleton must already exist.
	 */
	public DashboardPanel(DashboardButton dashboardButton)
	{
		instance = this;
		this.dashboardButton = dashboardButton;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		add(fixLayout(UIUtils.createTitle("Dashboard")));
		add(fixLayout(myNumberLabel));
		myNumberLabel.setBorder(BorderFactory.createEmptyBorder(10, 24, 0, 0));

		speedDialsDivider = fixLayout(UIUtils.createDividerPanel());
		add(speedDialsDivider);
		makeSpeedDialContainer();
		createSpeedDials();

		add(fixLayout(UIUtils.createDividerPanel()));
		dndButton = new SelectionButton("Do Not Disturb", handleDndSelection());
		add(fixLayout(dndButton));
		cliSwitchingCombobox.setBorder(BorderFactory.createEmptyBorder(0, 24, 5, 0));
		add(fixLayout(cliSwitchingCombobox));
		// getParent() is the fixLayout wrapper, so the whole row, border included, is hidden until
		// updateCLICombo shows it.
		cliSwitchingCombobox.getParent().setVisible(false);
		CallManager.GuiCallListener.updateUsers();

		add(fixLayout(UIUtils.createSubTitle("Connected Device")));

		connectedDeviceCombobox.setSelectListener(new ComboBox.IComboSelectedListener() {
			@Override
			public void onSelected(String item)
			{
				// Skips selections caused by updateDeviceCombo refilling the model.
				if(updateing)
				{
					return;
				}
				Boolean isPhoneDevice = false;
				String activeAccountID =  GuiActivator.getConfigurationService().getString("vip.voip.system.active.account.id", "");
				AccountID acc = DashboardButton.getAccountFromID(activeAccountID);
				if(acc == null)
				{
					return;
				}
				HashMap<String, String> deviceList = DashboardButton.getDeviceList(acc);

				if(deviceList != null)
				{
					// An item counts as a device when it equals any display value in the device
					// list; the map keys are not consulted.
					for (Map.Entry<String, String> entry : deviceList.entrySet())
					{
						if(item.equals(entry.getValue()))
						{
							isPhoneDevice = true;
							break;
						}
					}
				}

				// Only the two soft-phone items and listed devices change the account; any other
				// item is ignored.
				if (item.equals(DashboardPanel.ITEM_DISABLE_SOFT_PHONE) ||
						item.equals(DashboardPanel.ITEM_ENABLE_SOFT_PHONE) || isPhoneDevice)
				{
					// Choosing ITEM_DISABLE_SOFT_PHONE stores false under
					// SOFT_PHONE_DISABLED_PROP, and any other accepted item stores true.
					// updateDeviceCombo maps true back to ITEM_ENABLE_SOFT_PHONE and false back to
					// ITEM_DISABLE_SOFT_PHONE.
					if(item.equals(DashboardPanel.ITEM_DISABLE_SOFT_PHONE))
					{
						acc.putAccountProperty(DashboardPanel.SOFT_PHONE_DISABLED_PROP,false);
					}
					else
					{
						acc.putAccountProperty(DashboardPanel.SOFT_PHONE_DISABLED_PROP,true);
					}
					// The item's display text is stored; updateDeviceCombo reselects by this same
					// text. The account is then persisted and loaded again through the protocol
					// provider factory.
					acc.putAccountProperty("net.java.dalvinix.communicator.PHONE_DEVICE_SELECT", item);
					GuiActivator.getProtocolProviderFactory().storeBasic(acc);
					GuiActivator.getProtocolProviderFactory().loadAccount(acc);
				}
			}
		});
		connectedDeviceCombobox.setBorder(BorderFactory.createEmptyBorder(0, 24, 10, 0));
		// Guards the initial fill so that it is not written back to the account as a user choice.
		updateing = true;
		updateDeviceCombo(true);
		updateing = false;

		add(fixLayout(connectedDeviceCombobox));

		add(createDialPad());

		setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);

		MainFrame.singleton.evtSource.addObserver(this);
	}


	/**
	 * Starts a sync for every registered account, not only the active one.
	 */
	public void SyncDnd()
	{
		for (AccountID i : dndMap.keySet())
		{
			DoNotDisturbSync dnd = dndMap.get(i);
			dnd.run();
		}
	}

	/**
	 * A second call for an account already in the map does nothing, even when runNow is true. The
	 * new sync reports back to this panel through OnSynced and OnSyncFailed.
	 */
	public void AddDnDSyncForAccount(AccountID accountID, Boolean runNow)
	{
		Boolean exists = false;
		for (AccountID i : dndMap.keySet())
		{
			if(accountID.equals(i)){exists = true;}
		}

		if(!exists)
		{
			DoNotDisturbSync dndSync = new DoNotDisturbSync(accountID);
			dndMap.put(accountID, dndSync);
			dndSync.setSyncObserver(this);
			if(runNow)
			{
				dndSync.run();
			}
		}
	}

	/**
	 * Expects a DoNotDisturbSync to be registered for the active account, and copies its state
	 * onto the button.
	 */
	public void onChangeAccountUpdateDnd()
	{
		String activeAccountID =  GuiActivator.getConfigurationService().getString("vip.voip.system.active.account.id", "");
		AccountID acc = DashboardButton.getAccountFromID(activeAccountID);
		if(dndMap.get(acc).isDndOn())
		{
			dndButton.setState(SelectionButton.State.ON);
		}
		else
		{
			dndButton.setState(SelectionButton.State.OFF);
		}
	}

	@Override
	public void OnSynced(boolean updated, AccountID accountID)
	{
		String activeAccountID =  GuiActivator.getConfigurationService().getString("vip.voip.system.active.account.id", "");
		AccountID acc = DashboardButton.getAccountFromID(activeAccountID);
		if(acc.equals(accountID))
		{
			if(dndMap.get(accountID).isDndOn())
			{
				dndButton.setState(SelectionButton.State.ON);
			}
			else
			{
				dndButton.setState(SelectionButton.State.OFF);
			}
		}
	}

	/**
	 * Holds the most recently constructed panel; it stays null until the constructor runs.
	 */
	public static DashboardPanel instance = null;

	/**
	 * Enables the device combo only while the presence status is online.
	 */
	public static void statusUpdated(PresenceStatus status)
	{
		if(status.isOnline())
		{
			instance.connectedDeviceCombobox.enable();
		}
		else
		{
			instance.connectedDeviceCombobox.disable();
		}
	}

	@Override
	public void OnSyncFailed(boolean updated, AccountID accountID)
	{
		String activeAccountID =  GuiActivator.getConfigurationService().getString("vip.voip.system.active.account.id", "");
		AccountID acc = DashboardButton.getAccountFromID(activeAccountID);
		if(acc.equals(accountID))
		{
			if(dndMap.get(accountID).isDndOn())
			{
				dndButton.setState(SelectionButton.State.ON);
			}
			else
			{
				dndButton.setState(SelectionButton.State.OFF);
			}
		}
	}

	/**
	 * Joins the optional hot-desk name, the device name, the optional caller ID and the optional
	 * company name. For example, "D4", "Front", "201" and "Co" give "D4 - Front 201 - Co"; an
	 * empty part is dropped together with its separator.
	 */
	public static void updateMyName()
	{
		String activeAccountID =  GuiActivator.getConfigurationService().getString("vip.voip.system.active.account.id", "");
		AccountID acc = DashboardButton.getAccountFromID(activeAccountID);

		String accName = acc.getAccountAddress();
		String hotDeskName = GuiActivator.getConfigurationService().getString("vip.voip.hotdesk"+activeAccountID, "");
		String myName = NotificationGroup.getDeviceNameFromProvider(accName);
		String myCallerId = GuiActivator.getConfigurationService().getString("vip.voip.callerid"+activeAccountID, "");
		String companyName = GuiActivator.getConfigurationService().getString("vip.voip.companyName"+activeAccountID, "");

		StringBuilder sb = new StringBuilder();
		if(hotDeskName.length() > 0)
		{
			sb.append(hotDeskName+" - ");
		}

		sb.append(myName);

		if(myCallerId.length() > 0)
		{
			sb.append(" " + myCallerId);
		}
		if(companyName.length() > 0)
		{
			sb.append(" - " + companyName);
		}

		myNumberLabel.setText(sb.toString());
		// Also rebuilds the CLI combo, since its contents depend on the same active account.
		instance.updateCLICombo();
	}

	/**
	 * Reformats only strings longer than 9 characters that start with "00". For example,
	 * "00441234567890" becomes "+44 1234 567890". Anything else is returned unchanged.
	 */
	private static String formatDDI(String ddi)
	{
		String formatted = ddi;
		if(ddi.length() > 9 && ddi.startsWith("00"))
		{
			formatted = "+" + ddi.substring(2,4) +" "+ ddi.substring(4,8) + " "+ ddi.substring(8);
		}
		return formatted;
	}

	/**
	 * Maps the chosen display text back to the raw DDI through formattedCLIToCLI and sends it in a
	 * SetCLIRequest. Items not in the map, such as "Default CLI", are sent as an empty string.
	 */
	private static class MyCLIListener implements  ComboBox.IComboSelectedListener
	{
		private final ComboBox cliSwitchingCombobox;
		private final DashboardPanel dashboardPanel;

		public MyCLIListener(DashboardPanel dashboardPanel, ComboBox cliSwitchingCombobox)
		{
			this.dashboardPanel = dashboardPanel;
			this.cliSwitchingCombobox = cliSwitchingCombobox;
		}

		@Override
		public void onSelected(String item) {
			String international = dashboardPanel.formattedCLIToCLI.get(item);
			if(international == null)
			{
				international = "";
			}
			final String finalInternational = international;
			// The combo stays disabled while the request is outstanding; both callbacks enable it
			// again.
			cliSwitchingCombobox.setEnabled(false);

			ConfigurationService configurationService = GuiActivator.getConfigurationService();
			String activeAccountID = configurationService.getString("vip.voip.system.active.account.id", "");
			AccountID acc = DashboardButton.getAccountFromID(activeAccountID);
			SetCLIRequest setCLIRequest = new SetCLIRequest(finalInternational, acc);
			setCLIRequest.request(new SetCLIRequest.IAsyncResponseListener() {
				@Override
				public void OnResponse(String message)
				{
					// On success, stores the raw DDI as this account's current CLI, which
					// updateCLICombo formats and selects on the next rebuild.
					configurationService.setProperty("vip.voip.currentCLI"+activeAccountID, finalInternational);
					cliSwitchingCombobox.setEnabled(true);
                }

                @Override
                public void OnFailed(String error) {

					ResourceManagementService resources = GuiActivator.getResources();
					MessageDialog warningDialog = new MessageDialog(
							null,
							resources.getI18NString("service.gui.WARNING"),
							"There was a problem setting your CLI. "+error,
							false);
					warningDialog.showDialog();
					cliSwitchingCombobox.setEnabled(true);
					// On failure, rebuilds the combo so that the selection returns to the stored
					// current CLI.
					dashboardPanel.updateCLICombo();
				}
			});

		}
	}
	/**
	 * Maps display text to raw DDI; it is cleared and refilled by each updateCLICombo, and two
	 * DDIs with the same formatted text keep only the later one.
	 */
	public final HashMap<String, String> formattedCLIToCLI = new HashMap<>();
	/**
	 * Offers each DDI from the global "vip.voip.ddis" array for which the account's CLI settings
	 * object has that DDI as a key, or has the key "all". A parse failure or a wrong JSON type is
	 * caught and leaves the empty defaults, so no DDI is offered and the row is hidden.
	 */
	public void updateCLICombo()
	{
		ConfigurationService configurationService = GuiActivator.getConfigurationService();
		String activeAccountID = configurationService.getString("vip.voip.system.active.account.id", "");
		String currentCLI = configurationService.getString("vip.voip.currentCLI"+activeAccountID, "");
		String formattedCLI = formatDDI(currentCLI);

		String cliSwitchingSettingsJSON = configurationService.getString("vip.voip.cliSwitchingSettings"+activeAccountID, "{}");
		JSONObject cliSwitchingSettings = new JSONObject();
		try
		{
			cliSwitchingSettings = (JSONObject) JSONValue.parseWithException(cliSwitchingSettingsJSON);
		}
		catch (Exception e){}

		String ddisJSON = configurationService.getString("vip.voip.ddis", "[]");
		JSONArray ddis = new JSONArray();
		try{
			ddis = (JSONArray) JSONValue.parseWithException(ddisJSON);
		}
		catch (Exception e){}


		formattedCLIToCLI.clear();
		ArrayList<String> allowedDDIs = new ArrayList<>();
		for(int i = 0; i < ddis.size(); i ++)
		{
			String ddi = (String)ddis.get(i);
			if(cliSwitchingSettings.containsKey(ddi) || cliSwitchingSettings.containsKey("all"))
			{
				String formattedDDI = formatDDI(ddi);
				formattedCLIToCLI.put(formattedDDI, ddi);
				allowedDDIs.add(formattedDDI);
			}
		}

		// A listener that does nothing is swapped in while the model is refilled, so selections
		// made by the refill below send no CLI request; the real listener is attached only at the
		// end.
		cliSwitchingCombobox.setSelectListener(new ComboBox.IComboSelectedListener() {
			@Override
			public void onSelected(String item) {

			}
		});

		DefaultComboBoxModel model = cliSwitchingCombobox.getModel();
		model.removeAllElements();
		model.addElement("Default CLI");

		for(String ddi: allowedDDIs)
		{
			model.addElement(ddi);
		}

		if (formattedCLI.length() == 0)
		{
			formattedCLI = "Default CLI";
		}
		// The stored CLI is selected in its formatted form, matching the entries added above.
		model.setSelectedItem(formattedCLI);

		if (allowedDDIs.size() == 0)
		{
			cliSwitchingCombobox.getParent().setVisible(false);

		}
		else
		{
			cliSwitchingCombobox.getParent().setVisible(true);
			cliSwitchingCombobox.setSelectListener(new MyCLIListener(this, cliSwitchingCombobox));
		}
	}

	public void updateDeviceCombo(boolean setSelected)
	{
		try {
			String activeAccountID = GuiActivator.getConfigurationService().getString("vip.voip.system.active.account.id", "");
			AccountID acc = DashboardButton.getAccountFromID(activeAccountID);
			DefaultComboBoxModel model = connectedDeviceCombobox.getModel();
			model.removeAllElements();

			String selected = acc.getAccountPropertyString("net.java.dalvinix.communicator.PHONE_DEVICE_SELECT");
			HashMap<String, String> deviceList = DashboardButton.getDeviceList(acc);

			model.addElement(ITEM_DISABLE_SOFT_PHONE);
			if (deviceList != null && !deviceList.isEmpty())
			{
				for (Map.Entry<String, String> entry : deviceList.entrySet())
				{
					model.addElement(entry.getValue());
				}
			} else
			{
				model.addElement(ITEM_ENABLE_SOFT_PHONE);
			}

			if (selected == null || selected.isEmpty())
			{
				// A missing property parses as false, so ITEM_DISABLE_SOFT_PHONE is selected.
				boolean disabled = Boolean.parseBoolean((String) acc.getAccountProperties().get(DashboardPanel.SOFT_PHONE_DISABLED_PROP));
				if (disabled)
				{
					selected = ITEM_ENABLE_SOFT_PHONE;
				} else
				{
					selected = ITEM_DISABLE_SOFT_PHONE;
				}
			}

			if(setSelected)
			{
				model.setSelectedItem(selected);
			}
		}
		catch (Throwable e)
		{

		}
	}

	/**
	 * Turning the toggle on runs the active account's sync with 1, and turning it off runs it with
	 * 0. With no sync registered for that account, the click changes nothing remote.
	 */
	private SelectionButton.IListener handleDndSelection() {
        return new SelectionButton.IListener() {
            @Override
            public void onOn() {
				String activeAccountID =  GuiActivator.getConfigurationService().getString("vip.voip.system.active.account.id", "");
				AccountID acc = DashboardButton.getAccountFromID(activeAccountID);
				DoNotDisturbSync sync = dndMap.get(acc);
				if(sync != null)
				{
					sync.run(1);
				}
            }

            @Override
            public void onOff() {
				String activeAccountID =  GuiActivator.getConfigurationService().getString("vip.voip.system.active.account.id", "");
				AccountID acc = DashboardButton.getAccountFromID(activeAccountID);
				DoNotDisturbSync sync = dndMap.get(acc);
				if(sync != null)
				{
					sync.run(0);
				}
            }
        };
    }

	/**
	 * Does nothing until createDialPad has built the field.
	 */
	public void setFocused()
	{
		if (callField != null)
		{
			callField.requestFocus();
		}
	}

	/**
	 * Wraps a component in a transparent BorderLayout panel with a 30 px right inset, so it
	 * stretches across the vertical BoxLayout. Callers reach this wrapper through getParent() to
	 * hide a whole row.
	 */
	private JPanel fixLayout(Component component) {
        JPanel panel = new TransparentPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 30));
        panel.add(component, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Builds the dashboard dial pad around the dialog from the dashboard button. Its own call
     * field is kept in step with the dialog's field both ways, and calls are placed through the
     * dialog's makeCall.
     */
    private JPanel createDialPad() {
        GeneralDialPadDialog dialog = dashboardButton.getDialPad();
        GeneralDialPanel generalDialPanel = dialog.getGeneralDialPanel();
        GeneralDialPadDialog.CallField dialogCallField = dialog.getCallField();
        JPanel dialPadPanel = new TransparentPanel(new BorderLayout());

        JPanel callFieldPanel = new TransparentPanel(new BorderLayout());
        callFieldPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        callField = new GeneralDialPadDialog.CallField("");
        callField.setFont(new Font("Segoe UI Semibold", Font.PLAIN, 20));
        callField.setPreferredSize(new Dimension(200, 30));

        // Each insertion or removal copies the whole text into the dialog's field, so makeCall
        // there sees what was typed here.
        callField.addTextChangeListener(new TextFieldChangeListener()
        {
			@Override
			public void textRemoved() {
				dialogCallField.setText(callField.getText());
			}

			@Override
			public void textInserted()
			{
				dialogCallField.setText(callField.getText());
			}
		});

        final JLabel extensionNameLabel = UIUtils.createLabel("");
        extensionNameLabel.setHorizontalAlignment(SwingConstants.CENTER);
        callFieldPanel.add(extensionNameLabel, BorderLayout.SOUTH);

        // Shows the extension name the call field reports as matching its text.
        callField.extensionMatchListeners.add(new GeneralDialPadDialog.CallField.CallFieldExtensionMatchListener() {
            @Override
            public void onMatch(String name)
            {
                extensionNameLabel.setText(name);
            }
        });


        // The cut, copy and paste actions act on whichever text component has focus when chosen.
        JPopupMenu menu = new JPopupMenu();
        Action cut = new DefaultEditorKit.CutAction();
        cut.putValue(Action.NAME, "Cut");
        cut.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control X"));
        menu.add( cut );

        Action copy = new DefaultEditorKit.CopyAction();
        copy.putValue(Action.NAME, "Copy");
        copy.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control C"));
        menu.add( copy );

        Action paste = new DefaultEditorKit.PasteAction();
        paste.putValue(Action.NAME, "Paste");
        paste.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control V"));
        menu.add( paste );

        callField.setComponentPopupMenu( menu );


        callFieldPanel.add(callField, BorderLayout.CENTER);
        // Copies dialog-side changes back here, and takes focus only while the dialog is hidden,
        // so a visible dialog keeps its focus.
        dialog.setOnCallFieldTextChange(new GeneralDialPadDialog.OnCallFieldTextChange()
		{
			@Override
			public void OnChanged(String text)
			{
				callField.setText(text);

				if(!dialog.isVisible())
				{
					setFocused();
				}
			}
		});
		callField.setKeyTypedHandler(new SIPCommTextField.IKeyTypedHandler()
		{
			public void onKeyTyped(KeyEvent e)
			{
				// Enter with no incoming-call dialog places a call from non-empty text; otherwise
				// it answers the pending incoming call and clears the static reference so that the
				// next Enter dials.
				if(e.getKeyChar() == '\n')
				{
					if(ReceivedCallDialog.instance == null)
					{
						String text = callField.getText();
						if(!text.isEmpty())
						{
							dialogCallField.setText(text);
							dialog.makeCall();
						}
					}
					else
					{
						ReceivedCallDialog.instance.callButtonPressed();
						ReceivedCallDialog.instance = null;
					}
				}
			}
		});

        dialPadPanel.add(callFieldPanel, BorderLayout.NORTH);

        // A 4 by 3 grid holds up to twelve keys; tones without an imageID get no button.
        JPanel dialPadGridPanel = new TransparentPanel(new GridLayout(4, 3, 5, 5));
        dialPadGridPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
        final Dimension minimumSize = new Dimension(40, 40);
        for (DTMFHandler.DTMFToneInfo info : DTMFHandler.AVAILABLE_TONES) {
            if (info.imageID != null) {
                JButton button = generalDialPanel.createDialButton(
                        info.macImageID,
                        info.macImageRolloverID,
                        info.macImageRolloverID,
                        info.tone.getValue()
                );
                button.setMinimumSize(minimumSize);
                dialPadGridPanel.add(button);
            }
        }

		JPanel callButtonPanel = new TransparentPanel(new BorderLayout());

		// The call icon is scaled to 70 percent once and reused on every repaint.
		final Image buttonIcon = UIUtils.scaleImage(ImageLoader.getImage(ImageLoader.WHITE_CALL_BUTTON), 0.7f);

		JButton callButton = new JButton()
		{
			public void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				int w = this.getWidth();
				int h = this.getHeight();
				// Passes the pressed and enabled states so that the drawn button reflects clicks
				// and disabling.
				UIUtils.drawButton(g, this, w, h, new ImageIcon(buttonIcon), null, UIUtils.VIP_VOIP_FOREGROUND_COLOR,
						UIUtils.VIP_VOIP_BACKGROUND_COLOR, UIUtils.ITEM_SELECTED_COLOR, 40, this.getModel().isPressed(), this.isEnabled());
			}
		};

		callButton.addActionListener(new ActionListener()
		{
			// Unlike the Enter key, the button has no empty-text check and no incoming-call
			// branch; it copies the text, calls through the dialog and refocuses the field.
			public void actionPerformed(ActionEvent e)
			{
				dialogCallField.setText(callField.getText());
				dialog.makeCall();
				setFocused();
			}
		});



		callButton.setBorder(BorderFactory.createEmptyBorder(20, 24, 20, 24));
		callButtonPanel.add(callButton, BorderLayout.CENTER);
		callButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));


		dialPadPanel.add(dialPadGridPanel, BorderLayout.CENTER);
		dialPadPanel.add(callButtonPanel, BorderLayout.SOUTH);
        dialPadPanel.setBorder(BorderFactory.createEmptyBorder(0, 24, 20, 24));

        return dialPadPanel;
    }

}
