/*
 * Keeps a Jabber account's presence and roster in step with the Smack connection. Once the
 * provider registers, it hooks the subscription listeners, loads the roster into the server-stored
 * contact list, derives each contact's status from the roster's presences and republishes our own
 * status. Outgoing statuses become an XMPP mode plus status text, and incoming presences are
 * mapped back from the same pair, so the finer statuses survive the round trip. Buddy requests and
 * answers go to the authorisation handler, and avatars announced in presences are fetched in the
 * background through the vCard reader. Signing out or cleanUp marks everyone offline, firing
 * events only where a status changed.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.beans.PropertyChangeEvent;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.ImageDetail;
import net.java.dalvinix.communicator.service.protocol.event.*;
import net.java.dalvinix.communicator.service.protocol.jabberconstants.JabberStatusEnum;
import net.java.dalvinix.communicator.util.Logger;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.*;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Presence and the server-stored contact list (roster) of a Jabber account:
 * publishes our status, follows the contacts' presence, and passes buddy
 * requests to the authorisation handler.
 */
public class OperationSetPersistentPresenceJabberImpl
    extends AbstractOperationSetPersistentPresence<ProtocolProviderServiceJabberImpl>
    implements OperationSetExtendedAuthorizations
{
    private static final Logger logger
        = Logger.getLogger(OperationSetPersistentPresenceJabberImpl.class);

    /** The priority of our presence. */
    private static final int PRIORITY = 30;

    /**
     * Contacts and groups are looked up and changed through this list; its roster is only set by
     * init on registration, so methods here check it for null first.
     */
    private final ServerStoredContactListJabberImpl ssContactList;

    /**
     * Used by readAvatar to fetch a contact's details, of which only the image is kept.
     */
    private final InfoRetreiver infoRetreiver;

    /**
     * Starts offline and is updated even while not connected, so a status chosen before signing in
     * is the one published on registering.
     */
    private PresenceStatus currentStatus;

    /**
     * Never null, because publishPresenceStatus stores an empty string for a null message; equals
     * can be called on it without a null check.
     */
    private String currentStatusMessage = "";

    /**
     * Set through setAuthorizationHandler; while null, getAuthorizationHandler falls back to the
     * activator's service.
     */
    private AuthorizationHandler authorizationHandler;

    /** Reads the contacts' avatars one after another. */
    private final ExecutorService avatarReader = Executors.newSingleThreadExecutor(task ->
    {
        Thread thread = new Thread(task, "Jabber avatar reader");
        // A daemon thread, so a pending avatar read does not keep the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    });

    /** Hands subscription requests to the authorisation handler. */
    private final SubscribeListener subscribeListener = this::processSubscribe;

    /** Hands the answers to our subscription requests to the authorisation handler. */
    private final StanzaListener subscriptionAnswerListener = this::processSubscriptionAnswer;

    /**
     * @param provider the provider
     * @param infoRetreiver reads the contacts' vCards
     */
    public OperationSetPersistentPresenceJabberImpl(ProtocolProviderServiceJabberImpl provider,
                                                    InfoRetreiver infoRetreiver)
    {
        super(provider);
        this.infoRetreiver = infoRetreiver;
        ssContactList = new ServerStoredContactListJabberImpl(this, provider);
        currentStatus = offlineStatus();
        // From here on, every registration change of the provider drives registrationStateChanged.
        provider.addRegistrationStateChangeListener(this::registrationStateChanged);
    }

    /**
     * Takes in the roster and publishes our status once signed in; sets
     * everyone offline when signed out.
     */
    private void registrationStateChanged(RegistrationStateChangeEvent evt)
    {
        RegistrationState state = evt.getNewState();
        if (state == RegistrationState.REGISTERED)
        {
            XMPPConnection con = parentProvider.getConnection();
            if (con == null)
                return;
            Roster roster = Roster.getInstanceFor(con);
            // Both listeners are attached before the roster reload, so requests and answers that
            // arrive during the load already reach the handler.
            roster.addSubscribeListener(subscribeListener);
            con.addAsyncStanzaListener(subscriptionAnswerListener, StanzaTypeFilter.PRESENCE);
            try
            {
                roster.reloadAndWait();
            }
            catch (Exception e)
            {
                // A failed reload is only logged; init then takes whatever the roster holds.
                logger.warn("Failed to load the roster: " + e);
            }
            ssContactList.init(roster);
            // Contact statuses are derived from the presences Smack already has before our own
            // presence goes out.
            for (ContactJabberImpl contact : ssContactList.getAllContacts())
                updateContactStatus(contact);

            // A status chosen before signing in is still online and is republished; otherwise, for
            // example after a sign-out set us offline, we come back as available.
            PresenceStatus status = currentStatus.isOnline()
                ? currentStatus
                : parentProvider.getJabberStatusEnum().getStatus(JabberStatusEnum.AVAILABLE);
            try
            {
                // On failure currentStatus keeps its old value and the error is only logged;
                // registration still goes ahead.
                publishPresenceStatus(status, currentStatusMessage);
            }
            catch (OperationFailedException e)
            {
                logger.error("Failed to publish presence", e);
            }
        }
        else if (state == RegistrationState.UNREGISTERED
                 || state == RegistrationState.CONNECTION_FAILED
                 || state == RegistrationState.AUTHENTICATION_FAILED)
        {
            // Other states, such as registering, leave all statuses as they are.
            setAllOffline();
        }
    }

    /**
     * Stops following the roster and the server (on unregistering).
     */
    public void cleanUp()
    {
        XMPPConnection con = parentProvider.getConnection();
        // The contact list is cleaned up and everyone set offline even when the connection is
        // already gone; only the listener removal needs it.
        if (con != null)
        {
            Roster.getInstanceFor(con).removeSubscribeListener(subscribeListener);
            con.removeAsyncStanzaListener(subscriptionAnswerListener);
        }
        ssContactList.cleanUp();
        setAllOffline();
    }

    /**
     * Sets us and all contacts offline.
     */
    private void setAllOffline()
    {
        PresenceStatus offline = offlineStatus();
        for (ContactJabberImpl contact : ssContactList.getAllContacts())
        {
            PresenceStatus old = contact.getPresenceStatus();
            // Resources and the message are cleared for every contact, while an event fires only
            // for contacts whose status actually changes.
            contact.clearResources();
            contact.setStatusMessage(null);
            if (!offline.equals(old))
            {
                contact.updatePresenceStatus(offline);
                fireContactPresenceStatusChangeEvent(contact,
                    contact.getParentContactGroup(), old, offline);
            }
        }
        // Our own status follows the same rule: an event only when we were not already offline.
        if (!offline.equals(currentStatus))
        {
            PresenceStatus old = currentStatus;
            currentStatus = offline;
            fireProviderStatusChangeEvent(old, offline);
        }
    }

    private PresenceStatus offlineStatus()
    {
        return parentProvider.getJabberStatusEnum().getStatus(JabberStatusEnum.OFFLINE);
    }

    @Override
    public PresenceStatus getPresenceStatus()
    {
        return currentStatus;
    }

    @Override
    public void publishPresenceStatus(PresenceStatus status, String statusMessage)
        throws IllegalArgumentException, IllegalStateException, OperationFailedException
    {
        JabberStatusEnum statuses = parentProvider.getJabberStatusEnum();
        XMPPConnection con = parentProvider.getConnection();
        String oldMessage = currentStatusMessage;
        // Stored before building the stanza so statusTextOf sees the new message; a send failure
        // restores the old one.
        currentStatusMessage = statusMessage == null ? "" : statusMessage;

        // Without an authenticated connection nothing is sent, yet the status and message are
        // still recorded and events fired; registrationStateChanged publishes them on the next
        // registration.
        if (con != null && con.isAuthenticated())
        {
            // Example: IN_MEETING with an empty message gives type available, mode dnd and the
            // status name as text, which jabberStatusToPresenceStatus turns back into IN_MEETING.
            // An offline status gives type unavailable.
            Presence presence = con.getStanzaFactory().buildPresenceStanza()
                .ofType(status.isOnline() ? Presence.Type.available : Presence.Type.unavailable)
                .setMode(presenceModeOf(status, statuses))
                .setStatus(statusTextOf(status, statuses, currentStatusMessage))
                .setPriority(PRIORITY)
                .build();
            try
            {
                con.sendStanza(presence);
            }
            catch (Exception e)
            {
                // currentStatus has not been touched yet, so after a failed send both status and
                // message are as they were and no event fires.
                currentStatusMessage = oldMessage;
                throw new OperationFailedException("Failed to publish presence",
                    OperationFailedException.NETWORK_FAILURE, e);
            }
        }

        PresenceStatus old = currentStatus;
        currentStatus = status;
        // Status and message are compared separately, so changing only the message fires only the
        // message event.
        if (!status.equals(old))
            fireProviderStatusChangeEvent(old, status);
        if (!currentStatusMessage.equals(oldMessage))
            fireProviderStatusMessageChanged(oldMessage, currentStatusMessage);
    }

    /**
     * The XMPP mode our status is published with.
     */
    static Presence.Mode presenceModeOf(PresenceStatus status, JabberStatusEnum statuses)
    {
        // Several statuses share one mode: away covers AWAY and ON_THE_PHONE, dnd covers BUSY,
        // IN_MEETING and DO_NOT_DISTURB, and any other status, AVAILABLE and OFFLINE included,
        // falls through to available.
        if (status.equals(statuses.getStatus(JabberStatusEnum.FREE_FOR_CHAT)))
            return Presence.Mode.chat;
        if (status.equals(statuses.getStatus(JabberStatusEnum.AWAY))
            || status.equals(statuses.getStatus(JabberStatusEnum.ON_THE_PHONE)))
            return Presence.Mode.away;
        if (status.equals(statuses.getStatus(JabberStatusEnum.EXTENDED_AWAY)))
            return Presence.Mode.xa;
        if (status.equals(statuses.getStatus(JabberStatusEnum.BUSY))
            || status.equals(statuses.getStatus(JabberStatusEnum.IN_MEETING))
            || status.equals(statuses.getStatus(JabberStatusEnum.DO_NOT_DISTURB)))
            return Presence.Mode.dnd;
        return Presence.Mode.available;
    }

    /**
     * The status text our status is published with: on the phone, in a
     * meeting and do-not-disturb are told apart from away and busy by their
     * name, unless the user gave a status message.
     */
    private static String statusTextOf(PresenceStatus status,
                                       JabberStatusEnum statuses,
                                       String statusMessage)
    {
        // A user message wins: ON_THE_PHONE published with a message is read back by
        // jabberStatusToPresenceStatus as plain AWAY unless the message equals the status name.
        if (statusMessage != null && !statusMessage.isEmpty())
            return statusMessage;
        if (status.equals(statuses.getStatus(JabberStatusEnum.ON_THE_PHONE))
            || status.equals(statuses.getStatus(JabberStatusEnum.IN_MEETING))
            || status.equals(statuses.getStatus(JabberStatusEnum.DO_NOT_DISTURB)))
            return status.getStatusName();
        // For every other status, null gives the presence no status text.
        return null;
    }

    /**
     * The status of a contact's presence.
     *
     * @param presence the presence
     * @param statuses the protocol's statuses
     * @return the status
     */
    static PresenceStatus jabberStatusToPresenceStatus(Presence presence, JabberStatusEnum statuses)
    {
        // Only a presence of type available counts as online; every other type maps to OFFLINE.
        if (!presence.isAvailable())
            return statuses.getStatus(JabberStatusEnum.OFFLINE);
        String text = presence.getStatus();
        // The mode chooses the group and the text refines it: away with text equal to
        // ON_THE_PHONE's name, ignoring case, gives ON_THE_PHONE; dnd tries IN_MEETING, then
        // DO_NOT_DISTURB, and otherwise gives BUSY.
        switch (presence.getMode())
        {
            case chat:
                return statuses.getStatus(JabberStatusEnum.FREE_FOR_CHAT);
            case away:
                if (isStatusText(text, statuses, JabberStatusEnum.ON_THE_PHONE))
                    return statuses.getStatus(JabberStatusEnum.ON_THE_PHONE);
                return statuses.getStatus(JabberStatusEnum.AWAY);
            case xa:
                return statuses.getStatus(JabberStatusEnum.EXTENDED_AWAY);
            case dnd:
                if (isStatusText(text, statuses, JabberStatusEnum.IN_MEETING))
                    return statuses.getStatus(JabberStatusEnum.IN_MEETING);
                if (isStatusText(text, statuses, JabberStatusEnum.DO_NOT_DISTURB))
                    return statuses.getStatus(JabberStatusEnum.DO_NOT_DISTURB);
                return statuses.getStatus(JabberStatusEnum.BUSY);
            default:
                return statuses.getStatus(JabberStatusEnum.AVAILABLE);
        }
    }

    private static boolean isStatusText(String text, JabberStatusEnum statuses, String name)
    {
        String statusName = statuses.getStatus(name).getStatusName();
        // False when either side is null, so a presence without text never matches a named status.
        return text != null && statusName != null && text.equalsIgnoreCase(statusName);
    }

    /**
     * A contact's presence changed (roster listener).
     *
     * @param presence the presence
     */
    void onPresenceChanged(Presence presence)
    {
        Jid from = presence.getFrom();
        // A presence without a sender is ignored; the lookup uses the bare JID, so presences from
        // any resource reach the same contact.
        if (from == null)
            return;
        ContactJabberImpl contact = ssContactList.findContactById(from.asBareJid().toString());
        if (contact != null)
        {
            // The status is recomputed from all of the roster's presences rather than from this
            // one, since the best presence over all resources decides it.
            updateContactStatus(contact);
            // A presence that announces a photo (XEP-0153) other than the one read: read it.
            ExtensionElement update = presence.getExtensionElement("x", "vcard-temp:x:update");
            // Only a StandardExtensionElement is searched for the photo child; any other element
            // type gives no photo.
            StandardExtensionElement photo = update instanceof StandardExtensionElement
                ? ((StandardExtensionElement) update).getFirstElement("photo") : null;
            // A missing or empty hash, or one equal to the SHA-1 of the image held, triggers no
            // read; a contact with no image has a null hash, so any announced hash triggers one.
            if (photo != null && photo.getText() != null && !photo.getText().isEmpty()
                && !photo.getText().equalsIgnoreCase(photoHash(contact.getImageBytes())))
                readAvatar(contact);
        }
    }

    /**
     * Reads a contact's avatar (its vCard photo) off the caller's thread and,
     * when it changed, tells the listeners.
     *
     * @param contact the contact
     */
    void readAvatar(ContactJabberImpl contact)
    {
        // Each call queues its own task on avatarReader, so two announcements in a row lead to two
        // reads, run one after the other.
        avatarReader.execute(() ->
        {
            byte[] image = null;
            // If several image details come back the last one wins; with none, image stays null,
            // which clears a held image and fires the event with null.
            for (GenericDetail detail : infoRetreiver.getContactDetails(contact.getAddress()))
            {
                if (detail instanceof ImageDetail)
                    image = ((ImageDetail) detail).getBytes();
            }
            byte[] old = contact.getImageBytes();
            // Arrays.equals counts two nulls as equal, so no event fires when there was, and still
            // is, no image.
            if (!Arrays.equals(image, old))
            {
                contact.setImage(image);
                fireContactPropertyChangeEvent(ContactPropertyChangeEvent.PROPERTY_IMAGE,
                                               contact, old, image);
            }
        });
    }

    /**
     * @return the SHA-1 hash (hex) of a photo, as XEP-0153 announces it; null for none
     */
    private static String photoHash(byte[] image)
    {
        if (image == null)
            return null;
        try
        {
            StringBuilder hash = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the 20-byte digest yields 40
            // characters; %02x prints a negative byte unsigned, so -1 gives ff.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(image))
                hash.append(String.format("%02x", b));
            return hash.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // A null hash never equals an announced one, so onPresenceChanged then reads the
            // avatar again.
            return null;
        }
    }

    /**
     * Sets a contact's resources and status from the roster's presences.
     */
    private void updateContactStatus(ContactJabberImpl contact)
    {
        Roster roster = ssContactList.getRoster();
        // Before init has given the list a roster there are no presences to read.
        if (roster == null)
            return;
        JabberStatusEnum statuses = parentProvider.getJabberStatusEnum();
        BareJid jid;
        try
        {
            // An address that is not a valid JID is logged and the contact is left unchanged.
            jid = JidCreate.bareFrom(contact.getAddress());
        }
        catch (Exception e)
        {
            logger.warn("Bad JID " + contact.getAddress());
            return;
        }

        // Resources are rebuilt from scratch on each call, so a resource that went offline
        // disappears.
        contact.clearResources();
        for (Presence presence : roster.getAvailablePresences(jid))
        {
            // A presence without a resource, such as one from the bare JID, adds no resource but
            // still counts through getPresence below.
            if (presence.getFrom() != null && presence.getFrom().getResourceOrNull() != null)
            {
                contact.setResource(presence.getFrom().getResourceOrEmpty().toString(),
                    jabberStatusToPresenceStatus(presence, statuses), presence.getPriority());
            }
        }

        // Smack gives the highest-priority available presence, or an unavailable presence when
        // there is none, so best is never null here.
        Presence best = roster.getPresence(jid);
        PresenceStatus newStatus = jabberStatusToPresenceStatus(best, statuses);
        PresenceStatus old = contact.getPresenceStatus();
        // The message is updated every time, while the status event fires only on a change.
        contact.setStatusMessage(best.isAvailable() ? best.getStatus() : null);
        if (!newStatus.equals(old))
        {
            contact.updatePresenceStatus(newStatus);
            fireContactPresenceStatusChangeEvent(contact, contact.getParentContactGroup(),
                old, newStatus);
        }
    }

    /**
     * Decides on a buddy request: accepted at once from someone we asked
     * for, else through the authorisation handler.
     */
    private SubscribeListener.SubscribeAnswer processSubscribe(Jid from, Presence presence)
    {
        String address = from.asBareJid().toString();
        ContactJabberImpl contact = ssContactList.findContactById(address);
        Roster roster = ssContactList.getRoster();
        RosterEntry entry = roster == null ? null : roster.getEntry(from.asBareJid());
        // When we already see their presence or our own request to them is pending, the request is
        // approved without asking the user.
        if (entry != null && (entry.canSeeHisPresence() || entry.isSubscriptionPending()))
        {
            logger.info("Accepting the request of a contact we asked: " + address);
            return SubscribeListener.SubscribeAnswer.Approve;
        }

        AuthorizationHandler handler = getAuthorizationHandler();
        if (handler == null)
        {
            logger.warn("No authorisation handler, ignoring the request of " + address);
            // Returning null gives no answer from this listener, so the request stays unanswered
            // here.
            return null;
        }
        if (contact == null)
            contact = ssContactList.createVolatileContact(address, null);

        AuthorizationRequest request = new AuthorizationRequest();
        if (presence.getStatus() != null)
            request.setReason(presence.getStatus());
        AuthorizationResponse response
            = handler.processAuthorisationRequest(request, contact, isInBusinessGroup(address));
        // No response or IGNORE gives no answer; ACCEPT approves and, where needed, also asks for
        // their presence; any other code, REJECT for one, denies.
        if (response == null
            || response.getResponseCode() == AuthorizationResponse.IGNORE)
            return null;
        if (response.getResponseCode() == AuthorizationResponse.ACCEPT)
            return SubscribeListener.SubscribeAnswer.ApproveAndAlsoRequestIfRequired;
        return SubscribeListener.SubscribeAnswer.Deny;
    }

    /**
     * Whether someone is in the user's business group: one of the IM or email
     * addresses of a contact in the business-group directory (the BG
     * CommPortal account), as the contact merger counts a BG contact's IM
     * addresses, is theirs.
     *
     * @param address the bare JID
     */
    private static boolean isInBusinessGroup(String address)
    {
        BundleContext context = JabberActivator.getBundleContext();
        // Without a bundle context nobody counts as being in the business group.
        if (context == null)
            return false;
        try
        {
            // The null filter lists every registered ProtocolProviderService; only ones whose
            // protocol name equals the constant are searched, and each needs both the presence and
            // the contact-info operation sets.
            for (ServiceReference<ProtocolProviderService> reference
                : context.getServiceReferences(ProtocolProviderService.class, null))
            {
                ProtocolProviderService provider = context.getService(reference);
                if (provider == null || !"BG_CommPortal".equals(provider.getProtocolName()))
                    continue;
                OperationSetPersistentPresence presence
                    = provider.getOperationSet(OperationSetPersistentPresence.class);
                OperationSetServerStoredContactInfo info
                    = provider.getOperationSet(OperationSetServerStoredContactInfo.class);
                if (presence != null && info != null
                    && hasAddress(presence.getServerStoredContactListRoot(), info, address))
                    return true;
            }
        }
        catch (InvalidSyntaxException e)
        {
            // The error is logged and the address counts as outside the business group.
            logger.error("Failed to find the business-group directory", e);
        }
        return false;
    }

    /**
     * @return whether a contact of a group or its subgroups has the address
     *         as an IM or email detail
     */
    private static boolean hasAddress(ContactGroup group,
                                      OperationSetServerStoredContactInfo info,
                                      String address)
    {
        if (group == null)
            return false;
        // This group's contacts are checked first, then each subgroup recursively, stopping at the
        // first match.
        for (Iterator<Contact> contacts = group.contacts(); contacts.hasNext();)
        {
            Contact contact = contacts.next();
            for (Class<? extends GenericDetail> type : Arrays.asList(
                PersonalContactDetails.IMDetail.class, ServerStoredDetails.EmailAddressDetail.class))
            {
                for (Iterator<? extends GenericDetail> details
                    = info.getDetailsAndDescendants(contact, type); details.hasNext();)
                {
                    // Values go through String.valueOf and trim and are compared ignoring case, so
                    // padding or case differences still match; a null value becomes the text null.
                    if (address.equalsIgnoreCase(
                        String.valueOf(details.next().getDetailValue()).trim()))
                        return true;
                }
            }
        }
        for (Iterator<ContactGroup> subgroups = group.subgroups(); subgroups.hasNext();)
        {
            if (hasAddress(subgroups.next(), info, address))
                return true;
        }
        return false;
    }

    /**
     * Passes a contact's answer to one of our requests to the handler.
     */
    private void processSubscriptionAnswer(Stanza stanza)
    {
        // The listener is registered with a presence filter, so the cast holds; only subscribed
        // and unsubscribed presences go on.
        Presence presence = (Presence) stanza;
        if (presence.getType() != Presence.Type.subscribed
            && presence.getType() != Presence.Type.unsubscribed)
            return;
        AuthorizationHandler handler = getAuthorizationHandler();
        ContactJabberImpl contact = presence.getFrom() == null ? null
            : ssContactList.findContactById(presence.getFrom().asBareJid().toString());
        // Answers from someone not in the contact list, or with no handler, are dropped.
        if (handler == null || contact == null)
            return;
        // subscribed becomes ACCEPT and unsubscribed becomes REJECT, with no reason text.
        AuthorizationResponse response = new AuthorizationResponse(
            presence.getType() == Presence.Type.subscribed
                ? AuthorizationResponse.ACCEPT : AuthorizationResponse.REJECT, null);
        handler.processAuthorizationResponse(response, contact);
    }

    private AuthorizationHandler getAuthorizationHandler()
    {
        return authorizationHandler != null
            ? authorizationHandler : JabberActivator.getAuthorizationHandlerService();
    }

    @Override
    public SubscriptionStatus getSubscriptionStatus(Contact contact)
    {
        Roster roster = ssContactList.getRoster();
        if (roster == null)
            return null;
        try
        {
            // Order matters: seeing their presence wins over a pending request. A missing roster
            // or an address that is not a valid JID gives null.
            RosterEntry entry = roster.getEntry(JidCreate.bareFrom(contact.getAddress()));
            if (entry == null)
                return SubscriptionStatus.NotSubscribed;
            if (entry.canSeeHisPresence())
                return SubscriptionStatus.Subscribed;
            return entry.isSubscriptionPending()
                ? SubscriptionStatus.SubscriptionPending : SubscriptionStatus.NotSubscribed;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Tells the listeners our status message changed.
     */
    private void fireProviderStatusMessageChanged(String oldValue, String newValue)
    {
        PropertyChangeEvent evt
            = new PropertyChangeEvent(parentProvider, "StatusMessage", oldValue, newValue);
        // The listeners are walked over a copy, so a listener that adds or removes listeners while
        // being called does not disturb the loop.
        for (ProviderPresenceStatusListener listener : providerStatusListeners())
            listener.providerStatusMessageChanged(evt);
    }

    /** The provider status listeners, as registered through this operation set. */
    private final List<ProviderPresenceStatusListener> statusListeners = new ArrayList<>();

    @Override
    public void addProviderPresenceStatusListener(ProviderPresenceStatusListener listener)
    {
        // Registered with the base class too; the local list, kept free of duplicates, is what
        // fireProviderStatusMessageChanged walks.
        super.addProviderPresenceStatusListener(listener);
        synchronized (statusListeners)
        {
            if (!statusListeners.contains(listener))
                statusListeners.add(listener);
        }
    }

    @Override
    public void removeProviderPresenceStatusListener(ProviderPresenceStatusListener listener)
    {
        super.removeProviderPresenceStatusListener(listener);
        synchronized (statusListeners)
        {
            statusListeners.remove(listener);
        }
    }

    private List<ProviderPresenceStatusListener> providerStatusListeners()
    {
        synchronized (statusListeners)
        {
            // The copy is taken under the lock so callers iterate without holding it.
            return new ArrayList<>(statusListeners);
        }
    }

    @Override
    public Iterator<PresenceStatus> getSupportedStatusSet()
    {
        return parentProvider.getJabberStatusEnum().getSupportedStatusSet();
    }

    @Override
    public PresenceStatus queryContactStatus(String contactIdentifier)
        throws IllegalArgumentException, IllegalStateException, OperationFailedException
    {
        XMPPConnection con = parentProvider.getConnection();
        // Without a connection this throws IllegalStateException; any failure inside the try, a
        // bad JID included, becomes IllegalArgumentException.
        if (con == null)
            throw new IllegalStateException("Not signed in");
        try
        {
            Presence presence = Roster.getInstanceFor(con)
                .getPresence(JidCreate.bareFrom(contactIdentifier));
            // Someone not on the roster has only an unavailable presence and so maps to OFFLINE.
            return jabberStatusToPresenceStatus(presence, parentProvider.getJabberStatusEnum());
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Bad JID " + contactIdentifier, e);
        }
    }

    @Override
    public Contact findContactByID(String contactID)
    {
        return ssContactList.findContactById(contactID);
    }

    @Override
    public void setAuthorizationHandler(AuthorizationHandler handler)
    {
        authorizationHandler = handler;
    }

    @Override
    public String getCurrentStatusMessage()
    {
        return currentStatusMessage;
    }

    @Override
    public void subscribe(String contactIdentifier)
        throws IllegalArgumentException, IllegalStateException, OperationFailedException
    {
        // A null parent group leaves the contact list to decide where the contact goes.
        ssContactList.addContact(null, contactIdentifier);
    }

    @Override
    public void subscribe(ContactGroup parent, String contactIdentifier)
        throws IllegalArgumentException, IllegalStateException, OperationFailedException
    {
        ssContactList.addContact(parent, contactIdentifier);
    }

    @Override
    public void unsubscribe(Contact contact)
        throws IllegalArgumentException, IllegalStateException, OperationFailedException
    {
        // Only contacts of this protocol can be removed; any other type is refused before the list
        // is touched.
        if (!(contact instanceof ContactJabberImpl))
            throw new IllegalArgumentException("Not a Jabber contact: " + contact);
        ssContactList.removeContact((ContactJabberImpl) contact);
    }

    @Override
    public Contact createUnresolvedContact(String address, String persistentData)
    {
        return createUnresolvedContact(address, persistentData, ssContactList.getRootGroup());
    }

    @Override
    public Contact createUnresolvedContact(String address, String persistentData,
                                          ContactGroup parentGroup)
    {
        // An address already in the list returns that contact, so loading the same stored contact
        // twice gives no duplicate.
        ContactJabberImpl existing = ssContactList.findContactById(address);
        return existing != null ? existing
            : ssContactList.createUnresolvedContact(parentGroup, address);
    }

    @Override
    public ContactGroup createUnresolvedContactGroup(String groupUID, String persistentData,
                                                     ContactGroup parentGroup)
    {
        // A group with this UID already under the root group is returned as it is.
        ContactGroup existing = ssContactList.getRootGroup().getGroup(groupUID);
        if (existing != null)
            return existing;
        ContactGroupJabberImpl group = new ContactGroupJabberImpl(
            groupUID, ssContactList.getRootGroup(), parentProvider, true);
        // The new group is attached to the root group before it is returned.
        ssContactList.getRootGroup().addSubgroup(group);
        return group;
    }

    @Override
    public void createServerStoredContactGroup(ContactGroup parent, String groupName)
        throws OperationFailedException
    {
        ssContactList.createGroup(groupName);
    }

    @Override
    public void removeServerStoredContactGroup(ContactGroup group)
        throws OperationFailedException
    {
        ssContactList.removeGroup((ContactGroupJabberImpl) group);
    }

    @Override
    public void renameServerStoredContactGroup(ContactGroup group, String newName)
    {
        ssContactList.renameGroup((ContactGroupJabberImpl) group, newName);
    }

    @Override
    public void moveContactToGroup(Contact contactToMove, ContactGroup newParent)
        throws OperationFailedException
    {
        ssContactList.moveContact((ContactJabberImpl) contactToMove,
            (ContactGroupJabberImpl) newParent);
    }

    @Override
    public ContactGroup getServerStoredContactListRoot()
    {
        return ssContactList.getRootGroup();
    }

    @Override
    public Iterator<Contact> getAllContacts()
    {
        // Iterates over a copy, so later changes to the contact list do not affect the caller.
        return new ArrayList<Contact>(ssContactList.getAllContacts()).iterator();
    }

    @Override
    public int numberContacts()
    {
        return ssContactList.getAllContacts().size();
    }

    @Override
    public void finishedLoadingUnresolvedContacts()
    {
        // Tells the provider that all stored contacts have been loaded.
        parentProvider.onAllUnresovledContactsLoaded();
    }

    /**
     * @return the contact list
     */
    ServerStoredContactListJabberImpl getServerStoredContactList()
    {
        return ssContactList;
    }

    /**
     * Makes (or finds) the contact for someone who wrote to us.
     *
     * @param id the JID
     * @return the contact
     */
    public ContactJabberImpl findOrCreateContact(String id)
    {
        ContactJabberImpl contact = ssContactList.findContactById(id);
        // Someone who wrote to us without being in the list gets a volatile contact.
        return contact != null ? contact : ssContactList.createVolatileContact(id, null);
    }

    /**
     * @return the reader of the contacts' vCards
     */
    InfoRetreiver getInfoRetreiver()
    {
        return infoRetreiver;
    }
}
