/*
 * Provides a compact menu button for the dashboard, plus static helpers that pull account data
 * from the provisioning portal into the contact list. The button is a combo box drawn as three
 * bars with a red badge showing the waiting voicemail count. Choosing an item opens the dial pad,
 * the add-contact flow, the voicemail web page, or the settings window, optionally on its audio
 * page. Voicemail counts from message-waiting events are stored as a property on the matching
 * account. The badge always shows the count of the account whose VIPID equals the configured
 * active account id, and account events from the shared event source refresh it. fetchContacts,
 * syncPhoneBooks and waitOnlineFetchContacts fill the contact list, coordinating with
 * ContactListUtils through its RUNNING and IGNORE flags, while a shared static Timer repeats the
 * phone book sync hourly.
 */
package net.java.dalvinix.communicator.impl.gui.voipwidgets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

import net.java.dalvinix.communicator.impl.gui.EventSource;
import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.DashboardPanel;
import net.java.dalvinix.communicator.impl.gui.main.GeneralDialPadDialog;
import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.impl.gui.main.call.DTMFHandler;
import net.java.dalvinix.communicator.impl.gui.main.configforms.ConfigurationFrame;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.ContactListUtils;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.TreeContactList;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.notifsource.NotificationGroup;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.httputil.HttpUtils;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.AccountManager;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.MessageWaitingEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageWaitingListener;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.resources.ResourceManagementService;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class DashboardButton
        extends JPanel
        implements
        MessageWaitingListener,
        EventSource.AccountObserver
{

    /**
     * Resolved once when the class loads, and two of the item labels below read from it, so the
     * resources service must be available before this class is first touched.
     */
    static ResourceManagementService resources = GuiActivator.getResources();

    /**
     * Each item label is both the text shown in the popup and the key the action listener compares
     * against with equals, so renaming one changes both at once.
     */
    public static final String ITEM_DIAL_BUTTON = "Open Dial Pad";
    public static final String LOGIN_BUTTON = "Login";
    public static final String ITEM_ADD_CONTACT = resources
            .getI18NString("service.gui.ADD_CONTACT");
    public static final String ITEM_FETCH_CONTACTS = "Fetch Other Users";
    public static final String ITEM_VOICEMAIL = "Manage Voicemail";
    public static final String ITEM_OPTIONS = resources
            .getI18NString("service.gui.SETTINGS");
    public static final String ITEM_AUDIO_OPTIONS = "Audio Settings";

    private static final Logger logger
            = Logger.getLogger(DashboardButton.class);

    private final JFrame parentFrame;

    private final GeneralDialPadDialog dialPad;

    /**
     * Count drawn in the badge on the button and on the voicemail row; zero or less draws no
     * badge.
     */
    private int voicemailCount = 0;

    /**
     * Compared with the configured desktop_app_extensions_to_show value; when they are equal,
     * fetchContacts keeps only extensions whose type equals HOT_DESK_TYPE.
     */
    public static final String HOT_DESK_USERS_ONLY = "Hot Desk Users Only";

    /**
     * Matched against the "type" field of each extension returned by the portal.
     */
    public static final String HOT_DESK_TYPE = "HD";

    /**
     * Registering with MainFrame.singleton.evtSource is the first step, so the main frame
     * singleton and its event source must already exist when a button is built.
     */
    public DashboardButton(JFrame frame)
    {
        super(new BorderLayout());

        MainFrame.singleton.evtSource.addObserver(this);

        this.parentFrame = frame;

        JComboBox combobox = new DashboardCombo();
        this.add(combobox, BorderLayout.CENTER);

        // The panel asks for only 30 by 30 pixels, and the combo in its centre paints the bars and
        // badge over that whole area instead of showing the selected text.
        this.setPreferredSize(new Dimension(30, 30));

        combobox.setBorder(BorderFactory.createEmptyBorder());

        // Item order in the model is the order shown in the popup: dial pad, add contact,
        // voicemail, settings, audio settings.
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        combobox.setModel(model);

        DTMFHandler.loadDefaults();
        model.addElement(ITEM_DIAL_BUTTON);
        // One dial pad dialog is created here and reused; the listener clears it before each
        // showing, so earlier digits never carry over.
        dialPad = new GeneralDialPadDialog();
        dialPad.setVisible(false);

        model.addElement(ITEM_ADD_CONTACT);
        model.addElement(ITEM_VOICEMAIL);

        model.addElement(ITEM_OPTIONS);

        model.addElement(ITEM_AUDIO_OPTIONS);

        // Dispatches on the selected value's label; an unknown or null selection does nothing.
        combobox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
                JComboBox comboBox = (JComboBox) ev.getSource();
                Object item = comboBox.getSelectedItem();
                if (item != null)
                {
                    if (item.equals(ITEM_DIAL_BUTTON))
                    {
                        dialPad.clear();
                        dialPad.setVisible(true);
                    }
                    else if (item.equals(ITEM_ADD_CONTACT))
                    {
                        ContactsUtils.addNewContact();
                    }
                    else if (item.equals(ITEM_VOICEMAIL))
                    {
                        // The active account is found by its VIPID property; when no visible,
                        // loaded account matches the configured id, the return leaves the listener
                        // and no page opens.
                        String activeAccountID
                                = GuiActivator.getConfigurationService().getString(
                                        "vip.voip.system.active.account.id", "");
                        AccountID acc = getAccountFromID(activeAccountID);
                        if (acc == null)
                        {
                            return;
                        }
                        String accName = acc.getAccountAddress();
                        // The voicemail page address is derived from the account address, and the
                        // system browser opens it.
                        String url = NotificationGroup.getVoicemailURLFromProvider(accName);
                        GuiActivator.getBrowserLauncher().openURL(url);
                    }
                    else if (item.equals(ITEM_OPTIONS))
                    {
                        GuiActivator.getUIService().getConfigurationContainer()
                                .setVisible(true);
                    }
                    else if (item.equals(ITEM_AUDIO_OPTIONS))
                    {
                        // The container is shown first and then cast to ConfigurationFrame to
                        // select its "Audio" page, so this item relies on the configuration
                        // container being that frame type.
                        GuiActivator.getUIService().getConfigurationContainer()
                                .setVisible(true);
                        ((ConfigurationFrame) GuiActivator.getUIService()
                                .getConfigurationContainer())
                                .setSelected("Audio");
                    }
                }
            }
        });
    }

    /**
     * Any account event refreshes the badge from the active account's stored count; the event text
     * itself is only printed.
     */
    @Override
    public void update(String event)
    {
        System.out.println("DashboardButton..." + event);
        updateActiveAccountVoicemail();
    }

    public GeneralDialPadDialog getDialPad()
    {
        return dialPad;
    }

    /**
     * Adds normal and urgent unread counts, for example 3 unread and 1 urgent stores 4 as
     * voicemailCount on the account whose user id equals the event's account. The badge is then
     * re-read from the active account, so an event for another account changes only that account's
     * stored count.
     */
    @Override
    public void messageWaitingNotify(MessageWaitingEvent evt)
    {
        int unread = evt.getUnreadMessages();
        int unreadUrgent = evt.getUnreadUrgentMessages();
        int total = unread + unreadUrgent;
        AccountID acc = getAccountFromSipName(evt.getAccount());
        if (acc != null)
        {
            acc.putAccountProperty("voicemailCount", total);
        }
        updateActiveAccountVoicemail();
    }

    /**
     * Repainting after the change makes the next paint of the combo draw the new badge value.
     */
    public void setVoicemailCount(int count)
    {
        this.voicemailCount = count;
        this.repaint();
    }

    /**
     * Reads the phone book JSON from the per-account key "vip.voip.phone.books.json." plus the id,
     * or from the key without a suffix when the id is null or empty, and returns the array stored
     * under "phonebooks".
     */
    public static JSONArray getPhoneBooks(String accountId)
    {
        String phoneBooksJSON = "";
        if (accountId != null && !accountId.equals(""))
        {
            phoneBooksJSON = GuiActivator.getConfigurationService()
                    .getString("vip.voip.phone.books.json." + accountId);
        }
        else
        {
            phoneBooksJSON = GuiActivator.getConfigurationService()
                    .getString("vip.voip.phone.books.json");
        }
        JSONArray phonebooks;
        try
        {
            JSONObject phoneBooksJsonObject = (JSONObject) JSONValue
                    .parseWithException(phoneBooksJSON);
            phonebooks = (JSONArray) phoneBooksJsonObject.get("phonebooks");
        }
        catch (Exception e)
        {
            phonebooks = new JSONArray();
        }
        return phonebooks;
    }

    /**
     * Shares the VIPID lookup with the voicemail item; when no account matches, the badge keeps
     * its previous value.
     */
    private void updateActiveAccountVoicemail()
    {
        AccountID accountID = getAccountFromID(GuiActivator.getConfigurationService()
                    .getString("vip.voip.system.active.account.id", ""));
        if (accountID == null)
        {
            return;
        }
        // Missing counts default to 0, which hides the badge.
        int vmCount = accountID.getAccountPropertyInt("voicemailCount", 0);
        this.setVoicemailCount(vmCount);
    }

    /**
     * Posts the device's UUID and the account's VIPID to the portal's users endpoint, then stores
     * the device list, the own caller id, company and hot desk names, and adds the other
     * extensions as contacts. It ends by syncing phone books when the phone book request
     * succeeded.
     */
    public static void fetchContacts(AccountID accountID)
    {
        // Accounts without a VIPID property send an empty accountId, and the empty string is also
        // the suffix for the config keys written below.
        String accountIdStr = "";
        if (accountID.getAccountProperties().containsKey("VIPID"))
        {
            accountIdStr = (String) accountID.getAccountProperties().get("VIPID");
        }

        ProtocolProviderService pps = AccountUtils
                .getRegisteredProviderForAccount(accountID);
        // Without a registered provider no request is made, and the user is only shown a popup.
        if (pps == null)
        {
            UtilActivator.getUIService().getPopupDialog()
                    .showMessagePopupDialog("You must have provisioned the app before you can fetch contacts.");
        }
        else
        {
            String accountAddress = accountID.getAccountAddress();

            String url
                    = GuiActivator.getConfigurationService().getString(
                            "net.java.dalvinix.communicator.PORTAL_URL");

            // The endpoint path is appended directly, so the configured PORTAL_URL must end with a
            // slash for the address to be well formed.
            url += "voip/api/v1/windows/users/get";

            // Names and values are matched by position, so uuid pairs with the UUID and accountId
            // with the VIPID.
            ArrayList<String> paramNames = new ArrayList<String>();
            ArrayList<String> paramValues = new ArrayList<String>();
            paramNames.add("uuid");
            paramNames.add("accountId");
            String uuid = GuiActivator.getConfigurationService()
                    .getString("net.java.dalvinix.communicator.UUID");
            paramValues.add(uuid);
            paramValues.add(accountIdStr);
            try
            {
                HashMap<String, String> caller = new HashMap<>();
                HttpUtils.HTTPResponseResult result
                        = HttpUtils.postForm(url, null, null, paramNames, paramValues, -1, -1);
                String json = result.getContentString();

                logger.warn(json);

                JSONObject jsonObject
                        = (JSONObject) JSONValue.parseWithException(json);
                // A response without a "devices" array gives null here, and the later toJSONString
                // call throws into the generic catch below.
                JSONArray devices = (JSONArray) jsonObject.get("devices");

                // Store the server display name and custom statuses on the account when present
                if (jsonObject.containsKey("serverDisplayName") && jsonObject.containsKey("provisioningInfo"))
                {
                    String displayName = jsonObject.getOrDefault("serverDisplayName", "").toString();
                    JSONObject provInfo = (JSONObject) jsonObject.get("provisioningInfo");
                    // When provisioningInfo has no customStatusesJson, an empty statuses list is
                    // stored instead.
                    String customStatus = provInfo.getOrDefault("customStatusesJson", "{\"statuses\":[]}").toString();
                    accountID.putAccountProperty("OTHER_STATUS", customStatus);
                    accountID.putAccountProperty("DISPLAY_NAME", displayName);
                }

                if (devices.toJSONString() != null
                        && !devices.toJSONString().isEmpty())
                {
                    // The same device list text goes into global configuration and onto the
                    // account, and the account copy is what getDeviceList reads.
                    GuiActivator.getConfigurationService().setProperty(
                            "net.java.dalvinix.communicator.PHONE_DEVICE_LIST",
                            devices.toJSONString());
                    accountID.putAccountProperty(
                                "net.java.dalvinix.communicator.PHONE_DEVICE_LIST",
                                devices.toJSONString());
                }
                else
                {
                    GuiActivator.getConfigurationService().setProperty(
                            "net.java.dalvinix.communicator.PHONE_DEVICE_LIST",
                            "");
                    accountID.putAccountProperty(
                                "net.java.dalvinix.communicator.PHONE_DEVICE_LIST",
                                "");
                }

                // Stores the account's basic properties and then reloads the account, so the new
                // properties are persisted and taken up by the loaded account.
                GuiActivator.getProtocolProviderFactory().storeBasic(accountID);
                GuiActivator.getProtocolProviderFactory().loadAccount(accountID);

                // The dashboard's device combo is rebuilt from the new list only when a main frame
                // exists.
                MainFrame mainFrame = GuiActivator.getUIService().getMainFrame();
                if (mainFrame != null)
                {
                    mainFrame.updateDashboardDeviceCombo();
                }

                JSONArray extensions = (JSONArray) jsonObject.get("extensions");

                // IGNORE stays true through all contact changes below; each exit path, normal or
                // either catch, sets it back to false.
                ContactListUtils.IGNORE = true;

                // Phone books are requested before any contacts are added, and the result decides
                // whether syncPhoneBooks runs at the end.
                boolean phoneBooksRequested = ContactListUtils.requestPhonebooks(uuid, accountIdStr);
                // first pass: settings of the own extension
                for (Object o : extensions)
                {
                    JSONObject jso = (JSONObject) o;
                    String contactAddress = (String) jso.get("name");
                    // The own extension is recognised by the account address starting with "sip:"
                    // plus the extension name and "@". For example, name "201" matches "sip:201@host".
                    if (accountAddress.startsWith("sip:" + contactAddress + "@"))
                    {
                        String callerid = (String) jso.get("callerid");
                        // Keeps every space-separated token except the last, so "Front Desk <201>"
                        // becomes "Front Desk"; a caller id with a single token becomes an empty
                        // string.
                        String[] parts = callerid.split(" ");
                        String myCallerId = "";
                        for (int i = 0; i < parts.length - 1; i++)
                        {
                            myCallerId = myCallerId + parts[i] + " ";
                        }
                        myCallerId = myCallerId.trim();
                        // The account's VIPID is appended to the key with no separator, giving one
                        // caller id setting per account.
                        GuiActivator.getConfigurationService().setProperty("vip.voip.callerid" + accountIdStr, myCallerId);

                        if (jso.containsKey("customersName"))
                        {
                            GuiActivator.getConfigurationService().setProperty("vip.voip.companyName" + accountIdStr,
                                    jso.getOrDefault("customersName", ""));
                        }

                        // hotDeskName is read from the top-level response, not from the extension
                        // entry, but it is stored only when the own extension is present in the
                        // list.
                        if (jsonObject.containsKey("hotDeskName"))
                        {
                            GuiActivator.getConfigurationService()
                                    .setProperty("vip.voip.hotdesk" + accountIdStr,
                                            jsonObject.getOrDefault("hotDeskName", ""));
                        }

                        DashboardPanel.updateMyName();
                    }
                }

                String typesToShow = GuiActivator.getConfigurationService()
                        .getString("net.java.dalvinix.communicator.impl.desktop_app_extensions_to_show", "");
                // Second pass adds every other extension as a contact, skipping the account's own
                // extension found by the same address test.
                for (Object o : extensions)
                {
                    JSONObject jso = (JSONObject) o;
                    String contactAddress = (String) jso.get("name");

                    if (accountAddress.startsWith("sip:" + contactAddress + "@"))
                    {
                        // skip adding myself
                        continue;
                    }

                    // A missing or non-string type ends up as an empty string, so in hot-desk-only
                    // mode such extensions are filtered out.
                    String type = "";
                    try
                    {
                        type = (String) jso.get("type");
                    }
                    catch (Exception e)
                    {
                    }
                    if (type == null)
                    {
                        type = "";
                    }

                    if (typesToShow.equals(HOT_DESK_USERS_ONLY)
                            && !type.equals(HOT_DESK_TYPE))
                    {
                        continue;
                    }

                    // Polls every 512 ms until ContactListUtils finishes its current work, so
                    // additions never overlap.
                    while (ContactListUtils.RUNNING)
                    {
                        Thread.sleep(512);
                    }

                    String callerid = (String) jso.get("callerid");
                    caller.put(contactAddress, callerid);

                    // Each extension is added to the root group of the contact list with its type
                    // and caller id.
                    ContactListUtils.addContact(pps, GuiActivator.getContactListService().getRoot(), contactAddress, type, callerid, accountIdStr);

                    // The fixed pause means a list of 100 extensions takes at least 51 seconds
                    // even when nothing is waiting.
                    Thread.sleep(512);
                }

                // In hot-desk-only mode, extension types are recorded and then any extension whose
                // type is not HD is removed, including contacts left from earlier fetches.
                if (typesToShow.equals(HOT_DESK_USERS_ONLY))
                {
                    ContactListUtils.addExtensionType();
                    ContactListUtils.removeExtensionsNotMeetingType(HOT_DESK_TYPE);
                }

                if (phoneBooksRequested)
                {
                    syncPhoneBooks(accountID);
                }

                ContactListUtils.IGNORE = false;
            }
            catch (ContactListUtils.SpeedDialsReqestException ex)
            {
                ContactListUtils.IGNORE = false;
                logger.error("problem", ex);
                ContactListUtils.showMessage(ex);
            }
            catch (Throwable t)
            {
                ContactListUtils.IGNORE = false;
                logger.error("problem", t);
                UtilActivator.getUIService().getPopupDialog()
                        .showMessagePopupDialog("There was a problem fetching the list of users from your server. "
                                + "Please check your Internet connection.");
            }
        }
    }

    /**
     * Runs on the Timer's thread. Without a matching active account it queues itself an hour later
     * on the same timer; otherwise syncPhoneBooks runs, which replaces the timer and schedules the
     * next run.
     */
    public static class SyncPhoneBooksTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            String activeAccountID
                    = GuiActivator.getConfigurationService().getString(
                            "vip.voip.system.active.account.id", "");
            AccountID acc = getAccountFromID(activeAccountID);
            if (acc == null)
            {
                // 3600 * 1000 ms is 3,600,000 ms, one hour.
                syncPhoneBooksTimer.schedule(new DashboardButton.SyncPhoneBooksTimerTask(), 3600 * 1000);
                return;
            }
            syncPhoneBooks(acc);
        }
    }
    
    /**
     * Shared by all callers; syncPhoneBooks cancels the current timer before creating a new one,
     * so the previous pending run is dropped.
     */
    public static Timer syncPhoneBooksTimer = null;

   /**
    * Scans stored accounts in iteration order, considering only those that are visible, not hidden
    * by configuration, and loaded, and returns the first whose VIPID equals the argument. An
    * account without VIPID counts as "", so searching for "" returns the first such account. Any
    * exception during the scan returns null.
    */
   public static AccountID getAccountFromID(String accountIdStrToFind)
    {
        try
        {
            AccountManager accountManager = GuiActivator.getAccountManager();

            Iterator<AccountID> storedAccounts
                    = accountManager.getStoredAccounts().iterator();

            while (storedAccounts.hasNext())
            {
                AccountID accountID = storedAccounts.next();
                if (!accountID.isHidden()
                        && !accountID.isConfigHidden()
                        && accountManager.isAccountLoaded(accountID))
                {
                    String accountIdStr = "";
                    if (accountID.getAccountProperties().containsKey("VIPID"))
                    {
                        accountIdStr = (String) accountID.getAccountProperties().get("VIPID");
                    }
                    if (accountIdStr.equals(accountIdStrToFind))
                    {
                        return accountID;
                    }
                }
            }
            return null;
        }
        catch (Exception ex)
        {
            return null;
        }
    }
   
    
   /**
    * Uses the same visible-and-loaded filter as getAccountFromID, but compares the account's user
    * id by exact, case-sensitive equality; any exception during the scan yields null.
    */
   public static AccountID getAccountFromSipName(String sip)
    {
        try
        {
            AccountManager accountManager = GuiActivator.getAccountManager();
            Iterator<AccountID> storedAccounts
                    = accountManager.getStoredAccounts().iterator();
            while (storedAccounts.hasNext())
            {
                AccountID accountID = storedAccounts.next();
                if (!accountID.isHidden()
                        && !accountID.isConfigHidden()
                        && accountManager.isAccountLoaded(accountID))
                {
                    String userId = accountID.getUserID();
                    if (userId.equals(sip))
                    {
                        return accountID;
                    }
                }
            }
            return null;
        }
        catch (Exception ex)
        {
            return null;
        }
    }


    /**
     * Syncs the shared phone book entries of the given account and schedules
     * the next sync in an hour.
     */
    public static void syncPhoneBooks(AccountID accountID)
    {
        // The UUID identifies this device in every phone book request and in the speed dial
        // setting.
        String uuid = GuiActivator.getConfigurationService()
                .getString("net.java.dalvinix.communicator.UUID");
        String accountIdStr = "";
        if (accountID.getAccountProperties().containsKey("VIPID"))
        {
            accountIdStr = (String) accountID.getAccountProperties().get("VIPID");
        }
        ProtocolProviderService pps = AccountUtils
                .getRegisteredProviderForAccount(accountID);
        // Without a registered provider no phone book is fetched, but the filter is still
        // reapplied and the next hourly run is still scheduled.
        if (pps != null)
        {
            JSONArray phonebooks = getPhoneBooks(accountIdStr);

            for (Object o : phonebooks)
            {
                try
                {
                    JSONObject phoneBookjso = (JSONObject) o;
                    String phoneBookid = (String) phoneBookjso.get("id");
                    String phoneBookName = (String) phoneBookjso.get("name");

                    // The phone book named exactly "Speed Dials" is recorded as the speed dial
                    // book, and every entry from it is added with isSpeedDial set.
                    Boolean isSpeedDial = false;
                    if ("Speed Dials".equals(phoneBookName))
                    {
                        ContactListUtils.setSpeedDialPhonebookID(uuid, phoneBookid);
                        isSpeedDial = true;
                    }
                    if (phoneBookid != null && !phoneBookid.isEmpty())
                    {

                        // Repeats the request until a response holds fewer than 100 entries, so a
                        // response of exactly 100 always triggers one more request.
                        boolean moreToGet = true;
                        while (moreToGet)
                        {
                            ArrayList<JSONObject> speedDialsList
                                    = ContactListUtils.requestPhoneBookEntries(uuid, phoneBookid, accountIdStr);

                            for (JSONObject jso : speedDialsList)
                            {
                                String id = jso.get("id").toString();
                                String name = jso.get("name").toString();
                                String number = jso.get("number1").toString();
                                String number2 = "";
                                String number3 = "";
                                String updateIdString = jso.get("updateId").toString();
                                // The update id text is parsed as a double and truncated, so both
                                // "12" and "12.0" give 12.
                                Double updateIdDouble = Double.parseDouble(updateIdString);
                                int updateId = updateIdDouble.intValue();
                                boolean displayOnDashboard = false;
                                try
                                {
                                    // When number1 is empty and number2 is not, number2 is
                                    // promoted; for example "" and "555" become number "555" and
                                    // number2 "". A cast failure here leaves the later fields at
                                    // their defaults.
                                    number2 = (String) jso.getOrDefault("number2", "");
                                    if (number.isEmpty() && !number2.isEmpty())
                                    {
                                        number = number2;
                                        number2 = "";
                                    }
                                    number3 = (String) jso.getOrDefault("number3", "");
                                    displayOnDashboard = (Boolean) jso.getOrDefault("windowsDisplayOnDashboard", false);
                                }
                                catch (Exception e)
                                {
                                }

                                // Waits in 256 ms steps while ContactListUtils is busy, matching
                                // the guard used in fetchContacts.
                                while (ContactListUtils.RUNNING)
                                {
                                    Thread.sleep(256);
                                }
                                try
                                {
                                    MetaContactGroup group = GuiActivator.getContactListService().getRoot();
                                    ContactListUtils.addSharedPhoneBookEntry(name, updateId, phoneBookid, phoneBookName, pps, group, number, number2, number3, id, displayOnDashboard, accountIdStr, isSpeedDial);
                                }
                                catch (Exception e)
                                {
                                    logger.error("problem", e);
                                }

                                Thread.sleep(256);
                            }
                            if (speedDialsList.size() < 100)
                            {
                                moreToGet = false;
                            }

                        }

                        // Removal pass. The highest update id seen so far is stored per phone book
                        // and passed with each request, and the stored value is written only when
                        // the final page (fewer than 100 entries) arrives. For example, a stored
                        // 40 and removals with ids 41 and 45 delete both entries and store 45.
                        moreToGet = true;
                        String lastUpdateIdStorageKey = "vip.voip.phone.book.deleted.id." + phoneBookid;
                        int lastUpdateId = GuiActivator.getConfigurationService().getInt(lastUpdateIdStorageKey, 0);
                        while (moreToGet)
                        {
                            ArrayList<JSONObject> speedDialsList = ContactListUtils.requestPhoneBookEntriesRemoved(uuid, phoneBookid, lastUpdateId, accountIdStr);

                            for (JSONObject jso : speedDialsList)
                            {
                                String id = jso.get("id").toString();
                                ContactListUtils.removeSharedPhoneBookEntry(id);
                                String updateIdString = jso.get("updateId").toString();
                                Double updateIdDouble = Double.parseDouble(updateIdString);
                                int updateId = updateIdDouble.intValue();
                                if (updateId > lastUpdateId)
                                {
                                    lastUpdateId = updateId;
                                }
                            }
                            if (speedDialsList.size() < 100)
                            {
                                moreToGet = false;
                                GuiActivator.getConfigurationService().setProperty(
                                        lastUpdateIdStorageKey,
                                        lastUpdateId);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    logger.error("problem", e);
                }
            }
        }

        // Reapplying the presence filter redraws the contact list with the new entries;
        // MainFrame.singleton must exist at this point.
        MainFrame.singleton.getContactListPanel().getContactList().applyFilter(TreeContactList.presenceFilter);
        // The old timer is cancelled and replaced by a new one that runs the sync again in one
        // hour.
        if (syncPhoneBooksTimer != null)
        {
            try
            {
                syncPhoneBooksTimer.cancel();
            }
            catch (Exception e)
            {
            }
            syncPhoneBooksTimer = null;
        }
        syncPhoneBooksTimer = new Timer();
        syncPhoneBooksTimer.schedule(new DashboardButton.SyncPhoneBooksTimerTask(), 3600 * 1000);
    }

    /**
     * Starts a background thread that shows a progress monitor and prepares drag-and-drop sync for
     * every visible, loaded account. After calling OnRegistered, it waits up to about 100 seconds
     * per account for registration, then fetches contacts for each account that registered.
     */
    public static void waitOnlineFetchContacts()
    {
        MainFrame mainFrame = GuiActivator.getUIService().getMainFrame();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ProgressMonitor progressMonitor = null;
                try
                {
                    int PROGRESS_MIN = 0;
                    int PROGRESS_MAX = 100;

                    progressMonitor = new ProgressMonitor(mainFrame,
                            "Fetching user contacts. Please wait ...",
                            "", PROGRESS_MIN, PROGRESS_MAX);

                    progressMonitor.setProgress(PROGRESS_MIN);

                    AccountManager accountManager = GuiActivator.getAccountManager();

                    Iterator<AccountID> storedAccounts
                            = accountManager.getStoredAccounts().iterator();

                    ArrayList<AccountID> accounts = new ArrayList<>();

                    while (storedAccounts.hasNext())
                    {
                        AccountID accountID = storedAccounts.next();
                        if (!accountID.isHidden() && !accountID.isConfigHidden()
                                && accountManager.isAccountLoaded(accountID))
                        {
                            accounts.add(accountID);
                            // AddDnDSyncForAccount runs for every listed account before
                            // OnRegistered and before any contacts are fetched.
                            mainFrame.AddDnDSyncForAccount(accountID, false);
                        }
                    }

                    mainFrame.OnRegistered();

                    Integer noAccounts = accounts.size();
                    Integer accIndex = 0;
                    for (AccountID accountID : accounts)
                    {
                        accIndex++;
                        ProtocolProviderService pps = AccountUtils
                                .getRegisteredProviderForAccount(accountID);
                        if (pps != null)
                        {
                            int timeout = 100;
                            boolean isRegistered = false;
                            // Polls registration once per second, up to 100 times, and skips the
                            // account if it never registers within that time.
                            for (int i = 0; i < timeout && !isRegistered; i++)
                            {
                                isRegistered = pps.isRegistered();
                                // The float cast avoids integer division; with 4 accounts, the
                                // second account sets progress to 100 * (2 / 4) = 50 while it
                                // waits.
                                int progress = (int) (PROGRESS_MAX * ((float) accIndex / noAccounts));
                                progressMonitor.setProgress(progress);
                                Thread.sleep(1000);
                            }

                            if (isRegistered)
                            {
                                fetchContacts(accountID);
                            }
                        }
                    }

                    progressMonitor.setProgress(PROGRESS_MAX);
                    progressMonitor.close();
                }
                catch (Throwable e)
                {
                    logger.error("problem", e);
                    if (progressMonitor != null)
                    {
                        progressMonitor.close();
                    }
                    UtilActivator.getUIService().getPopupDialog()
                            .showMessagePopupDialog("There was a problem fetching the list of users from your server.");
                }
            }
        }).start();
    }

    /**
     * Builds a map from device name to SMDR name out of the account's stored device list. A null
     * account gives an empty map, while an absent, empty, or unparseable list gives null. Entries
     * without "name" are skipped, and entries without "smdrName" map to "Unknown". For example,
     * [{"name":"d1","smdrName":"Desk"},{"name":"d2"}] gives d1 to Desk and d2 to Unknown.
     */
    public static HashMap<String, String> getDeviceList(AccountID accountID)
    {
        if (accountID == null)
        {
            return new HashMap<String, String>();
        }

        String companionDeviceId
                = NotificationGroup.getDeviceNameFromProvider(accountID.getAccountAddress());

        String devices = accountID.getAccountPropertyString(
                "net.java.dalvinix.communicator.PHONE_DEVICE_LIST");
        if (devices == null || devices.isEmpty())
        {
            return null;
        }

        try
        {
            JSONArray jsonArray
                    = (JSONArray) JSONValue.parseWithException(devices);
            if (jsonArray == null || jsonArray.isEmpty())
            {
                return null;
            }
            HashMap<String, String> map = new HashMap<>();
            for (Object object : jsonArray)
            {
                JSONObject json = (JSONObject) object;
                String deviceID = null, deviceName = null;
                if (json.containsKey("name"))
                {
                    deviceID = (String) json.get("name");
                    String valueKey;
                    valueKey = "smdrName";
                    if (json.containsKey(valueKey))
                    {
                        deviceName = (String) json.get(valueKey);
                    }
                    else
                    {
                        deviceName = "Unknown";
                    }

                    // The device matching the companion device name from NotificationGroup is left
                    // out of the map.
                    if (deviceID.equals(companionDeviceId))
                    {
                        // don't include
                    }
                    else
                    {
                        map.put(deviceID, deviceName);
                    }
                }
            }
            return map;
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     * Strips the " &lt;number" part from a caller id.
     *
     * @param callerid the caller id
     * @param number the number contained in the caller id
     * @return the caller id without the number part
     */
    private static String trimCallerId(String callerid, String number)
    {
        try
        {
            // String.split takes a regular expression, and only the text before the first " <"
            // plus the number is kept, so "Front Desk <201>" with number "201" gives "Front Desk";
            // without a match the whole caller id is returned.
            callerid = callerid.split(" <" + number)[0];
        }
        catch (Throwable t)
        {
            logger.error("problem", t);
        }
        return callerid;
    }

    /**
     * For each number with a caller id, renames the first non-null contact found for that address
     * to the caller id minus its number, setting WAIT_FOR_RENAME before each rename. Any exception
     * stops the remaining numbers.
     */
    private static void renameContacts(HashMap<String, String> caller)
    {
        try
        {
            for (String number : caller.keySet())
            {
                String callerid = caller.get(number);
                if (callerid != null)
                {
                    Iterator<MetaContact> metaContacts = GuiActivator.getContactListService()
                            .findAllMetaContactsForAddress(number);
                    while (metaContacts.hasNext())
                    {
                        MetaContact metaContact = metaContacts.next();
                        if (metaContact != null)
                        {
                            String newDisplayName = trimCallerId(callerid, number);
                            logger.info(metaContact.getDisplayName() + " "
                                    + newDisplayName);
                            ContactListUtils.WAIT_FOR_RENAME = true;
                            GuiActivator.getContactListService().renameMetaContact(metaContact, newDisplayName);
                            break;
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            logger.error("problem", t);
        }
    }

    /**
     * A combo box with no visible arrow that draws its own three-bar icon and badge; its popup
     * lists the menu items, and the voicemail row also shows the badge.
     */
    private class DashboardCombo extends JComboBox
    {
        public DashboardCombo()
        {
            setUI(new BasicComboBoxUI()
            {
                // The arrow button reports a width of zero, and the bars drawn in paintComponent
                // take its place.
                protected JButton createArrowButton()
                {
                    return new JButton()
                    {
                        @Override
                        public int getWidth()
                        {
                            return 0;
                        }
                    };
                }

                protected ComboPopup createPopup()
                {
                    BasicComboPopup popup = new BasicComboPopup(comboBox)
                    {
                        @Override
                        protected Rectangle computePopupBounds(int px,
                                int py, int pw, int ph)
                        {
                            // The popup is widened to at least the combo's preferred width, so a
                            // 30 pixel combo whose preferred width is 160 opens a 160 pixel popup.
                            return super.computePopupBounds(px, py,
                                    Math.max(comboBox.getPreferredSize().width, pw),
                                    ph);
                        }
                    };
                    popup.setBorder(new LineBorder(UIUtils.FIELD_FRAME_COLOR));
                    // Setting the combo as the popup's accessible parent links the popup to the
                    // combo for accessibility tools.
                    popup.getAccessibleContext().setAccessibleParent(comboBox);
                    return popup;
                }
            });
            setRenderer(new DefaultListCellRenderer()
            {
                public Component getListCellRendererComponent(JList list, Object value,
                        int index, boolean isSelected, boolean cellHasFocus)
                {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    setFont(new Font("Segoe UI Regular", Font.PLAIN, 16));
                    setForeground(UIUtils.TITLE_GRAPHICS_COLOR);

                    // 13 pixels of padding on every side make each menu row tall enough for the
                    // voicemail badge icon.
                    setBorder(BorderFactory.createEmptyBorder(13, 13, 13, 13));
                    list.setSelectionBackground(UIUtils.ITEM_SELECTED_COLOR);

                    // The badge is drawn into a 20 by 20 image, but its centre comes from the
                    // combo's own size. With a 30 by 30 combo, the -5 offsets put the centre at
                    // 10,10; with no voicemail the image stays transparent yet still takes its
                    // space and gap.
                    if (ITEM_VOICEMAIL.equals(value))
                    {
                        try
                        {
                            BufferedImage buffImage = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
                            Graphics g = buffImage.getGraphics();
                            drawVoicemailNotification((Graphics2D) g, -5, -5);
                            setIcon(new ImageIcon(buffImage));
                            setVerticalTextPosition(SwingConstants.CENTER);
                            setHorizontalTextPosition(SwingConstants.LEFT);
                            setIconTextGap(20);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    return this;
                }
            });
        }

        /**
         * With a height of 30, the three 18 by 2 bars at x 5 land at y 10, 15 and 20, since the
         * top and bottom bars sit 30% from each edge, shifted one pixel inward.
         */
        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            int w = getWidth(), h = getHeight();

            double ratio = 0.3, barX = 5, barWidth = 18, barHeight = 2;
            double topBarY = h * ratio;
            double midBarY = h * 0.5;
            double bottomBarY = h - topBarY;

            g.setColor(UIUtils.VIP_VOIP_BACKGROUND_COLOR);
            g.fillRect(0, 0, w, h);
            g.setColor(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
            g.fillRect((int) barX, (int) topBarY + 1, (int) barWidth, (int) barHeight);
            g.fillRect((int) barX, (int) midBarY, (int) barWidth, (int) barHeight);
            g.fillRect((int) barX, (int) bottomBarY - 1, (int) barWidth, (int) barHeight);

            // The badge centre is offset 5 right and 7 up from the middle, so on a 30 by 30 combo
            // it sits at 20,8, at the top right of the bars.
            drawVoicemailNotification((Graphics2D) g, 5, -7);
        }

        /**
         * Draws a badge with the number of waiting voicemails.
         */
        private void drawVoicemailNotification(Graphics2D g, int x, int y)
        {
            // A count of zero or less returns before anything is drawn, so both the button and the
            // voicemail row show no badge.
            if (voicemailCount <= 0)
            {
                return;
            }

            //Set quality
            RenderingHints qualityHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            qualityHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHints(qualityHints);

            int w = getWidth(), h = getHeight(), radius = 17;

            // The caller's offsets move the centre from the middle of the combo, letting the same
            // drawing serve both the button and the small row icon.
            int centerX = w / 2 + x, centerY = h / 2 + y;

            //Draw circle
            g.setColor(UIUtils.HANGUP_BUTTON_COLOR);
            UIUtils.fillCenteredCircle(g, centerX, centerY, radius);
            g.setColor(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
            // The text rectangle uses the same offsets as the circle so the number lands on it,
            // shifted one extra pixel right for any count other than 1.
            int textOffset = 1;
            if (voicemailCount == 1)
            {
                textOffset = 0;
            }
            UIUtils.drawCenteredString(g, Integer.toString(voicemailCount),
                    new Rectangle(x + textOffset, y, w, h),
                    new Font("Segoe UI Regular", Font.PLAIN, 10));
        }
    }
}
