/*
 * Connects the events namespace of the WISPA client connection to local services. Error, update
 * and update-progress data become protobuf EventsMotion or EventsNotion messages that are sent
 * through the connector, and failed meeting invites become MeetingFailure motions. An error that
 * names a config option is sent with a random suppression id instead of the option. The
 * id-to-option map is shared between building outgoing errors and handling incoming actions, so a
 * later client action carrying that id sets the option to true in user config. Incoming actions
 * are acked at once, then parsed and run on a WISPAProcessThread, and canRunActions stays false
 * until the configuration service has been obtained.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Events;
import com.metaswitch.max.wispa.Messaging;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorInfo;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.update.UpdateInfo;
import net.java.dalvinix.communicator.service.update.UpdateProgressInformation;
import net.java.dalvinix.communicator.service.update.UpdateState;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPANotion;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.CustomAnnotations;
import org.jitsi.util.Hasher;

/**
 * Handler for the events namespace, also registered with the conference service as a listener for
 * failed meeting invites.
 */
public class EventsNamespaceHandler extends NamespaceHandler
    implements ConferenceService.ConferenceFailureListener
{

    static final Logger sLog = Logger.getLogger(EventsNamespaceHandler.class);
    private static final WISPANamespace NAMESPACE = WISPANamespace.EVENTS;
    /**
     * Static, so it is shared by every instance; it is set only by the callback in the
     * constructor, and canRunActions and executeAction both depend on it.
     */
    private static ConfigurationService sConfigurationService;
    /**
     * Source of suppression ids; nextInt draws from the whole int range, so ids may be negative.
     */
    private Random random = new Random();

    /**
     * A map from a random int to the config option it suppresses.
     * The int is sent to the client as the suppression id of an error, so
     * the config option itself is never sent. When the client sends an
     * events action asking to suppress an error with that id, we map it
     * back to the config option and set it.
     */
    private Map<Integer, String> suppressKeys = new ConcurrentHashMap<>();

    public EventsNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector);

        // Stores the service before calling processQueuedActions, so that anything run from there
        // already sees a non-null sConfigurationService and canRunActions returns true.
        ServiceUtils.ServiceCallback<ConfigurationService> listener = new ServiceUtils.ServiceCallback<ConfigurationService>()
        {
            @Override
            public void onServiceRegistered(ConfigurationService service)
            {
                sConfigurationService = service;
                processQueuedActions();
            }

        };

        // The lambda ignores any argument and fetches the service from the activator, then hands
        // it to the callback above.
        ServiceUtils.getServices(WISPAActivator.getBundleContext(),
                                 new Class<?>[] {ConfigurationService.class},
                                 () -> listener.onServiceRegistered(
                                     WISPAActivator.getConfigurationService()));

        // Meeting invites that fail are shown as events.
        ServiceUtils.getServices(WISPAActivator.getBundleContext(),
                                 new Class<?>[] {ConferenceService.class},
                                 () -> WISPAActivator.getConferenceService()
                                                     .addConferenceFailureListener(this));
    }

    /**
     * The invitee rejected a meeting invite we sent.
     *
     * @param from the chat address of the invitee
     */
    @Override
    public void onInviteRejection(String from)
    {
        sendMeetingFailure(Events.FailureCause.REJECTION, from);
    }

    /**
     * A meeting invite we sent did not reach the invitee.
     *
     * @param from the chat address of the invitee
     */
    @Override
    public void onInviteFailure(String from)
    {
        sendMeetingFailure(Events.FailureCause.INVITE_FAILURE, from);
    }

    /**
     * Builds a motion whose only payload is a MeetingFailure, with the invitee wrapped as a
     * ChatAddress, and passes it to the inherited sendEvent. This differs from notifyEventsMotion,
     * which calls the connector itself from a WISPAProcessThread.
     */
    private void sendMeetingFailure(Events.FailureCause cause, String otherParty)
    {
        sLog.info("Meeting invite failed: " + cause);
        Events.MeetingFailure failure = Events.MeetingFailure.newBuilder()
            .setCause(cause)
            .setOtherParty(Messaging.ChatAddress.newBuilder().setValue(otherParty))
            .build();
        sendEvent(WISPAAction.MOTION, Events.EventsMotion.newBuilder().setMeetingFailure(failure).build());
    }

    @Override
    public void addWispaEventListeners()
    {
        super.addWispaEventListeners();
        // Routes incoming ACTION messages for the events namespace to handleAction, after the base
        // class has added its own listeners.
        mConnector.addEventListener(NAMESPACE, WISPAAction.ACTION, this::handleAction);
    }

    /**
     * Expects args.get(0) to hold the serialized EventsAction bytes and args.get(1) a correlator,
     * which is only logged.
     */
    private void handleAction(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.wispa("Handle events action in message, correlator: " + args.get(1));
        // We have no reply data but ack anyway
        ackSender.sendAckData();
        // Parsing and execution are deferred to this thread; the ack has already been sent, so the
        // client gets an ack even when the payload later fails to parse.
        WISPAProcessThread processThread = new WISPAProcessThread(() -> {
            Events.EventsAction action;
            try
            {
                action = Events.EventsAction.parseFrom((byte[]) args.get(0));
            }
            catch (InvalidProtocolBufferException e)
            {
                // A payload that cannot be parsed is logged and dropped, and no config is changed.
                sLog.error("Error parsing messaging action data: " + e);
                return;
            }

            executeAction(action);
        });

        ensureActionRuns("processEventsAction", processThread);
    }

    /**
     * Looks the incoming id up in suppressKeys, which is filled only by addSuppressAction. An id
     * that was never issued gives null and nothing happens, and so does a missing user config. For
     * example, an error sent with id 12345 for option X leads to an action with id 12345 that sets
     * X to true.
     */
    private void executeAction(Events.EventsAction action)
    {
        sLog.debug(String.format("Got suppression key %d", action.getSuppressErrorWithId()));
        String configOption = suppressKeys.get(action.getSuppressErrorWithId());

        if (configOption != null && sConfigurationService.user() != null)
        {
            sLog.info(String.format("Got config option %s", configOption));
            sConfigurationService.user().setProperty(configOption, true);
        }
    }

    /**
     * Maps the internal update state one-to-one onto the protobuf enum of the same names; any
     * other value becomes UNRECOGNIZED.
     */
    private Events.UpdateState getUpdateState(UpdateState updateState)
    {
        Events.UpdateState updateStateProtobuf;
        switch (updateState)
        {
            case UP_TO_DATE:
                updateStateProtobuf = Events.UpdateState.UP_TO_DATE;
                break;
            case UPDATE_OPTIONAL:
                updateStateProtobuf = Events.UpdateState.UPDATE_OPTIONAL;
                break;
            case UPDATE_FORCED:
                updateStateProtobuf = Events.UpdateState.UPDATE_FORCED;
                break;
            case ERROR_FORCED:
                updateStateProtobuf = Events.UpdateState.ERROR_FORCED;
                break;
            case ERROR_OPTIONAL:
                updateStateProtobuf = Events.UpdateState.ERROR_OPTIONAL;
                break;
            default:
                updateStateProtobuf = Events.UpdateState.UNRECOGNIZED;
                break;
        }
        return updateStateProtobuf;
    }

    /**
     * Same mapping idea for the download state read from the progress info; a state not listed,
     * such as a finished download if one exists, becomes UNRECOGNIZED.
     */
    private Events.UpdateDownloadState getUpdateDownloadState(UpdateProgressInformation updateProgressInfo)
    {
        Events.UpdateDownloadState updateProgressInfoProtobuf;
        switch (updateProgressInfo.getUpdateDownloadState())
        {
            case UPDATE_DOWNLOAD_CANCELLED:
                updateProgressInfoProtobuf = Events.UpdateDownloadState.UPDATE_DOWNLOAD_CANCELLED;
                break;
            case UPDATE_DOWNLOAD_FAILED_OPTIONAL:
                updateProgressInfoProtobuf = Events.UpdateDownloadState.UPDATE_DOWNLOAD_FAILED_OPTIONAL;
                break;
            case UPDATE_DOWNLOAD_FAILED_MANDATORY:
                updateProgressInfoProtobuf = Events.UpdateDownloadState.UPDATE_DOWNLOAD_FAILED_MANDATORY;
                break;
            case UPDATE_DOWNLOAD_IN_PROGRESS:
                updateProgressInfoProtobuf = Events.UpdateDownloadState.UPDATE_DOWNLOAD_IN_PROGRESS;
                break;
            default:
                updateProgressInfoProtobuf = Events.UpdateDownloadState.UNRECOGNIZED;
                break;
        }
        return updateProgressInfoProtobuf;
    }

    /**
     * Chooses the payload from the motion type and casts getData to the class that type implies,
     * so data of another class throws ClassCastException here on the caller's thread.
     */
    public void notifyEventsMotion(WISPAMotion wispaMotion)
    {
        Events.EventsMotion.Builder eventsBuilder = Events.EventsMotion.newBuilder();
        switch (wispaMotion.getType())
        {
            case ERROR:
                ErrorInfo error = (ErrorInfo) wispaMotion.getData();
                eventsBuilder.setError(buildError(error));
                break;
            case UPDATE_INFO:
                UpdateInfo updateInfo = (UpdateInfo) wispaMotion.getData();
                Events.UpdateInfo updateInfoProtobuf = Events.UpdateInfo.newBuilder()
                        .setCurrentVersion(updateInfo.getCurrentVersion())
                        .setLatestVersion(updateInfo.getLatestVersion())
                        .setUpdateState(getUpdateState(updateInfo.getUpdateState()))
                        .build();
                eventsBuilder.setUpdateInfo(updateInfoProtobuf);
                break;
            case UPDATE_PROGRESS_INFO:
                UpdateProgressInformation updateProgressInfo = (UpdateProgressInformation) wispaMotion.getData();
                Events.UpdateProgressInfo updateProgressInfoProtobuf = Events.UpdateProgressInfo.newBuilder()
                        .setSize((int) updateProgressInfo.getSize())
                        .setTransferredSize((int) updateProgressInfo.getTransferredSize())
                        .setUpdateDownloadState(getUpdateDownloadState(updateProgressInfo))
                        .setUpdateState(getUpdateState(updateProgressInfo.getUpdateState()))
                        .build();
                eventsBuilder.setUpdateProgressInfo(updateProgressInfoProtobuf);
                break;
            default:
                // Unknown types are logged and nothing is sent.
                sLog.error("Unknown events wispa motion: " + wispaMotion.getType());
                return;
        }
        // The message is built on the caller's thread, and the lambda captures only the finished
        // immutable message.
        Events.EventsMotion events = eventsBuilder.build();
        WISPAProcessThread processThread = new WISPAProcessThread(() -> {
            sLog.debug("Send an events motion");
            mConnector.sendEvent(NAMESPACE, WISPAAction.MOTION, events);
        });

        ensureActionRuns("sendEvents", processThread);
    }

    /**
     * Only ERROR is a known notion type; any other type is logged and not sent.
     */
    public void notifyEventsNotion(WISPANotion wispaNotion)
    {
        Events.EventsNotion.Builder eventsBuilder = Events.EventsNotion.newBuilder();
        switch (wispaNotion.getType())
        {
            case ERROR:
                ErrorInfo error = (ErrorInfo) wispaNotion.getData();
                eventsBuilder.setError(buildError(error));
                break;
            default:
                sLog.error("Unknown events wispa notion: " + wispaNotion.getType());
                return;
        }
        Events.EventsNotion events = eventsBuilder.build();
        WISPAProcessThread processThread = new WISPAProcessThread(() -> {
            sLog.debug("Send an events notion");
            mConnector.sendEvent(NAMESPACE, WISPAAction.NOTION, events);
        });

        ensureActionRuns("sendEvents", processThread);
    }

    /**
     * Copies each field only when it is non-null, because protobuf builder setters reject null;
     * unset fields then read back as protobuf defaults.
     */
    private Events.Error buildError(ErrorInfo data)
    {
        Events.Error.Builder error = Events.Error.newBuilder();
        if (data.getTitle() != null)
        {
            error.setTitle(data.getTitle());
        }
        if (data.getMessage() != null)
        {
            error.setText(data.getMessage());
        }
        if (data.getButtonText() != null)
        {
            error.setButtonText(data.getButtonText());
        }
        if (data.getDismissAction() != null)
        {
            error.setDismissAction(getDismissAction(data));
        }
        if (data.getIcon() != null)
        {
            error.setIcon(getIcon(data));
        }
        // Errors that name the same config option reuse the id that option already has, so one id
        // in the client always maps back to one option.
        if (data.getConfigOption() != null)
        {
            // we store a key which we can map back to the config option
            Integer suppressionKey = addSuppressAction(data.getConfigOption());
            error.setSuppressionId(suppressionKey);
        }

        return error.build();
    }

    /**
     * Only FORCE_EXIT and FORCE_LOGOUT_RESTART carry over; every other dismiss action is sent as
     * DO_NOTHING.
     */
    private Events.OnDismiss getDismissAction(ErrorInfo errorInfo)
    {
        switch (errorInfo.getDismissAction())
        {
            case FORCE_EXIT:
                return Events.OnDismiss.FORCE_EXIT;
            case FORCE_LOGOUT_RESTART:
                return Events.OnDismiss.FORCE_LOGOUT_RESTART;
            default:
                return Events.OnDismiss.DO_NOTHING;
        }
    }

    /**
     * Only SUCCESS_ICON is kept; every other icon is sent as ERROR_ICON.
     */
    private Events.Icon getIcon(ErrorInfo errorInfo)
    {
        switch(errorInfo.getIcon())
        {
            case SUCCESS_ICON:
                return Events.Icon.SUCCESS_ICON;
            default:
                return Events.Icon.ERROR_ICON;
        }
    }

    /**
     * Logs outgoing messages by payload, checking error, update info and progress info in that
     * order. A motion with none of these, such as a meeting failure, reaches the error branch.
     */
    @Override
    public void logMessage(WISPAAction event, MessageLite data)
    {
        switch (event)
        {
            case MOTION:
                Events.EventsMotion motionEvents = (Events.EventsMotion) data;
                if (motionEvents.hasError())
                {
                    sLog.wispa("Sending events motion with error: " + sanitiseErrorForLogging(motionEvents.getError()));
                }
                else if (motionEvents.hasUpdateInfo())
                {
                    sLog.wispa("Sending events motion with update info: " + buildUpdateInfoForLogging(motionEvents.getUpdateInfo()));
                }
                else if (motionEvents.hasUpdateProgressInfo())
                {
                    sLog.wispa("Sending events motion with update progress info: " + buildUpdateProgressInfoForLogging(motionEvents.getUpdateProgressInfo()));
                }
                else
                {
                    sLog.error("Unknown events motion with no valid data");
                }
                break;
            case NOTION:
                // Notions are logged as errors without a hasError check, because
                // notifyEventsNotion only ever builds error notions.
                Events.EventsNotion notionEvents = (Events.EventsNotion) data;
                sLog.wispa("Sending events notion with error: " + sanitiseErrorForLogging(notionEvents.getError()));
                break;
            default:
                sLog.error("Unknown events wispa action: " + event);


        }

    }

    /**
     * The error text goes through Hasher.logHasher, so the log holds a hash of it rather than the
     * text itself; the other fields are logged as they are.
     */
    private String sanitiseErrorForLogging(@CustomAnnotations.NotNull Events.Error error)
    {
        return  "title: " + error.getTitle() + ", " +
                "text: " + Hasher.logHasher(error.getText()) + ", " +
                "button_text: " + error.getButtonText() + ", " +
                "suppression_id: " + error.getSuppressionId() + ", " +
                "on_dismiss: " + error.getDismissAction() + ", " +
                "icon: " + error.getIcon();
    }

    /**
     * Logs the numeric enum value of the update state, which also covers UNRECOGNIZED.
     */
    private String buildUpdateInfoForLogging(@CustomAnnotations.NotNull Events.UpdateInfo updateInfo)
    {
        return  "current_version: " + updateInfo.getCurrentVersion() + ", " +
                "latest_version: " + updateInfo.getLatestVersion() + ", "  +
                "update_state: " + updateInfo.getUpdateStateValue();
    }

    private String buildUpdateProgressInfoForLogging(@CustomAnnotations.NotNull Events.UpdateProgressInfo updateProgressInfo)
    {
        return  "size: " + updateProgressInfo.getSize() + ", " +
                "transferred_size: " + updateProgressInfo.getTransferredSize() + ", " +
                "update_download_state: " + updateProgressInfo.getUpdateDownloadStateValue();
    }

    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    @Override
    protected boolean canRunActions()
    {
        // False until the configuration service callback has run; executeAction relies on this
        // because it calls sConfigurationService without a null check.
        boolean canRunActions = sConfigurationService != null;
        if (!canRunActions)
        {
            sLog.wispa("Cannot run actions yet because sConfigurationService is null");
        }
        return canRunActions;
    }

    /**
     * Registers a random number against the given config option, that we
     * can later give to the client, and use it to reverse lookup what
     * configuration option it wants us to suppress. If the config option is
     * already registered, its existing number is returned.
     */
    private synchronized Integer addSuppressAction(String value)
    {
        // Synchronized along with the map scan, so two concurrent calls for the same option cannot
        // both miss and then create two ids. executeAction still reads the concurrent map without
        // taking this lock.
        Integer result = null;
        // A linear scan by value, because the map is keyed by id; the cost grows with the number
        // of distinct options registered.
        for (Map.Entry<Integer, String> entry : suppressKeys.entrySet())
        {
            if (entry.getValue().equals(value))
            {
                return entry.getKey();
            }
        }

        // If nextInt returns a key that is already present, put replaces that key's option with
        // this one.
        result = random.nextInt();
        suppressKeys.put(result, value);
        return result;
    }
}
