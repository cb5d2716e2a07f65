/*
 * Runs a fax mailbox plug-in as an OSGi bundle: on start it registers menu plug-in components and
 * a lazily built configuration form, then listens for service events so it can attach itself as a
 * call listener to the telephony of protocol providers that register later. Fax call events carry
 * a "P-X-FaxInfo" header that is parsed into a FaxInfo; incoming faxes either start a POP3
 * retrieval on a background RecvFaxThread or show a corner dialog, and outgoing results update the
 * send history and raise a systray popup with a localized status text. Most service lookups go
 * through static getters that cache the first non-null result from the bundle context stored by
 * start, so start must run before any of them. Only one receive thread is tracked, in a static
 * field: starting a new receive interrupts the tracked one, and a finished receive can schedule
 * the next one when periodic auto receive is configured.
 */
package net.java.dalvinix.communicator.plugin.mailbox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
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

import org.jitsi.service.configuration.ConfigurationService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import org.jitsi.service.fileaccess.FileAccessService;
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
import org.jitsi.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.service.resources.ResourceManagementServiceUtils;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.systray.PopupMessage;
import net.java.dalvinix.communicator.service.systray.SystrayService;
import net.java.dalvinix.communicator.util.CompileUtils;
import net.java.dalvinix.communicator.util.ImageUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;
import net.java.dalvinix.communicator.util.swing.PopupNotificationPanel;
import net.java.dalvinix.communicator.util.swing.SIPCommFrame;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * One instance serves as the bundle activator, the OSGi service listener and, through CallAdapter,
 * the call listener that serviceChanged adds to each provider's basic telephony operation set.
 */
public class MailboxActivator extends CallAdapter implements BundleActivator, ServiceListener
{
    private static final Logger logger = Logger.getLogger(MailboxActivator.class);

    /**
     * The bundle context that we are currently started in.
     */
    protected static BundleContext bundleContext = null;

    /**
     * The receive thread currently tracked; receiveFaxAsync replaces it, the thread clears it when
     * it ends without scheduling another receive, and stop interrupts it.
     */
    private static RecvFaxThread recvFaxThread = null;

    /**
     * The service fields below are filled lazily by their getters, which assign them only while
     * they are still null, so a service found once stays cached for the bundle's lifetime.
     */
    private static ConfigurationService configurationService = null;
    /**
     * Public and non-final, so it can also be assigned from outside; getUIService looks the
     * service up only while it is null.
     */
    public static UIService uiService = null;
    private static SystrayService systrayService = null;

    private static HistoryService historyService = null;

    private static MetaContactListService contactListService = null;

    /**
     * Both components are created on the first getter call and reused, so start and any later
     * caller share one instance.
     */
    private static MailPluginComponent mailPluginService;
    private static HistoryPluginComponent historyPluginService;

    private static FileAccessService fileAccessService = null;
    private static ResourceManagementService resourceService;

    /**
     * Registers the mailbox plug-in components and the configuration form,
     * and starts automatic fax receiving if it is enabled.
     *
     * @param context BundleContext
     * @throws Exception if anything goes wrong
     */
    public void start(BundleContext context)
        throws Exception
    {
        // The context is stored before the fax check, so the static getters work even when fax
        // support is off.
        logger.info("Mailbox plug-in...[STARTING]");
        bundleContext = context;
        // With fax support off the bundle only keeps its context: no components, configuration
        // form, service listener or auto receive are set up.
        if(!CompileUtils.isUseFax()) {
            return;
        }
        // CONTAINER_ID is the property that getMenuItemList filters on, so components registered
        // with it can be found under the help menu container.
        Hashtable<String, String> mailMenuFilter = new Hashtable<String, String>();
        mailMenuFilter.put("CONTAINER_ID", Container.CONTAINER_HELP_MENU.getID());
        // Ranked above the other plugin components: the address book's "Send fax" takes the
        // PluginComponent the framework ranks first as the fax window.
        Hashtable<String, Object> faxProperties = new Hashtable<String, Object>(mailMenuFilter);
        faxProperties.put(org.osgi.framework.Constants.SERVICE_RANKING, 1);
        // faxProperties is a copy of mailMenuFilter plus the ranking, so the history component
        // below gets the same container ID without the higher ranking.
        bundleContext.registerService(PluginComponent.class.getName(), getMailPluginService(), faxProperties);
        bundleContext.registerService(PluginComponent.class.getName(), getHistoryPluginService(), mailMenuFilter);
        // Registered without properties, so a getMenuItemList lookup with a container filter does
        // not find it; only a lookup with a null container does.
        bundleContext.registerService(PluginComponent.class.getName(), new RecvFaxPluginComponent(), null);
        // The panel is named by class and paired with this bundle's class loader instead of being
        // built here; 20 is passed through as given.
        bundleContext.registerService(ConfigurationForm.class.getName(),
                new LazyConfigurationForm("net.java.dalvinix.communicator.plugin.mailbox.MailboxConfigurationPanel",
                        getClass().getClassLoader(), "gui.style.CONF_MENU_MAILBOX_ICON", "",
                        "plugin.mailbox.TITLE", 20), null);
        // The listener has no filter, so every service event reaches serviceChanged, which drops
        // all but protocol providers; providers registered before this call produce no REGISTERED
        // event here.
        bundleContext.addServiceListener(this);

        if(getConfigurationService().getBoolean("plugin.mailbox.AUTO_RECEIVE", false)) {
            // wait until the history service is available before the first receive
            new Thread() {
                @Override
                public void run() {
                    // Polls every 2 seconds with no upper bound; an exception during the sleep is
                    // ignored and the loop goes on.
                    while(MailboxActivator.getHistoryService() == null) {
                        try {
                            sleep(2000);
                        } catch (Exception e) {}
                    }
                    // The first receive has no caller number, no delay and keeps the default NONE
                    // mode, so an empty mailbox shows no popup.
                    receiveFaxAsync("", 0, null);
                }
            }.start();
        }
        mailMenuFilter.clear();
        // Fills the status text map that getFaxSendStateString reads for outgoing fax events; it
        // runs only when fax support is on, and each start overwrites the same keys.
        initCodeString();
        logger.info("Mailbox plug-in...[STARTED] " + PluginComponent.class.getName() + mailMenuFilter);

        // For this firm type the mailbox window is opened at once only for Japanese or Taiwan
        // locales; for any other locale a separate thread closes it after 3 seconds.
        if(CompileUtils.isFirmType(CompileUtils.FirmType.MOTFAX)) {
            String localeId = UtilActivator.getConfigurationService()
                    .getString("net.java.dalvinix.communicator.service.resources.DefaultLocale");
            Locale locale = ResourceManagementServiceUtils.getLocale(localeId);
            // Locale.equals compares language, country and variant, so a locale such as ja_JP does
            // not equal Locale.JAPANESE and takes the closing branch.
            if(!Locale.JAPANESE.equals(locale) && !Locale.TAIWAN.equals(locale)) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(3000);
                        } catch (Exception e) {}
                        Mailbox.closeWindow();
                    }
                }.start();
            }
            else {
                Mailbox.openWindow();
            }
        }
    }

    /**
     * Only the first call peer is read; the event is dropped when there is no source call, no peer
     * or no fax header text.
     */
    public void faxCallReceived(CallEvent event) {
        if(event.getSourceCall() == null) {
            return;
        }
        FaxInfo faxInfo = null;
        Iterator<? extends CallPeer> peerIt = event.getSourceCall().getCallPeers();
        if(peerIt != null && peerIt.hasNext()) {
            CallPeer peer = peerIt.next();
            faxInfo = getFaxInfo(peer);
        }
        if(faxInfo == null) {
            return;
        }
        // Direction 0 is incoming and status 0 is success; with auto receive on, the receive waits
        // RECEIVE_DELAY_TIME seconds (10 by default) and uses NEED_RETRY so an empty mailbox still
        // raises a failure dialog.
        if(faxInfo.getDirection() == 0) { // incoming
            if(faxInfo.getStatus() == 0) {
                if (getConfigurationService().getBoolean("plugin.mailbox.AUTO_RECEIVE", false)) {
                    int delay = getConfigurationService().getInt("plugin.mailbox.RECEIVE_DELAY_TIME", 10);
                    receiveFaxAsync(faxInfo.getFaxNum(), delay, NoFileReceivedMsg.NEED_RETRY);
                }
                else {
                    String recvMsg = MailboxActivator.getResources().getI18NString("plugin.mailbox.RECV_FROM", new String[] {faxInfo.getFaxNum()});
                    popupRecvMsg("plugin.mailbox.RECV_DONE", recvMsg, "gui.style.FAXMAIL_RECV_ICON");
                }
            }
            else {
                // For status 5 from 0312345 the body reads "(ERROR) 5", a line break, then "(From)
                // 0312345", and popupRecvMsg adds a timestamp line.
                StringBuilder buf = new StringBuilder();
                buf.append("(ERROR) ");
                buf.append(faxInfo.getStatus());
                buf.append("\n(From) ");
                buf.append(faxInfo.getFaxNum());
                popupRecvMsg("plugin.mailbox.SEND_ERR_INTERNAL_ERROR", buf.toString(), "gui.style.FAXMAIL_FAILED_ICON");
            }
        }
        else { // outgoing
            // update the send history
            String faxId = faxInfo.getFaxId();
            // FaxInfo sets the ID to an empty string when the header has no fourth field, so such
            // results do not touch the send history.
            if(faxId != null && !faxId.isEmpty()) {
                MailHistoryDialog histDialog = MailHistoryDialog.getInstance();
                histDialog.updateHistory(faxId, faxInfo.getStatus());
            }
            StringBuilder msg = new StringBuilder();
            String iconTag;
            // Status 0 yields an empty body from getFaxSendStateString; status 5 yields the busy
            // text followed by "(005)".
            if(faxInfo.getStatus() == 0) {
                msg.append(Resources.getString("plugin.mailbox.SEND_OK"));
                iconTag = "gui.style.FAXMAIL_SEND_ICON";
            }
            else {
                msg.append(Resources.getString("plugin.mailbox.SEND_NG"));
                iconTag = "gui.style.FAXMAIL_FAILED_ICON";
            }
            // Unlike the receive thread, this path does not wait for the systray service; without
            // it no popup is shown.
            SystrayService systray = getSystray();
            if(systray != null) {
                PopupMessage popupMessage = new PopupMessage(msg.toString(),
                        getFaxSendStateString(faxInfo.getStatus()),
                        getResources().getGuiStyleImageInBytes(iconTag));
                systray.showPopupMessage(popupMessage);
            }
        }
    }
             
    /**
     * Joins the values of every P-X-FaxInfo header with single spaces, keeping from each element's
     * toString only the text after its first ": "; elements without ": " add nothing.
     */
    private FaxInfo getFaxInfo(CallPeer peer) {
        ListIterator headerIt = peer.getHeaders("P-X-FaxInfo");
        StringBuilder headerBuf = new StringBuilder();
        if (headerIt != null) {
            String keyword = ": ";
            while (headerIt.hasNext()) {
                if (headerBuf.length() > 0) {
                    headerBuf.append(" ");
                }
                String val = headerIt.next().toString();
                if (val.contains(keyword)) {
                    headerBuf.append(val.substring(val.indexOf(keyword)
                            + keyword.length()));
                }
            }
        }
        String faxInfoStr = headerBuf.toString();
        // Without DOTALL the dot matches no line break, so only a string with one trailing LF or
        // CRLF and no inner break matches; "0312345,1,0,ab12\r\n" becomes "0312345,1,0,ab12".
        Matcher m = Pattern.compile("^(.*)\r?\n$").matcher(faxInfoStr);
        if(m.matches()) {
            faxInfoStr = m.group(1);
        }
        // faxInfoStr is never null here; an empty string returns null so the caller ignores calls
        // without the header.
        if (faxInfoStr != null && faxInfoStr.length() > 0) {
            return new FaxInfo(faxInfoStr);
        }
        return null;
    }
    
    public void serviceChanged(ServiceEvent serviceEvent) {
        // Events whose registering bundle is stopping are ignored.
        if (serviceEvent.getServiceReference().getBundle().getState() == Bundle.STOPPING) {
            return;
        }

        // The service is fetched and released at once; the object is only checked for its type and
        // asked for its telephony operation set.
        Object sService
                = bundleContext.getService(serviceEvent.getServiceReference());
        bundleContext.ungetService(serviceEvent.getServiceReference());
         // we don't care if the source service is not a protocol provider
        if (!(sService instanceof ProtocolProviderService))
            return;

        ProtocolProviderService protocolProvider
                = (ProtocolProviderService) sService;

        /**
         * we need to register a call listener for the new provider
         */
        OperationSetBasicTelephony telephony
                = protocolProvider
                    .getOperationSet(OperationSetBasicTelephony.class);
        if (telephony == null)
            return;

        // REGISTERED adds this as a call listener and UNREGISTERING removes it; MODIFIED and other
        // event types change nothing.
        if(serviceEvent.getType() == ServiceEvent.REGISTERED) {
            telephony.addCallListener(this);
        } else if(serviceEvent.getType() == ServiceEvent.UNREGISTERING) {
            telephony.removeCallListener(this);
        }
    }

    /**
     * Holds only the latest dialog from popupRecvMsg; each call replaces the reference with a new
     * dialog.
     */
    private MsgDialog mMessageDialog = null;

    /**
     * Builds the body as the message plus a line break, then the time in brackets, e.g. "RECV
     * text\n[2024/01/31 09:05]" in the yyyy/MM/dd HH:mm pattern; a null message leaves only the
     * time line.
     */
    private void popupRecvMsg(String ttlTag, String msg, String iconTag) {

        String title = Resources.getString(ttlTag);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm");
        StringBuilder message = new StringBuilder();
        if (msg != null) {
            message.append(msg + "\n");
        }
        message.append("[" + sdf.format(new Date()) + "]");

        // Uses the style icon scaled to 45 by 45 pixels when its bytes exist, otherwise the large
        // application icon from its URL.
        byte[] imageBytes = getResources().getGuiStyleImageInBytes(iconTag);
        ImageIcon icon = (imageBytes != null)
                ? ImageUtils.getScaledRoundedIcon(imageBytes, 45, 45)
                : new ImageIcon(getResources().getGuiStyleImageURL("gui.style.APP_ICON_LARGE"));
        mMessageDialog = new MsgDialog(title, message.toString(), icon);
        mMessageDialog.setVisible(true);

        // place the dialog at the bottom right corner of the screen
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The dialog size is known from pack in its constructor; on a 1920 by 1080 screen a 250 by
        // 100 dialog lands at x 1670, y 1080 minus 134, which is 946, leaving 34 pixels below it.
        mMessageDialog.setLocation(screenSize.width - mMessageDialog.getWidth(),
                screenSize.height - (mMessageDialog.getHeight() + 34));
    }
    
    /**
     * Returns the <tt>BundleContext</tt> service is registered in
     * @return the <tt>BundleContext</tt> service is registered in
     */
    static BundleContext getBundleContext()
    {
        return bundleContext;
    }

    /**
     * Called to give this service a chance to clean up resources as the
     * bundle it is a part of is being stopped.
     *
     * @param bundleContext BundleContext
     * @throws Exception if anything goes wrong
     */
    public void stop(BundleContext bundleContext)
        throws Exception
    {
        // The call listeners added in serviceChanged would otherwise outlive this activator.
        ServiceReference[] providerRefs = bundleContext.getServiceReferences(
                ProtocolProviderService.class.getName(), null);
        // getServiceReferences returns null when no provider is registered, so the listener
        // removal is skipped then.
        if (providerRefs != null) {
            for (ServiceReference ref : providerRefs) {
                ProtocolProviderService pps = (ProtocolProviderService) bundleContext.getService(ref);
                OperationSetBasicTelephony telephony = (pps == null) ? null
                        : pps.getOperationSet(OperationSetBasicTelephony.class);
                if (telephony != null) {
                    telephony.removeCallListener(this);
                }
            }
        }
        // The overridden interrupt cancels the POP3 session and blocks here until it reports
        // finished, so stop can wait on a running receive.
        if(recvFaxThread != null && recvFaxThread.isAlive()) {
            recvFaxThread.interrupt();
        }
        Mailbox.closeWindow();
        MailHistoryDialog.closeWindow();
    }

    /**
     * Obtains {@link ConfigurationService} through OSGi bundle context.
     *
     * @return ConfigurationService instance obtained from the bundle context.
     */
    public static ConfigurationService getConfigurationService()
    {
        // Requires start to have stored the bundle context; returns null while no configuration
        // service is registered and tries again on the next call.
        if (configurationService == null)
        {
            ServiceReference confReference
                = MailboxActivator
                    .bundleContext
                        .getServiceReference(ConfigurationService.class.getName());

            if(confReference != null)
                configurationService
                    = (ConfigurationService) MailboxActivator
                            .bundleContext.getService(confReference);
        }
        return configurationService;
    }

    public static UIService getUIService()
    {
        if(uiService==null)
        {
            ServiceReference uiServiceReference = bundleContext
                .getServiceReference(UIService.class.getName());

            if(uiServiceReference != null)
                uiService = (UIService) bundleContext.getService(uiServiceReference);
        }

        return uiService;
    }

    /**
     * Obtains {@link HistoryService} through OSGi bundle context.
     *
     * @return HistoryService instance obtained from the bundle context.
     */
    public static HistoryService getHistoryService()
    {
        if(historyService == null)
        {
            ServiceReference serRef
                = bundleContext.getServiceReference(HistoryService.class.getName());

            if(serRef != null)
                historyService = (HistoryService) bundleContext.getService(serRef);
        }
        return historyService;
    }

    /**
     * Obtains {@link MetaContactListService} through OSGi bundle context.
     *
     * @return contactListService instance obtained from the bundle context.
     */
    public static MetaContactListService getContactListService()
    {
        if(contactListService == null)
        {
            // Looked up by this implementation class name instead of the MetaContactListService
            // interface name, so only a service registered under that name is found.
            ServiceReference serRef
                = bundleContext.getServiceReference(
                    "net.java.dalvinix.communicator.plugin.contacts.ContactListServiceImpl");

            if(serRef != null)
                contactListService
                    = (MetaContactListService) bundleContext.getService(serRef);
        }
        return contactListService;
    }

    /**
     * Not cached: each call looks the service up again and returns null when none is registered.
     */
    public static ShutdownService getShutdownService()
    {
        ServiceReference ref
            = bundleContext.getServiceReference(ShutdownService.class.getName());

        return
            (ref == null) ? null : (ShutdownService) bundleContext.getService(ref);
    }

    /**
     * Returns the mail plug-in component, creating it on first use.
     *
     * @return the mail plug-in component
     */
    public static MailPluginComponent getMailPluginService()
    {
        if(mailPluginService == null)
            mailPluginService = new MailPluginComponent(Container.CONTAINER_HELP_MENU);

        return mailPluginService;
    }

    /**
     * Returns the history plug-in component, creating it on first use.
     *
     * @return the history plug-in component
     */
    public static HistoryPluginComponent getHistoryPluginService()
    {
        if(historyPluginService == null)
            historyPluginService = new HistoryPluginComponent(Container.CONTAINER_HELP_MENU);

        return historyPluginService;
    }

    /**
     * Returns <tt>FileAccessService</tt> object for file access.
     *
     * @return <tt>FileAccessService</tt> object for file access
     */
    public static FileAccessService getFileAccessService()
    {
        if (fileAccessService == null)
        {
            // The only getter here that checks for a missing bundle context before use.
            if (bundleContext == null)
                return null;

            ServiceReference faReference
                = bundleContext.getServiceReference(
                    FileAccessService.class.getName());

            if (faReference != null)
            {
                fileAccessService =
                    (FileAccessService) bundleContext.getService(faReference);
            }
        }
        return fileAccessService;
    }

    public static ResourceManagementService getResources()
    {
        // Taken from Resources instead of the bundle context, and kept after the first call.
        if(resourceService == null)
            resourceService = Resources.getResources();
        return resourceService;
    }

    public static SystrayService getSystray()
    {
        // A found service is cached; while none is registered each call looks again, which the
        // popup thread in RecvFaxThread relies on when it polls.
        if(systrayService == null) {
            ServiceReference serviceReference =
                bundleContext.getServiceReference(SystrayService.class.getName());
            if (serviceReference != null) {
                systrayService =
                    (SystrayService) bundleContext.getService(serviceReference);
            }
        }
        return systrayService;
    }

    /**
     * Returns the extension number or user ID of the chosen SIP account, or null when lookup
     * fails, no SIP provider exists or every one is hidden.
     */
    public static String getExtNum() {
        ServiceReference[] serviceReferences = null;
        try {
            // Any exception from the lookup is swallowed and leaves the references null, which
            // returns null below.
            serviceReferences =
                bundleContext.getServiceReferences(
                        ProtocolProviderService.class.getName(),
                        "(PROTOCOL_NAME=SIP)");
        } catch (Exception ex) {}
        if (serviceReferences != null) {
            ProtocolProviderService protocolProvider = null;
            int count=0;
            // Hidden accounts are skipped; the first visible account is taken, a preferred one
            // replaces it and ends the scan. With A hidden, B plain and C preferred, B is taken at
            // count 0, then C replaces it and the loop breaks.
            for (ServiceReference serRef : serviceReferences) {
                ProtocolProviderService provider =
                    (ProtocolProviderService) bundleContext.getService(serRef);
                AccountID accountID = provider.getAccountID();
                if (accountID != null) {
                    boolean isHidden = accountID.getAccountProperty(
                            "IS_PROTOCOL_HIDDEN") != null;
                    boolean isPreferred =
                            accountID.getAccountPropertyBoolean(
                            "IS_PREFERRED", false);
                    if (!isHidden) {
                        if (count == 0 || isPreferred) {
                            protocolProvider = provider;
                        }
                        if (isPreferred)
                            break;
                        count++;
                    }
                }
            }
            if (protocolProvider != null) {
                AccountID accountID = protocolProvider.getAccountID();

                // A connected phone type of 1, also the default, makes the phone's registered
                // extension win when it is non-empty; otherwise the account's user ID is returned.
                boolean isChildOfPhone = getConfigurationService().getInt(
                        "plugin.generalconfig.CONNECTED_PHONE_TYPE", 1) == 1;

                if(isChildOfPhone) {
                    // get phone ext
                    String extNum = accountID
                        .getAccountPropertyString("PHONE_REGISTERED_EXTNUM");
                    if ((extNum != null) && (extNum.length() > 0))
                        return extNum;
                }
                return accountID.getUserID();
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Imitates pressing the matching plug-in menu items.
     * @param className the name tag of the menu item
     * @param container the container the menu items are registered in
     */
    public static void actionPluginMenu(String className, Container container) {

        // The action event has a null command and each listener runs directly on the calling
        // thread, not on the Swing event thread.
        List<JMenuItem> menuItems = getMenuItemList(className, container);
        if(menuItems == null) {
            return;
        }
        for(JMenuItem item: menuItems) {
            ActionEvent evt = new ActionEvent(item, ActionEvent.ACTION_PERFORMED, null);
            ActionListener[] lss = item.getActionListeners();
            for(ActionListener ls: lss) {
                ls.actionPerformed(evt);
            }
        }
    }

    /**
     * Forwards the given mouse event by its ID to every mouse listener of the matching items;
     * dragged, moved and other IDs are passed to no listener.
     */
    public static void clickPluginMenu(String titleId, MouseEvent evt, Container container) {

        List<JMenuItem> menuItems = getMenuItemList(titleId, container);
        if(menuItems == null) {
            return;
        }
        for(JMenuItem item: menuItems) {
            MouseListener[] lss = item.getMouseListeners();
            for(int index = 0; index < lss.length; index++) {
                switch (evt.getID()) {
                    case MouseEvent.MOUSE_ENTERED:
                        lss[index].mouseEntered(evt);
                        break;
                    case MouseEvent.MOUSE_EXITED:
                        lss[index].mouseExited(evt);
                        break;
                    case MouseEvent.MOUSE_PRESSED:
                        lss[index].mousePressed(evt);
                        break;
                    case MouseEvent.MOUSE_RELEASED:
                        lss[index].mouseReleased(evt);
                        break;
                    case MouseEvent.MOUSE_CLICKED:
                        lss[index].mouseClicked(evt);
                        break;
                    case MouseEvent.MOUSE_DRAGGED:
                    case MouseEvent.MOUSE_MOVED:
                    default:
                }
            }
        }
    }

    private static List<JMenuItem> getMenuItemList(String className, Container container) {

        // A null container gives a null filter, which matches every plug-in component, including
        // ones registered without a container ID.
        java.lang.String osgiFilter =
                (container == null)
                ? null
                : "(CONTAINER_ID=" +
                    container.getID() + ")";
        // A filter syntax error is swallowed and leaves the references null, so the method returns
        // null.
        ServiceReference[] serRefs = null;
        try {
            serRefs = bundleContext.getServiceReferences(
                            PluginComponent.class.getName(),
                            osgiFilter);
        } catch (InvalidSyntaxException e) {
        }
        // Returns null when no component service exists and an empty list when services exist but
        // none matches.
        if (serRefs != null) {
            List<JMenuItem> menuItems = new ArrayList<JMenuItem>();
            for (int i = 0; i < serRefs.length; i ++) {
                ServiceReference serRef = serRefs[i];
                PluginComponent plugin = (PluginComponent)
                        bundleContext.getService(serRef);

                // getComponent is called only on components whose name tag matches;
                // RecvFaxPluginComponent builds a fresh menu item on each call, and that item
                // carries its own listener, so triggering it still starts a receive.
                if (plugin.getNameTag().equals(className)) {
                    if (plugin.getComponent() instanceof JMenuItem) {
                        JMenuItem menuItem = (JMenuItem)plugin.getComponent();
                        menuItems.add(menuItem);
                    }
                }
                // Clearing the array slot only affects this local array.
                serRefs[i] = null;
            }
            return menuItems;
        }
        else {
            return null;
        }
    }

    /**
     * Map stores Code and String
     */
    private static final Map<Integer, String> SENDSTATE_CODE_STRING =
            new HashMap<Integer, String>();

    /**
     * Each text is resolved once when this runs, so the stored strings stay in the language active
     * at that time.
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
     * Status 0 gives an empty string; otherwise the text is followed by the code in three-digit
     * form, e.g. 5 gives the busy text with "(005)", 4 gives "unknown code(004)" and -3 gives
     * "unknown code(-03)".
     */
    private String getFaxSendStateString(int stat) {
        if(stat == 0) {
            return "";
        }
        String ret;
        if(SENDSTATE_CODE_STRING.containsKey(stat)) {
            ret = SENDSTATE_CODE_STRING.get(stat);
        }
        else
            ret = "unknown code";

        StringBuilder sb = new StringBuilder(ret);
        sb.append(String.format("(%03d)", stat));
        return sb.toString();
    }
    /**
     * Receiving counts as enabled only when fax support is on and both the POP server and the file
     * save directory are non-empty strings.
     */
    private boolean isEnabledRecvFax() {
        if(CompileUtils.isUseFax()) {
            String popServer = getConfigurationService().getString("plugin.mailbox.POP_SERVER");
            String saveDir = getConfigurationService().getString("plugin.mailbox.FILE_SAVE_DIR");
            if((popServer != null) && popServer.length() > 0) {
                if((saveDir != null) && saveDir.length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Chooses how a receive that finds no file is reported: NONE shows nothing, RECV_ZERO_FILE a
     * success popup with the zero-file text, and NEED_RETRY a failure dialog.
     */
    private enum NoFileReceivedMsg { NONE, RECV_ZERO_FILE, NEED_RETRY };

    /**
     * Waits, fetches mail over POP3 once, reports the result and may schedule the next receive;
     * its interrupt and isInterrupted are overridden to use a flag of its own.
     */
    private class RecvFaxThread extends Thread {
        private NoFileReceivedMsg noFileMsg = NoFileReceivedMsg.NONE;
        /**
         * Added to popups only when it is longer than one character, so the empty string from
         * manual and periodic receives adds nothing.
         */
        private final String callerNum;
        private final int waitSec;
        /**
         * Set by receiveFax so that interrupt can cancel the running session; it stays null until
         * the receive begins.
         */
        private MailPop3 pop3 = null;

        public RecvFaxThread(String callerNum, int waitSeconds) {
            this.callerNum = callerNum;
            this.waitSec = waitSeconds;
        }

        /**
         * Returns this thread so the call can be chained; receiveFaxAsync calls it before start.
         */
        public Thread setNoRecvMsg(NoFileReceivedMsg noMsgType) {
            this.noFileMsg = noMsgType;
            return this;
        }

        @Override
        public void run() {
            // waitSec times 1000 is int arithmetic; above 2147483 seconds it turns negative, sleep
            // throws, the exception is logged and the receive starts without waiting.
            if(waitSec > 0) {
                try {
                    logger.info("waiting " + waitSec + " seconds until to start receiving FAX...");
                    sleep(waitSec * 1000);
                } catch (Exception ex) {
                    MailboxActivator.logger.error("recvFax Thread[ID:" + this.getId() + "] catch exception: " + ex);
                }
            }
            // Checks the flag set by the overridden interrupt, so a receive cancelled during the
            // wait does no POP3 work.
            if(this.isInterrupted()) {
                return;
            }
            final CmdResult result = receiveFax();

            if(!this.isInterrupted()) {
                // A success with text shows a systray popup; a failure, or an empty result in
                // NEED_RETRY mode, shows a dialog instead, with RECV_NG_TEXT when there is no
                // message; a NONE-mode empty result shows nothing.
                if(result.isSuccess() && result.getMsg() != null) {
                    Thread t = new Thread() {
                        final String msg = result.getMsg();
                        @Override
                        public void run() {
                            StringBuilder buf = new StringBuilder();
                            if((callerNum != null) && (callerNum.length() > 1)) {
                                buf.append("(From) ").append(callerNum).append("\n");
                            }
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm");
                            buf.append("[").append(sdf.format(new Date())).append("]");

                            SystrayService systray = MailboxActivator.getSystray();
                            // Polls every 2 seconds until a systray service appears, so the popup
                            // is delayed, not lost, when the systray is not yet registered.
                            while(systray == null) {
                                try {
                                    sleep(2 * 1000);
                                } catch (Exception e) {};
                                systray = MailboxActivator.getSystray();
                            }
                            if(systray != null) {
                                PopupMessage popupMessage = new PopupMessage(msg, buf.toString(),
                                        MailboxActivator.getResources().getGuiStyleImageInBytes("gui.style.FAXMAIL_RECV_ICON"));
                                    // 10 is passed through to the systray as given.
                                    systray.showPopupMessage(popupMessage, 10);
                            }
                        }
                    };
                    t.start();
                }
                else if(!result.isSuccess() ||
                        ((result.getRecvCount() == 0) && (noFileMsg == NoFileReceivedMsg.NEED_RETRY))) {
                    String msg = result.getMsg() != null ? result.getMsg() :
                        Resources.getString("plugin.mailbox.RECV_NG_TEXT");

                    if((callerNum != null) && (callerNum.length() > 1)) {
                        msg = msg + "\n[" + callerNum + "]";
                    }
                    popupRecvMsg("plugin.mailbox.RECV_NG", msg,
                            "gui.style.FAXMAIL_FAILED_ICON");
                }
                // Only a run that was not interrupted gets here, so a cancelled run never
                // schedules another receive.
                ConfigurationService config = MailboxActivator.getConfigurationService();
                boolean isLoop = config.getBoolean("plugin.mailbox.AUTO_RECEIVE", false);
                int loopInterval = config.getInt("plugin.mailbox.AUTO_RECEIVE_INTERVAL", 0);
                if(logger.isInfoEnabled()) {
                    logger.info(".... recvFax loop?: " + isLoop + ", interval=" + loopInterval + "(sec.)");
                }
                // The interval is in minutes: 15 gives a 900-second wait; the next receive has no
                // caller number and NONE mode. receiveFaxAsync first interrupts the tracked
                // thread, which is this one while it is still running.
                if(isLoop && (loopInterval > 0)) {
                    receiveFaxAsync("", loopInterval * 60, null);
                }
                else {
                    // Clears the tracked field only when it still points at this thread, so a
                    // newer receive started meanwhile stays tracked.
                    if(this.equals(recvFaxThread)) {
                        recvFaxThread = null;
                    }
                }
            }
        }

        private boolean mIsInterrupted = false;

        /**
         * Sets the thread's interrupt status and this class's own flag, then cancels a started
         * POP3 session.
         */
        @Override
        public void interrupt() {
            super.interrupt();
            mIsInterrupted = true;
            if(pop3 != null) {
                pop3.cancel();
                // sleep here is the static Thread.sleep, so it is the calling thread that waits,
                // one second at a time, until the session reports finished.
                while(pop3 != null && !pop3.isFinished()) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException ex) {};
                }
            }
        }

        /**
         * Reports only the flag set by the overridden interrupt, not the thread's interrupt
         * status.
         */
        @Override
        public boolean isInterrupted() {
            return mIsInterrupted;
        }

        /**
         * Result count is the retract count on success and -1 otherwise; the message is the
         * localized text for the chosen tag with the return code as argument, or null when no tag
         * was set.
         */
        private CmdResult receiveFax() {
            pop3 = new MailPop3();
            boolean isSuccess = false;
            String tag = null;
            int retCode = 0;
            // An invalid configuration returns -1 with INVALID_RECVER_CONFIG and never connects.
            if(!pop3.isConfigValid()) {
                tag = "plugin.mailbox.INVALID_RECVER_CONFIG";
            }
            else {
                // A non-zero connect code yields CONN_FAILED with that code as the message
                // argument.
                retCode = pop3.connectServer();
                if(retCode != 0) {
                    tag = "plugin.mailbox.CONN_FAILED";
                }
                else {
                    try {
                        // A return of 3 gives CmdResult(3, RECV_OK text with "3"); 0 gives a count
                        // of 0 with a message only in RECV_ZERO_FILE mode; -22 and other negatives
                        // give -1 with their failure texts.
                        retCode = pop3.retract();
                        if(retCode >= 0) {
                            isSuccess = true;
                        }
                        if(retCode > 0) {
                            tag = "plugin.mailbox.RECV_OK";
                        }
                        else if(retCode == 0) {
                            if(noFileMsg == NoFileReceivedMsg.RECV_ZERO_FILE) {
                                tag = "plugin.mailbox.RECV_OK_ZERO";
                            }
                        }
                        else if(retCode < 0) {
                            if(retCode == -22) {
                                tag = "plugin.mailbox.RECV_NG_FAILED_TO_SAVE";
                            }
                            else {
                                tag = "plugin.mailbox.RECV_NG_TEXT";
                            }
                        }
                    } catch(ProtocolException ex) {
                        // retCode keeps the connect value 0 here and isSuccess stays false, so the
                        // result is -1 with RECV_NG_TEXT formatted with "0".
                        MailboxActivator.logger.error("MailboxActivator.receiveFax(): " + ex);
                        tag = "plugin.mailbox.RECV_NG_TEXT";
                    } finally {
                        // The connection is closed after every retract attempt, even when it
                        // threw.
                        try {
                            if(pop3 != null) {
                                pop3.close();
                            }
                        } catch(ProtocolException ex2) {
                            MailboxActivator.logger.error("failed to close POP connection: " + ex2);
                        }
                    }
                }
                // Runs after any valid-configuration attempt, including a failed connect; when
                // both proxy and SSL are on, the SOCKS host and port system properties are removed
                // for the whole JVM.
                boolean isUseProxy = MailboxActivator.getConfigurationService().getBoolean("plugin.mailbox.USE_POP_PROXY", false);
                boolean isUseSSL = MailboxActivator.getConfigurationService().getBoolean("plugin.mailbox.POP_USE_SSL", false);

                if (isUseProxy && isUseSSL) {
                    System.clearProperty("socksProxyHost");
                    System.clearProperty("socksProxyPort");
                }
            }
            // Any failure maps to -1, so isSuccess on the result follows the same split as
            // isSuccess here.
            return new CmdResult(isSuccess? retCode : -1, tag == null? null :
                MailboxActivator.getResources().getI18NString(tag, new String[] {Integer.toString(retCode)}));
        }
    }

    /**
     * Holds a receive count and an optional localized message; a negative count means failure.
     */
    private class CmdResult {
        private final int recvCnt;
        private final String message;
        public CmdResult(int recvCount, String msg) {
            this.message = msg;
            this.recvCnt = recvCount;
        }

        public boolean isSuccess() {
            return (recvCnt >= 0);
        }

        public String getMsg() {
            return message;
        }

        public int getRecvCount() {
            return recvCnt;
        }
    }

    /**
     * Parses the comma-separated header value of fax number, direction, status and fax ID;
     * "0312345,1,17,ab12" gives number 0312345, outgoing, status 17 and ID ab12.
     */
    private class FaxInfo {
        private final String faxnum;
        private final int direction; // 0: incoming 1: outgoing
        private final int status;
        private final String faxId;

        public FaxInfo(String faxInfo) {
            // split drops trailing empty strings, so "0312345,1,," yields two fields and the
            // defaults below apply to status and ID.
            String[] info = faxInfo.split(",");
            faxnum = (info.length > 0) ? info[0] : "";
            // Only the exact text "1" means outgoing; any other or missing value reads as
            // incoming.
            direction = (info.length > 1 && info[1].equals("1")) ? 1 : 0;
            // A missing or non-numeric status reads as 0, the success code; a digit string beyond
            // int range passes the pattern and makes Integer.valueOf throw NumberFormatException.
            status = (info.length > 2 && info[2].matches("^\\-?\\d+$")) ? Integer.valueOf(info[2]) : 0;
            faxId = (info.length > 3) ? info[3] : "";
        }

        public String getFaxNum() {
            return faxnum;
        }

        public int getDirection() {
            return direction;
        }

        public int getStatus() {
            return status;
        }

        public String getFaxId() {
            return faxId;
        }
    }

    /**
     * Small undecorated corner dialog with an icon, a bold title, wrapping read-only text and,
     * when receiving is configured, a receive button.
     */
    private class MsgDialog extends JDialog {
        private JLabel msgIcon = new JLabel();
        private JLabel msgTitle = new JLabel();
        private JTextArea msgContent = new JTextArea();
        private JButton recvButton;

        /**
         * The fields are filled before the content pane is built, and pack sizes the always-on-top
         * dialog from its 250 by 100 preferred size.
         */
        public MsgDialog(String title, String content, ImageIcon icon) {
            msgTitle.setText(title);
            msgContent.setText(content);
            msgIcon.setIcon(icon);

            JPanel mainPanel = createContentPane();
            setContentPane(new PopupNotificationPanel(mainPanel,null));

            setUndecorated(true);
            setPreferredSize(new Dimension(250, 100));
            setAlwaysOnTop(true);
            pack();
        }

        private JPanel createContentPane() {
            JPanel mainPanel = new TransparentPanel(new BorderLayout(5, 0));
            mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            mainPanel.add(msgIcon, BorderLayout.WEST);

            JPanel bodyPanel = new TransparentPanel();
            bodyPanel.setLayout(new BoxLayout(bodyPanel, BoxLayout.Y_AXIS));
            bodyPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

            bodyPanel.add(msgTitle);
            bodyPanel.add(msgContent);

            mainPanel.add(bodyPanel, BorderLayout.CENTER);

            // The title height is measured with the font in place before it is switched to bold.
            int msgTitleHeight = msgTitle.getFontMetrics(msgTitle.getFont()).getHeight();
            msgTitle.setPreferredSize(new Dimension(200, msgTitleHeight));
            msgTitle.setFont(msgTitle.getFont().deriveFont(Font.BOLD));
            msgContent.setLineWrap(true);
            msgContent.setWrapStyleWord(true);
            msgContent.setOpaque(false);
            msgContent.setAlignmentX(Component.LEFT_ALIGNMENT);
            msgContent.setEditable(false);

            // The receive button appears only when the POP server and save directory are set; it
            // is a text button when the mini icon URL is missing.
            if(isEnabledRecvFax()) {
                URL imgUrl = MailboxActivator.getResources().getGuiStyleImageURL("gui.style.FAXMAIL_RECV_ICON_MINI");
                recvButton = (imgUrl == null) ? new JButton(Resources.getString("plugin.mailbox.MAIL_RECV"))
                    : new Mailbox.ImageButton(SIPCommFrame.get_imgdata(imgUrl), null);
                recvButton.setToolTipText(Resources.getString("plugin.mailbox.MAIL_RECV"));
                // The button hides and disposes its own dialog, then starts an immediate manual
                // receive in RECV_ZERO_FILE mode.
                recvButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        MsgDialog.this.setVisible(false);
                        MsgDialog.this.dispose();
                        receiveFaxAsync("", 0, NoFileReceivedMsg.RECV_ZERO_FILE);
                    }
                });
                mainPanel.add(recvButton, BorderLayout.EAST);
            }
            return mainPanel;
        }
    }
    /**
     * Synchronized on the activator, so two callers cannot both replace the tracked thread at
     * once; delay is in seconds and a null mode keeps NONE.
     */
    private synchronized void receiveFaxAsync(String callerNum, int delay, NoFileReceivedMsg noRcvMsg) {

        // The running receive is interrupted even when receiving is now disabled, so turning off
        // the configuration and triggering a receive stops the current one without starting
        // another.
        if(recvFaxThread != null && recvFaxThread.isAlive()) {
            recvFaxThread.interrupt();
        }
        if(!isEnabledRecvFax()) {
            return;
        }
        recvFaxThread = new RecvFaxThread(callerNum, delay);
        if(noRcvMsg != null) {
            recvFaxThread.setNoRecvMsg(noRcvMsg);
        }
        recvFaxThread.start();
    }

    // Plug-in component providing the menu item to receive faxes manually.
    private class RecvFaxPluginComponent
        extends AbstractPluginComponent
    {
        /**
         * The name tag getMenuItemList compares against; the display name is its localized text.
         */
        private final String tag = "plugin.mailbox.MAIL_RECV";
        public RecvFaxPluginComponent()
        {
            // No container is passed, which matches the null properties it is registered with in
            // start.
            super(null);
        }

        public String getNameTag() {
            return tag;
        }

        public String getName() {
            return MailboxActivator.getResources().getI18NString(getNameTag());
        }

        /**
         * Builds a new menu item, with a new listener, on every call.
         */
        public Object getComponent() {
            JMenuItem menuItem = new JMenuItem(getName());

            // Starts an immediate manual receive in RECV_ZERO_FILE mode when receiving is
            // configured; otherwise shows the invalid receiver configuration message through the
            // UI service's popup dialog, with 2 passed through as given.
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(isEnabledRecvFax()) {
                        receiveFaxAsync("", 0, NoFileReceivedMsg.RECV_ZERO_FILE);
                    }
                    else {
                        MailboxActivator.getUIService().getPopupDialog().showMessagePopupDialog(
                                Resources.getString("plugin.mailbox.INVALID_RECVER_CONFIG"), null, 2);
                    }
                }
            });
            return menuItem;
        }
    }
}
