/*
 * Bundle activator for a fax-over-mail plugin. When fax support is compiled in and the configured
 * locale is Japanese, start registers send, history and receive menu components and a
 * configuration form, then subscribes to service events. serviceChanged attaches the activator as
 * a call listener to each telephony-capable protocol provider, so faxCallReceived gets fax call
 * events. It reads the P-X-FaxInfo header of the first peer and then starts a mail fetch, shows a
 * corner notice or reports a send result in the tray. Fetching runs on RecvFaxThread, and the
 * static recvFaxThread field holds the current one; every starter interrupts the live thread
 * before replacing it. Services are looked up lazily through the static bundle context and cached,
 * so start must set the context before any getter runs.
 */
package net.java.dalvinix.communicator.plugin.mailbox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.java.dalvinix.communicator.service.configuration.ConfigurationService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.fileaccess.FileAccessService;
import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.ConfigurationForm;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.LazyConfigurationForm;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.history.HistoryService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.CallAdapter;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.service.resources.ResourceManagementServiceUtils;
import net.java.dalvinix.communicator.service.systray.PopupMessage;
import net.java.dalvinix.communicator.service.systray.SystrayService;
import net.java.dalvinix.communicator.util.CompileUtils;
import net.java.dalvinix.communicator.util.ImageUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.swing.PopupNotificationPanel;
import net.java.dalvinix.communicator.util.swing.SIPCommFrame;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Registers the mailbox plugin menu.
 *
 */
public class MailboxActivator extends CallAdapter
    implements
        BundleActivator,
        ServiceListener
{

    private static final Logger logger = Logger.getLogger(MailboxActivator.class);

    /**
     * The dialog for Fax sender.
     */
    private Mailbox mailbox = null;

    /**
     * A currently valid bundle context.
     */
    protected static BundleContext bundleContext = null;

    /**
     * The one receive thread the plugin tracks. Each place that starts a receive first interrupts
     * this thread if it is alive, then replaces it. RecvFaxThread.run sets it back to null on exit
     * only if it is still the current one, so an older thread finishing never clears a newer one.
     */
    private static Thread recvFaxThread = null;

    /**
     * {@link ConfigurationService} instance.
     */
    private static ConfigurationService configurationService = null;

    /**
     * Cached UIService, filled on the first call to getUIService; it stays null until a UIService
     * is registered.
     */
    public static UIService uiService = null;

    /**
     * {@link SystrayService} instance.
     */
    private static SystrayService systrayService = null;

    /**
     * {@link HistoryService} instance.
     */
    private static HistoryService historyService = null;

    /**
     * {@link MetaContactListService} instance.
     */
    private static MetaContactListService contactListService = null;

    /**
     * {@link MailPluginComponent} instance.
     */
    private static MailPluginComponent mailPluginService;
    /**
     * Created on the first call to getHistoryPluginService and reused for every later call.
     */
    private static HistoryPluginComponent historyPluginService;

    /**
     * {@link FileAccessService} instance.
     */
    private static FileAccessService fileAccessService = null;

    /**
     * Resource service taken from Resources on the first getResources call and kept afterwards.
     */
    private static ResourceManagementService resourceService;


    /**
     * Starts the service.
     *
     * @param context
     *            BundleContext
     */
    public void start(BundleContext context) throws Exception
    {

        logger.info("Mailbox plug-in...[STARTING]");

        // The static context must be set first, because getConfigurationService and every other
        // service getter read it.
        bundleContext = context;

        // Check if user uses japanese language.
        // Fax feature is only available for japanese users.
        String localeId =
                getConfigurationService().getString(
                        "net.java.dalvinix.communicator.service.resources.DefaultLocale");
        // Turns the configured default locale id into a Locale so it can be compared with
        // Locale.JAPANESE below.
        Locale locale = ResourceManagementServiceUtils.getLocale(localeId);

        // Fax support needs both the compile-time switch and a Japanese locale. Otherwise start
        // returns here: nothing is registered, no service listener is added and the send-state
        // table stays empty.
        if (!CompileUtils.isUseFax() || !Locale.JAPANESE.equals(locale)) {
            return;
        }


        // Properties that place the send and history menu components in the help menu container;
        // the same map is passed to both registrations.
        Hashtable<String, String> mailMenuFilter =
            new Hashtable<String, String>();
        mailMenuFilter.put(
            Container.CONTAINER_ID,
            Container.CONTAINER_HELP_MENU.getID());

        bundleContext.registerService(PluginComponent.class.getName(),
                getMailPluginService(), mailMenuFilter);

        bundleContext.registerService(PluginComponent.class.getName(),
                getHistoryPluginService(), mailMenuFilter);

        // Registered with no properties, so this receive menu item carries no container filter.
        bundleContext.registerService(PluginComponent.class.getName(),
                new RecvFaxPluginComponent(), null);

        // The configuration panel is passed by class name and this bundle's class loader rather
        // than as an instance, with its icon and title given as resource keys.
        bundleContext.registerService(
                ConfigurationForm.class.getName(),
                new LazyConfigurationForm(
                        "net.java.dalvinix.communicator.plugin.mailbox.MailboxConfigurationPanel",
                        getClass().getClassLoader(),
                        "gui.style.CONF_MENU_MAILBOX_ICON", "",
                        "plugin.mailbox.TITLE", 20),
                null);

        // Receives every service event; serviceChanged narrows them to protocol providers with
        // basic telephony, which is how faxCallReceived gets its call events.
        bundleContext.addServiceListener(this);

        // At startup an automatic fetch runs once, but only when AUTO_RECEIVE is true and both the
        // POP server and the save directory are set.
        if (getConfigurationService().getBoolean("plugin.mailbox.AUTO_RECEIVE", false) && isEnabledRecvFax()) {
            new Thread() {
                @Override
                public void run() {
                    // Polls every 2 seconds until the history service is registered. An interrupt
                    // during sleep is swallowed, so the loop only ends once the service is found.
                    while (MailboxActivator.getHistoryService() == null) {
                        try {
                            // until history service will be available
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            // continue
                        }
                    }
                    if (recvFaxThread != null && recvFaxThread.isAlive()) {
                        recvFaxThread.interrupt();
                    }
                    // Empty caller number and the default NONE zero-file mode, so a startup fetch
                    // that finds nothing shows no popup at all.
                    recvFaxThread = new RecvFaxThread("", true);
                    recvFaxThread.start();
                }
            }.start();
        }

        mailMenuFilter.clear();

        // Fills the status-code table that getFaxSendStateString reads for sent-fax popups.
        initCodeString();

        logger.info("Mailbox plug-in...[STARTED] " + PluginComponent.class.getName() + mailMenuFilter);
    }

    /**
     * Handles a fax call event using only the first call peer's P-X-FaxInfo header. Events with no
     * source call, no peers or no usable header are ignored.
     */
    @Override
    public void faxCallReceived(CallEvent event) {
        if (event.getSourceCall() == null) {
            return;
        }

        FaxInfo faxInfo = null;
        Iterator<? extends CallPeer> peers = event.getSourceCall().getCallPeers();
        if (peers != null && peers.hasNext()) {
            CallPeer peer = peers.next();
            faxInfo = getFaxInfo(peer);
        }

        if (faxInfo == null) {
            return;
        }

        // Direction 0 is handled as a received fax and 1 as a sent one; status 0 means success in
        // both branches.
        if (faxInfo.getDirection() == 0) {
            if (faxInfo.getStatus() == 0) {
                if (getConfigurationService().getBoolean("plugin.mailbox.AUTO_RECEIVE", false) && isEnabledRecvFax()) {
                    if (recvFaxThread != null && recvFaxThread.isAlive()) {
                        recvFaxThread.interrupt();
                    }
                    // The fetch is tagged with the caller number and NEED_RETRY, so an empty
                    // mailbox is reported as a receive failure. Any running receive is interrupted
                    // first.
                    recvFaxThread = new RecvFaxThread(faxInfo.faxnum, true).setNoRecvMsg(NoFileReceivedMsg.NEED_RETRY);
                    recvFaxThread.start();
                } else {
                    // Without automatic receiving, the user only sees which number sent the fax,
                    // in a corner dialog with a timestamp.
                    final String msg = getResources().getI18NString(
                            "plugin.mailbox.RECV_FROM",
                            new String[] { faxInfo.getFaxNum() });
                    popupRecvMsg("plugin.mailbox.RECV_DONE", msg, "gui.style.FAXMAIL_RECV_ICON");
                }
            } else {
                // A failed incoming fax shows the raw status and the sender; status 5 from sender
                // X gives the two lines (ERROR) 5 and (From) X.
                final StringBuilder msg = new StringBuilder();
                msg.append("(ERROR) " + faxInfo.getStatus() + "\n");
                msg.append("(From) " + faxInfo.getFaxNum());
                popupRecvMsg("plugin.mailbox.SEND_ERR_INTERNAL_ERROR", msg.toString(), "gui.style.FAXMAIL_FAILED_ICON");
            }

        } else {
            // Sent faxes carry an id in the fourth header field; when it is present, the matching
            // history row gets the final status.
            String faxId = faxInfo.getFaxId();
            if (faxId != null && !faxId.isEmpty()) {
                MailHistoryDialog.getInstance().updateHistory(faxId, faxInfo.getStatus());
            }

            // inform sent result with systray popup message
            StringBuilder msg = new StringBuilder();
            String iconTag;
            // Status 0 gives the success title with an empty body. Any other status gives the
            // failure title and the text from getFaxSendStateString, such as the busy text
            // followed by (005) for status 5.
            if (faxInfo.getStatus() == 0) {
                msg.append(Resources.getString("plugin.mailbox.SEND_OK"));
                iconTag = "gui.style.FAXMAIL_SEND_ICON";
            } else {
                msg.append(Resources.getString("plugin.mailbox.SEND_NG"));
                iconTag = "gui.style.FAXMAIL_FAILED_ICON";
            }

            // The tray popup is skipped when no SystrayService is registered yet; the history
            // update above still happens.
            SystrayService systray = getSystray();
            if (systray != null) {
                PopupMessage popup = new PopupMessage(
                        msg.toString(),
                        getFaxSendStateString(faxInfo.getStatus()),
                        getResources().getGuiStyleImageInBytes(iconTag));
                systray.showPopupMessage(popup);
            }
        }
    }

    /**
     * Collects every P-X-FaxInfo header value on the peer, keeping the text after the first
     * colon-space of each and joining several values with a space. A value without colon-space
     * adds no text. A single header line P-X-FaxInfo: 100,1,5,X9 yields a FaxInfo for 100,1,5,X9,
     * and no header at all yields null.
     */
    private FaxInfo getFaxInfo(CallPeer peer) {
        ListIterator it = peer.getHeaders("P-X-FaxInfo");
        StringBuilder buf = new StringBuilder();
        if (it != null) {
            String sep = ": ";
            while (it.hasNext()) {
                if (buf.length() > 0) buf.append(" ");
                String v = it.next().toString();
                if (v.contains(sep)) {
                    buf.append(v.substring(v.indexOf(sep) + sep.length()));
                }
            }
        }

        String header = buf.toString();
        // Strips one trailing LF or CRLF from the joined text. Since the dot does not match line
        // breaks, text with an inner line break is left as is.
        Matcher m = Pattern.compile("^(.*)\r?\n$").matcher(header);
        if (m.matches()) {
            header = m.group(1);
        }

        FaxInfo faxInfo = null;
        // An empty joined header means no fax info, so the caller gets null and ignores the event.
        if (header != null && header.length() > 0) {
            faxInfo = new FaxInfo(header);
        }
        return faxInfo;
    }

    /**
     * ServiceListener method implementation.
     * @param serviceEvent ServiceEvent
     */
    public void serviceChanged(ServiceEvent serviceEvent) {
        // Events from bundles that are stopping are ignored, so no listener is added or removed
        // during their shutdown.
        if (serviceEvent.getServiceReference().getBundle().getState() == Bundle.STOPPING)
            return;

        // Each event fetches the service object itself. Anything other than a protocol provider,
        // or a provider without basic telephony, is skipped.
        Object sService
                = bundleContext.getService(serviceEvent.getServiceReference());
        if (!(sService instanceof ProtocolProviderService))
            return;

        ProtocolProviderService protocolProvider = (ProtocolProviderService) sService;
        OperationSetBasicTelephony telephony = (OperationSetBasicTelephony) protocolProvider.getOperationSet(OperationSetBasicTelephony.class);
        if (telephony == null)
            return;

        // Only REGISTERED and UNREGISTERING change the listener set; MODIFIED events have no
        // effect.
        if (serviceEvent.getType() == ServiceEvent.REGISTERED) {
            telephony.addCallListener(this);
        } else if (serviceEvent.getType() == ServiceEvent.UNREGISTERING) {
            telephony.removeCallListener(this);
        }
    }

    /**
     * Shows a small undecorated dialog with the title read from ttlTag, the message if any, and a
     * timestamp line in brackets.
     */
    private void popupRecvMsg(String ttlTag, String msg, String iconTag) {
        String title = Resources.getString(ttlTag);
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy'/'MM'/'dd' 'HH':'mm" );

        final StringBuilder message = new StringBuilder();
        if (msg != null) {
            message.append(msg + "\n");
        }
        message.append("[" + sdf.format(new Date()) + "]");

        ImageIcon icon;
        // The tagged icon is scaled to 45 by 45 with rounded corners. If the style has no bytes
        // for that tag, the large application icon is used unscaled.
        byte[] imageBytes = getResources().getGuiStyleImageInBytes(iconTag);
        if (imageBytes != null) {
            icon = ImageUtils.getScaledRoundedIcon(imageBytes, 45, 45);
        } else {
            icon = new ImageIcon(getResources().getGuiStyleImageURL("gui.style.APP_ICON_LARGE"));
        }

        MsgDialog dialog = new MsgDialog(title, message.toString(), icon);
        // The dialog is moved after it is shown, flush with the right screen edge and 34 pixels
        // above the bottom. For a 1920 by 1080 screen and a 250 by 100 dialog the top-left corner
        // lands at 1670, 946.
        dialog.setVisible(true);

        java.awt.Dimension screenSize
                = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        dialog.setLocation(
                (int) screenSize.width - dialog.getWidth(),
                (int) screenSize.height - (dialog.getHeight() + 34));
    }

    /**
     * Returns the <tt>BundleContext</tt> that we received when ours
     * <tt>start()</tt> method was called.
     *
     * @return the <tt>BundleContext</tt> that we received when ours
     *         <tt>start()</tt> method was called.
     */

    static BundleContext getBundleContext()
    {
        return bundleContext;
    }

    /**
     * Stops the running fax receiving thread and disposes the mailbox.
     *
     * @param bundleContext
     *            BundleContext
     */
    public void stop(BundleContext bundleContext) throws Exception
    {
        // Detaches this listener from the telephony set of every protocol provider still
        // registered, undoing what serviceChanged attached. The OSGi lookup returns null rather
        // than an empty array when there are none.
        ServiceReference[] providerRefs = bundleContext.getServiceReferences(
                ProtocolProviderService.class.getName(), null);
        if (providerRefs != null) {
            for (ServiceReference ref : providerRefs) {
                ProtocolProviderService pps
                    = (ProtocolProviderService) bundleContext.getService(ref);
                OperationSetBasicTelephony telephony = pps == null ? null
                    : (OperationSetBasicTelephony) pps.getOperationSet(OperationSetBasicTelephony.class);
                if (telephony != null) {
                    telephony.removeCallListener(this);
                }
            }
        }
        // Interrupting the receive thread also cancels its mail session and waits for it to
        // finish, so stop blocks until that session ends.
        if (recvFaxThread != null && recvFaxThread.isAlive()) {
            recvFaxThread.interrupt();
        }
        if (mailbox != null) {
            mailbox.dispose();
        }
    }

    /**
     * Returns the ConfigurationService obtained from the bundle context.
     */
    public static ConfigurationService getConfigurationService()
    {
        // Looked up once and cached. If no ConfigurationService is registered yet, null is
        // returned and the next call tries again.
        if (configurationService == null) {
            ServiceReference confReference
                = bundleContext.getServiceReference(
                    ConfigurationService.class.getName());
            if(confReference != null)
                configurationService
                    = (ConfigurationService)bundleContext.getService(
                            confReference);
        }
        return configurationService;
    }

    /**
     * Same lazy lookup as the configuration getter, storing the result in the public uiService
     * field.
     */
    public static UIService getUIService() {
        if (uiService == null) {
            ServiceReference uiServiceReference
                = bundleContext.getServiceReference(
                        UIService.class.getName());
            if (uiServiceReference != null)
                uiService = (UIService) bundleContext.getService(uiServiceReference);
        }
        return uiService;
    }

    /**
     * Returns the {@link HistoryService}, where all history records are stored
     * by the history implementation.
     *
     * @return the {@link HistoryService}, where all history records are stored
     *         by the history implementation.
     */
    public static HistoryService getHistoryService()
    {
        // The startup auto-receive thread polls this until it stops returning null.
        if (historyService == null)
        {
            ServiceReference serRef =
                bundleContext.getServiceReference(
                    HistoryService.class.getName());

            if (serRef != null)
                historyService =
                    (HistoryService) bundleContext.getService(serRef);
        }
        return historyService;
    }

    /**
     * Returns the {@link MetaContactListService} service.
     * @return the {@link MetaContactListService} service.
     */
    public static MetaContactListService getContactListService()
    {
        if (contactListService == null)
        {
            // The lookup uses an implementation class name string instead of the
            // MetaContactListService interface name, so it only finds a service registered under
            // that name.
            ServiceReference serRef =
                bundleContext.
                    getServiceReference(
                        "net.java.dalvinix.communicator.plugin.contacts." +
                        "ContactListServiceImpl");

            if (serRef != null)
                contactListService =
                    (MetaContactListService) bundleContext.getService(serRef);
        }
        return contactListService;
    }

    /**
     * Returns the instance of the {@link MailPluginComponent}.
     *
     * @return the instance of the {@link MailPluginComponent}.
     */
    public static MailPluginComponent getMailPluginService()
    {
        // Created lazily and reused; start registers this same instance with the help menu filter.
        if (mailPluginService == null)
        {
            mailPluginService
                = new MailPluginComponent(Container.CONTAINER_HELP_MENU);
        }
        return mailPluginService;
    }

    /**
     * Returns the instance of the {@link HistoryPluginComponent}, which creates
     * the History menu.
     *
     * @return Returns the instance of the {@link HistoryPluginComponent}, which creates
     * the History menu.
     */
    public static HistoryPluginComponent getHistoryPluginService()
    {
        if (historyPluginService == null)
        {
            historyPluginService = new HistoryPluginComponent(Container.CONTAINER_HELP_MENU);
        }
        return historyPluginService;
    }

    /**
     * Returns the {@link FileAccessService} obtained from the bundle context.
     *
     * @return the {@link FileAccessService} obtained from the bundle context
     */
    public static FileAccessService getFileAccessService()
    {
        // Returns null without a lookup while the bundle context has not been set.
        if ((fileAccessService == null) && (bundleContext != null))
        {
            ServiceReference faReference =
                bundleContext.
                    getServiceReference(FileAccessService.class.getName());

            if (faReference != null)
                fileAccessService =
                    (FileAccessService)bundleContext.getService(faReference);
        }
        return fileAccessService;
    }

    public static ResourceManagementService getResources() {
        if (resourceService == null) {
            // Delegates to Resources once and keeps the result.
            resourceService = Resources.getResources();
        }
        return resourceService;
    }

    /**
     * Returns the Systray service obtained from the bundle context.
     *
     * @return the Systray service obtained from the bundle context
     */
    public static SystrayService getSystray()
    {
        // The popup thread inside RecvFaxThread polls this every 2 seconds until it returns a
        // service.
        if (systrayService == null)
        {
            ServiceReference serviceReference = bundleContext
                .getServiceReference(SystrayService.class.getName());

            if (serviceReference != null)
                systrayService
                    = (SystrayService) bundleContext
                        .getService(serviceReference);
        }
        return systrayService;
    }

    /**
     * Picks one SIP provider account and returns its extension or user id. It returns null when no
     * SIP provider is found, every account is hidden or lacks an id, or the lookup throws.
     */
    public static String getExtNum() {
        ServiceReference[] serviceReferences = null;
        try {
            serviceReferences
                = bundleContext.getServiceReferences(
                        ProtocolProviderService.class.getName(),
                        "(PROTOCOL_NAME=SIP)");
        } catch (Exception e) {
            // ignore
        }

        if (serviceReferences != null) {
            ProtocolProviderService provider = null;
            int count = 0;
            // Hidden accounts and accounts without an id are skipped. The first visible account is
            // taken, and a visible preferred account replaces it and ends the search. For visible
            // accounts B, C (preferred), D, B is chosen first, then C, and D is never checked;
            // without a preferred account the first visible one wins.
            for (ServiceReference ref : serviceReferences) {
                ProtocolProviderService pps
                    = (ProtocolProviderService) bundleContext.getService(ref);
                AccountID accountID = pps.getAccountID();

                if (accountID != null) {
                    boolean isHidden = (accountID.getAccountProperty(
                            "IS_PROTOCOL_HIDDEN") != null);
                    boolean isPreferred = accountID.getAccountPropertyBoolean(
                            "IS_PREFERRED", false);

                    if (!isHidden) {
                        if (count == 0 || isPreferred) {
                            provider = pps;
                        }
                        if (isPreferred) {
                            break;
                        }
                        count++;
                    }
                }
            }

            if (provider != null) {
                AccountID accountID = provider.getAccountID();
                // When the configured phone type is 1, a non-empty PHONE_REGISTERED_EXTNUM on the
                // account takes priority. Otherwise the account's user id is returned.
                boolean isChildOfPhone =
                    getConfigurationService().getInt("plugin.generalconfig.CONNECTED_PHONE_TYPE", 0) == 1;

                if (isChildOfPhone) {
                    String extNum =
                        accountID.getAccountPropertyString("PHONE_REGISTERED_EXTNUM");

                    if (extNum != null && extNum.length() > 0) {
                        return extNum;
                    }
                }

                return accountID.getUserID();
            }
        }
        return null;
    }

    /**
     * Maps send status codes to localized texts, with several codes sharing one text; 2, 3, 8 and
     * 18 all use the no-response text. initCodeString fills it at the end of start, and put
     * replaces entries, so a repeated start leaves one entry per code.
     */
    private static final Map<Integer, String> SENDSTATE_CODE_STRING = new HashMap<Integer, String>();
    /**
     * Each text is read from Resources when this runs, so the table holds whatever the resources
     * return at start time.
     */
    private static void initCodeString() {
        SENDSTATE_CODE_STRING.put(1, Resources.getString("plugin.mailbox.SEND_ERR_NO_NUMBER_MSG"));
        SENDSTATE_CODE_STRING.put(2, Resources.getString("plugin.mailbox.SEND_ERR_NO_RESPONSE"));
        SENDSTATE_CODE_STRING.put(3, Resources.getString("plugin.mailbox.SEND_ERR_NO_RESPONSE"));
        SENDSTATE_CODE_STRING.put(5, Resources.getString("plugin.mailbox.SEND_ERR_BUSY"));
        SENDSTATE_CODE_STRING.put(6, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(7, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(8, Resources.getString("plugin.mailbox.SEND_ERR_NO_RESPONSE"));
        SENDSTATE_CODE_STRING.put(12, Resources.getString("plugin.mailbox.SEND_ERR_IMAGE_SIZE_MSG"));
        SENDSTATE_CODE_STRING.put(16, Resources.getString("plugin.mailbox.SEND_ERR_NORMAL_CLEARING"));
        SENDSTATE_CODE_STRING.put(17, Resources.getString("plugin.mailbox.SEND_ERR_BUSY"));
        SENDSTATE_CODE_STRING.put(18, Resources.getString("plugin.mailbox.SEND_ERR_NO_RESPONSE"));
        SENDSTATE_CODE_STRING.put(19, Resources.getString("plugin.mailbox.SEND_ERR_NO_ANSWER_MSG"));
        SENDSTATE_CODE_STRING.put(21, Resources.getString("plugin.mailbox.SEND_ERR_REJECT"));
        SENDSTATE_CODE_STRING.put(22, Resources.getString("plugin.mailbox.SEND_ERR_NO_RESPONSE"));
        SENDSTATE_CODE_STRING.put(26, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(27, Resources.getString("plugin.mailbox.SEND_ERR_NO_RESPONSE"));
        SENDSTATE_CODE_STRING.put(28, Resources.getString("plugin.mailbox.SEND_ERR_NO_RESPONSE"));
        SENDSTATE_CODE_STRING.put(29, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(30, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(31, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(34, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(38, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(41, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(42, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(43, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(44, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(45, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(49, Resources.getString("plugin.mailbox.SEND_ERR_NORMAL_CLEARING"));
        SENDSTATE_CODE_STRING.put(50, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(52, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(54, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(57, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(58, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(65, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(66, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(69, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(81, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(88, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(95, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(96, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(97, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(98, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(99, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(100, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(101, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(102, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(103, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(111, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(127, Resources.getString("plugin.mailbox.SEND_ERR_INTERNAL_ERROR"));
        SENDSTATE_CODE_STRING.put(128, Resources.getString("plugin.mailbox.SEND_ERR_NO_RESPONSE"));
        SENDSTATE_CODE_STRING.put(129, Resources.getString("plugin.mailbox.SEND_ERR_PDF_VERSION_MSG"));
    }
    /**
     * Returns an empty string for status 0. Otherwise it returns the mapped text, or unknown code
     * for an unmapped value, followed by the status padded to three digits. So 5 gives the busy
     * text plus (005), and an unmapped 200 gives unknown code(200).
     */
    private String getFaxSendStateString(int stat) {
        if (stat == 0) {
            return "";
        }

        String ret;
        if (SENDSTATE_CODE_STRING.containsKey(stat)) {
            ret = SENDSTATE_CODE_STRING.get(stat);
        } else {
            ret = "unknown code";

        }
        StringBuilder sb = new StringBuilder(ret);
        sb.append(String.format("(%03d)", stat ));
        return sb.toString();
    }

    /**
     * Receiving counts as configured only when both the POP server and the save directory are
     * non-empty strings. receiveFax still asks the mail client to validate its own configuration
     * later.
     */
    private boolean isEnabledRecvFax() {
        String popServer = getConfigurationService().getString("plugin.mailbox.POP_SERVER");
        String saveDir = getConfigurationService().getString("plugin.mailbox.FILE_SAVE_DIR");

        return (popServer != null && popServer.length() > 0
                && saveDir != null && saveDir.length() > 0);
    }

    /**
     * Menu entry for fetching faxes on demand; start registers it without a container filter.
     */
    private class RecvFaxPluginComponent extends AbstractPluginComponent {

        private final String tag = "plugin.mailbox.MAIL_RECV";

        public RecvFaxPluginComponent() {
            super(null);
        }

        public String getNameTag() {
            return tag;
        }

        @Override
        public String getName() {
            return getResources().getI18NString(getNameTag());
        }

        @Override
        public Object getComponent() {
            // Each call builds a new menu item with its own click listener.
            JMenuItem menuItem = new JMenuItem(getName());

            menuItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // A manual fetch replaces any running receive, and the click waits until the
                    // previous session finishes. RECV_ZERO_FILE makes it report even an empty
                    // mailbox. Without a POP server and save directory, an error popup is shown
                    // instead.
                    if (isEnabledRecvFax()) {
                        if (recvFaxThread != null && recvFaxThread.isAlive()) {
                            recvFaxThread.interrupt();
                        }
                        recvFaxThread = new RecvFaxThread("", false).setNoRecvMsg(NoFileReceivedMsg.RECV_ZERO_FILE);
                        recvFaxThread.start();
                    } else {
                        String msg = Resources.getString("plugin.mailbox.INVALID_RECVER_CONFIG");
                        getUIService().getPopupDialog()
                                .showMessagePopupDialog(msg, null, 2);
                    }
                }
            });

            return menuItem;
        }
    }

    /**
     * Chooses how an empty mailbox is reported. NONE shows nothing, RECV_ZERO_FILE makes
     * receiveFax produce the zero-files success text, and NEED_RETRY makes run show the receive
     * failure dialog.
     */
    private enum NoFileReceivedMsg { NONE, RECV_ZERO_FILE, NEED_RETRY }
    /**
     * Fetches faxes from the mail server off the calling thread and reports the outcome as a tray
     * popup or a corner dialog.
     */
    private class RecvFaxThread extends Thread {
        /**
         * Defaults to NONE; setNoRecvMsg must be called before start so run and receiveFax see the
         * chosen value.
         */
        private NoFileReceivedMsg noFileMsg = NoFileReceivedMsg.NONE;
        private final String callerNum;
        private final boolean isAutoReceive;
        /**
         * Set by receiveFax and read by interrupt from another thread to cancel the session in
         * progress.
         */
        private MailPop3 pop3;

        public RecvFaxThread(String number, boolean isAutoReceive) {
            pop3 = null;
            callerNum = number;
            this.isAutoReceive = isAutoReceive;
        }

        /**
         * Returns the thread typed as Thread so the call can be chained straight into an
         * assignment to recvFaxThread.
         */
        public Thread setNoRecvMsg(NoFileReceivedMsg type) {
            this.noFileMsg = type;
            return this;
        }

        @Override
        public void run() {
            // Automatic fetches wait RECEIVE_DELAY_TIME seconds, 10 if unset, before connecting.
            // An interrupt during the wait ends the thread without connecting or showing anything,
            // which is what happens when a newer receive replaces a pending one.
            if (isAutoReceive) {
                try {
                    int delay = getConfigurationService().getInt("plugin.mailbox.RECEIVE_DELAY_TIME", 10);
                    logger.info("waiting " + delay + " secounds until to start receiving FAX...");
                    sleep(delay * 1000);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    // No error handling is needed.
                }
            }

            // A result from an interrupted thread is dropped without any popup.
            final CmdResult result = receiveFax();
            if (!this.isInterrupted()) {
                // A success with text is shown in the tray; this covers faxes received, or zero
                // received under RECV_ZERO_FILE. It runs on a separate thread because that thread
                // may have to wait for the tray service.
                if (result.isSuccess() && result.getMsg() != null) {
                    new Thread() {
                        final String msg = result.getMsg();

                        @Override
                        public void run() {
                            StringBuilder buf = new StringBuilder();
                            // The sender line is added only for a caller number longer than one
                            // character, so the empty number used by manual and startup fetches
                            // adds nothing.
                            if (callerNum != null && callerNum.length() > 1) {
                                buf.append("(From) ").append(callerNum).append("\n");
                            }
                            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy'/'MM'/'dd' 'HH':'mm" );
                            buf.append("[").append(sdf.format(new Date())).append("]");
                            SystrayService systray = null;
                            // Polls every 2 seconds until a SystrayService is registered; the loop
                            // only exits once one is found.
                            while ((systray = getSystray()) == null) {
                                try {
                                    sleep(2000);
                                } catch (Exception e) {
                                    // we continue until get the systray
                                }
                            }
                            if (systray != null) {
                                PopupMessage popup = new PopupMessage(
                                        this.msg,
                                        buf.toString(),
                                        getResources().getGuiStyleImageInBytes("gui.style.FAXMAIL_RECV_ICON"));
                                systray.showPopupMessage(popup, 10);
                            }
                        }
                    }.start();

                } else if (!result.isSuccess()
                        || (result.getRecvCount() == 0 && this.noFileMsg == NoFileReceivedMsg.NEED_RETRY)) {
                    // Failures, and an empty mailbox under NEED_RETRY, open the corner dialog.
                    // With no result text the generic receive failure text is used, and a caller
                    // number is appended in brackets.
                    String msg = result.getMsg() != null ? result.getMsg() : Resources.getString("plugin.mailbox.RECV_NG_TEXT");
                    if (callerNum != null && callerNum.length() > 1) {
                        msg += "\n[" + callerNum + "]";
                    }
                    popupRecvMsg("plugin.mailbox.RECV_NG", msg, "gui.style.FAXMAIL_FAILED_ICON");
                }
            }

            // Clears the shared field only if no newer thread has replaced this one.
            if (this.equals(recvFaxThread)) {
                recvFaxThread = null;
            }
        }

        /**
         * Besides the normal interrupt, cancels the active mail session. It then blocks the
         * calling thread, checking once a second, until the session reports it is finished;
         * interrupts of the caller during this wait are ignored.
         */
        @Override
        public void interrupt() {
            super.interrupt();

            if (pop3 != null) {
                pop3.cancel();

                while (pop3 != null && !pop3.isFinished()) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        // we will try again
                    }
                }
            }
        }

        /**
         * Builds a CmdResult whose count is the retract result on success and -1 on any failure.
         * Its text is the localized message for the chosen tag, with the return code as argument.
         * Retract returning 3 gives count 3 and the RECV_OK text; returning -22 gives -1 and the
         * save-failure text; a failed connect gives -1 and CONN_FAILED.
         */
        private CmdResult receiveFax() {
            pop3 = new MailPop3();
            boolean isSuccess = false;
            String tag = null;
            int retCode = 0;

            // An invalid mail configuration stops here with retCode 0 and no connection attempt.
            if (!pop3.isConfigValid()) {
                tag = "plugin.mailbox.INVALID_RECVER_CONFIG";
            } else {
                retCode = pop3.connectServer();
                if (retCode != 0) {
                    tag = "plugin.mailbox.CONN_FAILED";
                } else {
                    try {
                        retCode = pop3.retract();
                        // Any non-negative retract result counts as success; zero only gets a text
                        // when RECV_ZERO_FILE was requested.
                        if (retCode >= 0) {
                            isSuccess = true;
                        }

                        if (0 < retCode) {
                            tag = "plugin.mailbox.RECV_OK";
                        } else if (0 == retCode) {
                            if (this.noFileMsg == NoFileReceivedMsg.RECV_ZERO_FILE) {
                                tag = "plugin.mailbox.RECV_OK_ZERO";
                            }
                        } else if (retCode < 0) {
                            // -22: the received file could not be saved
                            if (retCode == -22) {
                                tag = "plugin.mailbox.RECV_NG_FAILED_TO_SAVE";
                            } else {
                                tag = "plugin.mailbox.RECV_NG_TEXT";
                            }
                        }

                    } catch (ProtocolException e) {
                        // A protocol error from retract leaves isSuccess false, so the result
                        // count becomes -1 with the generic failure text.
                        logger.error("MailboxActivator.receiveFax(): " + e);
                        tag = "plugin.mailbox.RECV_NG_TEXT";
                    } finally {
                        // The connection is closed whether retract returned or threw. A close
                        // failure is only logged and does not change the result.
                        try {
                            if (pop3 != null) {
                                pop3.close();
                            }
                        } catch (ProtocolException ee) {
                            logger.error("failed to close POP connection: " + ee);
                        }
                    }
                }

                // When both proxy and SSL are configured, the SOCKS proxy system properties are
                // removed after the session, whether or not the connection succeeded. System
                // properties are shared by the whole JVM.
                boolean useProxy = getConfigurationService().getBoolean("plugin.mailbox.USE_POP_PROXY", false);
                boolean useSSL = getConfigurationService().getBoolean("plugin.mailbox.POP_USE_SSL", false);
                if (useProxy && useSSL) {
                    System.clearProperty("socksProxyHost");
                    System.clearProperty("socksProxyPort");
                }
            }

            CmdResult cmdResult = new CmdResult(isSuccess ? retCode : -1,
                    tag == null ? null : getResources().getI18NString(tag, new String[] { Integer.toString(retCode) }));
            return cmdResult;
        }
    }

    /**
     * Pairs a received count with an optional message; a negative count marks failure.
     */
    private class CmdResult
    {
        private final int recvCnt;
        private final String message;

        public CmdResult(int cnt, String msg) {
            this.message = msg;
            this.recvCnt = cnt;
        }

        public boolean isSuccess() {
            return this.recvCnt >= 0;
        }

        public String getMsg() {
            return this.message;
        }

        public int getRecvCount() {
            return this.recvCnt;
        }
    }

    /**
     * Parses the comma-separated header text into number, direction, status and id. Missing fields
     * default to empty text or 0. Direction is 1 only for the exact text 1, and a status that is
     * not an optionally signed integer becomes 0. So 100,1,-3,X9 gives number 100, direction 1,
     * status -3 and id X9, while 100,2 gives direction 0 and status 0. A status with more digits
     * than an int holds makes the constructor throw NumberFormatException.
     */
    private class FaxInfo {
        private final String faxnum;
        private final int direction;
        private final int status;
        private final String faxId;

        public FaxInfo(String faxInfo) {
            String[] info = faxInfo.split(",");

            this.faxnum = info.length > 0 ? info[0] : "";
            this.direction = info.length > 1 ? (info[1].equals("1") ? 1 : 0) : 0;
            this.status = info.length > 2 ? (info[2].matches("^\\-?\\d+$") ? Integer.valueOf(info[2]) : 0) : 0;
            this.faxId = info.length > 3 ? info[3] : "";
        }

        public String getFaxNum() {
            return this.faxnum;
        }

        public int getDirection() {
            return this.direction;
        }

        public int getStatus() {
            return this.status;
        }

        public String getFaxId() {
            return this.faxId;
        }
    }

    /**
     * Undecorated, always-on-top notice with an icon, a bold title and wrapped text. Its content
     * is wrapped in a PopupNotificationPanel, and a preferred size of 250 by 100 is set before
     * pack.
     */
    private class MsgDialog extends javax.swing.JDialog {
        private javax.swing.JLabel msgIcon = new javax.swing.JLabel();
        private javax.swing.JLabel msgTitle = new javax.swing.JLabel();
        private javax.swing.JTextArea msgContent = new javax.swing.JTextArea();
        private JButton recvButton;

        public MsgDialog(String title, String msg, ImageIcon icon) {
            super();
            msgTitle.setText(title);
            msgContent.setText(msg);
            msgIcon.setIcon(icon);
            JPanel mainPanel = createContentPane();

            // create the main content pane
            this.setContentPane(new PopupNotificationPanel(mainPanel, null));
            this.setUndecorated(true);
            this.setPreferredSize(new Dimension(250, 100));
            this.setAlwaysOnTop(true);
            this.pack();
        }

        /**
         * Lays out the icon to the west and the title over the text in the center. A receive
         * button goes to the east only when receiving is configured.
         */
        private JPanel createContentPane() {
            // create the notification panel
            JPanel mainPanel = new TransparentPanel(new BorderLayout(5, 0));
            mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            mainPanel.add(msgIcon, BorderLayout.WEST);

            JPanel bodyPanel = new TransparentPanel();
            bodyPanel.setLayout(new BoxLayout(bodyPanel, BoxLayout.Y_AXIS));
            bodyPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            bodyPanel.add(msgTitle);
            bodyPanel.add(msgContent);
            mainPanel.add(bodyPanel, BorderLayout.CENTER);

            //---.- msgTitle params -.-----------------
            int msgTitleHeight
                    = msgTitle.getFontMetrics(msgTitle.getFont()).getHeight();
            // The title height comes from the plain font's metrics, measured before the bold font
            // is set below.
            msgTitle.setPreferredSize(new Dimension(200, msgTitleHeight));
            msgTitle.setFont(msgTitle.getFont().deriveFont(Font.BOLD));

            //---.- msgContent params -.----------------
            msgContent.setLineWrap(true);
            // Word wrapping, transparency and no editing let the text area read like a label that
            // wraps at word boundaries.
            msgContent.setWrapStyleWord(true);
            msgContent.setOpaque(false);
            msgContent.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
            msgContent.setEditable(false);

            if (isEnabledRecvFax()) {
                URL imgUrl = getResources().getGuiStyleImageURL("gui.style.FAXMAIL_RECV_ICON_MINI");
                // Uses an image button when the mini receive icon exists, otherwise a text button.
                // Either way the receive label also serves as the tooltip.
                recvButton = imgUrl != null
                        ? new Mailbox.ImageButton(SIPCommFrame.get_imgdata(imgUrl), null)
                        : new JButton(Resources.getString("plugin.mailbox.MAIL_RECV"));
                recvButton.setToolTipText(Resources.getString("plugin.mailbox.MAIL_RECV"));

                recvButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Closes this notice, then starts a manual fetch that replaces any running
                        // one, the same way the menu item does.
                        MsgDialog.this.setVisible(false);
                        MsgDialog.this.dispose();

                        if (recvFaxThread != null && recvFaxThread.isAlive()) {
                            recvFaxThread.interrupt();
                        }
                        recvFaxThread = new RecvFaxThread("", false).setNoRecvMsg(NoFileReceivedMsg.RECV_ZERO_FILE);
                        recvFaxThread.start();
                    }
                });
                mainPanel.add(recvButton, BorderLayout.EAST);
            }

            return mainPanel;
        }
    }
}
