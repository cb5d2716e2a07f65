/*
 * Routes notifications from the rest of the client to the namespace handlers held by the injected
 * connector. The data-less notify reaches only SETTINGS, CORE and BRANDING. The data-carrying
 * notify rejects null, then hands the action and payload to one private handle method per
 * namespace. Each handle method looks up its handler through mConnector, returns quietly if there
 * is none, and then switches on the action and casts the payload to the type that handler method
 * takes. The two relaunch methods bypass mConnector and go to the ElectronAPIConnector singleton,
 * while hasNoClient asks mConnector for the namespace's socket client.
 */
package net.java.dalvinix.communicator.plugin.wispa;

import com.corundumstudio.socketio.SocketIOClient;

import java.util.List;

import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.processing.ActiveCallsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.BrandingNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.ContactsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.CoreNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.EventsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.MeetingsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.MessagingNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.SettingsNamespaceHandler;
import net.java.dalvinix.communicator.service.commportal.ConnectionState;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPANotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Class for holding the notify actions that act upon the WISPA connector.
 */
public class WISPAServiceImpl implements WISPAService
{
    /**
     * Logger for WispaServiceImpl
     */
    private final static Logger sLog = Logger.getLogger(WISPAServiceImpl.class);

    /**
     * API connector to be used for the service.
     */
    private final AbstractAPIConnector mConnector;

    /**
     * Class constructor, takes the API connector to use.
     * @param connector the connector to use for the WISPAService instance
     */
    public WISPAServiceImpl(final AbstractAPIConnector connector)
    {
        // Every handler lookup and hasNoClient read this connector. It is final, so the handlers
        // seen are always those of the connector passed in here.
        mConnector = connector;
    }

    /**
     * Only SETTINGS, CORE and BRANDING accept a notification without data. Their handlers get
     * null, which selects the data-less branch: notifyUpdateSettings(), notifyAccountUpdated() or
     * notifyUpdateServiceProvider().
     */
    @Override
    public void notify(final WISPANamespace namespace, final WISPAAction action)
    {
        sLog.debug("Notifying WISPA: " + namespace + ", " + action);
        // Any other namespace lands in default because its actions need a payload. For example,
        // notify(EVENTS, MOTION) only logs an error and sends nothing.
        switch (namespace)
        {
            case SETTINGS:
                handleSettingsAction(action, null);
                break;
            case CORE:
                handleCoreAction(action, null);
                break;
            case BRANDING:
                handleBrandingAction(action, null);
                break;
            default:
                sLog.error("Invalid action name " + action + " for WISPA notify action without data");
        }
    }

    /**
     * Covers eight namespaces. Others that ElectronAPIConnector registers handlers for, such as
     * ANALYTICS, VOICEMAILS or USER, fall to the default branch and are only logged.
     */
    @Override
    public void notify(final WISPANamespace namespace,
                       final WISPAAction action,
                       final Object data)
    {
        // Built once so the null-data log and the bad-cast log use the same label.
        final String namespaceAction = namespace + ", " + action;
        // Null is rejected here, so the data-less handler branches are reached only through the
        // single-argument notify.
        if (data == null)
        {
            sLog.error("Data for action " + namespaceAction + " was null, ignoring");
            return;
        }

        // The handlers cast data to the type each action expects, and so does the CONTACTS case
        // below. A mismatched type throws ClassCastException, which is logged here instead of
        // reaching the caller.
        try
        {
            switch (namespace)
            {
                case SETTINGS:
                    handleSettingsAction(action, data);
                    break;
                case CORE:
                    handleCoreAction(action, data);
                    break;
                case BRANDING:
                    handleBrandingAction(action, data);
                    break;
                case ACTIVE_CALLS:
                    handleActiveCallsAction(action, data);
                    break;
                case CONTACTS:
                    // The cast is evaluated as an argument, before handleContactsAction looks up
                    // its handler. A non-MetaContact payload therefore throws, and is logged
                    // below, even when no contacts handler exists.
                    handleContactsAction(action, (MetaContact) data);
                    break;
                case MESSAGING:
                    handleMessagingAction(action, data);
                    break;
                case EVENTS:
                    handleEventsAction(action, data);
                    break;
                case MEETINGS:
                    handleMeetingsAction(action, data);
                    break;
                default:
                    // Also reached by namespaces that do have a handler in the connector but no
                    // route in this switch.
                    sLog.error("Namespace "  + namespace + " not available for notify action");
            }
        }
        catch (ClassCastException cce)
        {
            // The stack trace is logged and nothing is rethrown, so the caller gets no sign that
            // the notification was dropped.
            sLog.error("Invalid namespace/action/data combination: " + namespaceAction, cce);
        }
    }

    /**
     * Goes to the ElectronAPIConnector singleton, not to mConnector.
     */
    public void allowElectronRelaunch(boolean allowRelaunch)
    {
        // getOrCreateInstance builds the connector from the HOSTPORT system property on first use.
        // Calling this before the connector exists therefore creates it. The flag set here is what
        // checkAndRestartElectronUI reads.
        ElectronAPIConnector.getOrCreateInstance().allowElectronRelaunch(allowRelaunch);
    }

    public void checkAndRestartElectronUI()
    {
        // A launch happens only when relaunch is allowed and the last launched UI process is
        // absent or no longer alive. Otherwise the call just logs and returns.
        ElectronAPIConnector.getOrCreateInstance().checkAndRestartElectronUI();
    }

    @Override
    public boolean hasNoClient(WISPANamespace namespace)
    {
        // A missing client and a client whose channel is closed both count as having no client. So
        // true means no open socket for that namespace.
        SocketIOClient client = mConnector.getClient(namespace);
        return client == null || !client.isChannelOpen();
    }

    private void handleContactsAction(final WISPAAction action, MetaContact contact)
    {
        // The cast relies on the connector registering a ContactsNamespaceHandler under CONTACTS,
        // as ElectronAPIConnector.start does. The other handle methods rely on the same pairing
        // for their namespaces.
        final ContactsNamespaceHandler contactsHandler =
                (ContactsNamespaceHandler) mConnector.getHandler(WISPANamespace.CONTACTS);
        // With no handler for the namespace, the notification is dropped and only logged at debug
        // level. Every handler below follows this rule.
        if (contactsHandler == null)
        {
            sLog.debug("Handler null, not sending data for action " + action);
            return;
        }
        // All three actions pass the same MetaContact: DATA updates it, DELETED removes it, and
        // MOTION asks for it to be displayed.
        switch (action)
        {
            case DATA:
                contactsHandler.notifyUpdateContact(contact);
                break;
            case DELETED:
                contactsHandler.notifyDeleteContact(contact);
                break;
            case MOTION:
                contactsHandler.notifyDisplayContact(contact);
                break;
            default:
                sLog.error("Action " + action + " not recognised as contact action");
        }
    }

    private void handleMessagingAction(final WISPAAction action, Object data)
    {
        sLog.debug("Handling a messaging WISPA action");
        final MessagingNamespaceHandler messagingHandler
                = (MessagingNamespaceHandler) mConnector.getHandler(WISPANamespace.MESSAGING);
        if (messagingHandler == null)
        {
            sLog.debug("Handler null, not sending data for action " + action);
            return;
        }
        switch (action)
        {
            case DATA:
                // The payload is passed on uncast, so DATA can never raise the ClassCastException
                // caught in notify.
                messagingHandler.notifyUpdateChat(data);
                break;
            case MOTION:
                // MOTION needs a ChatRoom, DATA passes data on untyped, and DATA_LIST ignores
                // data.
                messagingHandler.notifyDisplayGroupChat((ChatRoom) data);
                break;
            // The payload, although it was required to be non-null by notify, is not used for the
            // chat list.
            case DATA_LIST:
                messagingHandler.notifyChatList();
                break;
            default:
                sLog.error("Action " + action + " not recognised as messaging action");
        }
    }

    private void handleCoreAction(final WISPAAction action, Object data)
    {
        sLog.debug("Handling a core WISPA action");
        final CoreNamespaceHandler coreHandler =
                (CoreNamespaceHandler) mConnector.getHandler(WISPANamespace.CORE);
        if (coreHandler == null)
        {
            sLog.debug("Handler null, not sending data for action " + action);
            return;
        }
        switch (action)
        {
            // Null means an account update. A payload whose exact class is ConnectionState means a
            // connectivity change. Any other type, including a subclass, is ignored without a log.
            case DATA:
                if (data == null)
                {
                    coreHandler.notifyAccountUpdated();
                }
                else if (data.getClass() == ConnectionState.class)
                {
                    // The comparison is by exact class, not instanceof. A subclass instance of
                    // ConnectionState therefore skips both branches.
                    coreHandler.notifyConnectivityChanged((ConnectionState) data);
                }
                break;
            case MOTION:
                // From the single-argument notify, data is null here and the cast passes that null
                // on to the handler.
                coreHandler.notifyCoreMotion((WISPAMotion) data);
                break;
            case NOTION:
                // A payload that is not a WISPANotion throws here, and the exception is caught in
                // the data-carrying notify.
                coreHandler.notifyCoreNotion((WISPANotion) data);
                break;
            case UPDATE:
                // UPDATE hands the payload on uncast, so any type is accepted.
                coreHandler.notifyUpdateRemoteCalls(data);
                break;
            default:
                sLog.error("Action " + action + " not recognised as core action");
        }
    }

    private void handleSettingsAction(final WISPAAction action, Object data)
    {
        sLog.debug("Handling a Settings WISPA action");
        final SettingsNamespaceHandler settingsHandler =
                (SettingsNamespaceHandler) mConnector.getHandler(WISPANamespace.SETTINGS);
        if (settingsHandler == null)
        {
            sLog.debug("Handler null, not sending data for action " + action);
            return;
        }
        switch (action)
        {
            // UPDATE is the only settings action. notify(SETTINGS, UPDATE) ends in the no-argument
            // overload, and notify(SETTINGS, UPDATE, x) passes x on.
            case UPDATE:
                // Null selects the no-argument overload.
                if (data != null)
                {
                    settingsHandler.notifyUpdateSettings(data);
                }
                else
                {
                    settingsHandler.notifyUpdateSettings();
                }
                break;
            default:
                sLog.error("Action " + action + " not recognised as Settings action");
        }
    }

    private void handleActiveCallsAction(final WISPAAction action, final Object data)
    {
        sLog.debug("Handling an Active Calls WISPA action");
        final ActiveCallsNamespaceHandler activeCallsHandler =
                (ActiveCallsNamespaceHandler) mConnector.getHandler(WISPANamespace.ACTIVE_CALLS);
        if (activeCallsHandler == null)
        {
            sLog.debug("Handler null, not sending data for action " + action);
            return;
        }

        switch (action)
        {
            case MOTION:
                // MOTION needs a String and UPDATE needs a Call.
                activeCallsHandler.notifyActiveCallsMotion((String) data);
                break;
            case UPDATE:
                activeCallsHandler.notifyUpdateCall((Call) data);
                break;
            default:
                sLog.error("Action " + action + " not recognised as Active Calls action");
        }
    }

    private void handleMeetingsAction(final WISPAAction action, final Object data)
    {
        final MeetingsNamespaceHandler meetingsHandler =
                (MeetingsNamespaceHandler) mConnector.getHandler(WISPANamespace.MEETINGS);
        if (meetingsHandler == null)
        {
            sLog.debug("Handler null, not sending data for action " + action);
            return;
        }
        // MOTION is the only meetings action. Anything else, including DATA, is logged as
        // unrecognised and not sent.
        if (action == WISPAAction.MOTION)
        {
            // The payload must be a WISPAMotion, or the cast throws into notify's catch.
            meetingsHandler.notifyMeetingsMotion((WISPAMotion) data);
        }
        else
        {
            sLog.error("Action " + action + " not recognised as meetings action");
        }
    }

    private void handleEventsAction(final WISPAAction action, final Object data)
    {
        sLog.debug("Handling a Events WISPA action");
        final EventsNamespaceHandler eventsHandler =
                (EventsNamespaceHandler) mConnector.getHandler(WISPANamespace.EVENTS);
        if (eventsHandler == null)
        {
            sLog.debug("Handler null, not sending data for action " + action);
            return;
        }

        // Both events actions need a payload.
        if (data == null)
        {
            sLog.error("Events action " + action + " ignored as handled without data");
            return;
        }

        switch (action)
        {
            case MOTION:
                // MOTION takes a WISPAMotion and NOTION a WISPANotion. Swapping them throws
                // ClassCastException, which the data-carrying notify catches.
                eventsHandler.notifyEventsMotion((WISPAMotion) data);
                break;
            case NOTION:
                eventsHandler.notifyEventsNotion((WISPANotion) data);
                break;
            default:
                sLog.error("Action " + action + " not recognised as Events action");
        }
    }

    private void handleBrandingAction(final WISPAAction action, final Object data)
    {
        sLog.debug("Handling a Branding WISPA action");
        final BrandingNamespaceHandler brandingHandler =
                (BrandingNamespaceHandler) mConnector.getHandler(WISPANamespace.BRANDING);
        if (brandingHandler == null)
        {
            sLog.debug("Handler null, not sending data for action " + action);
            return;
        }
        switch (action)
        {
            case DATA:
                // Null, a Boolean (unboxed) or a List each pick an overload. Any other type is
                // ignored without a log.
                if (data == null)
                {
                    // Reached from the single-argument notify(BRANDING, DATA), where the payload
                    // is null.
                    brandingHandler.notifyUpdateServiceProvider();
                }
                else if (data instanceof Boolean)
                {
                    // The Boolean is unboxed to select the primitive overload. For example,
                    // Boolean.FALSE calls notifyUpdateServiceProvider(false).
                    brandingHandler.notifyUpdateServiceProvider((boolean) data);
                }
                else if (data instanceof List)
                {
                    // The List is passed raw, so its element type is not checked here.
                    brandingHandler.notifyUpdateServiceProvider((List) data);
                }
                break;
            default:
                // DATA is the only branding action. Any other action is logged as an error and
                // nothing is sent.
                sLog.error("Action " + action + " not recognised as Branding action");
        }
    }
}
