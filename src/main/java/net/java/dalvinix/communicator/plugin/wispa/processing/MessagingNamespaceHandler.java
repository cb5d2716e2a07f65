/*
 * Connects the chat side of the client to the UI over WISPA. The constructor registers as an OSGi
 * service listener and then picks up any chat provider already present. providerAdded and
 * providerRemoved attach and detach the one shared WISPAChatListener on that provider's message,
 * presence and chat-room operations. canRunActions checks that mImProvider is non-null. UI
 * requests (LIST, CREATE, ACTION, UPDATE) are acknowledged, parsed and handed to ensureActionRuns
 * as WISPAProcessThread actions. createChat builds chats from message-history events and gives
 * one-to-one chats an 'im-' or 'sms-' prefixed uid, which getThreadId strips again when the UI
 * refers back to a chat.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Messaging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.listener.WISPAChatListener;
import net.java.dalvinix.communicator.plugin.wispa.util.DateConverter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ImMessage;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetMultiUserChat;
import net.java.dalvinix.communicator.service.protocol.OperationSetPresence;
import net.java.dalvinix.communicator.service.protocol.ProtocolNames;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveryFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageEvent;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

/**
 * Handles the MESSAGING namespace: the user's chats (from the message history) with the
 * participants and state of group chats, the messages that come and go in them, messages the UI
 * sends, changes the UI asks of a group chat, the chat windows it asks for and requests to show a
 * group chat. It listens to the chat provider (Jabber) as it registers.
 */
public class MessagingNamespaceHandler extends NamespaceHandler implements ServiceListener
{
    private static final Logger sLog = Logger.getLogger(MessagingNamespaceHandler.class);
    private static final WISPANamespace NAMESPACE = WISPANamespace.MESSAGING;

    /**
     * How many messages of each chat are sent.
     */
    private static final int MESSAGES_PER_CHAT = 25;

    /**
     * Prefixes of the ids of one-to-one chats.
     */
    private static final String IM_CHAT_PREFIX = "im-";
    /**
     * Group chats carry no prefix and use the room id as is, which is how getThreadId and findRoom
     * tell them apart.
     */
    private static final String SMS_CHAT_PREFIX = "sms-";

    /**
     * The listener given to the chat provider; it hands the events back through WISPA.
     */
    private final WISPAChatListener mChatListener =
        new WISPAChatListener(WISPAActivator.getWISPAService());

    /**
     * The chat provider, null while none is registered.
     */
    private ProtocolProviderService mImProvider;

    /**
     * The multi-user chat operation set already given the room-created listener, or null.
     */
    private OperationSetMultiUserChat mRoomCreatedMuc;

    public MessagingNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector);

        // Listening starts before the current provider is looked up, so a provider that registers
        // in between is still seen. If both paths report it, providerAdded returns early because
        // that provider is already mImProvider.
        WISPAActivator.getBundleContext().addServiceListener(this);
        ProtocolProviderService imProvider = AccountUtils.getImProvider();
        if (imProvider != null)
        {
            providerAdded(imProvider);
        }
    }

    @Override
    public void addWispaEventListeners()
    {
        super.addWispaEventListeners();
        mConnector.addEventListener(NAMESPACE, WISPAAction.LIST, this::handleList);
        mConnector.addEventListener(NAMESPACE, WISPAAction.CREATE, this::handleCreate);
        mConnector.addEventListener(NAMESPACE, WISPAAction.ACTION, this::handleAction);
        mConnector.addEventListener(NAMESPACE, WISPAAction.UPDATE, this::handleUpdate);
    }

    @Override
    public void removeListeners()
    {
        super.removeListeners();
        mConnector.removeEventListener(NAMESPACE, WISPAAction.LIST);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.CREATE);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.ACTION);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.UPDATE);
    }

    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    @Override
    protected boolean canRunActions()
    {
        // True only while a chat provider is held. providerAdded calls processQueuedActions only
        // after it sets the field.
        return mImProvider != null;
    }

    /**
     * Starts or stops listening to a chat provider as it registers or goes.
     */
    @Override
    public void serviceChanged(ServiceEvent event)
    {
        Object service = WISPAActivator.getBundleContext().getService(event.getServiceReference());
        WISPAActivator.getBundleContext().ungetService(event.getServiceReference());
        // Only Jabber providers are acted on. Events for any other service, provider or not,
        // return here.
        if (!(service instanceof ProtocolProviderService) ||
            !ProtocolNames.JABBER.equals(((ProtocolProviderService) service).getProtocolName()))
        {
            return;
        }

        ProtocolProviderService provider = (ProtocolProviderService) service;
        // Only registration and unregistration matter; MODIFIED events are ignored.
        if (event.getType() == ServiceEvent.REGISTERED)
        {
            providerAdded(provider);
        }
        else if (event.getType() == ServiceEvent.UNREGISTERING)
        {
            providerRemoved(provider);
        }
    }

    /**
     * synchronized with providerRemoved, because serviceChanged and the constructor can both reach
     * these methods.
     */
    private synchronized void providerAdded(ProtocolProviderService provider)
    {
        // Adding the current provider again does nothing, so its listeners are never attached
        // twice.
        if (provider == mImProvider)
        {
            return;
        }

        sLog.info("Chat provider added");
        mImProvider = provider;
        OperationSetBasicInstantMessaging im =
            provider.getOperationSet(OperationSetBasicInstantMessaging.class);
        if (im != null)
        {
            im.addMessageListener(mChatListener);
        }

        OperationSetMultiUserChat muc = provider.getOperationSet(OperationSetMultiUserChat.class);
        if (muc != null)
        {
            muc.addPresenceListener(mChatListener);
            // The room-created listener attaches the chat listener to rooms joined later.
            if (muc != mRoomCreatedMuc)
            {
                muc.addChatRoomCreatedListener(this::listenToChatRoom);
                mRoomCreatedMuc = muc;
            }
            // Rooms joined before the provider was seen get their listeners now, since no
            // room-created event will come for them.
            for (ChatRoom chatRoom : muc.getCurrentlyJoinedChatRooms())
            {
                listenToChatRoom(chatRoom);
            }
        }

        // Requests that came in while no provider was held are retried now that canRunActions is
        // true.
        processQueuedActions();
    }

    private synchronized void providerRemoved(ProtocolProviderService provider)
    {
        // A provider other than the current one is ignored, so an old provider going away can't
        // clear a newer one.
        if (provider != mImProvider)
        {
            return;
        }

        sLog.info("Chat provider removed");
        OperationSetBasicInstantMessaging im =
            provider.getOperationSet(OperationSetBasicInstantMessaging.class);
        if (im != null)
        {
            im.removeMessageListener(mChatListener);
        }

        OperationSetMultiUserChat muc = provider.getOperationSet(OperationSetMultiUserChat.class);
        if (muc != null)
        {
            muc.removePresenceListener(mChatListener);
        }

        // Clearing the field makes canRunActions false again until the next Jabber provider
        // registers.
        mImProvider = null;
    }

    private void listenToChatRoom(ChatRoom chatRoom)
    {
        // Removing first makes this repeatable. A room seen both through
        // getCurrentlyJoinedChatRooms and through the room-created listener ends up with one of
        // each listener.
        chatRoom.removeMessageListener(mChatListener);
        chatRoom.removePropertyChangeListener(mChatListener);
        chatRoom.addMessageListener(mChatListener);
        chatRoom.addPropertyChangeListener(mChatListener);
    }

    /**
     * Handles a request for the list of chats.
     */
    public void handleList(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.wispa("Handle list chats in message, correlator: " + args.get(1));
        // Acknowledged at once; the list itself goes out later as a DATA_LIST event.
        ackSender.sendAckData();
        ensureActionRuns("processListChats", new WISPAProcessThread(this::sendChatList));
    }

    /**
     * Handles a message the user sends.
     */
    public void handleCreate(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.wispa("Handle create chat message in message, correlator: " + args.get(1));
        ackSender.sendAckData();

        Messaging.ChatMessage message;
        try
        {
            // On a parse failure only an error is logged; the message is not sent and the UI gets
            // nothing back beyond the acknowledgement.
            message = Messaging.ChatMessage.parseFrom((byte[]) args.get(0));
        }
        catch (InvalidProtocolBufferException e)
        {
            sLog.error("Error parsing chat message data: " + e);
            return;
        }

        ensureActionRuns("processCreateChatMessage",
                         new WISPAProcessThread(() -> sendMessage(message)));
    }

    /**
     * Handles a request about a chat: marking it read, or showing a chat window (history, new
     * group chat, add participants, subject).
     */
    public void handleAction(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.wispa("Handle messaging action in message, correlator: " + args.get(1));
        ackSender.sendAckData();

        Messaging.MessagingAction action;
        try
        {
            action = Messaging.MessagingAction.parseFrom((byte[]) args.get(0));
        }
        catch (InvalidProtocolBufferException e)
        {
            sLog.error("Error parsing messaging action data: " + e);
            return;
        }

        ensureActionRuns("processMessagingAction", new WISPAProcessThread(() ->
        {
            // Only the first request found is acted on, checked in this order: mark read, show
            // history, create group chat, add participants, update subject. An empty string counts
            // as unset. For mark read, the UI's uid is turned into a thread id, so 'im-x' marks
            // thread 'x'.
            if (!action.getMarkChatRead().isEmpty())
            {
                MessageHistoryService history = WISPAActivator.getMessageHistoryService();
                if (history != null)
                {
                    history.updateReadStatusToReadForAllUnread(
                        getThreadId(action.getMarkChatRead()));
                }
            }
            else if (!action.getShowChatHistory().isEmpty())
            {
                showChatHistory(action.getShowChatHistory());
            }
            else if (action.getShowCreateGroupChat())
            {
                WISPAActivator.getUIService().showNewGroupChatWindow();
            }
            else if (findRoom(action.getShowAddParticipants()) != null)
            {
                WISPAActivator.getUIService().showAddChatParticipantsDialog(
                    findRoom(action.getShowAddParticipants()));
            }
            else if (findRoom(action.getShowUpdateSubject()) != null)
            {
                WISPAActivator.getUIService().showUpdateGroupChatSubjectWindow(
                    findRoom(action.getShowUpdateSubject()));
            }
            else
            {
                sLog.error("Unknown or unsupported messaging action: " + action);
            }
        }));
    }

    /**
     * Shows the history of a chat: of the contact with that chat address or SMS number, else of
     * the group chat with that id, else of the number.
     */
    private void showChatHistory(String chatAddress)
    {
        UIService uiService = WISPAActivator.getUIService();
        MetaContactListService contactList = WISPAActivator.getMetaContactListService();
        AccountID imAccount = AccountUtils.getImAccount();
        // Looking up a contact by chat address needs the IM account; without an account only the
        // SMS-number lookup is tried.
        MetaContact contact = (imAccount == null) ? null :
            contactList.findMetaContactByContact(chatAddress, imAccount.getAccountUniqueID());
        if (contact == null)
        {
            contact = contactList.findMetaContactForSmsNumber(chatAddress);
        }

        ChatRoom chatRoom = findRoom(chatAddress);
        // A matching contact wins over a group chat with the same id, and when nothing matches the
        // bare address is shown.
        if (contact != null)
        {
            uiService.showChatHistory(contact);
        }
        else if (chatRoom != null)
        {
            uiService.showGroupChatHistory(chatRoom);
        }
        else
        {
            uiService.showChatHistory(chatAddress);
        }
    }

    /**
     * Handles a change the UI asks of a group chat: leaving it, muting it or removing
     * participants (those of the room missing from the request), each after the user confirms.
     */
    public void handleUpdate(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.wispa("Handle update chat in message, correlator: " + args.get(1));
        ackSender.sendAckData();

        Messaging.Chat chat;
        try
        {
            chat = Messaging.Chat.parseFrom((byte[]) args.get(0));
        }
        catch (InvalidProtocolBufferException e)
        {
            sLog.error("Error parsing chat data: " + e);
            return;
        }

        ensureActionRuns("processUpdateChat", new WISPAProcessThread(() ->
        {
            // Only ids of group-chat rooms known to the current provider lead anywhere; any other
            // id is logged and dropped.
            ChatRoom chatRoom = findRoom(chat.getUid());
            if (chatRoom == null)
            {
                sLog.error("No group chat to update");
                return;
            }

            UIService uiService = WISPAActivator.getUIService();
            // One change is acted on per request, checked in the order leave, mute, participants.
            // Leaving only opens the dialog; the room is not left here.
            if (chat.getGroupChatInfo().getHasLeft())
            {
                uiService.showLeaveDialog(chatRoom);
            }
            else if (chat.hasGroupChatInfo() &&
                     chat.getGroupChatInfo().getIsMuted() != chatRoom.isMuted())
            {
                chatRoom.toggleMute();
                sendGroupChat(chat.getUid());
            }
            else if (chat.hasOtherParticipants())
            {
                // Room members missing from the request's list get a remove dialog, one each. The
                // user's own address is never offered, and nothing is offered without an IM
                // account.
                List<String> kept = new ArrayList<>();
                chat.getOtherParticipants().getParticipantList()
                    .forEach(participant -> kept.add(participant.getValue()));
                AccountID imAccount = AccountUtils.getImAccount();
                for (ChatRoomMember member : chatRoom.getMembers())
                {
                    String address = member.getContactAddressAsString();
                    if (!kept.contains(address) && imAccount != null
                        && !address.equals(imAccount.getAccountAddress()))
                    {
                        uiService.showRemoveDialog(
                            WISPAActivator.getMetaContactListService().findMetaContactByContact(
                                address, imAccount.getAccountUniqueID()),
                            member);
                    }
                }
            }
        }));
    }

    /**
     * Sends a group chat again, whole, from the message history.
     */
    private void sendGroupChat(String chatUid)
    {
        MessageHistoryService history = WISPAActivator.getMessageHistoryService();
        // Nothing is sent when there is no history or the thread is empty, because createChat
        // reads the first message.
        List<MessageEvent> messages = (history == null) ? List.of() :
            history.findLastForThread(chatUid, MESSAGES_PER_CHAT);
        if (!messages.isEmpty())
        {
            sendEvent(WISPAAction.DATA, createChat(messages, false));
        }
    }

    /**
     * @param chatUid the id of a group chat, or ""
     * @return its chat room, or null
     */
    private ChatRoom findRoom(String chatUid)
    {
        // An empty uid or the lack of a provider gives null without asking the operation set.
        OperationSetMultiUserChat muc = (mImProvider == null || chatUid.isEmpty()) ? null :
            mImProvider.getOperationSet(OperationSetMultiUserChat.class);
        return (muc == null) ? null : muc.findRoom(chatUid);
    }

    /**
     * Sends a message of the user's to its chat.
     */
    private void sendMessage(Messaging.ChatMessage message)
    {
        String recipient = message.getRecipient().getValue();
        ImMessage imMessage;
        // The recipient holds a contact id for IM and a room id for GROUP. Any other type, such as
        // SMS, is logged and not sent.
        switch (message.getType())
        {
            case IM:
            {
                OperationSetBasicInstantMessaging im =
                    mImProvider.getOperationSet(OperationSetBasicInstantMessaging.class);
                OperationSetPresence presence =
                    mImProvider.getOperationSet(OperationSetPresence.class);
                // An IM needs both the basic IM operation set and a contact that presence can find
                // for the recipient; otherwise only an error is logged.
                Contact contact = (presence == null) ? null : presence.findContactByID(recipient);
                if (im == null || contact == null)
                {
                    sLog.error("Cannot send a chat message to this recipient");
                    return;
                }

                imMessage = im.createMessage(message.getContent());
                im.sendInstantMessage(contact, null, imMessage, true);
                // The analytics event is recorded only once sendInstantMessage has returned.
                WISPAActivator.getAnalyticsService().onEvent(AnalyticsEventType.SEND_IM);
                break;
            }
            case GROUP:
            {
                OperationSetBasicInstantMessaging im =
                    mImProvider.getOperationSet(OperationSetBasicInstantMessaging.class);
                OperationSetMultiUserChat muc =
                    mImProvider.getOperationSet(OperationSetMultiUserChat.class);
                ChatRoom chatRoom = (muc == null) ? null : muc.findRoom(recipient);
                if (im == null || chatRoom == null)
                {
                    sLog.error("Cannot send a group chat message to this room");
                    return;
                }

                try
                {
                    // The analytics event is recorded only if sendMessage returns without
                    // throwing. A failure is only logged and nothing is reported to the UI.
                    chatRoom.sendMessage(im.createMessage(message.getContent()), false);
                    WISPAActivator.getAnalyticsService().onEvent(AnalyticsEventType.SEND_GROUP_IM);
                }
                catch (OperationFailedException e)
                {
                    sLog.error("Failed to send a group chat message", e);
                }
                break;
            }
            default:
                sLog.error("Cannot send a message of type " + message.getType());
        }
    }

    /**
     * Sends a chat that changed: the event is a message event (sent as a delta holding the
     * message); other chat events are logged.
     *
     * @param data the event
     */
    public void notifyUpdateChat(Object data)
    {
        // Only message events reach the UI, each as a one-message delta chat. Any other event is
        // only logged by its class name.
        if (!(data instanceof MessageEvent))
        {
            sLog.info("Chat event not sent to the UI: " + data.getClass().getSimpleName());
            return;
        }

        MessageEvent event = (MessageEvent) data;
        sendEvent(WISPAAction.DATA, createChat(List.of(event), true));
    }

    /**
     * Asks the UI to show a group chat.
     *
     * @param chatRoom the chat room of the group chat
     */
    public void notifyDisplayGroupChat(ChatRoom chatRoom)
    {
        // A MOTION event asks the UI to act rather than carrying data; only the room identifier is
        // sent.
        Messaging.MessagingMotion motion = Messaging.MessagingMotion.newBuilder()
            .setDisplayGroupChat(Messaging.DisplayGroupChat.newBuilder()
                                     .setUid(chatRoom.getIdentifier()))
            .build();
        sendEvent(WISPAAction.MOTION, motion);
    }

    /**
     * Sends the list of chats again.
     */
    public void notifyChatList()
    {
        // Runs through ensureActionRuns like a UI request, so it too needs a chat provider before
        // the list is built.
        ensureActionRuns("notifyChatList", new WISPAProcessThread(this::sendChatList));
    }

    /**
     * Sends the user's chats, from the message history.
     */
    private void sendChatList()
    {
        Messaging.ChatList.Builder chatList = Messaging.ChatList.newBuilder();
        MessageHistoryService history = WISPAActivator.getMessageHistoryService();
        if (history != null)
        {
            // Each thread holds up to MESSAGES_PER_CHAT of its latest messages. Empty threads are
            // skipped because createChat needs a first message. Without a history service an empty
            // list is still sent, so the UI always gets a reply.
            for (List<MessageEvent> thread : history.findLastForAllThreads(MESSAGES_PER_CHAT))
            {
                if (!thread.isEmpty())
                {
                    chatList.addChat(createChat(thread, false));
                }
            }
        }
        else
        {
            sLog.info("No message history, sending no chats");
        }

        sendEvent(WISPAAction.DATA_LIST, chatList.build());
    }

    /**
     * Builds a chat from its messages (all of one chat).
     *
     * @param messages the messages
     * @param isDelta whether these are only the new messages of the chat
     */
    private Messaging.Chat createChat(List<MessageEvent> messages, boolean isDelta)
    {
        // The first message decides the chat's type and uid. Group and status messages use the
        // peer (the room id) as the uid, SMS uses 'sms-' plus the peer, and anything else uses
        // 'im-' plus the peer; an SMS event with peer '123' gives uid 'sms-123'. The list must not
        // be empty.
        MessageEvent first = messages.get(0);
        boolean isGroupChat = first.getEventType() == MessageEvent.GROUP_MESSAGE ||
                              first.getEventType() == MessageEvent.STATUS_MESSAGE;
        String peer = first.getPeerIdentifier();
        String uid = isGroupChat ? peer :
            ((first.getEventType() == MessageEvent.SMS_MESSAGE) ?
                SMS_CHAT_PREFIX : IM_CHAT_PREFIX) + peer;

        Messaging.Participants.Builder participants = Messaging.Participants.newBuilder();
        // This is "" when there is no IM account, so no message then counts as the user's own and
        // no member is filtered out.
        String userAddress = getUserAddress();
        Messaging.Chat.Builder chat = Messaging.Chat.newBuilder()
            .setUid(uid)
            .setIsDelta(isDelta);
        if (!isGroupChat)
        {
            participants.addParticipant(address(peer));
        }
        else
        {
            // The members of a room we are in, else those the history knows.
            ChatRoom chatRoom = findRoom(peer);
            boolean joined = chatRoom != null && chatRoom.isJoined();
            Collection<String> members = new ArrayList<>();
            // The user's own address is filtered out of the members below. hasLeft is true
            // whenever the room isn't joined, including when no room is found, and then mute is
            // false and the subject is "".
            if (joined)
            {
                chatRoom.getMembers().forEach(
                    member -> members.add(member.getContactAddressAsString()));
            }
            else if (WISPAActivator.getMessageHistoryService() != null)
            {
                members.addAll(WISPAActivator.getMessageHistoryService().getRoomParticipants(peer));
            }
            members.stream().filter(member -> !member.equals(userAddress))
                .forEach(member -> participants.addParticipant(address(member)));
            chat.setGroupChatInfo(Messaging.GroupChatInfo.newBuilder()
                .setHasLeft(!joined)
                .setIsMuted(chatRoom != null && chatRoom.isMuted())
                .setSubject((chatRoom == null || chatRoom.getSubject() == null) ?
                    "" : chatRoom.getSubject()));
        }
        chat.setOtherParticipants(participants);

        for (MessageEvent message : messages)
        {
            // A message is the user's own when its contact address equals the user's address. Own
            // messages get an empty author and the peer as recipient. Other messages get the
            // sender as author, and a one-to-one message received from the peer gets an empty
            // recipient. Group messages always name the room as recipient.
            boolean isOwn = userAddress.equals(message.getContactAddress());
            Messaging.ChatMessage.Builder chatMessage = Messaging.ChatMessage.newBuilder()
                .setUid(message.getUID())
                .setContent(message.getContent())
                .setTimestamp(DateConverter.convertToISO(message.getTimestamp()))
                .setRead(message.isMessageRead())
                .setType(getMessageType(message))
                .setAuthor(isOwn ?
                    Messaging.ChatAddress.getDefaultInstance() :
                    address(message.getContactAddress()))
                .setRecipient(isOwn || isGroupChat ?
                    address(peer) : Messaging.ChatAddress.getDefaultInstance());
            // Failed room deliveries are marked so the UI can show them.
            if (message instanceof ChatRoomMessageDeliveryFailedEvent)
            {
                chatMessage.setDeliveryStatus(Messaging.DeliveryStatus.FAILED);
            }

            chat.addMessage(chatMessage);
        }

        return chat.build();
    }

    /**
     * Any event type other than SMS, group or status maps to IM, matching the 'im-' uid createChat
     * gives it.
     */
    private static Messaging.MessageType getMessageType(MessageEvent message)
    {
        switch (message.getEventType())
        {
            case MessageEvent.SMS_MESSAGE:
                return Messaging.MessageType.SMS;
            case MessageEvent.GROUP_MESSAGE:
                return Messaging.MessageType.GROUP;
            case MessageEvent.STATUS_MESSAGE:
                return Messaging.MessageType.STATUS;
            default:
                return Messaging.MessageType.IM;
        }
    }

    /**
     * @param value an address, or null when it is not known (e.g. ours in a chat room no account
     * knows any more)
     */
    private static Messaging.ChatAddress address(String value)
    {
        // An unknown address becomes an empty ChatAddress, since the protobuf setter rejects null.
        return value == null ? Messaging.ChatAddress.getDefaultInstance()
            : Messaging.ChatAddress.newBuilder().setValue(value).build();
    }

    /**
     * @return the user's own chat address, or "" if unknown
     */
    private static String getUserAddress()
    {
        AccountID imAccount = AccountUtils.getImAccount();
        return (imAccount == null) ? "" : imAccount.getAccountAddress();
    }

    /**
     * @param chatUid the id of a chat as the UI knows it
     * @return the id of its thread in the message history
     */
    private static String getThreadId(String chatUid)
    {
        // Strips one known prefix, so 'sms-123' gives '123'. Group uids have no prefix and are
        // returned unchanged.
        if (chatUid.startsWith(IM_CHAT_PREFIX))
        {
            return chatUid.substring(IM_CHAT_PREFIX.length());
        }
        else if (chatUid.startsWith(SMS_CHAT_PREFIX))
        {
            return chatUid.substring(SMS_CHAT_PREFIX.length());
        }

        return chatUid;
    }

    @Override
    public void logMessage(WISPAAction event, MessageLite data)
    {
        // Only the action is logged, not the chat contents.
        sLog.wispa("Sending messaging " + event);
    }
}
