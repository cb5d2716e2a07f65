/*
 * Coordinates online meetings for the client by keeping at most one outgoing Conference in mConf,
 * guarded by mConfLock, and by turning user actions such as start, join, schedule, call and chat
 * into deep-link paths that DeepLinkManager opens. Invitations travel as JSON hidden IM messages
 * with the actions Invite, Accept, Reject and Cancel. Incoming ones enter through
 * handleSpecialMessage, are parsed, filtered and acknowledged in processSpecialMessage, and are
 * then dispatched to per-action handlers that update mConf or the shared map of open invite
 * dialogs. Meeting IDs come from GraphAPIUtils, with timed retries after authentication failures.
 * Until first-time use is confirmed, paths are parked in lastURIPath and replayed by the
 * confirmation methods.
 */
package net.java.dalvinix.communicator.plugin.conference;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.IncapabilityReason;
import com.metaswitch.maxanalytics.event.InvitationAction;
import com.metaswitch.maxanalytics.event.JoinSource;
import com.metaswitch.maxanalytics.event.MeetingType;
import com.metaswitch.maxanalytics.event.PageName;
import com.metaswitch.maxanalytics.event.TeamsInstallDesktopDialogActions;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.conference.impls.Conference;
import net.java.dalvinix.communicator.plugin.conference.impls.JoinConferenceDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.WindowUtils;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.conference.AbstractConferenceServiceImpl;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.CallPeerState;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactResource;
import net.java.dalvinix.communicator.service.protocol.ImMessage;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.OperationSetSpecialMessaging;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PrivacyUtils;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.apache.http.auth.AuthenticationException;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.CustomAnnotations;
import org.jitsi.util.Hasher;
import org.jitsi.util.JsonUtils;

/**
 * Overall service for conferences. Acts as a factory for new conferences and
 * is a singleton instance for the main thread to interleave and interface with
 * individual conference objects.
 */
public class ConferenceServiceImpl
    extends AbstractConferenceServiceImpl
    implements CPCosGetterCallback, OperationSetSpecialMessaging.SpecialMessageHandler
{
    private static final Logger sLog = Logger.getLogger(ConferenceServiceImpl.class);
    /**
     * Contact list used by getMetaContactForImAddress to map an IM address plus the IM account's
     * unique ID to a MetaContact.
     */
    private final MetaContactListService sContactListService = ConferenceActivator.getContactListService();
    /**
     * The object holding the configuration of the current conference call (if
     * any). Can be null, and should be locked upon to ensure its use is
     * thread safe.
     */
    protected Conference mConf = null;

    /**
     * Whether or not this conference has originated by uplifting a call.
     */
    private boolean mUplift = false;
    /**
     * Analytics page name for the current create flow. It is set by each createOrAdd overload and
     * sent as the "From" value by sendTelemetryCreateMeeting, which builds its map with Map.of and
     * so needs this to be non-null by then.
     */
    private String mPageName;

    /**
     * The lock for @mConf
     */
    protected final Object mConfLock = new Object();
    /**
     * Copy-on-write lists let the notify loops iterate while other threads add or remove
     * listeners, with no ConcurrentModificationException and no extra locking.
     */
    public final List<ConferenceService.ConferenceRingingStateListener> mRingingListeners = new CopyOnWriteArrayList<>();
    public final List<ConferenceService.ConferenceFailureListener> mFailureListeners = new CopyOnWriteArrayList<>();
    /**
     * Single pending retry timer for meeting-ID requests. It is cancelled before a new one is made
     * and whenever the retry counter is reset.
     */
    private Timer mRequestMeetingIDTimer;
    /**
     * Number of retries already run after authentication failures. handleRequestingMeetingID stops
     * at 3, and resetRequestingMeetingIdentifierCounter sets it back to zero.
     */
    private int mRequestingMeetingIDCounter = 0;
    /**
     * Wait in milliseconds before each retry, so consecutive retries run about one second apart.
     */
    private long mRequestingMeetingIDDelay = 1000;

    /**
     * This key and FORCE_UPDATE, LATEST_EULA_ACCEPTED and PASSWORD_EXPIRED are read together in
     * handleInviteActionNonAck to decide whether an incoming invite may be shown at all.
     */
    private static final String COS_ALLOWS_MAX_UC = "net.java.dalvinix.communicator.impl.commportal.COS_ALLOWS_MAX_UC";
    private static final String FORCE_UPDATE = "net.java.dalvinix.communicator.plugin.update.FORCE_UPDATE";
    private final InsightsService sInsightsService = ConferenceActivator.getInsightsService();
    private final ConfigurationService sConfigService = ConferenceActivator.getConfigService();
    private final ResourceManagementService sResources =  ConferenceActivator.getResources();

    /**
     * Per-user CoS flag, read with a false default by isFullServiceEnabled each time it runs.
     */
    private static final String CONFERENCING_ENABLED = "provisioning.cos.CONFERENCING_ENABLED";

    /**
     * Set true by confirmFirstTimeUseEducation. While it is false, sendConferenceURI parks the
     * path and shows the first-time-use education instead of opening it.
     */
    private static final String FIRST_TIME_USE_CONFIRMED =
        "net.java.dalvinix.communicator.plugin.conference.FIRST_TIME_USE_CONFIRMED";
    /**
     * Written as false by confirmDontShowConfAppDownload when the user opts out of the app
     * download prompt.
     */
    private static final String SHOW_CONFERENCE_APP_DOWNLOAD =
        "net.java.dalvinix.communicator.plugin.conference.SHOW_CONFERENCE_APP_DOWNLOAD";
    /**
     * Written by isFullServiceEnabled as the negation of its result, so it is true whenever full
     * service is unavailable.
     */
    private static final String PROCESS_SECRET_MESSAGE_USING_LEGACY_CONFERENCE =
        "net.java.dalvinix.communicator.plugin.conference.PROCESS_SECRET_MESSAGE_USING_LEGACY_CONFERENCE";
    private static final String LATEST_EULA_ACCEPTED = "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";
    /**
     * Cached licence result written by fetchLicenceDetails and read with a false default by
     * isLicenceProvisioned.
     */
    private static final String IS_LICENCE_PROVISIONED = "net.java.dalvinix.communicator.plugin.conference.IS_LICENCE_PROVISIONED";
    private static final String PASSWORD_EXPIRED = "net.java.dalvinix.communicator.plugin.pw.PASSWORD_EXPIRED";

    // Values for the JSON elements that form the wrapper for all secret messages
    private static final String API_VERSION = "1";

    /**
     * The four action strings below are both written into outgoing messages and matched by the
     * switch in processSpecialMessage, so they must stay identical on sender and receiver.
     */
    private static final String ACTION_REJECT = "Reject";
    private static final String ACTION_ACCEPT = "Accept";
    private static final String ACTION_INVITE = "Invite";
    private static final String ACTION_CANCEL = "Cancel";

    // ... for the parameters that make up a secret message
    private static final String JSON_PARAM_AUTO_ACCEPT = "AutoAccept";
    private static final String JSON_PARAM_FROM = "From";
    private static final String JSON_PARAM_TO = "To";
    /**
     * The only field inside the nested Payload object. A message with no value here is treated as
     * legacy by processSpecialMessage.
     */
    private static final String JSON_PARAM_URL = "joinURL";
    private static final String JSON_PARAM_ACK = "Ack";
    private static final String JSON_PARAM_ACTION = "Action";
    private static final String JSON_PARAM_PAYLOAD = "Payload";
    private static final String JSON_PARAM_VERSION = "Version";
    /**
     * Added only by rejectConferenceInvite, to tell the inviter whether the reject came from a
     * timeout.
     */
    private static final String JSON_PARAM_TIMEOUT = "Timeout";
    private static final String JSON_PARAM_CALL_UPLIFT = "CallUplift";

    /**
     * Static, so shared by every instance. It holds a deep-link path that is waiting for
     * first-time-use confirmation or that failed to open, and the confirmation and browser methods
     * replay it. It is never cleared after a replay.
     */
    private static String lastURIPath;

    /**
     * In milliseconds, compared against the message delay in didMeetingInviteExpire. An invite
     * stamped more than 29 seconds in the past counts as expired.
     */
    private static final int MAX_INVITE_DELAY = 29000;

    /**
     * Open invite dialogs keyed by conference URL. Each access synchronizes on the map itself
     * rather than on mConfLock, so dialog bookkeeping never waits on the conference lock.
     */
    private static final Map<String, ReceivedConferenceDialogCreator>
        mReceivedConfDialogs;
    /**
     * Runs once when the class loads, before any instance can touch the dialog map.
     */
    static
    {
        sLog.info("Loaded " + ConferenceServiceImpl.class.getName());

        // Shared by all instances of this service, keyed by conference URL
        mReceivedConfDialogs = new HashMap<>();
    }

    /**
     * At most one join dialog is kept. showJoinConferenceDialog disposes the previous one before
     * replacing it, always on the Swing event thread.
     */
    private JoinConferenceDialog mJoinConferenceDialog;

    /**
     * Cached CoS permission, refreshed from config on every isFullServiceEnabled call.
     * canHandleMessage reads it right after such a call, so both see the same value.
     */
    private final AtomicBoolean mConferenceAllowedInCoS = new AtomicBoolean(false);

    /**
     * Performs any necessary setup for starting the conference service.
     */
    public void start()
    {
        // Registers this service as the CoS callback, which leads to onCosReceived running when
        // the class of service arrives.
        ClassOfServiceService cosService = ConferenceActivator.getCosService();

        cosService.getClassOfService(this);
    }


    /**
     * Performs any last minute tidying that may be necessary when closing.
     */
    @Override
    public void stop()
    {
        ClassOfServiceService cosService = ConferenceActivator.getCosService();

        // The CoS service may already be gone during shutdown, so unregistering is skipped rather
        // than failing.
        if (cosService != null)
        {
            cosService.unregisterCallback(this);
        }

        sLog.info("Exit");
    }

    @Override
    public void onCosReceived(CPCos cos)
    {
        fetchLicenceDetails();

        sLog.info("Cos received, conference is now allowed: " + mConferenceAllowedInCoS.get());
        ConferenceEducationManager.maybeShowEndUserEducationPopup(isLicenceProvisioned());
    }

    /**
     * Defaults to false when no licence fetch has stored a value yet.
     */
    private boolean isLicenceProvisioned()
    {
        return sConfigService.user().getBoolean(IS_LICENCE_PROVISIONED, false);
    }

    @Override
    public boolean isRinging()
    {
        // Holds the lock so the null check and the isRinging call see the same conference.
        synchronized (mConfLock)
        {
            return ((mConf != null) && mConf.isRinging());
        }
    }

    @Override
    public String getConfId()
    {
        // Copies mConf into a local once, so the null check and getConfId act on one object even
        // if another thread replaces it. Returns an empty string, not null, when there is no
        // conference.
        Conference conf = mConf;
        return (conf != null) ? conf.getConfId() : "";
    }

    public void downloadConferenceApp()
    {
        // Opens the download link and then logs the dialog choice, one of three telemetry values
        // shared with confirmDontShowConfAppDownload and useInBrowser.
        DeepLinkManager.downloadConferenceApp();
        sInsightsService.logEvent(
            new InsightsEvent("Teams \u2013 App install recommended dialog",
                              "Type",
                              TeamsInstallDesktopDialogActions.OPEN_DOWNLOAD_LINK.getValue()));
    }

    public void confirmDontShowConfAppDownload()
    {
        // The opt-out is saved before the parked path is replayed. Nothing is replayed when
        // lastURIPath is null.
        sConfigService.user().setProperty(SHOW_CONFERENCE_APP_DOWNLOAD, false);

        if (lastURIPath != null) sendConferenceURI(lastURIPath);

        sInsightsService.logEvent(
            new InsightsEvent("Teams \u2013 App install recommended dialog",
                              "Type",
                              TeamsInstallDesktopDialogActions.DONT_ASK_AGAIN.getValue()));
    }

    public void useInBrowser()
    {
        // Passes true to force a browser for the path parked earlier.
        openLink(lastURIPath, true);

        sInsightsService.logEvent(
            new InsightsEvent("Teams \u2013 App install recommended dialog",
                              "Type",
                              TeamsInstallDesktopDialogActions.OPEN_IN_BROWSER.getValue()));
    }

    public void confirmFirstTimeUseEducation()
    {
        // The flag is set before replaying, so the replay's sendConferenceURI sees it as confirmed
        // and opens the path instead of parking it again.
        sConfigService.user().setProperty(FIRST_TIME_USE_CONFIRMED, true);

        if (lastURIPath != null) sendConferenceURI(lastURIPath);
    }

    @Override
    public void createOrAdd(boolean openOtherTab)
    {
        sLog.info("Creating conference from scratch");
        // Keeps an existing conference if there is one, so a second "add" adds people to it. The
        // page name is recorded only after the dialog is requested.
        createOrReuseConferenceObject();
        mConf.showContactSelectDialog(openOtherTab);
        mPageName = PageName.MEETING_INVITE_IM_CONTACTS.getValue$maxanalytics();
    }

    @Override
    public void createOrAdd(Set<MetaContact> contacts, CallConference call)
    {
        sLog.info("Creating conference using contacts " + contacts + " and call " + call);
        createOrReuseConferenceObject();
        mConf.inviteParticipants(contacts, call, true);
        mPageName = PageName.CONTACTS.getValue$maxanalytics();
        if (call != null)
        {
            mUplift = true;
            mPageName = PageName.AUDIO_CALL.getValue$maxanalytics();
        }
    }

    /**
     * Conference creation from @param call.
     * @param createImmediately
     *   If true a new conference is created and the call participants are invited immediately.
     *   Else a contact selector dialog is opened with the current participants as
     *   preselected contacts, and the participants are invited once the user confirms the list.
     */
    @Override
    public void createOrAdd(CallConference call, boolean createImmediately)
    {
        sLog.info("Creating conference from call " + call + ", createImmediately = " + createImmediately);
        mUplift = true;
        HashSet<MetaContact> preselected = getImMetaContactsFromCall(call, createImmediately);

        if (createImmediately)
        {
            mPageName = PageName.AUDIO_CALL.getValue$maxanalytics();
            createConferenceObject();
            mConf.inviteParticipants(preselected, call, true);
        }
        else
        {
            mPageName = PageName.MEETING_INVITE_IM_CONTACTS.getValue$maxanalytics();
            createOrReuseConferenceObject();

            // The callback reads mConf when the user confirms the selection, not when it is built,
            // so it acts on whatever conference is current at that moment.
            final UIService.ContactSelectorCallback callback = contacts ->
             {
                 sLog.debug("Got participants list " + contacts);
                 mConf.handleContactsReceived(contacts, call, false);
             };
            // The last argument is true when the call cannot be uplifted. canCallBeUplifted runs
            // its own stricter check, independent of the preselected set computed above.
            mConf.showContactSelectDialog(preselected, callback, (!canCallBeUplifted(call)));
        }
    }

    @Override
    public boolean canCallBeUplifted(CallConference callConference)
    {
        return !getImMetaContactsFromCall(callConference, true).isEmpty();
    }

    @Override
    public boolean canContactBeUplifted(MetaContact contact)
    {
        boolean canBeUplifted = false;

        if (contact.isImCapable())
        {
            Contact imContact = contact.getIMContact();
            canBeUplifted = (imContact != null) && imContact.getPresenceStatus().isOnline();
        }

        return canBeUplifted;
    }

    private void createOrReuseConferenceObject()
    {
        // Creates a conference only when none exists. Otherwise the current one is kept and
        // logged.
        if (mConf == null)
        {
            createConferenceObject();
        }
        else
        {
            sLog.info("Using existing conference " + mConf);
        }
    }

    private void createConferenceObject()
    {
        // The conference starts with a null ID, which setConfId fills in later when an ID is
        // known.
        synchronized (mConfLock)
        {
            sLog.info("Creating a new conference");
            mConf = new Conference(this, null);
        }
    }

    /**
     * Sends a hidden message to a contact
     */
    public void sendHiddenMessage(String imAddress, JsonObject messageObject)
    {
        String loggableImAddress = PrivacyUtils.sanitiseChatAddress(imAddress);

        sLog.debug("Sending hidden message " + PrivacyUtils.sanitiseHiddenMessage(messageObject) + " to " + loggableImAddress);

        Contact imContact = getImContactForImAddress(imAddress);

        if (imContact != null)
        {
            sendHiddenMessage(imContact, messageObject);
        }
        else
        {
            sLog.error("Cannot send hidden message - no IM contact found for " + loggableImAddress);
        }
    }

    /**
     * Needs both operation sets: the special set wraps the JSON under the hidden-message
     * identifier, and the basic set sends it. A null payload, a missing set or an
     * IllegalStateException is logged and the method returns normally.
     */
    public void sendHiddenMessage(Contact contact, JsonObject messageObject)
    {
        sLog.debug("Sending hidden message " + PrivacyUtils.sanitiseHiddenMessage(messageObject) + " to " + contact);

        if (messageObject == null)
        {
            sLog.error("Unable to send hidden message with null content to " + contact);
        }
        else
        {
            ProtocolProviderService provider = contact.getProtocolProvider();
            OperationSetBasicInstantMessaging opSetBasMsg =
                provider.getOperationSet(OperationSetBasicInstantMessaging.class);
            OperationSetSpecialMessaging opSetSpecMsg =
                provider.getOperationSet(OperationSetSpecialMessaging.class);

            if ((opSetBasMsg != null) && (opSetSpecMsg != null))
            {
                ImMessage message =
                    opSetSpecMsg.createSpecialMessage(getHiddenMessageIdentifier(), messageObject.toString());
                try
                {
                    // Sent to the base resource. The false flag is passed through to
                    // sendInstantMessage unchanged.
                    opSetBasMsg.sendInstantMessage(contact,
                                                   ContactResource.BASE_RESOURCE,
                                                   message,
                                                   false);
                }
                catch (IllegalStateException ex)
                {
                    sLog.error("Cannot send special message to contact: " + contact, ex);
                }
            }
            else
            {
                sLog.error("Cannot send special message - contact has no basic/special IM op set: " +
                           contact);
            }
        }
    }

    /**
     * A chat room sends the message itself, so only the special-messaging set is needed to build
     * it. Send failures of either caught type are logged and not rethrown.
     */
    public void sendHiddenMessage(ChatRoom room, JsonObject messageObject)
    {
        sLog.debug("Sending hidden message " + messageObject + " to " + PrivacyUtils.sanitiseChatRoom(room.getIdentifier()));

        if (messageObject == null)
        {
            sLog.warn("Unable to send hidden message with null content to " + PrivacyUtils.sanitiseChatRoom(room.getIdentifier()));
        }
        else
        {
            ProtocolProviderService provider = room.getParentProvider();
            OperationSetSpecialMessaging opSetSpecMsg =
                provider.getOperationSet(OperationSetSpecialMessaging.class);

            if (opSetSpecMsg != null)
            {
                ImMessage message =
                    opSetSpecMsg.createSpecialMessage(getHiddenMessageIdentifier(), messageObject.toString());
                try
                {
                    room.sendMessage(message, false);
                }
                catch(OperationFailedException | IllegalStateException exc)
                {
                    sLog.error("Failed to send hidden message to " + PrivacyUtils.sanitiseChatRoom(room.getIdentifier()), exc);
                }
            }
            else
            {
                sLog.error("Cannot send special message - chat room has no special IM op set: " + PrivacyUtils.sanitiseChatRoom(room.getIdentifier()));
            }
        }
    }

    /**
     * Sets the conference ID.
     */
    public void setConfId(String confId)
    {
        sLog.info("Setting Conf ID to " + Hasher.logHasher(confId));

        synchronized (mConfLock)
        {
            if (hasConfIdChanged(confId))
            {
                sLog.info("Updating stored conference.");

                // Cancel any existing conference, then create a new one for the passed in ID
                if (mConf != null)
                {
                    mConf.cancel(false);
                }

                mConf = new Conference(this, confId);
            }
        }
    }

    /**
     * Callback for when conference ringing state is changed.
     */
    public void notifyListenersRingingStateChanged()
    {
        // Runs each listener on the calling thread, in registration order, over a snapshot of the
        // list.
        for (ConferenceService.ConferenceRingingStateListener l : mRingingListeners)
        {
            l.onRingingStateChanged();
        }
    }

    public void notifyListenersOfInviteRejection(String from)
    {
        for (ConferenceService.ConferenceFailureListener l : mFailureListeners)
        {
            l.onInviteRejection(from);
        }
    }

    public void notifyListenersOfInviteFailure(String from)
    {
        for (ConferenceService.ConferenceFailureListener l : mFailureListeners)
        {
            l.onInviteFailure(from);
        }
    }

    /**
     * Cancels a currently ringing conference.
     */
    public void cancelMeeting()
    {
        // Ringing is switched off before cancel(true), so the conference is no longer ringing when
        // the cancel runs.
        synchronized (mConfLock)
        {
            if (mConf != null)
            {
                mConf.setIsRinging(false);
                mConf.cancel(true);
            }
        }
    }

    /**
     * Used to ensure that the stored conference is always updated whenever the conf ID changes
     */
    private boolean hasConfIdChanged(String confId)
    {
        boolean hasChanged = false;

        if (confId == null)
        {
            sLog.warn("Given null conf ID");
        }
        else
        {
            String storedConfId = null;

            synchronized (mConfLock)
            {
                if (mConf == null)
                {
                    hasChanged = true;
                }
                else
                {
                    storedConfId = mConf.getConfId();

                    if (!confId.equals(storedConfId))
                    {
                        hasChanged = true;
                    }
                }
            }

            if (hasChanged)
            {
                sLog.info("Conference ID has changed from " + Hasher.logHasher(storedConfId) + " to " +
                           Hasher.logHasher(confId));
            }
        }

        return hasChanged;
    }

    /**
     * Gets the MetaContact for an IM address.
     * @return The MetaContact, or null if none was found.
     */
    protected MetaContact getMetaContactForImAddress(String imAddress)
    {
        sLog.debug("Getting IM contact for " + Hasher.logHasher(imAddress));
        MetaContact metaContact = null;
        ProtocolProviderService imProvider = AccountUtils.getImProvider();

        if (imProvider != null)
        {
            String accountId = imProvider.getAccountID().getAccountUniqueID();

            if (accountId != null) metaContact = sContactListService.findMetaContactByContact(imAddress, accountId);
        }

        return metaContact;
    }

    /**
     * Gets the IM contact for an IM address.
     * @return The IM contact.
     */
    public Contact getImContactForImAddress(String imAddress)
    {
        sLog.debug("Getting IM contact for " + Hasher.logHasher(imAddress));
        Contact imContact = null;
        MetaContact metaContact = getMetaContactForImAddress(imAddress);

        if (metaContact != null) imContact = metaContact.getIMContact();

        return imContact;
    }

    /**
     * Extracts the MetaContacts from a call conference. Will only return anything
     * if each contact can be uplifted, or, when upliftableOnly is false, has an IM contact.
     *
     * @param callConference The call conference to get contacts from.
     * @param upliftableOnly Whether each meta contact must be able to be uplifted.
     * @return A HashSet containing the MetaContacts for the peers in the given call.
     */
    private HashSet<MetaContact> getImMetaContactsFromCall(CallConference callConference, boolean upliftableOnly)
    {
        HashSet<MetaContact> metaContacts = new HashSet<>();
        List<CallPeer> peers = callConference.getCallPeers();

        sLog.debug("Found call peers: " + peers);

        for (CallPeer peer : peers)
        {
            MetaContact metaContact = peer.getMetaContact();

            if ((metaContact != null) &&
                ((!upliftableOnly && (metaContact.getIMContact() != null)) || canContactBeUplifted(metaContact)))
            {
                metaContacts.add(metaContact);
            }
            else
            {
                // If any participant was uplift incapable then this is now an invite to a conf instead
                // of an uplift
                sLog.debug("Found a MetaContact that cannot be added to the HashSet: " + metaContact +
                           " so returning an empty HashSet");
                metaContacts.clear();
                break;
            }
        }

        sLog.debug("Found MetaContacts " + metaContacts + " in call " + callConference);

        return metaContacts;
    }

    /**
     * Gets our own IM address.
     */
    public String getOurAddress()
    {
        AccountID imAccount = AccountUtils.getImAccount();
        return (imAccount != null) ? imAccount.getAccountAddress() : null;
    }

    /**
     * Creates a new InviteToConferenceDialog for presenting as actionable to the current user.
     *
     * @param conf The conference Object from which to create the dialog.
     * @param callback The callback which will handle the selected contacts.
     * @param preSelectedContacts A set of MetaContacts to be marked as pre-selected
     * @param openOnUrlTab Whether to have the dialog open on URL tab
     * @return The newly created InviteToConferenceDialog object.
     */
    public JDialog createInviteToConferenceDialog(Conference conf,
                                                         UIService.ContactSelectorCallback callback,
                                                         Set<MetaContact> preSelectedContacts,
                                                         boolean openOnUrlTab)
    {
        return new InviteToConferenceDialog(conf, callback, preSelectedContacts, openOnUrlTab);
    }

    /**
     * Displays an error to the user.
     */
    public void showErrorDialog(String titleId, String messageId)
    {
        new ErrorDialog(sResources.getI18NString(titleId),
                        sResources.getI18NString(messageId)).showDialog();
    }

    /**
     * Nulls the conference object to ensure the user can start another conference, and displays
     * an error dialog. This should be called whenever a conference fails and intervention from the
     * user is required.
     */
    protected void handleErrorDialog(String messageId)
    {
        synchronized (mConfLock)
        {
            if (mConf != null)
            {
                mConf.handleErrorDialog(messageId);
                removeConference();
            }
            else
            {
                showErrorDialog("service.gui.ERROR", messageId);
            }
        }
    }

    /**
     * Stores true only for PROVISIONED. Every other status, including failures that GraphAPIUtils
     * reports as other statuses, stores false.
     */
    private void fetchLicenceDetails()
    {
        GraphAPILicenceStatus status = GraphAPIUtils.fetchLicenceStatus();
        sConfigService.user().setProperty(IS_LICENCE_PROVISIONED, status == GraphAPILicenceStatus.PROVISIONED);
    }

    /**
     * @return true if the user is authorised for conferencing via their CoS, is logged in
     *         via SSO and has a provisioned licence; false otherwise
     */
    @Override
    public boolean isFullServiceEnabled()
    {
        mConferenceAllowedInCoS.set(sConfigService.user().getBoolean(CONFERENCING_ENABLED, false));
        Boolean isEnabled = (mConferenceAllowedInCoS.get() && PreLoginUtils.isLoggedInViaSSO() && isLicenceProvisioned());
        sConfigService.user().setProperty(PROCESS_SECRET_MESSAGE_USING_LEGACY_CONFERENCE, !isEnabled);

        return isEnabled;
    }
    
    public void startCall(String email)
    {
	    // The address is URL encoded before it is placed in the query.
	    String uri = "/l/call/0/0?users=" + URLEncoder.encode(email, StandardCharsets.UTF_8);
	    sendConferenceURI(uri);
    }

    public void openChat(String email)
    {
	    // Encodes the address the same way as startCall. Only the path segment differs.
	    String uri = "/l/chat/0/0?users=" + URLEncoder.encode(email, StandardCharsets.UTF_8);
	    sendConferenceURI(uri);
    }
    
    /**
     * Splits on the service host prefix and uses the text after it as the deep-link path. A URL
     * built by getJoinConferenceShortUrl yields an empty first part and a "/meet/" path second. A
     * URL without the prefix yields one part and is only logged.
     */
    private void sendJoinConferenceURI(String conferenceURL)
    {
        String[] urlParts = conferenceURL.split("https://teams.microsoft.com");
        if (urlParts.length > 1)
        {
            sendConferenceURI(urlParts[1]);
        }
        else
        {
            sLog.warn("Conference URL is not valid: " + conferenceURL);
        }
    }

    /**
     * Until first-time use is confirmed, the path is parked in lastURIPath and the education
     * screen and its telemetry are shown instead. Confirming later replays the parked path.
     */
    private void sendConferenceURI(String path)
    {
        boolean isFirstTimeUsePopupConfirmed = sConfigService.user().getBoolean(FIRST_TIME_USE_CONFIRMED, false);
        if (!isFirstTimeUsePopupConfirmed)
        {
            lastURIPath = path;
            ConferenceEducationManager.sendEducationMotion(ConferenceEducationType.FIRST_TIME_USE);
            ConferenceEducationManager.sendTelemetryEducationScreenView(PageName.TEAMS_EDUCATION_FIRST_TIME_USE);
        }
        else
        {
            openLink(path, false);
        }
    }

    /**
     * A path that fails to open is parked for a later retry. A path that opens and starts a call
     * or a meeting holds every active call, since null matches no call's conference.
     */
    private void openLink(String path, boolean useBrowser)
    {
        boolean linkExecuted = DeepLinkManager.openLinkInAppOrBrowser(path, useBrowser);

        if (!linkExecuted)
        {
            lastURIPath = path;
        }
        else if (path.contains("/l/call/0/0?users=") || path.contains("/meet/"))
        {
            putAllOtherCallsOnHold(null);
        }
    }

    /**
     * Creates a new participant invitation, which has been prepared to go. This should
     * be called by the Conference object once it has been given the IM addresses of its
     * participants.
     *
     * @return The JsonObject containing the new participant invitation.
     */
    @Override
    public JsonObject createParticipantInvitation(String imAddress,
                                                  boolean autoAccept,
                                                  boolean callUplift)
    {
        String confURL;

        synchronized (mConfLock)
        {
            if (mConf != null)
            {
                confURL = getJoinConferenceShortUrl();
                sLog.info("Creating participant invitation for " +
                           PrivacyUtils.sanitiseChatAddress(imAddress) + " to " + mConf);
            }
            else
            {
                sLog.warn("Asked to create invite to null conference");
                return null;
            }
        }

        JsonObject invite =
            createSpecialMessageJson(confURL, ACTION_INVITE, false, imAddress);
        // Only invitations carry these two flags. The receiver uses them in
        // handleInviteActionNonAck to find a matching call.
        invite.addProperty(JSON_PARAM_AUTO_ACCEPT, autoAccept);
        invite.addProperty(JSON_PARAM_CALL_UPLIFT, callUplift);
        return invite;
    }

    @Override
    public JsonObject createCancelMessage(String imAddress)
    {
        String confURL = null;
        synchronized (mConfLock)
        {
            if (mConf != null)
            {
                confURL = getJoinConferenceShortUrl();
                sLog.info("Creating cancel message for " + PrivacyUtils.sanitiseChatAddress(imAddress) + " and conf " + mConf);
            }
            else
            {
                sLog.warn("Asked to create cancel message for null conference");
                return null;
            }
        }

        return createSpecialMessageJson(confURL, ACTION_CANCEL, false, imAddress);
    }

    /**
     * Creates a JSON object, which can be used as the content of a hidden message
     *
     * @param isAck Whether this JSON object is an acknowledgement
     * @return The newly created object
     */
    private JsonObject createSpecialMessageJson(String conferenceURL,
                                                String action,
                                                boolean isAck,
                                                String imAddress)
    {
        sLog.info("Creating " + action + " message JSON for " + PrivacyUtils.sanitiseChatAddress(imAddress) +
                   " in conference " + Hasher.logHasher(conferenceURL) + ", isAck = " + isAck);
        JsonObject mainJson = new JsonObject();
        JsonObject payloadJson = new JsonObject();
        payloadJson.addProperty(JSON_PARAM_URL, conferenceURL);
        mainJson.addProperty(JSON_PARAM_ACTION, action);
        mainJson.addProperty(JSON_PARAM_ACK, isAck);
        mainJson.add(JSON_PARAM_PAYLOAD, payloadJson);
        mainJson.addProperty(JSON_PARAM_TO, imAddress);
        mainJson.addProperty(JSON_PARAM_FROM, getOurAddress());
        mainJson.addProperty(JSON_PARAM_VERSION, API_VERSION);

        return mainJson;
    }

    /**
     * Handles a received special message, such as a meeting invite.
     */
    @Override
    public void handleSpecialMessage(String data, Date delay)
    {
        sLog.info("Special message received " + PrivacyUtils.sanitiseHiddenMessage(data));
        processSpecialMessage(data, delay, null);
    }

    @Override
    public void handleSpecialMessage(String data, Date delay, ChatRoom chatRoom)
    {
        sLog.info("Special message received " + PrivacyUtils.sanitiseChatAddress(data) +
                   " from " + PrivacyUtils.sanitiseChatRoom(chatRoom.getIdentifier()));
        processSpecialMessage(data, delay, chatRoom);
    }

    /**
     * @param data Hidden message content in JSON-encoded String
     * @param delay When the message was delayed from, if at all
     * @param chatRoom Source ChatRoom, null if came from IM direct message
     */
    private void processSpecialMessage(final String data, final Date delay, ChatRoom chatRoom)
    {
        Gson parser = new Gson();

        try
        {
            JsonObject message = parser.fromJson(data, JsonObject.class);
            String to = JsonUtils.getStringFromJson(message, JSON_PARAM_TO);

            // The comparison ignores case. A message addressed to anyone else is dropped without
            // logging.
            if (getOurAddress().equalsIgnoreCase(to))
            {
                String action = JsonUtils.getStringFromJson(message, JSON_PARAM_ACTION);
                Boolean ack = JsonUtils.getBooleanFromJson(message, JSON_PARAM_ACK);
                String from = JsonUtils.getStringFromJson(message, JSON_PARAM_FROM);
                Boolean autoAccept = JsonUtils.getBooleanFromJson(message, JSON_PARAM_AUTO_ACCEPT);
                Boolean timeout = JsonUtils.getBooleanFromJson(message, JSON_PARAM_TIMEOUT);
                Boolean callUplift = JsonUtils.getBooleanFromJson(message, JSON_PARAM_CALL_UPLIFT);
                // If Payload is present but is not a JSON object, this throws ClassCastException,
                // which the catch below handles like a parse error.
                JsonObject payload = message.getAsJsonObject(JSON_PARAM_PAYLOAD);
                String conferenceURL = JsonUtils.getStringFromJson(payload, JSON_PARAM_URL);

                if (action != null)
                {
                    if (ack == null)
                    {
                        sLog.warn("JSON included no ack, assuming ack = false: " + message);
                        ack = false;
                    }

                    if (conferenceURL == null)
                    {
                        // Note that legacy messages do not include the conference url parameter
                        sLog.debug("Ignoring secret message, marked as legacy");
                        maybeShowLegacyMeetingPopup(action, ack, delay);
                        return;
                    }

                    // Runs before the ack is sent, so a client that is not fully enabled sends
                    // nothing back to the sender.
                    if (!canHandleMessage(action))
                    {
                        sLog.debug("Ignoring secret message as the service is not fully enabled");
                        return;
                    }

                    // If this message isn't an ack itself, immediately reply with an ack
                    if (!ack)
                    {
                        sLog.debug("Sending ack to " + action + " from " + PrivacyUtils.sanitiseChatAddress(from));

                        // The reply copies the action and URL, sets ack to true and sends it to
                        // the original sender, through the room when the message came from one.
                        JsonObject response = createSpecialMessageJson(conferenceURL, action, true, from);

                        if (chatRoom != null)
                        {
                            sendHiddenMessage(chatRoom, response);
                        }
                        else
                        {
                            sendHiddenMessage(from, response);
                        }
                    }

                    // Acks still reach their handler after the ack check, so each handler branches
                    // on the ack flag itself.
                    switch (action)
                    {
                        case ACTION_INVITE:
                            handleInviteAction(conferenceURL, from, delay, chatRoom, ack, autoAccept, callUplift);
                            break;

                        case ACTION_ACCEPT:
                            handleAcceptAction(conferenceURL, from, ack);
                            break;

                        case ACTION_REJECT:
                            handleRejectAction(conferenceURL, from, ack, timeout);
                            break;

                        case ACTION_CANCEL:
                            handleCancelAction(conferenceURL, from, ack);
                            break;

                        default:
                            sLog.error("JSON included unrecognised action: " + action);
                            break;
                    }
                }
                else
                {
                    sLog.error("JSON included no action: " + message);
                }
            }
        }
        catch (JsonSyntaxException | ClassCastException exc)
        {
            sLog.error("Unable to parse JSON", exc);
        }
    }

    /**
     * Shows the legacy popup only for a non-ack invite that has not expired while full service is
     * enabled. Other legacy messages are dropped without feedback.
     */
    private void maybeShowLegacyMeetingPopup(String action, boolean ack, Date delay)
    {
        // Legacy meeting messages aren't processed here, but for an unexpired legacy invite
        // while the service is fully enabled a separate popup for legacy meetings is shown
        boolean isFullServiceEnabled = isFullServiceEnabled();
        if (action.equals(ACTION_INVITE) && !ack && isFullServiceEnabled && !didMeetingInviteExpire(delay))
        {
            sLog.debug("Legacy meeting invite in progress, show popup");
            ConferenceEducationManager.sendEducationMotion(ConferenceEducationType.MEETING_INVITE_LEGACY);
            ConferenceEducationManager.sendTelemetryEducationScreenView(PageName.TEAMS_EDUCATION_LEGACY_INVITE_RECEIVED);
            sendTelemetryIncomingMeeting(InvitationAction.INCAPABLE, IncapabilityReason.LEGACY_INVITE_RECEIVED);
        }
    }

    /**
     * Returns the full-enablement result. Only for invites, and only when the CoS allows
     * conferencing, does it also explain a refusal: a missing SSO login is reported first, and an
     * unprovisioned licence only when SSO is in place.
     */
    private boolean canHandleMessage(String action)
    {
        Boolean isFullServiceEnabled = isFullServiceEnabled();
        if (!isFullServiceEnabled && action.equals(ACTION_INVITE) && mConferenceAllowedInCoS.get())
        {
            // Conferencing is allowed in the user's CoS, but the user is not currently enabled for full service; this
            // is possible if the user has not logged in VIA SSO or if the user does not yet have an active licence
            if (!PreLoginUtils.isLoggedInViaSSO()) {
                sLog.debug("Meeting invite ignored, user not logged in via SSO");
                ConferenceEducationManager.sendEducationMotion(ConferenceEducationType.MEETING_INVITE_NO_SSO);
                ConferenceEducationManager.sendTelemetryEducationScreenView(PageName.TEAMS_EDUCATION_SSO_LOGIN_NOT_USED);
                sendTelemetryIncomingMeeting(InvitationAction.INCAPABLE, IncapabilityReason.SSO_LOGIN_NOT_USED);
            } else if (!isLicenceProvisioned()) {
                sLog.debug("Meeting invite ignored, licence not provisioned");
                ConferenceEducationManager.sendEducationMotion(ConferenceEducationType.MEETING_INVITE_NO_LICENCE);
                ConferenceEducationManager.sendTelemetryEducationScreenView(PageName.TEAMS_EDUCATION_NO_TEAMS_LICENSE);
                sendTelemetryIncomingMeeting(InvitationAction.INCAPABLE, IncapabilityReason.NO_TEAMS_LICENSE);
            }
        }

        return isFullServiceEnabled;
    }

    /**
     * A null delay means the message arrived live and has not expired. Example: a stamp 30000 ms
     * old gives 30000 > 29000, so expired. A stamp exactly 29000 ms old is not.
     */
    private boolean didMeetingInviteExpire(Date delay)
    {
        return delay != null && (System.currentTimeMillis() - delay.getTime() > MAX_INVITE_DELAY);
    }

    /**
     * ack is unboxed here. processSpecialMessage has already replaced a null with false. A cancel
     * ack is only logged, while a cancel request removes any open dialog for that URL.
     */
    protected void handleCancelAction(String url, String from, Boolean ack)
    {
        if (ack)
        {
            sLog.debug("Received a cancel ack from " + PrivacyUtils.sanitiseChatAddress(from) + " for conf url " + Hasher.logHasher(url));
        }
        else
        {
            sLog.debug("Received cancel to invite to " + Hasher.logHasher(url) + " from " + PrivacyUtils.sanitiseChatAddress(from));
            cancelMeetingInvite(url, from);
        }
    }

    /**
     * An ack means another of our clients answered, so the local dialog is removed. A real reject
     * goes to the current conference, if any.
     */
    protected void handleRejectAction(String url, String from, Boolean ack, Boolean timeout)
    {
        if (ack)
        {
            sLog.debug("Received a reject ack from " + PrivacyUtils.sanitiseChatAddress(from) + " for conf url " + Hasher.logHasher(url));

            // The invite was rejected elsewhere, so dispose of any invite dialog for it
            // that is still shown here
            cancelMeetingInvite(url, from);
        }
        else
        {
            sLog.debug("Received reject to invite to " + Hasher.logHasher(url) + " from " + PrivacyUtils.sanitiseChatAddress(from) + " timeout " + timeout);

            synchronized (mConfLock)
            {
                if (mConf != null)
                {
                    mConf.onRejectReceived(from);
                }
            }
        }
    }

    /**
     * Treated like a reject ack: another client of ours accepted, so the local dialog goes. A real
     * accept is passed on to the current conference.
     */
    protected void handleAcceptAction(String url, String from, Boolean ack)
    {
        if (ack)
        {
            sLog.debug("Received an accept ack from " + PrivacyUtils.sanitiseChatAddress(from) + " for conf url " + Hasher.logHasher(url));

            // The invite was accepted elsewhere, so dispose of any invite dialog for it
            // that is still shown here
            cancelMeetingInvite(url, from);
        }
        else
        {
            sLog.debug("Received accept to invite to " + Hasher.logHasher(url) + " from " + PrivacyUtils.sanitiseChatAddress(from));

            synchronized (mConfLock)
            {
                if (mConf != null)
                {
                    mConf.onAcceptReceived(from);
                    sLog.info("Treating 'accept' as 'joined'");
                }
            }
        }
    }

    /**
     * Acks update the outgoing conference, and non-ack invites may show a dialog or be accepted
     * automatically.
     */
    private void handleInviteAction(String url, String from, Date delay, ChatRoom chatRoom, Boolean ack,
        Boolean autoAccept, Boolean callUplift)
    {
        if (ack)
        {
            sLog.debug("Received ack for invite to " + Hasher.logHasher(url) +
                       " from " + PrivacyUtils.sanitiseChatAddress(from));
            handleInviteActionAck(from);
        }
        else
        {
            sLog.debug("Received invite to " + Hasher.logHasher(url) + " from " + PrivacyUtils.sanitiseChatAddress(from));
            handleInviteActionNonAck(url, from, delay, chatRoom, autoAccept, callUplift);
        }
    }

    /**
     * Reports the ack to the current conference. With no conference, the ack is only logged.
     */
    private void handleInviteActionAck(String from)
    {
        synchronized (mConfLock)
        {
            if (mConf != null)
            {
                mConf.onInviteAckReceived(from);
            }
            else
            {
                sLog.warn("Received ack for invite when stored conference is null");
            }
        }
    }

    /**
     * Invites are dropped until the user can act: the EULA must be accepted (default false), the
     * password must not be expired and no forced update may be pending (both default false), and
     * the CoS flag must be on (default true).
     */
    private void handleInviteActionNonAck(String url, String from, Date delay, ChatRoom chatRoom,
        Boolean autoAccept, Boolean callUplift)
    {
        final ScopedConfigurationService userConfig = sConfigService.user();
        final boolean userInteractionAllowed =
              userConfig.getBoolean(LATEST_EULA_ACCEPTED, false) &&
              !userConfig.getBoolean(PASSWORD_EXPIRED , false) &&
              !userConfig.getBoolean(FORCE_UPDATE, false) &&
              userConfig.getBoolean(COS_ALLOWS_MAX_UC, true);

        if (!userInteractionAllowed)
        {
            sLog.info("User interaction is not allowed yet, ignore incoming meeting invite");
            return;
        }

        // Ignore invites that were delayed for too long
        if (didMeetingInviteExpire(delay))
        {
            sLog.debug("Not displaying invite dialog to " + Hasher.logHasher(url) +
                       " from " + PrivacyUtils.sanitiseChatAddress(from) +
                       " as delay = " + delay);
        }
        else
        {
            synchronized (mConfLock)
            {
                // Compares against the short URL of our own conference, so an invite to the
                // meeting we already host or joined shows no dialog.
                if ((mConf != null) && url.equals(getJoinConferenceShortUrl()))
                {
                    sLog.debug("Not displaying invite dialog to " + Hasher.logHasher(url) +
                               " from " + PrivacyUtils.sanitiseChatAddress(from) +
                               " as already in conference");
                    return;
                }
            }

            CallConference call = null;
            boolean doAutoAccept = false;
            // A null flag counts as false.
            boolean autoAcceptRequested = ((autoAccept != null) && autoAccept);

            // If auto-accept or call uplift was requested, find the matching call so that
            // it can be passed on with the invite.
            if (autoAcceptRequested ||
                ((callUplift != null) && callUplift))
            {
                List<CallPeer> matchingCallPeers =
                    getMatchingCallPeers(from);

                // Exactly one matching peer is needed. Zero or several leave call null and disable
                // auto-accept, and the invite falls back to a dialog.
                if (matchingCallPeers.size() == 1)
                {
                    CallPeer peer = matchingCallPeers.get(0);
                    call = peer.getCall().getConference();

                    if (autoAcceptRequested)
                    {
                        doAutoAccept = shouldAutoAccept(peer);
                        sLog.debug("Auto accept flag has been passed, " +
                                   "following it? " + doAutoAccept);
                    }
                }
            }

            if (doAutoAccept)
            {
                sLog.debug("Auto-accepting invite to " + Hasher.logHasher(url) +
                            " from " + PrivacyUtils.sanitiseChatAddress(from));
                acceptConferenceInvite(url, from, chatRoom, call);
            }
            else
            {
                // An invite for a URL that already has a dialog is ignored. Otherwise at most one
                // existing dialog from the same sender, matched ignoring case, is removed and
                // disposed, and then a new dialog is stored and shown. All of this runs under the
                // map lock.
                synchronized (mReceivedConfDialogs)
                {
                    if (!mReceivedConfDialogs.containsKey(url))
                    {
                        // Dispose of the first existing invite dialog from the same sender
                        // before showing the new one.
                        Iterator<Map.Entry<String, ReceivedConferenceDialogCreator>>
                            dialogs =
                                mReceivedConfDialogs.entrySet().iterator();
                        while (dialogs.hasNext())
                        {
                            Map.Entry<String, ReceivedConferenceDialogCreator>
                                entry = dialogs.next();
                            ReceivedConferenceDialogCreator existingDialog =
                                entry.getValue();

                            if (!from.equalsIgnoreCase(existingDialog.getFromAddress()))
                                continue;

                            String existingURL = entry.getKey();
                            sLog.debug("Disposing invite dialog to " + Hasher.logHasher(existingURL) +
                                    " from " + PrivacyUtils.sanitiseChatAddress(from) +
                                    " as have received new invitation to " + Hasher.logHasher(url));
                            removeReceivedConfDialog(existingURL);
                            existingDialog.dispose();
                            break;
                        }

                        sLog.debug("Displaying new invite dialog to " + Hasher.logHasher(url) +
                                   " from " + PrivacyUtils.sanitiseChatAddress(from));
                        ReceivedConferenceDialogCreator receivedConfDialog =
                            new ReceivedConferenceDialogCreator(this, url, from, chatRoom, call);
                        mReceivedConfDialogs.put(url, receivedConfDialog);
                        receivedConfDialog.show();
                    }
                    else
                    {
                        sLog.debug("Already displaying invite dialog to " + Hasher.logHasher(url) +
                                   " from " + PrivacyUtils.sanitiseChatAddress(from));
                    }
                }
            }
        }
    }

    /**
     * Does nothing, and logs no telemetry, when no dialog exists for the URL. Otherwise a linked
     * call is reset to the default state and the dialog is disposed before MISSED is reported.
     */
    private void cancelMeetingInvite(String url, String from)
    {
        ReceivedConferenceDialogCreator receivedConfDialog = removeReceivedConfDialog(url);

        if (receivedConfDialog != null)
        {
            CallConference call = receivedConfDialog.getCall();

            if (call != null)
            {
                sLog.debug("Setting call state to default for CallConference:" +
                    call.hashCode());
                call.setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
            }

            sLog.debug("Disposing invite dialog to " + Hasher.logHasher(url) +
                       " from " + PrivacyUtils.sanitiseChatAddress(from));
            receivedConfDialog.dispose();
            // The invite was dismissed without being answered here, so report it as missed
            sendTelemetryIncomingMeeting(InvitationAction.MISSED, /* reason */ null);
        }
    }

    /**
     * Example: a connected peer on mute, or an unmuted peer that is still ringing, returns false.
     * Only a connected, unmuted peer returns true.
     */
    private boolean shouldAutoAccept(CallPeer callPeer)
    {
        boolean shouldAutoAccept = true;

        CallPeerState state = callPeer.getState();
        String address = callPeer.getAddress();
        boolean isMuted = callPeer.isMute();

        boolean isConnected = CallPeerState.CONNECTED.equals(state);

        sLog.debug("Checking whether peer with address " +
                   PrivacyUtils.sanitiseChatAddress(address) + " is connected " +
                   "and not muted: state = " + state + ", muted = " +
                   isMuted);

        if (isMuted || !isConnected)
        {
            sLog.debug("Not connected or muted call with " +
                       PrivacyUtils.sanitiseChatAddress(address));
            shouldAutoAccept = false;
        }

        return shouldAutoAccept;
    }

    /**
     * A peer matches when its MetaContact's IM address equals the sender ignoring case. Peers
     * without a MetaContact or IM contact are skipped.
     */
    private List<CallPeer> getMatchingCallPeers(String from)
    {
        List<CallPeer> matchingCallPeers = new ArrayList<>();

        List<CallPeer> activeCallPeers = getActiveCallPeers();

        for (CallPeer peer : activeCallPeers)
        {
            MetaContact metaContact = peer.getMetaContact();

            sLog.debug("Looking at peer with address " +
                       peer.getLoggableAddress() + " and contact " + metaContact);

            if (metaContact != null)
            {
                Contact imContact = metaContact.getIMContact();

                sLog.debug("Peer metacontact has IM contact " +
                           PrivacyUtils.sanitiseChatAddress(String.valueOf(imContact)));

                if (imContact != null)
                {
                    if (imContact.getAddress().equalsIgnoreCase(from))
                    {
                        sLog.debug("Found matching call peer " + peer + " for " +
                                   PrivacyUtils.sanitiseChatAddress(from));
                        matchingCallPeers.add(peer);
                    }

                }
            }
        }

        return matchingCallPeers;
    }

    /**
     * Collects every peer of every active call on every registered telephony provider. If no
     * provider list is returned, the result is an empty list.
     */
    private List<CallPeer> getActiveCallPeers()
    {
        List<CallPeer> activeCallPeers = new ArrayList<>();
        Class<OperationSetBasicTelephony> opSetClass = OperationSetBasicTelephony.class;
        List<ProtocolProviderService> providers = AccountUtils.getRegisteredProviders(opSetClass);

        if (providers == null)
        {
            sLog.debug("No registered call providers");
            return activeCallPeers;
        }
        sLog.debug("Registered call providers " + providers.size());

        for (ProtocolProviderService provider : providers)
        {
            sLog.debug("Examining provider " + provider);
            @SuppressWarnings("unchecked")
            OperationSetBasicTelephony<?> opSet = (OperationSetBasicTelephony<?>) provider.getOperationSet(opSetClass);

            Iterator<? extends Call> calls = opSet.getActiveCalls();

            if (calls == null)
            {
                sLog.debug("Provider has no calls " + provider);
                continue;
            }

            while (calls.hasNext())
            {
                Call call = calls.next();
                Iterator<? extends CallPeer> peers = call.getCallPeers();

                while (peers.hasNext())
                {
                    CallPeer peer = peers.next();
                    activeCallPeers.add(peer);
                }
            }
        }

        sLog.debug("Found some active calls: " + activeCallPeers.size());
        return activeCallPeers;
    }

    /**
     * Fixed tag passed to createSpecialMessage so that hidden messages can be told apart from
     * ordinary chat. Both ends must use the same value.
     */
    @Override
    public String getHiddenMessageIdentifier()
    {
        return "zoom";
    }

    /**
     * Receives the join meeting ID produced by requestConferenceId.
     */
    @FunctionalInterface
    public interface ConferenceIdCallback
    {
        void onConferenceId(String idOrURL);
    }

    /**
     * Asks for a token refresh and then reads the current token straight away, so the request uses
     * whatever token is held at that moment. Missing details or a parse failure shows an error
     * that removes the conference, an IO failure reports a network error, and an authentication
     * failure starts the retry cycle. Every outcome except authentication resets the retry
     * counter.
     */
    public void requestConferenceId(ConferenceIdCallback idCallback)
    {
        sLog.info("Creating a meeting over Graph API");
        refreshGraphAPIAccessToken();
        GraphAPIUtils utils = new GraphAPIUtils();
        GraphAPIUtils.MeetingDetails meetingDetails = utils.new MeetingDetails();
        GraphAPIUtils.JoinMeetingIdSettings joinMeetingIdSettings = utils.new JoinMeetingIdSettings();
        // The meeting is requested with a passcode required. That passcode is later appended by
        // prepareStringForJoiningConference.
        joinMeetingIdSettings.setIsPasscodeRequired(true);
        meetingDetails.setJoinMeetingIdSettings(joinMeetingIdSettings);
        try
        {
            meetingDetails = GraphAPIUtils.createMeetingID(PreLoginUtils.currentGraphAPIToken, meetingDetails);
            resetRequestingMeetingIdentifierCounter();
            if ((meetingDetails.getId() != null) && (meetingDetails.getJoinMeetingIdSettings() != null))
            {
                idCallback.onConferenceId(meetingDetails.getJoinMeetingIdSettings().getJoinMeetingId());
                sendTelemetryCreateMeeting(AnalyticsResult.Success.INSTANCE);
            }
            else
            {
                handleErrorDialog("plugin.conference.UNABLE_TO_AUTHENTICATE_COS");
                sLog.error("Failed to create meeting, meeting details missing");
                sendTelemetryCreateMeeting(AnalyticsResult.InvalidCos.INSTANCE);
            }
        }
        catch (JsonSyntaxException exc)
        {
            resetRequestingMeetingIdentifierCounter();
            handleErrorDialog("plugin.conference.UNABLE_TO_AUTHENTICATE_COS");
            sLog.error("Failed to parse response: ", exc);
            sendTelemetryCreateMeeting(AnalyticsResult.InvalidCos.INSTANCE);
        }
        catch (IOException exc)
        {
            resetRequestingMeetingIdentifierCounter();
            mConf.handleIdError("plugin.conference.UNABLE_TO_START_NETWORK");
            sLog.error("Failed creating meeting: ", exc);
            sendTelemetryCreateMeeting(AnalyticsResult.NetworkError.INSTANCE);
        }
        catch (AuthenticationException exc)
        {
            sLog.debug("Authentication error, check requesting meeting identifier mechanism");
            handleRequestingMeetingID();
        }
    }

    /**
     * Schedules at most three retries, one second apart, with any pending timer cancelled first.
     * Each retry increments the counter under the lock and skips itself if the conference has
     * gone. Example: after three failed retries the counter is 3, so the next failure resets it
     * and shows the network error.
     */
    private void handleRequestingMeetingID()
    {
        if (mRequestingMeetingIDCounter < 3)
        {
           sLog.debug("Start requesting meeting identifier timer");

           if (mRequestMeetingIDTimer != null)
           {
               mRequestMeetingIDTimer.cancel();
           }

           mRequestMeetingIDTimer = new Timer("Request meeting identifier");
           mRequestMeetingIDTimer.schedule(new TimerTask()
           {
               @Override
               public void run()
               {
                   synchronized (mConfLock)
                   {
                       if (mConf != null)
                       {
                           mRequestingMeetingIDCounter++;
                           sLog.debug("Retry meeting identifier request, attempt: " + mRequestingMeetingIDCounter);
                           mConf.requestId();
                       }
                   }
               }
           }, mRequestingMeetingIDDelay);
        }
        else
        {
            resetRequestingMeetingIdentifierCounter();
            sLog.debug("Stop requesting meeting identifier due to timeout, showing error popup");
            mConf.handleIdError("plugin.conference.UNABLE_TO_START_NETWORK");
        }
    }

    /**
     * Timer.cancel discards any scheduled retry and ends the timer's thread, so a cancelled timer
     * is never reused and a new one is made for the next retry.
     */
    private void resetRequestingMeetingIdentifierCounter()
    {
        mRequestingMeetingIDCounter = 0;

        if (mRequestMeetingIDTimer != null)
        {
            mRequestMeetingIDTimer.cancel();
        }
    }

	@Override
    public void showScheduledConferences()
    {
        // Goes through sendConferenceURI, so the calendar is also held back behind first-time-use
        // confirmation.
        String uri = "/_#/calendarv2";
        sendConferenceURI(uri);
        sLog.info("Opening scheduled conferences in Calendar.");
    }

	@Override
    public void showJoinConferenceDialog()
    {
        // Swing components must be built on the event thread, so calls from other threads re-post
        // this method there and return.
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(this::showJoinConferenceDialog);
            return;
        }
        
        if (mJoinConferenceDialog != null)
            mJoinConferenceDialog.dispose();

        sLog.info("Creating new Join Conference dialog.");

        mJoinConferenceDialog = new JoinConferenceDialog(this);
        WindowUtils.makeWindowVisible(mJoinConferenceDialog, true);
    }

	@Override
    public void showScheduler()
    {
        // Routed the same way as other deep links, including parking before first-time use.
        String uri = "/l/meeting/new?";
        sendConferenceURI(uri);
        sLog.info("Show scheduler");
    }

	@Override
    public void joinConference(String conferenceURL, String initiator, ChatRoom chatRoom, CallConference upliftedCall)
    {
	    sLog.info("joinConference with URL " + Hasher.logHasher(conferenceURL) +
                   " initiator: " + PrivacyUtils.sanitiseChatAddress(initiator) +
                   " chatRoom: " + chatRoom +
                   " upliftedCall: " + upliftedCall);
	    
	    sendJoinConferenceURI(conferenceURL);
    }

    /**
     * With a null argument every active call is held, because a conference never equals null. A
     * hold that fails is logged and the loop moves on to the next peer.
     */
    private void putAllOtherCallsOnHold(@CustomAnnotations.Nullable CallConference upliftedCall)
    {
        sLog.info("Put all calls on hold except " + upliftedCall);
        List<CallPeer> callPeers = getActiveCallPeers();
        for (CallPeer callPeer: callPeers)
        {
            Call activeCall = callPeer.getCall();
            if ((activeCall != null) && !activeCall.getConference().equals(upliftedCall))
            {
                sLog.info("Putting peer on hold " + callPeer);
                ProtocolProviderService provider = activeCall.getProtocolProvider();
                @SuppressWarnings("unchecked")
                OperationSetBasicTelephony<?> telephony =
                    provider.getOperationSet(OperationSetBasicTelephony.class);
                try
                {
                    telephony.putOnHold(callPeer);
                }
                catch (OperationFailedException e)
                {
                    sLog.info("Unable to hold " + callPeer, e);
                }
            }
        }
    }
    /**
     * Stores the conference ID and opens the link to join that conference.
     * @param conferenceId
     */
    public void startConference(String conferenceId)
    {
        // The ID is stored first, so the short URL and any invites built afterwards refer to this
        // conference.
        sLog.info("startConference with ID " + Hasher.logHasher(conferenceId));
        setConfId(conferenceId);
        String path = prepareStringForJoiningConference("/meet/", conferenceId);
        sendConferenceURI(path);
    }

    /**
     * Example: prefix "/meet/", ID "123" and passcode "pc" give "/meet/123?p=pc". Without current
     * meeting details, join settings or passcode, the result is just "/meet/123". The passcode is
     * appended without URL encoding.
     */
    String prepareStringForJoiningConference(String urlPrefix, String confId)
    {
        String confUrlShort = urlPrefix + confId;
        GraphAPIUtils.MeetingDetails meetingDetails = GraphAPIUtils.getCurrentMeetingDetails();
        if (meetingDetails != null)
        {
            GraphAPIUtils.JoinMeetingIdSettings joinDetails = meetingDetails.getJoinMeetingIdSettings();
            if (joinDetails != null)
            {
                String passcode = joinDetails.getPasscode();
                if (passcode != null)
                {
                    confUrlShort = confUrlShort + "?p=" + passcode;
                }
            }
        }

        return confUrlShort;
    }

    /**
     * Notifies WISPA to fetch a new Graph API access token
     */
    private void refreshGraphAPIAccessToken()
    {
        // Only sends a notification. When the WISPA service is unavailable, nothing happens and
        // the current token stays in use.
        WISPAService wispaService = ConferenceActivator.getWISPAService();
        if (wispaService != null)
        {
            WISPAMotion wispaMotion = new WISPAMotion(WISPAMotionType.FETCH_GRAPH_API_ACCESS_TOKEN);
            wispaService.notify(WISPANamespace.MEETINGS, WISPAAction.MOTION, wispaMotion);
        }
    }

    /**
     * Nulls the current conference object
     */
    public void removeConference()
    {
        // The retry timer is cancelled even when there is no conference, so no retry can fire for
        // a conference that has just been cleared.
        synchronized (mConfLock)
        {
            sLog.info("Removing conference due to cancellation or start " + mConf);
            resetRequestingMeetingIdentifierCounter();

            if (mConf != null)
            {
                mConf.setIsRinging(false);
                mConf = null;
            }
        }
    }

    /**
     * Retrieves received conference dialog, removes the corresponding element
     * from the mReceivedConfDialogs map, and returns the dialog to allow the
     * caller dispose of it.
     */
    private ReceivedConferenceDialogCreator removeReceivedConfDialog(
        String conferenceURL)
    {
        // Returns null when the URL has no dialog. The caller disposes any dialog returned,
        // outside the map lock.
        ReceivedConferenceDialogCreator receivedConfDialog;

        synchronized (mReceivedConfDialogs)
        {
            sLog.info("Removing received conf dialog for " + Hasher.logHasher(conferenceURL));
            receivedConfDialog = mReceivedConfDialogs.remove(conferenceURL);
        }

        return receivedConfDialog;
    }

    /**
     * Accepts the invitation to a conference, whether that's from the received conference
     * dialog or automatically receiving a hidden message whilst on a call.
     */
    public void acceptConferenceInvite(String conferenceURL, String from, ChatRoom chatRoom, CallConference upliftedCall)
    {
        sLog.info("Accepting invite to " + Hasher.logHasher(conferenceURL) +
                   " from " + PrivacyUtils.sanitiseChatAddress(from) +
                   " chat room " + chatRoom);

        sendTelemetryIncomingMeeting(InvitationAction.ACCEPTED,
                                     /* reason */ null);

        removeReceivedConfDialog(conferenceURL);

        JsonObject msgJson = createSpecialMessageJson(conferenceURL, ACTION_ACCEPT,
                                                            false, from);
        if (chatRoom == null)
        {
            sendHiddenMessage(from, msgJson);
        }
        else
        {
            sendHiddenMessage(chatRoom, msgJson);
        }

        if (upliftedCall != null)
        {
            sLog.debug("Setting call state to uplifting for CallConference:" +
                upliftedCall.hashCode());
            upliftedCall.setCallState(CallConference.CallConferenceStateEnum.UPLIFTING);
            mUplift = true;
        }

        joinConference(conferenceURL, from, chatRoom, upliftedCall);
        sendTelemetryJoinMeeting(JoinSource.MEETING_INVITE.getValue$maxanalytics(), mUplift);
    }

    /**
     * The reject always goes straight to the sender, even when the invite arrived through a chat
     * room. The timeout flag lets the inviter tell a timeout from a refusal, and a linked call is
     * returned to the default state.
     */
    public void rejectConferenceInvite(String conferenceURL, String from, CallConference upliftedCall, boolean isTimeout)
    {
        sLog.info("Rejecting invite to " + Hasher.logHasher(conferenceURL) + " from " +
                   PrivacyUtils.sanitiseChatAddress(from) + " isTimeout " + isTimeout);

        removeReceivedConfDialog(conferenceURL);

        JsonObject msgJson = createSpecialMessageJson(conferenceURL,
                                                      ACTION_REJECT,
                                                      false, from);
        msgJson.addProperty(JSON_PARAM_TIMEOUT, isTimeout);

        sendHiddenMessage(from, msgJson);

        if (upliftedCall != null)
        {
            sLog.debug("Setting call state to default for CallConference:" +
                                                        upliftedCall.hashCode());
            upliftedCall.setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
        }
    }

    /**
     * Returns null unless there is a conference and current meeting details. Otherwise it returns
     * the service host plus "/meet/", the conference ID and any passcode. This string is what
     * invites carry and what incoming invites are compared against.
     */
    public String getJoinConferenceShortUrl()
    {
        String confUrlShort = null;
        if (mConf != null && GraphAPIUtils.getCurrentMeetingDetails() != null)
        {
            confUrlShort = prepareStringForJoiningConference("https://teams.microsoft.com/meet/", getConfId());
            sLog.debug("Returning short conference URL");
        }
        else
        {
            sLog.debug("Returning short conference URL: null");
        }

        return confUrlShort;
    }

    @Override
    public String getJoinConferenceUrl()
    {
        String confUrl = null;
        if (mConf != null && GraphAPIUtils.getCurrentMeetingDetails() != null)
        {
            confUrl = GraphAPIUtils.getCurrentMeetingDetails().getJoinUrl();
            sLog.debug("Returning conference URL");
        }
        else
        {
            sLog.debug("Returning conference URL: null");
        }

        return confUrl;
    }

    @Override
    public void addConferenceRingingStateListener(ConferenceService.ConferenceRingingStateListener listener)
    {
        sLog.entry();
        // The list allows duplicates, so a listener added twice is notified twice.
        mRingingListeners.add(listener);
        sLog.exit();
    }

    @Override
    public void removeConferenceRingingStateListener(ConferenceService.ConferenceRingingStateListener listener)
    {
        sLog.entry();
        // Removes only one occurrence of the listener.
        mRingingListeners.remove(listener);
        sLog.exit();
    }

    @Override
    public void addConferenceFailureListener(ConferenceService.ConferenceFailureListener listener)
    {
        sLog.entry();
        // Failure listeners get rejections and invite failures through the two notify methods
        // above.
        mFailureListeners.add(listener);
        sLog.exit();
    }

    @Override
    public void removeConferenceFailureListener(ConferenceService.ConferenceFailureListener listener)
    {
        sLog.entry();
        // Removes only one occurrence, as for ringing listeners.
        mFailureListeners.remove(listener);
        sLog.exit();
    }

    /**
     * Reports the create result with the flow's page name and uplift flag. Map.of rejects null
     * values, so mPageName must already be set.
     */
    private void sendTelemetryCreateMeeting(AnalyticsResult result)
    {
        sInsightsService.logEvent(
            new InsightsEvent("User - Meeting - Create",
                              Map.of("From", mPageName,
                                     "Result", result.getValue(),
                                     "Uplift", String.valueOf(mUplift),
                                     "Type", MeetingType.TEAMS.getValue$maxanalytics())));
    }

    /**
     * @param joinSource the source from which the user wants to join meeting
     */
    public void sendTelemetryJoinMeeting(String joinSource, boolean uplift)
    {
        sInsightsService.logEvent(
            new InsightsEvent("User - Meeting - Join",
                              Map.of("From", joinSource,
                                     "Result", AnalyticsResult.Success.INSTANCE.getValue(),
                                     "Logged In", String.valueOf(true),
                                     "Uplift", String.valueOf(uplift),
                                     "Type", MeetingType.TEAMS.getValue$maxanalytics())));
    }

    /**
     * The reason field is added only when a reason is given, because Map.of cannot hold a null
     * value. Accepted and missed invites pass null.
     */
    void sendTelemetryIncomingMeeting(InvitationAction action,
                                      IncapabilityReason reason)
    {
        if (reason != null)
        {
            sInsightsService.logEvent(
                new InsightsEvent("User - Meeting - Incoming",
                                  Map.of("Result", action.getValue$maxanalytics(),
                                         "Type", MeetingType.TEAMS.getValue$maxanalytics(),
                                         "Reason for incapability", reason.getValue$maxanalytics()))
            );
        }
        else
        {
            sInsightsService.logEvent(
                new InsightsEvent("User - Meeting - Incoming",
                                  Map.of("Result", action.getValue$maxanalytics(),
                                         "Type", MeetingType.TEAMS.getValue$maxanalytics()))
            );
        }
    }
}
