/*
 * Serves the contacts namespace of a socket.io link to a client. Incoming GET, LIST, UPDATE,
 * ACTION and DELETE events are acked at once, then parsed from protobuf bytes on worker threads.
 * Replies go out as DATA, DELETED, DATA_LIST or MOTION events built from MetaContact objects.
 * Contact-list changes reported by listeners arrive through notifyUpdateContact and
 * notifyDeleteContact and pass through the WISPATaskHandler backlog, so events caused by the
 * client's own requests run only after the contact service has settled. Each notification then
 * sends either one contact or a throttled full list, depending on how recently the client asked
 * for an update. Service references are static and are filled in by a registration callback.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Contacts;
import com.metaswitch.max.wispa.Messaging;
import com.metaswitch.max.wispa.Presence;
import com.metaswitch.max.wispa.Telephony;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.java.dalvinix.communicator.impl.gui.main.ServiceType;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatPanel;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatSession;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatTransport;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.listener.NotifyWhenAvailableListener;
import net.java.dalvinix.communicator.plugin.wispa.listener.WISPAContactListListener;
import net.java.dalvinix.communicator.plugin.wispa.util.PresenceConverter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.NotifyWhenAvailableService;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.GenericSourceContact;
import net.java.dalvinix.communicator.service.gui.Chat;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetTypingNotifications;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Base64;
import net.java.dalvinix.communicator.util.ContactLogger;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.util.Hasher;
import org.jitsi.util.StringUtils;

/**
 * Keeps per-instance throttling state for full-list sends, guarded by the static
 * mSendContactListLock, and shares its static service references and timing settings with every
 * other instance.
 */
public class ContactsNamespaceHandler
        extends NamespaceHandler
{
    private static final Logger sLog = Logger.getLogger(ContactsNamespaceHandler.class);

    private static final ContactLogger sContactLog = ContactLogger.getLogger();

    private static final WISPANamespace NAMESPACE = WISPANamespace.CONTACTS;

    /**
     * Static service references, written by the constructor and by the registration callback of
     * whichever handler set them last; they are null until then, which canRunActions and getNwa
     * test for.
     */
    private static WISPAService sWISPAService;
    private static MetaContactListService sMetaContactListService;
    private static NotifyWhenAvailableService sNwaService;
    private static PhoneNumberUtilsService sPhoneNumberUtilsService;
    private static AnalyticsService sAnalyticsService;
    private static UIService sUIService;
    private static ConfigurationService sConfigService;

    /**
     * Minimum spacing in ms between full contact-list sends. It defaults to 5000 and is replaced
     * by the CONTACT_LIST_SEND_DELAY_MS config value once services register; being static, all
     * handlers share it.
     */
    private static long mContactListSendDelayMs = 5000;
    /**
     * How long in ms after a client update request a listener notification still sends a single
     * contact instead of the full list. It defaults to 500 and can be set with
     * CONTACT_DATA_WINDOW_MS.
     */
    private static long mContactDataWindowMs = 500;

    /**
     * Set when a full-list send is scheduled and cleared when sendContactListNow finishes or
     * fails; while it is set, scheduleSendContactList returns without scheduling, so this instance
     * queues one list send at a time.
     */
    private boolean mSendContactListPending = false;
    /**
     * Wall-clock time of the last full-list send. It is 0 before any send, so the first request
     * sees a very large gap and sends immediately.
     */
    private volatile long mLastContactListSendTime = 0;
    /**
     * Guards the pending flag, the last send time and the last update request time; it is static,
     * so every instance locks the same object.
     */
    private static final Object mSendContactListLock = new Object();
    /**
     * Stamped by handleUpdate. Starting at 0 means that, until the first update request, every
     * notification falls outside the data window and leads to a list send.
     */
    private long mLastContactUpdateRequestTime = 0;
    /**
     * True only while sendContactListNow builds the list; the notify threads read it solely to log
     * a warning.
     */
    private volatile boolean mProcessingContactList = false;


    public ContactsNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector);
        // Fetched right away because the listeners created in the callback below are given this
        // reference.
        sWISPAService = WISPAActivator.getWISPAService();

        // Runs once every service in the array below is registered; only then are the other static
        // references filled in and the listeners attached.
        ServiceUtils.MultiServiceCallback servicesRegisteredCallback =
                new ServiceUtils.MultiServiceCallback()
        {
            @Override
            public void onServicesRegistered()
            {
                sLog.info("Got all services");

                sMetaContactListService = WISPAActivator.getMetaContactListService();
                sNwaService = WISPAActivator.getNotifyWhenAvailableService();
                sPhoneNumberUtilsService = WISPAActivator.getPhoneNumberUtilsService();
                sAnalyticsService = WISPAActivator.getAnalyticsService();
                sUIService = WISPAActivator.getUIService();

                // Listeners are attached only after the services exist, and each one is handed the
                // WISPA service to report changes through.
                sMetaContactListService.addMetaContactListListener(
                        new WISPAContactListListener(sWISPAService));
                sNwaService.addWatchingStateListener(
                        new NotifyWhenAvailableListener(sWISPAService));
                sConfigService = WISPAActivator.getConfigurationService();
                // The current field value is passed as the fallback, so a missing key keeps the
                // default of 5000 ms (and 500 ms for the window below).
                mContactListSendDelayMs = sConfigService.global().getLong(
                        "net.java.dalvinix.communicator.plugin.wispa.CONTACT_LIST_SEND_DELAY_MS",
                        mContactListSendDelayMs);
                mContactDataWindowMs = sConfigService.global().getLong(
                        "net.java.dalvinix.communicator.plugin.wispa.CONTACT_DATA_WINDOW_MS",
                        mContactDataWindowMs);

                // Called last, after every field that canRunActions checks has been set.
                processQueuedActions();
            }
        };

        // Waits for these five service types in the bundle context before the callback above runs.
        ServiceUtils.getServices(
                WISPAActivator.getBundleContext(),
                new Class[]{
                        MetaContactListService.class,
                        NotifyWhenAvailableService.class,
                        PhoneNumberUtilsService.class,
                        UIService.class,
                        ConfigurationService.class,
                },
                servicesRegisteredCallback);
    }

    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    @Override
    public void addWispaEventListeners()
    {
        // Superclass listeners are registered first; each of the five contacts actions then maps
        // to its own handler method.
        super.addWispaEventListeners();

        mConnector.addEventListener(NAMESPACE, WISPAAction.GET, this::handleGet);
        mConnector.addEventListener(NAMESPACE, WISPAAction.LIST, this::handleList);
        mConnector.addEventListener(NAMESPACE, WISPAAction.UPDATE, this::handleUpdate);
        mConnector.addEventListener(NAMESPACE, WISPAAction.ACTION, this::handleAction);
        mConnector.addEventListener(NAMESPACE, WISPAAction.DELETE, this::handleDelete);
        sLog.debug("Event listeners added");
    }

    @Override
    public void removeListeners()
    {
        super.removeListeners();
        // Removes the same five actions that addWispaEventListeners added, so none of these
        // handlers fires after teardown.
        mConnector.removeEventListener(NAMESPACE, WISPAAction.GET);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.LIST);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.UPDATE);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.ACTION);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.DELETE);
        sLog.debug("Event listeners removed");
    }

    @Override
    protected boolean canRunActions()
    {
        // Only these four references are checked; sConfigService and sAnalyticsService are also
        // set in the callback but play no part in this test.
        return sMetaContactListService != null &&
                sNwaService != null &&
                sPhoneNumberUtilsService != null &&
                sUIService != null;
    }

    /**
     * Answers a LIST request by acking at once and leaving the timing to scheduleSendContactList.
     * Repeated LIST requests inside the send delay therefore collapse into a single DATA_LIST
     * event.
     */
    public void handleList(
            SocketIOClient client,
            MultiTypeArgs args,
            AckRequest ackSender)
    {
        // In every handler, index 0 of args holds the protobuf payload bytes and index 1 a
        // correlator that appears only in log lines.
        sLog.wispa("Handle list contacts in message, correlator: " + args.get(1));
        ackSender.sendAckData();
        scheduleSendContactList();
    }

    /**
     * Answers a GET with DATA for the contact matched by UID or phone number, or with DELETED when
     * a given UID no longer matches any contact.
     */
    public void handleGet(
            SocketIOClient client,
            MultiTypeArgs args,
            AckRequest ackSender)
    {
        sLog.wispa("Handle get contact in message, correlator: " + args.get(1));
        // The ack goes out before any parsing, so the client is acked even when the payload later
        // turns out to be invalid.
        ackSender.sendAckData();

        // Parsing and lookup run on a WISPAProcessThread handed to ensureActionRuns, not on the
        // socket event thread.
        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            Contacts.Contact requestedContact;
            try
            {
                // A payload that is not a valid Contact message ends the task after logging, and
                // no reply event is sent.
                requestedContact =
                        Contacts.Contact.parseFrom((byte[]) args.get(0));
                sLog.wispa("Process get contact: "
                        + sanitiseWispaContactForLogging(requestedContact)
                        + " in message, correlator: " + args.get(1));
            }
            catch (InvalidProtocolBufferException e)
            {
                sLog.error("Error parsing contact data: " + e);
                return;
            }

            sendRequestedContact(requestedContact);
        });
        ensureActionRuns("handleGet", processThread);
    }

    /**
     * Removes the contact with the given UID from the contact list and tells the client it is
     * gone.
     */
    public void handleDelete(
            SocketIOClient client,
            MultiTypeArgs args,
            AckRequest ackSender)
    {
        sLog.wispa("Asked to handle delete in message, correlator: " + args.get(1));
        ackSender.sendAckData();

        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            Contacts.Contact requestedContact;
            try
            {
                requestedContact =
                        Contacts.Contact.parseFrom((byte[]) args.get(0));
            }
            catch (InvalidProtocolBufferException e)
            {
                sLog.error("Error parsing contact data: " + e);
                return;
            }
            String contactUid = requestedContact.getUid();
            sLog.wispa("Process delete contact with UID: " + contactUid +
                    " in message, correlator: " + args.get(1));

            MetaContact contact = sMetaContactListService.findMetaContactByMetaUID(
                    contactUid);
            if (contact != null)
            {
                // Opening a backlog entry before the removal makes the listener notifications
                // caused by it queue under this contact; contactProcessingComplete then releases
                // them once the service has finished.
                WISPATaskHandler.addContactToBacklogForProcessing(contact);
                sMetaContactListService.removeMetaContact(contact);
                WISPATaskHandler.contactProcessingComplete(contact);
            }
            // Sent whether or not the UID matched, so the client drops the contact in either case.
            sendContactDeleted(contactUid);
        });
        ensureActionRuns("handleDelete", processThread);
    }

    /**
     * Applies a client change to one contact's notify-when-available or favourite setting.
     */
    public void handleUpdate(
            SocketIOClient client,
            MultiTypeArgs args,
            AckRequest ackSender)
    {
        sLog.wispa("Asked to handle update in message, correlator: " + args.get(1));
        ackSender.sendAckData();

        // Request to update data associated with a contact, such as
        // "Notify when available" or "Is favourite".
        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            // Stamped first, even before parsing, so listener notifications caused by this update
            // fall inside the contact data window and send single contact data instead of the full
            // list. A request that then fails to parse still moves the stamp.
            setLastContactUpdateRequestTime();
            Contacts.Contact contact;
            try
            {
                contact = Contacts.Contact.parseFrom((byte[]) args.get(0));
                sLog.wispa("Process update contact for: " +
                        sanitiseWispaContactForLogging(contact) +
                        " in message, correlator: " + args.get(1));
            }
            catch (InvalidProtocolBufferException e)
            {
                sLog.error("Error parsing contact data: " + e);
                return;
            }
            String uid = contact.getUid();
            if (StringUtils.isNullOrEmpty(uid))
            {
                // TODO might make sense to ACK this type of exception
                // (instead of the handler function for onAnyInbound)
                sLog.error("Asked to update contact but UID is not provided");
                return;
            }
            MetaContact metaContact = sMetaContactListService.findMetaContactByMetaUID(
                    uid);
            if (metaContact == null)
            {
                // TODO might make sense to ACK this type of warning
                // (instead of the handler function for onAnyInbound)
                sLog.warn("Asked to update contact that doesn't exist anymore" +
                        " so notify client that contact has been deleted");
                sendContactDeleted(uid);
                return;
            }
            else
            {
                // Only one field is applied per request. Notify when available wins when both
                // fields are present, and a request with neither field changes nothing.
                if (contact.hasNotifyWhenAvailable())
                {
                    // Add the contact to, or remove them from, the notify
                    // when available list.
                    boolean notifyWhenAvailable = contact.getNotifyWhenAvailable();
                    updateNwa(metaContact, notifyWhenAvailable);
                }
                else if (contact.hasIsFavourite())
                {
                    boolean isFavourite = contact.getIsFavourite();
                    updateIsFavourite(metaContact, isFavourite);
                }
            }
        });
        ensureActionRuns("handleUpdate", processThread);
    }

    /**
     * Used to identify that Electron initiated this update instead of an
     * app event
     */
    void setLastContactUpdateRequestTime()
    {
        // Written under the same lock that maybeScheduleSendContactList holds while reading it.
        synchronized (mSendContactListLock)
        {
            mLastContactUpdateRequestTime = System.currentTimeMillis();
        }
    }

    /**
     * Handles one contacts action: opening the edit or add contact window, forwarding the user's
     * typing state, or launching CRM for a name and number. Only the first present action in the
     * order checked below is handled.
     */
    public void handleAction(
            SocketIOClient client,
            MultiTypeArgs args,
            AckRequest ackSender)
    {
        sLog.entry();
        sLog.wispa("Handle contacts action in message, correlator: " + args.get(1));
        ackSender.sendAckData();

        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.entry();
            Contacts.ContactsAction contactAction;
            try
            {
                contactAction = Contacts.ContactsAction.parseFrom(
                        (byte[]) args.get(0));
            }
            catch (InvalidProtocolBufferException e)
            {
                sLog.error("Error parsing contacts action data: " + e);
                // Exit is logged on this early return too, so entry and exit stay paired in the
                // log.
                sLog.exit();
                return;
            }

            sLog.wispa("Process contacts action in message, correlator: " +
                    args.get(1));
            // Editing an existing contact
            if (contactAction.hasViewEditContact() &&
                contactAction.getViewEditContact().hasContact())
            {
                sLog.info("Show the edit contact window");

                // If the UID matches no contact, null is passed to showEditUserWindow.
                String uidContact = contactAction.getViewEditContact().getContact().getUid();
                MetaContact contact = sMetaContactListService.findMetaContactByMetaUID(
                    uidContact);
                sUIService.showEditUserWindow(contact);
            }
            // Adding a new contact (possibly prepopulated from an existing one)
            else if (contactAction.hasViewAddContact())
            {
                sLog.info("Show the add contact window UI");
                computeAndShowAddContactWindow(
                        contactAction.getViewAddContact());
            }
            else if (contactAction.hasTypingIndicator())
            {
                sLog.info("Update user's typing state");

                Contacts.TypingIndicator typingIndicator =
                        contactAction.getTypingIndicator();
                boolean isTyping = typingIndicator.getIsTyping();
                String recipientUid = typingIndicator.getRecipientUid();

                // The typing state is dropped when the recipient UID matches no contact.
                MetaContact metaContact =
                        sMetaContactListService.findMetaContactByMetaUID(recipientUid);
                if (metaContact != null)
                {
                    sendTypingNotification(metaContact, isTyping
                            ? OperationSetTypingNotifications.TypingState.TYPING
                            : OperationSetTypingNotifications.TypingState.NOT_TYPING);
                }
            }
            else if (contactAction.hasViewCrmForContact())
            {
                sLog.info("Launch CRM for the given contact");

                Contacts.ContactCrmAction contactCrmAction =
                        contactAction.getViewCrmForContact();

                // The analytic is raised before the CRM launch, so it is recorded even if the
                // launch fails.
                ServiceType.CRM.raiseUserInteractionAnalytic();
                ServiceType.CRM.launchSelectedCrmService(contactCrmAction.getName(),
                        contactCrmAction.getNumber());
            }
            else
            {
                sLog.error("Unknown contacts action");
            }

            sLog.exit();
        });
        ensureActionRuns("processContactsAction", processThread);

        // This exit closes the outer entry; the task above logs its own entry and exit pair.
        sLog.exit();
    }

    /**
     * Builds a GenericSourceContact from the optional protobuf contact to prefill the add contact
     * window. Without a contact, sourceContact stays null and null is passed to showAddUserWindow.
     */
    private void computeAndShowAddContactWindow(
            Contacts.ManageWithOptionsAction addViewContactAction)
    {
        GenericSourceContact sourceContact = null;

        if (addViewContactAction.hasContact())
        {
            Contacts.Contact contact = addViewContactAction.getContact();

            // Phone numbers come first, then emails, then one IM detail, in that list order.
            List<ContactDetail> contactDetails = new LinkedList<>();
            // Incoming phone numbers get a sub-category by position, whatever their own type:
            // first Work, second Home, third Mobile, fourth and any later Other.
            ContactDetail.SubCategory[] phoneCategories = new ContactDetail.SubCategory[] {
                    ContactDetail.SubCategory.Work,
                    ContactDetail.SubCategory.Home,
                    ContactDetail.SubCategory.Mobile,
                    ContactDetail.SubCategory.Other
            };
            // Example: five incoming numbers get Work, Home, Mobile, Other and Other, because
            // Math.min(4, 3) caps the index at the last category.
            for (int i = 0; i < contact.getPhoneCount(); i++)
            {
                contactDetails.add(
                        new ContactDetail(
                                contact.getPhone(i).getValue(), ContactDetail.Category.Phone,
                                new ContactDetail.SubCategory[] {
                                        phoneCategories[Math.min(i, phoneCategories.length - 1)]
                                }));
            }

            // Emails are added in their incoming order, with no sub-category.
            for (Contacts.EmailAddress email : contact.getEmailList())
            {
                // TODO Should we skip empty emails?
                contactDetails.add(
                        new ContactDetail(
                                email.getAddress(),
                                ContactDetail.Category.Email));
            }

            // Protobuf getters for message fields return a default instance rather than null, so
            // with no IM set the value is empty and an IM detail with an empty address is still
            // added.
            String imAddress = contact.getIm() != null ?
                    contact.getIm().getValue() : "";
            contactDetails.add(
                    new ContactDetail(
                            imAddress,
                            ContactDetail.Category.InstantMessaging));

            // The display name and extra details are filled in after construction, further down.
            sourceContact = new GenericSourceContact(null, "", contactDetails);

            // TODO Use address2 too?
            Contacts.Identity identity = contact.getIdentity();
            // Only the first line of the first postal address becomes the location; with no postal
            // address it is an empty string.
            String location = contact.getPostalCount() > 0 ?
                    contact.getPostal(0).getLine(0) : "";

            // As with getIm, getIdentity returns a default instance when unset, so this block runs
            // with empty strings for any missing name fields.
            if (identity != null)
            {
                HashMap<String, String> extraDetails = new HashMap<String, String>();
                extraDetails.put("title", identity.getJobTitle());
                extraDetails.put("firstName", identity.getFirstName());
                extraDetails.put("lastName", identity.getLastName());
                extraDetails.put("organization", identity.getOrganisation());
                extraDetails.put("location", location);
                extraDetails.put("nickname", identity.getNickname());

                sourceContact.setData(
                        "ExtraDetails",
                        extraDetails);

                // Example: first name "A" and last name "B" give "A B"; an empty name still
                // contributes its side of the space.
                sourceContact.setDisplayName(
                        identity.getFirstName() + " " + identity.getLastName());
            }
        }

        sUIService.showAddUserWindow(sourceContact);
    }

    /**
     * Starts or stops watching the contact's IM presence according to the client's toggle.
     */
    private void updateNwa(MetaContact metaContact, boolean notifyWhenAvailable)
    {
        // Notify when available works on the IM contact; without one nothing is changed, and the
        // current data is resent so the client receives the unchanged state.
        Contact imContact = metaContact.getIMContact();
        if (imContact == null)
        {
            // Contact in the contact list without an IM address.
            sLog.warn("Trying to set notify when available for a non-IM contact, so just send contact data to the client.");
            sendContactData(metaContact);
        }
        else if (notifyWhenAvailable)
        {
            sLog.info("Set notify when available ON for contact: " + imContact);
            // The backlog entry wraps the watching change, so the listener events it triggers run
            // only after processing completes.
            WISPATaskHandler.addContactToBacklogForProcessing(metaContact);
            sNwaService.startWatchingContact(imContact);
            WISPATaskHandler.contactProcessingComplete(metaContact);
        }
        else
        {
            sLog.info("Set notify when available OFF for contact: " + imContact);
            WISPATaskHandler.addContactToBacklogForProcessing(metaContact);
            sNwaService.stopWatchingContact(imContact);
            WISPATaskHandler.contactProcessingComplete(metaContact);
        }
    }

    /**
     * Records the favourite flag and its change time as contact details and reports the change to
     * analytics.
     */
    private void updateIsFavourite(MetaContact metaContact, boolean isFavourite)
    {
        sLog.info("Set favourite to " + isFavourite + " for contact: " + metaContact);

        if(isFavourite) {
            sAnalyticsService.onEvent(AnalyticsEventType.FAVORITES_ADD);
        } else {
            sAnalyticsService.onEvent(AnalyticsEventType.FAVORITES_REMOVE);
        }

        WISPATaskHandler.addContactToBacklogForProcessing(metaContact);
        // Both details are written inside the backlog window, so the listener events they cause
        // queue under this contact.
        metaContact.setDetail(
                "contact_is_favorite",
                String.valueOf(isFavourite));
        // The timestamp is written for both values, so it marks the last change either way.
        metaContact.setDetail(
                "contact_fav_time",
                String.valueOf(System.currentTimeMillis()));
        // We don't send back an update here, the event we send from the
        // listener is enough.
        WISPATaskHandler.contactProcessingComplete(metaContact);
    }

    // Incorporates pipeline logic that allows us to determine whether we
    // should be sending the full list or individual contact data
    public void notifyUpdateContact(MetaContact metaContact)
    {
        // The send decision is deferred: the backlog either holds it until a client-triggered
        // change settles or batches it with other outside events for 500 ms.
        WISPATaskHandler.addToWispaProcessBacklog(() -> notifyUpdateContactImpl(metaContact),
                metaContact);
    }

    /**
     * Runs from the backlog. It sends one contact's DATA only when the client asked for an update
     * within the data window; otherwise it falls back to a throttled full-list send.
     */
    private void notifyUpdateContactImpl(MetaContact metaContact)
    {
        if (maybeScheduleSendContactList())
        {
            return;
        }

        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.debug("Notify of a contact update");

            // A list build in progress at this point only produces a log line; the single contact
            // is still sent.
            if (mProcessingContactList)
            {
                sLog.error("Sending notify while processing contact list - possible race condition");
            }
            sendContactData(metaContact);
        });
        sThreadingService.submit("notifyUpdateContact", processThread);
    }

    public void notifyDeleteContact(MetaContact metaContact)
    {
        WISPATaskHandler.addToWispaProcessBacklog(() -> notifyDeleteContactImpl(metaContact),
                metaContact);
    }

    /**
     * Makes the same choice as notifyUpdateContactImpl, but ends in a DELETED event carrying the
     * contact's UID when single-contact mode applies.
     */
    private void notifyDeleteContactImpl(MetaContact metaContact)
    {
        if (maybeScheduleSendContactList())
        {
            return;
        }

        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.debug("Notify that a contact has been deleted");

            if (mProcessingContactList)
            {
                sLog.error("Sending notify while processing contact list - possible race condition");
            }
            sendContactDeleted(metaContact.getMetaUID());
        });
        sThreadingService.submit("notifyDeleteContact", processThread);
    }

    /**
     * Asks the client to display one contact; unlike the other notifications it does not pass
     * through the backlog.
     */
    public void notifyDisplayContact(MetaContact metaContact)
    {
        sLog.entry();
        sLog.wispa("Handling contacts motion.");
        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.entry();
            sLog.wispa("Send contact: " + metaContact);
            // Contact data goes out before the MOTION event, so the client already holds the
            // contact that the motion names by UID.
            sendContactData(metaContact);
            sLog.wispa("Display contact: " + metaContact);
            Contacts.ContactsMotion contactsMotion =
                    Contacts.ContactsMotion.newBuilder()
                            .setDisplayContact(Contacts.DisplayContactMotion.newBuilder()
                                    .setUid(metaContact.getMetaUID())
                                    .build())
                            .build();
            mConnector.sendEvent(
                    WISPANamespace.CONTACTS,
                    WISPAAction.MOTION,
                    contactsMotion);
            sLog.exit();
        });
        ensureActionRuns("processContactsMotion", processThread);
        sLog.exit();
    }

    /**
     * The UID takes priority. When both UID and phone are given, the phone is ignored after an
     * error log; when neither is given, nothing is sent.
     */
    private void sendRequestedContact(Contacts.Contact requestedContact)
    {
        String uid = requestedContact.getUid();
        boolean didFindUid = !StringUtils.isNullOrEmpty(uid);

        Telephony.PhoneNumber phoneNumber = getFirstPhoneNumber(requestedContact);
        boolean didFindPhoneNumber = phoneNumber != null;

        if (didFindUid)
        {
            if (didFindPhoneNumber)
            {
                sLog.error(
                        "More than one identifier provided, using UID");
            }
            sendContactFromUid(uid);
        }
        else if (didFindPhoneNumber)
        {
            sendContactFromPhoneNumber(phoneNumber);
        }
        else
        {
            sLog.error(
                    "Invalid identifier in GET message data." +
                            "Should be UID, or Phone ");
        }
    }

    /**
     * Protobuf repeated-field getters throw IndexOutOfBoundsException for an absent index, so an
     * empty phone list yields null here.
     */
    private Telephony.PhoneNumber getFirstPhoneNumber(Contacts.Contact contact)
    {
        try
        {
            return contact.getPhone(0);
        }
        catch (Exception e)
        {
            // No phone number provided
            return null;
        }
    }

    /**
     * A UID with no matching contact is answered with DELETED rather than silence.
     */
    private void sendContactFromUid(String uid)
    {
        MetaContact metaContact = sMetaContactListService.findMetaContactByMetaUID(uid);
        if (metaContact == null)
        {
            sLog.info("Missing contact " + uid);
            sendContactDeleted(uid);
        }
        else
        {
            sLog.debug("Found contact using uid " + uid);
            sendContactData(metaContact);
        }
    }

    /**
     * Sends one DATA event per matching contact, so a number shared by two contacts sends two
     * events. A null result and an empty list both send nothing, but only the null case is logged.
     */
    private void sendContactFromPhoneNumber(Telephony.PhoneNumber phoneNumber)
    {
        List<MetaContact> metaContacts = sMetaContactListService
                .findMetaContactByNumber(phoneNumber.getValue());
        if (metaContacts != null)
        {
            for (MetaContact metaContact : metaContacts)
            {
                sLog.debug("Found contact using phone number " +
                        Hasher.logHasher(phoneNumber.getValue()) + " - contact has UID: " +
                        metaContact.getMetaUID());
                sendContactData(metaContact);
            }
        }
        else
        {
            sLog.debug("No matching contact found.");
        }
    }

    private void sendContactData(MetaContact metaContact)
    {
        // Always includes the avatar.
        Contacts.Contact contact = createWISPAContact(metaContact, true);
        mConnector.sendEvent(NAMESPACE, WISPAAction.DATA, contact);
    }

    private void sendContactDeleted(String uid)
    {
        // Only the UID is filled in, which is all a DELETED event carries.
        Contacts.Contact deletedContact = createWISPAContactUidOnly(uid);
        mConnector.sendEvent(NAMESPACE, WISPAAction.DELETED, deletedContact);
    }

    /**
     * Builds and sends the full displayable contact list, then resets the throttling state.
     */
    private void sendContactListNow()
    {
        try
        {
            sLog.debug("About to get the full displayable contact list.");
            // Set only around the list build, and cleared before the lock is taken for sending.
            mProcessingContactList = true;
            List<MetaContact> metaContacts =
                    sMetaContactListService.getDisplayableContactList();
            Contacts.ContactList contactList =
                    createWISPAContactList(metaContacts);
            mProcessingContactList = false;
            sLog.debug("Finished getting the full displayable contact list.");
            // The send time and the pending flag change together under the lock, so a scheduler
            // sees either the old pair or the new one.
            synchronized (mSendContactListLock)
            {
                sLog.debug("Resetting send time and pending flag");
                // Stamped before sending, so the next throttle window counts from the start of
                // this send.
                mLastContactListSendTime = System.currentTimeMillis();
                mSendContactListPending = false;
                sLog.debug("About to send the full displayable contact list.");
                mConnector.sendEvent(NAMESPACE, WISPAAction.DATA_LIST, contactList);
                sLog.debug("Finished sending the full displayable contact list.");
            }
        } catch (Exception e)  {
            // On failure both flags are cleared before rethrowing, so a later LIST or notification
            // can schedule again instead of finding a stale pending flag.
            sLog.error("Hit an exception when trying to send contact list, resetting flags and re-throwing exception", e);
            mProcessingContactList = false;
            synchronized (mSendContactListLock)
            {
                mSendContactListPending = false;
            }
            throw e;
        }
    }

    /**
     * Maybe decide to send the contact list instead of a single contact.
     * A single contact is only sent if Electron requested a contact update
     * within the contact data window.
     *
     * @return true if we scheduled the contact list to be sent, otherwise false
     */
    private boolean maybeScheduleSendContactList()
    {
        // Example with the default 500 ms window: an update request 300 ms ago returns false and
        // one contact is sent; one 800 ms ago, or none since start, schedules the list and returns
        // true.
        synchronized (mSendContactListLock)
        {
            long msSinceLastSingleContactRequest = System.currentTimeMillis()
                    - mLastContactUpdateRequestTime;
            if (msSinceLastSingleContactRequest <= mContactDataWindowMs)
            {
                return false;
            }
        }

        // The lock is released by now; scheduleSendContactList takes it again itself.
        sLog.trace("Scheduling contact list send instead of contact data");

        // Schedule contact list
        scheduleSendContactList();

        return true;
    }

    /**
     * Throttles full-list sends so two sends by this instance are at least the configured delay
     * apart, and at most one is queued at a time.
     */
    private void scheduleSendContactList()
    {
        synchronized (mSendContactListLock)
        {
            long msSinceLastSend = System.currentTimeMillis() - mLastContactListSendTime;
            // While a send is pending, new requests are absorbed. Past twice the delay the state
            // is only logged at debug level; nothing is rescheduled.
            if (mSendContactListPending)
            {
                if (msSinceLastSend > 2*(mContactListSendDelayMs))
                {
                    sLog.debug(msSinceLastSend +
                            "ms since last contact list send, but send contact list marked as pending - doing nothing");
                } else
                {
                    sLog.trace("Send contact list already pending - do nothing");
                }

                return;
            }

            // Set inside the lock before the task is handed off, so a concurrent caller sees it
            // and returns.
            mSendContactListPending = true;

            // Example with the 5000 ms default: a last send 7000 ms ago sends at once, while one
            // 3000 ms ago waits 5000 - 3000 = 2000 ms.
            if (msSinceLastSend > mContactListSendDelayMs)
            {
                sLog.debug(msSinceLastSend, "ms since last send - sending contact list immediately.");
                WISPAProcessThread processThread = new WISPAProcessThread(() -> {
                    sendContactListNow();
                });
                ensureActionRuns("sendContactListNow", processThread);
            }
            else
            {
                long delay = mContactListSendDelayMs - msSinceLastSend;

                sLog.debug("Schedule contact list send in ", delay, "ms");
                WISPACancellableRunnable runnable = new WISPACancellableRunnable(() ->
                {
                    sLog.debug(delay, "ms timer has popped - sending contact list now.");
                    sendContactListNow();
                });
                ensureActionRunsWithDelay("sendContactListWithDelay", runnable, delay);
            }
        }
    }

    /**
     * Converts each displayable contact in list order, each one with its avatar.
     */
    private static Contacts.ContactList createWISPAContactList(List<MetaContact> metaContactList)
    {
        Contacts.ContactList.Builder list =
                Contacts.ContactList.newBuilder();

        for (MetaContact metaContact : metaContactList)
        {
            list.addContact(createWISPAContact(metaContact, true));
        }
        return list.build();
    }

    /**
     * Builds the full protobuf for a contact. Presence and IM are set only when present, because
     * protobuf builders reject null values.
     */
    private static Contacts.Contact createWISPAContact(
            MetaContact metaContact, boolean includeAvatar)
    {
        Contacts.Contact.Builder contact =
                Contacts.Contact.newBuilder()
                        .setUid(getUID(metaContact))
                        .setIdentity(getIdentity(metaContact, includeAvatar))
                        .addAllPhone(getPhoneNumbers(metaContact))
                        .addAllPostal(getPostalAddresses(metaContact))
                        .addAllEmail(getEmailAddresses(metaContact))
                        .setIsFavourite(getIsFavourite(metaContact))
                        .setNotifyWhenAvailable(getNwa(metaContact))
                        .setTypes(getContactTypes(metaContact))
                        .setIsTyping(getTypingState(metaContact));

        // With no presence the field is left unset rather than sent empty.
        Presence.Status presence = getPresence(metaContact);
        if (presence != null)
        {
            contact.setPresence(presence);
        }

        Messaging.ChatAddress im = getIm(metaContact);
        if (im != null)
        {
            contact.setIm(im);
        }

        return contact.build();
    }

    private static Contacts.Contact createWISPAContactUidOnly(String uid)
    {
        return Contacts.Contact.newBuilder()
                .setUid(uid)
                .build();
    }

    private static String getUID(MetaContact metaContact)
    {
        return metaContact.getMetaUID();
    }

    /**
     * Only non-null fields are set, since protobuf setters reject null. The avatar is added only
     * when includeAvatar is true and the contact has one.
     */
    private static Contacts.Identity getIdentity(MetaContact metaContact, boolean includeAvatar)
    {
        Contacts.Identity.Builder identity = Contacts.Identity.newBuilder();

        String firstName = metaContact.getFirstName();
        if (firstName != null)
        {
            identity.setFirstName(firstName);
        }

        String lastName = metaContact.getLastName();
        if (lastName != null)
        {
            identity.setLastName(lastName);
        }

        String nickname = metaContact.getNickname();
        if (nickname != null)
        {
            identity.setNickname(nickname);
        }

        String jobTitle = metaContact.getJobTitle();
        if (jobTitle != null)
        {
            identity.setJobTitle(jobTitle);
        }

        String organisation = metaContact.getOrganisation();
        if (organisation != null)
        {
            identity.setOrganisation(organisation);
        }

        if (includeAvatar)
        {
            ByteString avatarBytes = getAvatar(metaContact);
            if (avatarBytes != null)
            {
                identity.setProfilePicture(avatarBytes);
            }
        }

        return identity.build();
    }

    private static ByteString getAvatar(MetaContact metaContact)
    {
        BufferedImageFuture avatar = metaContact.getAvatar(true);

        ByteString avatarBytes = null;
        if (avatar != null)
        {
            // The image bytes are Base64-encoded first, so the profile picture field carries
            // Base64 text bytes rather than raw image bytes.
            avatarBytes = ByteString.copyFrom(Base64.encode(avatar.getBytes()));
        }

        return avatarBytes;
    }

    /**
     * Returns null when the contact has no presence. Otherwise the state is converted by
     * PresenceConverter, and a custom status is added only when it is non-null.
     */
    private static Presence.Status getPresence(MetaContact metaContact)
    {
        Presence.Status.Builder status = Presence.Status.newBuilder();

        PresenceStatus presence = metaContact.getPresence();
        if (presence != null)
        {
            status.setState(PresenceConverter.convertToProtobuf(presence.getStatus()));
            String customMessage = metaContact.getCustomStatus();
            if (customMessage != null)
            {
                status.setCustomStatus(customMessage);
            }

            return status.build();
        }

        return null;
    }

    /**
     * Returns null when there is no IM address, which leaves the field unset.
     */
    private static Messaging.ChatAddress getIm(MetaContact metaContact)
    {
        Messaging.ChatAddress.Builder address = Messaging.ChatAddress.newBuilder();

        String imAddress = metaContact.getIMAddress();

        return imAddress != null ? address.setValue(imAddress).build() : null;
    }

    /**
     * Each phone detail becomes a formatted number whose type comes from the detail's class; a
     * class matching none of the checks logs a warning and becomes OTHER_NUMBER.
     */
    private static List<Telephony.PhoneNumber> getPhoneNumbers(MetaContact metaContact)
    {
        List<Telephony.PhoneNumber> numbers =
                new ArrayList<Telephony.PhoneNumber>();

        for (ServerStoredDetails.GenericDetail numberDetail :
                metaContact.getPhoneNumberDetails())
        {
            // Detail values are cast to String and formatted by the phone number utils service
            // into local or E.164 form.
            String phoneNumber = (String) numberDetail.getDetailValue();
            String formattedNumber =
                    sPhoneNumberUtilsService.formatNumberToLocalOrE164(phoneNumber);
            Telephony.PhoneNumberType phoneNumberType;
            if (numberDetail instanceof ServerStoredDetails.WorkPhoneDetail)
            {
                phoneNumberType = Telephony.PhoneNumberType.WORK_NUMBER;
            }
            else if (numberDetail instanceof ServerStoredDetails.MobilePhoneDetail)
            {
                phoneNumberType = Telephony.PhoneNumberType.MOBILE_NUMBER;
            }
            else if (numberDetail instanceof PersonalContactDetails.HomePhoneDetail)
            {
                phoneNumberType = Telephony.PhoneNumberType.HOME_NUMBER;
            }
            else if (numberDetail instanceof PersonalContactDetails.OtherPhoneDetail)
            {
                phoneNumberType = Telephony.PhoneNumberType.OTHER_NUMBER;
            }
            else if (numberDetail instanceof ServerStoredDetails.FaxDetail)
            {
                phoneNumberType = Telephony.PhoneNumberType.FAX_NUMBER;
            }
            else
            {
                sLog.warn("Phone number type not recognised, setting to other");
                // TODO: should we just ignore numbers with unknown types?
                phoneNumberType = Telephony.PhoneNumberType.OTHER_NUMBER;
            }

            numbers.add(
                    Telephony.PhoneNumber.newBuilder()
                            .setValue(formattedNumber)
                            .setType(phoneNumberType)
                            .build());
        }

        return numbers;
    }

    /**
     * Each flag is true when the matching sub-contact exists, so one contact can carry several
     * types at once.
     */
    private static Contacts.ContactType getContactTypes(MetaContact metaContact)
    {
        return Contacts.ContactType.newBuilder()
                .setTypeBGContact(metaContact.getBGContact() != null)
                .setTypeGroupContact(metaContact.getGroupContact() != null)
                .setTypeIMContact(metaContact.getIMContact() != null)
                .setTypePersonalContact(metaContact.getPersonalContact() != null)
                .build();
    }

    private static boolean getTypingState(MetaContact metaContact)
    {
        return metaContact.isTyping();
    }

    /**
     * Null or empty lines are dropped, and an address left with no lines is omitted. The result
     * has zero, one or two entries, with work before home.
     */
    private static List<Contacts.PostalAddress> getPostalAddresses(MetaContact metaContact)
    {
        List<String> workAddressLines = metaContact.getWorkAddress();
        Contacts.PostalAddress.Builder workAddress =
                Contacts.PostalAddress.newBuilder()
                        .setType(Contacts.PostalAddressType.WORK_ADDRESS);
        for (String line:workAddressLines)
        {
            if(!StringUtils.isNullOrEmpty(line))
            {
                workAddress.addLine(line);
            }
        }

        List<String> homeAddressLines = metaContact.getHomeAddress();
        Contacts.PostalAddress.Builder homeAddress =
                Contacts.PostalAddress.newBuilder()
                        .setType(Contacts.PostalAddressType.HOME_ADDRESS);
        for (String line:homeAddressLines)
        {
            if(!StringUtils.isNullOrEmpty(line))
            {
                homeAddress.addLine(line);
            }
        }

        List<Contacts.PostalAddress> addresses =
                new ArrayList<Contacts.PostalAddress>();
        // A builder with no lines is never built, so the client never receives an empty address.
        if (workAddress.getLineCount() > 0)
        {
            addresses.add(workAddress.build());
        }
        if (homeAddress.getLineCount() > 0)
        {
            addresses.add(homeAddress.build());
        }

        return addresses;
    }

    private static List<Contacts.EmailAddress> getEmailAddresses(MetaContact metaContact)
    {
        List<Contacts.EmailAddress> emails = new ArrayList<Contacts.EmailAddress>();

        // Null entries from getEmails are skipped.
        for (String email : metaContact.getEmails())
        {
            if (email != null)
            {
                emails.add(Contacts.EmailAddress.newBuilder()
                        .setAddress(email)
                        .build());
            }
        }

        return emails;
    }

    private static boolean getIsFavourite(MetaContact metaContact)
    {
        return metaContact.isFavourite();
    }

    /**
     * Returns false until the registration callback has set sNwaService.
     */
    private static boolean getNwa(MetaContact metaContact)
    {
        if (sNwaService == null)
        {
            sLog.debug("No NotifyWhenAvailableService - return false");
            return false;
        }
        return sNwaService.isContactBeingWatched(metaContact.getIMContact());
    }

    /**
     * Builds a single-line log description of a contact. The UID, type flags and booleans appear
     * in clear; names, job, organisation, numbers, addresses, emails, IM, presence state and
     * custom status are passed through Hasher.logHasher; the avatar is reduced to a marker.
     */
    public static String sanitiseWispaContactForLogging(Contacts.Contact contact) {
        String workAddress = "";
        String homeAddress = "";
        String workNumber = "";
        String homeNumber = "";
        String otherNumber = "";
        String mobileNumber = "";
        String faxNumber = "";
        List<Contacts.PostalAddress> nullablePostal = contact.getPostalList();
        // A later address of the same type overwrites an earlier one, so only the last work
        // address and the last home address are logged.
        for (Contacts.PostalAddress address : nullablePostal) {
            if (address.getType() == Contacts.PostalAddressType.WORK_ADDRESS) {
                workAddress = address.toString();
            } else if (address.getType() == Contacts.PostalAddressType.HOME_ADDRESS) {
                homeAddress = address.toString();
            } else {
                sLog.warn("Address type not recognised: " + address.getType());
                continue;
            }
        }

        List<Telephony.PhoneNumber> nullablePhone = contact.getPhoneList();
        // In the same way, only the last number of each type is kept.
        for (Telephony.PhoneNumber number : nullablePhone) {
            switch(number.getType()) {
                case WORK_NUMBER:
                    workNumber = number.getValue();
                    break;
                case HOME_NUMBER:
                    homeNumber = number.getValue();
                    break;
                case OTHER_NUMBER:
                    otherNumber = number.getValue();
                    break;
                case MOBILE_NUMBER:
                    mobileNumber = number.getValue();
                    break;
                case FAX_NUMBER:
                    faxNumber = number.getValue();
                    break;
                default:
                    sLog.warn("Phone number type not recognised: " + number.getType());
                    break;
            }
        }

        final StringBuilder sanitaryStringBuilder = new StringBuilder();
        sanitaryStringBuilder
                .append("UID: ")
                .append(contact.getUid());
        Contacts.Identity identity = contact.getIdentity();
        // Protobuf string getters return an empty string rather than null, so isEmpty decides
        // whether a field is shown.
        if (!identity.getFirstName().isEmpty()) {
            sanitaryStringBuilder.append(", first name: ").append(Hasher.logHasher(identity.getFirstName()));
        }
        if (!identity.getLastName().isEmpty()) {
            sanitaryStringBuilder.append(", last name: ").append(Hasher.logHasher(identity.getLastName()));
        }
        if (!identity.getNickname().isEmpty()) {
            sanitaryStringBuilder.append(", nickname: ").append(Hasher.logHasher(identity.getNickname()));
        }

        // we can't log hash the avatar
        if (!identity.getProfilePicture().isEmpty()) {
            sanitaryStringBuilder.append(", profile picture: <redacted>");
        }

        if (!identity.getJobTitle().isEmpty()) {
            sanitaryStringBuilder.append(", job title: ").append(Hasher.logHasher(identity.getJobTitle()));
        }
        if (!identity.getOrganisation().isEmpty()) {
            sanitaryStringBuilder.append(", org: ").append(Hasher.logHasher(identity.getOrganisation()));
        }

        if (!workNumber.isEmpty()) {
            sanitaryStringBuilder.append(", work number: ").append(Hasher.logHasher(workNumber));
        }
        if (!homeNumber.isEmpty()) {
            sanitaryStringBuilder.append(", home number: ").append(Hasher.logHasher(homeNumber));
        }
        if (!mobileNumber.isEmpty()) {
            sanitaryStringBuilder.append(", mobile number: ").append(Hasher.logHasher(mobileNumber));
        }
        if (!otherNumber.isEmpty()) {
            sanitaryStringBuilder.append(", other number: ").append(Hasher.logHasher(otherNumber));
        }
        if (!faxNumber.isEmpty()) {
            sanitaryStringBuilder.append(", fax number: ").append(Hasher.logHasher(faxNumber));
        }

        if (!contact.getIm().getValue().isEmpty()) {
            sanitaryStringBuilder.append(", im address: ").append(Hasher.logHasher(contact.getIm().getValue()));
        }

        if (!workAddress.isEmpty()) {
            sanitaryStringBuilder.append(", work address: ").append(Hasher.logHasher(workAddress));
        }
        if (!homeAddress.isEmpty()) {
            sanitaryStringBuilder.append(", home address: ").append(Hasher.logHasher(homeAddress));
        }

        // At most the first two emails are logged, each taken in its message toString form.
        if (contact.getEmailCount() > 0) {
            String email1 = contact.getEmailList().get(0).toString();
            sanitaryStringBuilder.append(", email1: ").append(Hasher.logHasher(email1));
            if (contact.getEmailCount() > 1) {
                String email2 = contact.getEmailList().get(1).toString();
                sanitaryStringBuilder.append(", email2: ").append(Hasher.logHasher(email2));
            }
        }

        // The presence state is hashed like the personal fields, and the custom status is added
        // only when it is non-empty.
        if (contact.getPresence().isInitialized()) {
            sanitaryStringBuilder.append(", presence state: ").append(Hasher.logHasher(contact.getPresence().getState().toString()));
            String customStatus = contact.getPresence().getCustomStatus();
            if (!customStatus.isEmpty()) {
                sanitaryStringBuilder.append(", custom status: ").append(Hasher.logHasher(customStatus));
            }
        }

        if (contact.getTypes().getTypeBGContact()) {
            sanitaryStringBuilder.append(", type BG contact");
        }
        if (contact.getTypes().getTypeGroupContact()) {
            sanitaryStringBuilder.append(", type Group contact");
        }
        if (contact.getTypes().getTypeIMContact()) {
            sanitaryStringBuilder.append(", type IM contact");
        }
        if (contact.getTypes().getTypePersonalContact()) {
            sanitaryStringBuilder.append(", type Personal contact");
        }

        sanitaryStringBuilder
                .append(", is favourite: ")
                .append(contact.getIsFavourite())
                .append(", notify when available: ")
                .append(contact.getNotifyWhenAvailable())
                .append(", is typing: ")
                .append(contact.getIsTyping());

        // Carriage returns and line feeds are stripped so that one contact stays on one log line.
        return sanitaryStringBuilder
                .toString()
                .replaceAll("\r", "")
                .replaceAll("\n", "");
    }

    /**
     * Each cast matches what this class sends with that action: ContactsMotion for MOTION, Contact
     * for DATA and DELETED, and ContactList for DATA_LIST.
     */
    @Override
    public void logMessage(WISPAAction event, MessageLite data)
    {
        switch (event)
        {
            case MOTION:
                Contacts.ContactsMotion contactsMotion =
                        (Contacts.ContactsMotion) data;
                sLog.wispa("Sending contacts motion with display contact with UID: " +
                        contactsMotion.getDisplayContact().getUid());
                break;
            case DATA:
                sLog.wispa("Sending contact data for contact: " +
                        sanitiseWispaContactForLogging((Contacts.Contact) data));
                break;
            case DATA_LIST:
                Contacts.ContactList contactList =
                        (Contacts.ContactList) data;
                sLog.wispa("Sending contacts list of size: " +
                        contactList.getContactList().size());
                break;
            case DELETED:
                Contacts.Contact contact =
                        (Contacts.Contact) data;
                sLog.wispa("Sending deleted contact with UID: " +
                        contact.getUid());
                break;
            default:
                sLog.error("Unknown contacts wispa action: " + event);
                break;
        }
    }

    /**
     * Sends the typing state to the contact through the current transport of its open chat
     * panel. Without an open chat panel that has a session with a current transport, nothing is
     * sent.
     *
     * @param metaContact the contact the user is typing to
     * @param typingState the user's typing state
     */
    void sendTypingNotification(MetaContact metaContact,
                                OperationSetTypingNotifications.TypingState typingState)
    {
        // A null chat fails the instanceof test, so in that case nothing is sent.
        Chat chat = sUIService.getChat(metaContact.getIMContact());
        if (chat instanceof ChatPanel &&
                ((ChatPanel) chat).getChatSession() != null &&
                ((ChatPanel) chat).getChatSession().getCurrentChatTransport() != null)
        {
            ChatSession chatSession = ((ChatPanel) chat).getChatSession();
            ChatTransport chatTransport = chatSession.getCurrentChatTransport();
            sLog.info("Sending typing notification recipient ID: " + metaContact.getMetaUID()
                    + ", " + typingState);
            chatTransport.sendTypingNotification(typingState);
        }
    }

    /**
     * Holds back listener-driven runnables. Those for a contact the client has just changed wait
     * in a per-contact list until the contact service reports it is done; all others gather in one
     * shared list, which is drained 500 ms after its first entry.
     */
    private static class WISPATaskHandler
    {
        /**
         * Keyed by contact, an entry exists from addContactToBacklogForProcessing until
         * processTasksFromElectron removes it. A second add for the same contact replaces its
         * list, dropping the runnables queued under the first one.
         */
        private static final Map<MetaContact, List<Runnable>>
                sActionsTriggeredByElectron = new ConcurrentHashMap<>();

        /**
         * Shared backlog for events from outside the client; an empty list means no drain is
         * scheduled, which createPipelineForNonElectronTasks relies on.
         */
        private static final List<Runnable> sActionsTriggeredOutsideElectron = new ArrayList<>();

        /**
         * Releases the contact's queued runnables once the contact service settles or the wait
         * times out, whichever comes first.
         */
        public static void contactProcessingComplete(MetaContact metaContact)
        {
            // Polling runs on the common pool. orTimeout fails the stage after 500 ms,
            // exceptionally turns that failure into null, and thenRun drains the backlog in every
            // case. Example: if the service settles after 300 ms the tasks run then; otherwise
            // they run at 500 ms while the poll continues toward its own 1000 ms limit.
            CompletableFuture.supplyAsync(
                            () -> isAsyncContactProcessingComplete(metaContact))
                    .orTimeout(500, TimeUnit.MILLISECONDS)
                    .thenAccept(status -> sLog.debug("Heard response from contacts servers: " + status))
                    .exceptionally(ex -> {
                        sLog.error("Did not receive update in time", ex);
                        return null;
                    }).thenRun(() -> processTasksFromElectron(metaContact));
        }

        /**
         * Must be called before the contact service change, so the listener events that follow
         * find the entry.
         */
        public static void addContactToBacklogForProcessing(MetaContact contact) {
            sActionsTriggeredByElectron.put(contact, new ArrayList<>());
        }

        /**
         * Routes a runnable to the contact's pending list when one is open, and otherwise to the
         * shared outside backlog.
         */
        public static void addToWispaProcessBacklog(Runnable action, MetaContact contact) {
            // The map lock makes the containsKey check and the append a single step with respect
            // to the removal in processTasksFromElectron.
            synchronized (sActionsTriggeredByElectron) {
                if (sActionsTriggeredByElectron.containsKey(contact)) {
                    sLog.trace("We triggered an update to this contact from Electron." +
                            "Populate backlog of events we know originated from our action");
                    sActionsTriggeredByElectron.get(contact).add(action);
                } else {
                    // The 500 ms batching window for outside events.
                    long delay = 500;
                    sLog.trace("Contact event has a source outside of Electron." +
                            "Populate backlog of events triggered outside Electron");
                    createPipelineForNonElectronTasks(
                            sActionsTriggeredOutsideElectron,
                            action,
                            delay);
                }
            }
        }

        /**
         * Adds an action to the shared backlog and schedules a drain of that list only when it was
         * empty.
         */
        private static void createPipelineForNonElectronTasks(
                List<Runnable> backlog,
                Runnable action,
                long delay) {
            // Example: events at 0, 100 and 300 ms share one drain at 500 ms; an event arriving
            // after that drain has cleared the list starts a new 500 ms window.
            synchronized (backlog) {
                // If the list is empty, it means no task has been scheduled yet
                if (backlog.isEmpty()) {
                    // Schedule the runnable to run after the passed delay
                    CompletableFuture.runAsync(() -> runNonElectronTasks(backlog),
                            CompletableFuture.delayedExecutor(delay,
                                    TimeUnit.MILLISECONDS));
                }
                // Regardless of whether we just scheduled the runnable or not, add this action to the backlog
                backlog.add(action);
            }
        }

        /**
         * Returns true once hasProcessedAllAsyncEvents reports the contact done, and false after
         * roughly 1000 ms.
         */
        private static boolean isAsyncContactProcessingComplete(MetaContact metaContact) {
            final long TIMEOUT = 1000; // 1 second in milliseconds
            final long ENTRY_TIME = System.currentTimeMillis();

            // Checks every 100 ms; an interrupt restores the thread's interrupted flag and the
            // loop keeps polling until done or timed out.
            while (!sMetaContactListService.hasProcessedAllAsyncEvents(metaContact)) {
                if (System.currentTimeMillis() - ENTRY_TIME > TIMEOUT) {
                    sLog.warn("Timeout exceeded");

                    return false;  // Timeout exceeded
                }
                try {
                    Thread.sleep(100);  // Sleep for 100ms to avoid busy waiting
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();  // Restore interrupted status
                }
            }

            return true;
        }

        /**
         * Takes and runs the runnables queued under one contact; removeing nothing yields null,
         * which runTasks ignores.
         */
        private static void processTasksFromElectron(MetaContact metaContact) {

            List<Runnable> tasks;
            synchronized (sActionsTriggeredByElectron) {
                // Removing the entry closes the contact's backlog window, so later events for it
                // go to the shared outside backlog.
                tasks = sActionsTriggeredByElectron.remove(metaContact);
            }
            runTasks(tasks);
        }

        private static void runNonElectronTasks(List<Runnable> backlog) {
            runTasks(backlog);
        }

        /**
         * Runs a snapshot of a backlog. A null list, meaning no entry existed, does nothing.
         */
        private static void runTasks(List<Runnable> tasks) {
            if (tasks == null) {
                return;
            }

            // A fresh pool of 10 threads is created for each drain, so up to 10 of the snapshot's
            // runnables run at the same time.
            final ExecutorService WISPAExecutor = Executors.newFixedThreadPool(10);
            List<Runnable> tasksToRun;

            // The snapshot and the clear happen under the list's own lock, so actions added
            // meanwhile are kept for the next drain rather than lost or run twice.
            synchronized (tasks) {
                tasksToRun = List.copyOf(tasks);
                tasks.clear(); // Clear the original backlog to collect new events
            }

            sLog.debug("Ready to execute " + tasksToRun.size() + " tasks on backlog");
            try {
                for (Runnable r : tasksToRun) {
                    WISPAExecutor.execute(r);
                }
            } finally {
                WISPAExecutor.shutdown();
                try {
                    final long TIMEOUT = 1000; // milliseconds

                    // Wait a maximum of [TIMEOUT]ms for the executor to terminate
                    if (!WISPAExecutor.awaitTermination(TIMEOUT, TimeUnit.MILLISECONDS)) {
                        sLog.warn("Executor did not complete its tasks within " + TIMEOUT + "ms " +
                                "timeout. Forcing shutdown now");

                        WISPAExecutor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    WISPAExecutor.shutdownNow();

                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
