/*
 * Exercises MessagingNamespaceHandler against JMockit mocks of the OSGi bundle context, the IM
 * protocol provider and its operation sets, the history, contact-list, UI, analytics and insight
 * services, and the Socket.IO connector. setUp replaces the static service lookups with MockUps,
 * records baseline expectations and builds the handler. Most tests then call registerOSGIService
 * so the handler holds the IM operation sets before any request arrives. Requests go in as
 * MultiTypeArgs holding a protobuf payload and a correlator, and results are checked as calls on
 * the mocks, chiefly the Chat, ChatList and MessagingMotion objects passed to
 * ElectronAPIConnector.sendEvent. The private helpers rebuild those expected protobuf objects from
 * the same fake events and file records the mocks return, so both sides compare equal field for
 * field, and the test sits in the handler's package so it can read mQueuedActions and
 * mProgressUpdateLastSendTime directly.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Messaging;
import com.metaswitch.maxanalytics.event.ImType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mockit.Expectations;
import mockit.Injectable;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;
import mockit.VerificationsInOrder;

import net.java.dalvinix.communicator.impl.gui.main.chat.history.HistoryWindowManager;
import net.java.dalvinix.communicator.impl.protocol.jabber.ActiveFileTransferStore;
import net.java.dalvinix.communicator.impl.protocol.jabber.IncomingFileTransferJabberImpl;
import net.java.dalvinix.communicator.impl.protocol.jabber.IncomingFileTransferRequestJabberImpl;
import net.java.dalvinix.communicator.impl.protocol.jabber.OperationSetBasicInstantMessagingJabberImpl;
import net.java.dalvinix.communicator.impl.protocol.jabber.OutgoingFileTransferJabberImpl;
import net.java.dalvinix.communicator.impl.protocol.mock.MockChatRoom;
import net.java.dalvinix.communicator.impl.protocol.mock.MockMultiUserChat;
import net.java.dalvinix.communicator.impl.protocol.mock.MockProvider;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.DateConverter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.database.schema.FileHistoryTable;
import net.java.dalvinix.communicator.service.filehistory.FileHistoryService;
import net.java.dalvinix.communicator.service.filehistory.FileRecord;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.insights.InsightEvent;
import net.java.dalvinix.communicator.service.insights.InsightService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ImMessage;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationNotSupportedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetFileTransfer;
import net.java.dalvinix.communicator.service.protocol.OperationSetMultiUserChat;
import net.java.dalvinix.communicator.service.protocol.OperationSetThumbnailedFileFactory;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomCreatedListener;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveryFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageReceivedEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferCreatedEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferListener;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferProgressEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferRequestEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceListener;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageListener;
import net.java.dalvinix.communicator.service.protocol.event.MessageReceivedEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.FileUtils;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Hasher;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Expectations recorded in setUp and in the register helpers stay in force for the test that
 * follows, so their times limits count calls made anywhere in that test, not only in the helper.
 */
public class TestMessagingNamespaceHandler {
    /**
     * Rebuilt in setUp for every test; the static mProgressUpdateLastSendTime map is not, which is
     * why the progress tests clear or seed it themselves.
     */
    private MessagingNamespaceHandler mHandler;

    /**
     * Every outgoing event is checked as a sendEvent call on this mock; stubOutClassInitialization
     * stops the class's static initializer from running under the mock.
     */
    @Mocked(stubOutClassInitialization = true)
    ElectronAPIConnector mConnector;
    @Mocked
    SocketIOServer mServer;
    @Mocked
    SocketIOClient mClient;
    @Mocked
    AckRequest mAckSender;
    @Mocked
    BundleContext mBundleContext;
    @Mocked
    ProtocolProviderService mIMProvider;
    @Mocked
    AnalyticsService mAnalyticsService;
    @Mocked
    InsightService mInsightService;
    @Mocked
    PhoneNumberUtilsService mPhoneNumberUtilsService;
    /**
     * Mocked as the Jabber implementation type and returned for the
     * OperationSetBasicInstantMessaging lookup, so message creation and both sendInstantMessage
     * overloads are verified on it.
     */
    @Mocked
    OperationSetBasicInstantMessagingJabberImpl mOpSet;
    /**
     * Returned for the multi-user chat lookup; each group test stubs findRoom on it to give
     * mChatRoom, a MockChatRoom or null.
     */
    @Mocked
    OperationSetMultiUserChat mOpSetGroup;
    /**
     * Returned for the file transfer lookup; send, accept and cancel calls on it are verified by
     * the file transfer create and update tests.
     */
    @Mocked
    OperationSetFileTransfer mOpSetFile;
    @Mocked
    OperationSetThumbnailedFileFactory mOpSetThumbnail;
    /**
     * Passed to serviceChanged; its getType is stubbed to REGISTERED or UNREGISTERING to choose
     * whether listeners are attached or removed.
     */
    @Mocked
    ServiceEvent mServiceEvent;
    @Mocked
    MessageHistoryService mMessageHistoryService;
    @Mocked
    FileHistoryService mFileHistoryService;
    @Mocked
    GlobalDisplayDetailsService mDisplayDetailsService;
    @Mocked
    MetaContactListService mContactListService;
    @Mocked
    ResourceManagementService mResourceService;
    @Mocked
    UIService mUIService;
    @Mocked
    HistoryWindowManager mHistoryWindowManager;
    /**
     * The local IM account; setUp stubs its address to mUserAddress, and contact-lookup
     * expectations pass getAccountUniqueID() from this same mock, so the recorded argument matches
     * what the handler reads from it.
     */
    @Mocked(stubOutClassInitialization = true)
    AccountID mAccountID;
    @Mocked
    RegistrationStateChangeEvent mRegistrationChangeEvent;
    /**
     * Used, with mockMultiUserChat, only to construct MockChatRoom instances for the
     * add-participants, update-subject and display-group-chat tests.
     */
    @Mocked
    MockProvider mockProvider;
    @Mocked
    MockMultiUserChat mockMultiUserChat;
    /**
     * Mocking FileUtils lets testOpenFile record the static openFileOrFolder call and lets
     * testOpenFileFail make it throw.
     */
    @Mocked(stubOutClassInitialization = true)
    FileUtils mFileUtils;
    @Mocked(stubOutClassInitialization = true)
    ActiveFileTransferStore mActiveFileTransferStore;

    /**
     * These transfer, request and event types are mocked for every instance, so the file transfer
     * notification tests can script each getter and pin how often it is read.
     */
    @Mocked(stubOutClassInitialization = true)
    IncomingFileTransferRequestJabberImpl mIncomingFileRequest;
    @Mocked(stubOutClassInitialization = true)
    IncomingFileTransferJabberImpl mIncomingFileTransfer;
    @Mocked(stubOutClassInitialization = true)
    OutgoingFileTransferJabberImpl mOutgoingFileTransfer;
    @Mocked(stubOutClassInitialization = true)
    FileTransferRequestEvent mFileTransferRequestEvent;
    @Mocked(stubOutClassInitialization = true)
    FileTransferCreatedEvent mFileTransferCreatedEvent;
    @Mocked(stubOutClassInitialization = true)
    FileTransferStatusChangeEvent mFileTransferStatusChangeEvent;
    @Mocked(stubOutClassInitialization = true)
    FileTransferProgressEvent mFileTransferProgressEvent;

    /**
     * Injectable fields mock only these instances; they are passed to the super constructors of
     * the fake event classes below, which is why those classes are inner classes.
     */
    @Injectable
    ImMessage mMessage;
    /**
     * Shared by the fake events and every file record; tests stub its getAddress, which becomes
     * the suffix of the file- chat uid and the single participant the helpers expect.
     */
    @Injectable
    Contact mContact;
    @Injectable
    Date mDate;
    /**
     * Returned by contact-list lookups so the history and remove-dialog tests can check that
     * exactly this object reaches UIService.
     */
    @Injectable
    MetaContact mMetaContact;
    /**
     * Default room for the fake group events; group tests stub its subject, joined, muted and
     * member calls.
     */
    @Injectable
    ChatRoom mChatRoom;
    @Injectable
    ChatRoomMember mChatRoomMember;

    /**
     * Returned by mAccountID.getAccountAddress; getProtobufChat compares each event's
     * getContactAddress with it to tell messages the user sent from messages received.
     */
    private String mUserAddress = "user@test.test";

    /**
     * Reused by the notify and queueing tests so that the expected chat and the one the handler
     * sends are built from the same event object and so share its timestamp.
     */
    private MockMessageDeliveredEvent sampleMessage;
    /**
     * mFirstChat and mSecondChat are what findLastForAllThreads(25) returns in setUp, so they
     * become the first two chats of the expected DATA_LIST.
     */
    private List<MessageEvent> mFirstChat;
    private List<MessageEvent> mSecondChat;
    /**
     * Holds one event of each kind the helper handles: a delivered and a received group message, a
     * subject change, a failed delivery, a join and a leave.
     */
    private List<MessageEvent> mGroupChat;
    /**
     * Two-event histories whose events carry a null room; they differ only in the closed flag of
     * the last event, which the createWISPAGroupChat tests expect to decide hasLeft when findRoom
     * gives nothing.
     */
    private List<MessageEvent> mInactiveGroupChatWithNullRoom;
    private List<MessageEvent> mActiveGroupChatWithNullRoom;
    /**
     * Four records with statuses WAITING, COMPLETED, FAILED and ACTIVE, returned by the file
     * history mocks and rebuilt as the expected file chat by getProtobufFileChat.
     */
    private List<FileRecord> mFileChat;

    /**
     * Used both as the room key for findRoom and as the uid of every expected group chat.
     */
    private final static String CHAT_ID = "random-group-chat-id@randomserver.com";

    /**
     * Order matters: the MockUps and the history lists must exist before the expectations that
     * return them, and the bundle context must be set before the handler is built, because its
     * constructor is expected to add one service listener to that context.
     */
    @Before
    public void setUp() {
        // getServices calls back at once, so whatever the handler starts in onServicesRegistered
        // runs inside its constructor; getService never calls back, so anything waiting on a
        // single service never fires.
        new MockUp<ServiceUtils>() {
            @Mock
            public void getServices(BundleContext bundleContext,
                                    Class<?>[] serviceClasses,
                                    ServiceUtils.MultiServiceCallback callback) {
                callback.onServicesRegistered();
            }

            @Mock
            public <T> void getService(BundleContext bundleContext,
                                       Class<T> serviceClass,
                                       ServiceUtils.ServiceCallback<T> callback) {
            }
        };

        // Routes the activator's service getters to the mocks above and gives the handler a
        // MockThreadingService.
        new MockUp<WISPAActivator>() {
            @Mock
            public ThreadingService getThreadingService() {
                return new MockThreadingService();
            }

            @Mock
            public MessageHistoryService getMessageHistoryService() {
                return mMessageHistoryService;
            }

            @Mock
            public FileHistoryService getFileHistoryService() {
                return mFileHistoryService;
            }

            @Mock
            public MetaContactListService getMetaContactListService() {
                return mContactListService;
            }

            @Mock
            public UIService getUIService() {
                return mUIService;
            }

            @Mock
            public AnalyticsService getAnalyticsService() {
                return mAnalyticsService;
            }

            @Mock
            public InsightService getInsightService() {
                return mInsightService;
            }

            @Mock
            public PhoneNumberUtilsService getPhoneNumberUtilsService() {
                return mPhoneNumberUtilsService;
            }
        };

        // The contact list getter returns the same mock as the activator's, so lookups made
        // through either activator are recorded as calls on one object.
        new MockUp<ProtocolProviderActivator>() {
            @Mock
            public GlobalDisplayDetailsService getGlobalDisplayDetailsService() {
                return mDisplayDetailsService;
            }

            @Mock
            public MetaContactListService getContactListService() {
                return mContactListService;
            }

            @Mock
            public ResourceManagementService getResourceService() {
                return mResourceService;
            }
        };

        // Makes the handler see mIMProvider and mAccountID as the IM account without any real
        // account being set up.
        new MockUp<AccountUtils>() {
            @Mock
            public ProtocolProviderService getImProvider() {
                return mIMProvider;
            }

            @Mock
            public AccountID getImAccount() {
                return mAccountID;
            }
        };

        // Must run before the Expectations block below, which hands mFirstChat and mSecondChat out
        // as results; recording them while still null would make the history lookup return nulls.
        createMockChats();

        new Expectations() {{
            // minTimes = 0 turns these into optional stubs, so tests that never touch the account
            // address, the thread history or the channel do not fail.
            mAccountID.getAccountAddress(); result = mUserAddress; minTimes = 0;

            // The limit is 25 in every history expectation; a call with another limit would not
            // match this recording and would not get these two chats.
            mMessageHistoryService.findLastForAllThreads(25); result = Arrays.asList(mFirstChat, mSecondChat); minTimes = 0;

            // A hard count: constructing the handler must add exactly one OSGi service listener.
            mBundleContext.addServiceListener((ServiceListener)any); times = 1;

            mClient.isChannelOpen(); result = true; minTimes = 0;
        }};

        // Must come before the constructor below, which is expected to register its service
        // listener on this context.
        WISPAActivator.setBundleContext(mBundleContext);
        mHandler = new MessagingNamespaceHandler(mConnector);
        // Fixes the Hasher salt so any hashing done while the handler runs sees the same salt in
        // every test.
        Hasher.setSalt("1234567890");

        // Event type 1 marks it as an IM sent by the user to the first chat's peer, so
        // getProtobufChat gives its chat the im- uid prefix.
        sampleMessage = new MockMessageDeliveredEvent("lionel.richie@island.com",
                mUserAddress, 1, "uid-8", "It's not you I'm looking for");
    }

    /**
     * Sends a list request with correlator 1; the notify and queueing tests call it to mark the
     * point at which the client has asked for the chat list.
     */
    private void invokeHandleList() {
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        // An empty byte array is a valid protobuf encoding of a message with every field unset,
        // which fills the payload slot.
        argsList.add(new byte[]{});
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleList(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * Fires a REGISTERED service event so the handler picks up the Jabber provider and its three
     * operation sets; each listener must be added exactly once, and the joined-room list comes
     * back empty.
     */
    private void registerOSGIService() {
        new Expectations() {{
            // Whatever reference the event carries, the context resolves it to mIMProvider.
            mBundleContext.getService((ServiceReference<?>)any); result = mIMProvider;

            mIMProvider.getProtocolName(); result = "Jabber"; minTimes = 1;
            // REGISTERED sends serviceChanged down the path that attaches listeners;
            // unregisterOSGIService uses UNREGISTERING for the reverse path.
            mServiceEvent.getType(); result = ServiceEvent.REGISTERED; minTimes = 1;

            mIMProvider.getAccountID(); result = mAccountID;

            mIMProvider.getOperationSet(OperationSetBasicInstantMessaging.class); result = mOpSet; minTimes = 1;
            mIMProvider.getOperationSet(OperationSetMultiUserChat.class); result = mOpSetGroup; minTimes = 1;
            mIMProvider.getOperationSet(OperationSetFileTransfer.class); result = mOpSetFile; minTimes = 1;

            mOpSet.addMessageListener((MessageListener)any); times = 1;
            mOpSetGroup.addPresenceListener((LocalUserChatRoomPresenceListener)any); times = 1;
            mOpSetGroup.addChatRoomCreatedListener((ChatRoomCreatedListener)any); times = 1;
            // An empty list means the provider reports no rooms already joined at registration
            // time.
            mOpSetGroup.getCurrentlyJoinedChatRooms(); result = new ArrayList<>(); times = 1;
            mOpSetFile.addFileTransferListener((FileTransferListener)any); times = 1;
        }};

        // The call is synchronous, so once it returns the listeners are attached and later handler
        // calls see the operation sets.
        mHandler.serviceChanged(mServiceEvent);
    }

    /**
     * Mirror of registerOSGIService: an UNREGISTERING event must remove each of the three
     * listeners once, leaving the handler with no IM provider to act through.
     */
    private void unregisterOSGIService() {
        new Expectations() {{
            mBundleContext.getService((ServiceReference<?>)any); result = mIMProvider; times = 1;

            mIMProvider.getProtocolName(); result = "Jabber"; minTimes = 1;
            mServiceEvent.getType(); result = ServiceEvent.UNREGISTERING; minTimes = 1;

            mOpSet.removeMessageListener((MessageListener)any); times = 1;
            mOpSetGroup.removePresenceListener((LocalUserChatRoomPresenceListener)any); times = 1;
            mOpSetGroup.getCurrentlyJoinedChatRooms(); result = new ArrayList<>(); times = 1;
            mOpSetFile.removeFileTransferListener((FileTransferListener)any); times = 1;
        }};

        mHandler.serviceChanged(mServiceEvent);
    }

    /**
     * A register request must be acknowledged with the text REGISTERED MESSAGING and must bind
     * mClient to the handler's namespace on the connector, each exactly once.
     */
    @Test
    public void testRegister() {
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(new byte[]{});
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleRegister(mClient, multiTypeArgs, mAckSender);

        new Verifications() {{
            mAckSender.sendAckData("REGISTERED MESSAGING"); times = 1;
            mConnector.setClient(mHandler.getNamespace(), mClient); times = 1;
        }};
    }

    /**
     * A list request must be acknowledged with no data and must send one ChatList holding the two
     * IM chats from setUp followed by one file chat for the stubbed contact address.
     */
    @Test
    public void testHandleList() {
        registerOSGIService();

        List<List<FileRecord>> fileHistoryList = new ArrayList<>();
        fileHistoryList.add(mFileChat);

        // Built after registerOSGIService from the same fake events that findLastForAllThreads
        // returns, so timestamps and uids line up with what the handler sends.
        Messaging.ChatList list = getProtobufChatList();

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;

            // Only one group of file records is returned, so the expected list has exactly one
            // file chat.
            mFileHistoryService.findLastForAll(25); result = fileHistoryList; times = 1;

            // Every record in mFileChat shares mContact, so this one address becomes the file
            // chat's uid suffix and its only participant.
            mContact.getAddress(); result = "01234@abc.com"; minTimes = 1;

            // The whole ChatList is compared by equality, so chat order, message order and every
            // field must match.
            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA_LIST, list); times = 1;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(new byte[]{});
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleList(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * An IM create request to an address-like recipient must create the message from the content,
     * send it to a Contact and log SEND_IM, each once.
     */
    @Test
    public void testHandleCreate() {
        registerOSGIService();

        Messaging.ChatAddress recipient = Messaging.ChatAddress.newBuilder().setValue("1234@domain").build();
        Messaging.ChatMessage requestMessage = Messaging.ChatMessage.newBuilder()
                .setUid("ID1")
                .setRecipient(recipient)
                .setContent("Lorem ipsum thingy...")
                .setType(Messaging.MessageType.IM)
                .build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        // The ChatMessage travels as protobuf bytes in the first argument slot, with the
        // correlator in the second.
        argsList.add(requestMessage.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        // Verification comes after the call here, so the checks below only count calls made while
        // handling the create.
        mHandler.handleCreate(mClient, multiTypeArgs, mAckSender);

        new Verifications() {{
            mAckSender.sendAckData(); times = 1;
            mOpSet.createMessage(requestMessage.getContent()); times = 1;
            mOpSet.sendInstantMessage((Contact)any, (ImMessage)any); times = 1;
            mAnalyticsService.onEvent(AnalyticsEventType.SEND_IM); times = 1;
        }};
    }

    /**
     * Differs from testHandleCreate only in a digits-only recipient and the SMS type; the send
     * must use the String-recipient overload, while analytics still records SEND_IM.
     */
    @Test
    public void testHandleCreateSMS() {
        registerOSGIService();

        Messaging.ChatAddress recipient = Messaging.ChatAddress.newBuilder().setValue("12345678").build();
        Messaging.ChatMessage requestMessage = Messaging.ChatMessage.newBuilder()
                .setUid("ID1")
                .setRecipient(recipient)
                .setContent("Lorem ipsum thingy...")
                .setType(Messaging.MessageType.SMS)
                .build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestMessage.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleCreate(mClient, multiTypeArgs, mAckSender);

        new Verifications() {{
            mAckSender.sendAckData(); times = 1;
            mOpSet.createMessage(requestMessage.getContent()); times = 1;
            // The String overload is the one expected for SMS, while the IM case expects the
            // Contact overload.
            mOpSet.sendInstantMessage((String)any, (ImMessage) any); times = 1;
            mAnalyticsService.onEvent(AnalyticsEventType.SEND_IM); times = 1;
        }};
    }

    /**
     * For FILE_TRANSFER the content is a path; the handler must pass the send to the file transfer
     * operation set with a Contact and two strings.
     */
    @Test
    public void testHandleCreateFileTransfer() throws OperationNotSupportedException {
        registerOSGIService();

        Messaging.ChatAddress recipient = Messaging.ChatAddress.newBuilder().setValue("12345678").build();
        Messaging.ChatMessage requestMessage = Messaging.ChatMessage.newBuilder()
                .setUid("fileID")
                .setRecipient(recipient)
                .setContent("file/path")
                .setType(Messaging.MessageType.FILE_TRANSFER)
                .build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestMessage.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleCreate(mClient, multiTypeArgs, mAckSender);

        new Verifications() {{
            mAckSender.sendAckData(); times = 1;
            mOpSetFile.sendFile((Contact)any, (String)any, (String)any); times = 1;
        }};
    }

    /**
     * A GROUP create must find the room by the recipient value, send through the room with false
     * as the second argument and log SEND_GROUP_IM instead of SEND_IM.
     */
    @Test
    public void testHandleCreateGroupMessage() throws OperationFailedException, OperationNotSupportedException {
        registerOSGIService();

        Messaging.ChatAddress recipient = Messaging.ChatAddress.newBuilder().setValue(CHAT_ID).build();
        Messaging.ChatMessage requestMessage = Messaging.ChatMessage.newBuilder()
                .setUid("ID1")
                .setRecipient(recipient)
                .setContent("Lorem ipsum thingy...")
                .setType(Messaging.MessageType.GROUP)
                .build();

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
            mChatRoom.sendMessage((ImMessage) any, false); times = 1;
            mOpSetGroup.findRoom(CHAT_ID); result = mChatRoom; times = 1;
            mAnalyticsService.onEvent(AnalyticsEventType.SEND_GROUP_IM); times = 1;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestMessage.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleCreate(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * With the provider gone, a create request must still be acknowledged but is held in
     * mQueuedActions; registering the provider again must drain that queue.
     */
    @Test
    public void testHandleCreateNoService() {
        // Leaves the handler with no operation sets, so the create below cannot be carried out at
        // once.
        unregisterOSGIService();

        Messaging.ChatMessage requestMessage = Messaging.ChatMessage.newBuilder()
                .setUid("ID1")
                .setContent("Lorem ipsum thingy...")
                .build();

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
        }};

        // Baseline check, so the assertion after handleCreate proves that this request was the one
        // queued.
        Assert.assertTrue(mHandler.mQueuedActions.isEmpty());

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestMessage.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleCreate(mClient, multiTypeArgs, mAckSender);

        Assert.assertFalse(mHandler.mQueuedActions.isEmpty());

        // A synchronous serviceChanged with REGISTERED, so the queue must already be empty when it
        // returns.
        registerOSGIService();

        Assert.assertTrue(mHandler.mQueuedActions.isEmpty());
    }

    /**
     * An update carrying a FILE_TRANSFER message with status TRANSFER_PREPARING must accept the
     * transfer named by the message uid.
     */
    @Test
    public void testHandleAcceptFileTransfer() throws OperationNotSupportedException {
        registerOSGIService();

        Messaging.FileTransferInfo fileTransferInfo = Messaging.FileTransferInfo
                .newBuilder()
                .setTransferStatus(Messaging.TransferStatus.TRANSFER_PREPARING)
                .build();

        Messaging.ChatMessage requestMessage = Messaging.ChatMessage.newBuilder()
                .setUid("fileID")
                .setType(Messaging.MessageType.FILE_TRANSFER)
                .setFileTransferInfo(fileTransferInfo)
                .build();

        Messaging.Chat requestChat = Messaging.Chat.newBuilder()
                .setUid(CHAT_ID)
                .addMessage(requestMessage)
                .build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestChat.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        // File transfer updates arrive wrapped in a Chat, unlike create and delete requests, which
        // carry a bare ChatMessage.
        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        new Verifications() {{
            mAckSender.sendAckData(); times = 1;
            mOpSetFile.acceptFileTransfer("fileID"); times = 1;
        }};
    }

    /**
     * TRANSFER_WAITING on an update means a resend: the handler must load the stored record by uid
     * and send the file again to that record's contact under the same uid.
     */
    @Test
    public void testHandleRetryFileTransfer() throws OperationNotSupportedException {
        registerOSGIService();

        Messaging.FileTransferInfo fileTransferInfo = Messaging.FileTransferInfo
                .newBuilder()
                .setTransferStatus(Messaging.TransferStatus.TRANSFER_WAITING)
                .build();

        Messaging.ChatMessage requestMessage = Messaging.ChatMessage.newBuilder()
                .setUid("fileID")
                .setType(Messaging.MessageType.FILE_TRANSFER)
                .setFileTransferInfo(fileTransferInfo)
                .build();

        Messaging.Chat requestChat = Messaging.Chat.newBuilder()
                .setUid(CHAT_ID)
                .addMessage(requestMessage)
                .build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestChat.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        File storedFile = new File("abc");
        // Only the contact and the ID of this record are checked: sendFile must receive mContact
        // and fileID.
        FileRecord storedFileRecord = new FileRecord(mContact, true, new Date(), storedFile,
                FileHistoryTable.STATUS.WAITING, "fileID", true, 0, 100);

        new Expectations() {{
            mFileHistoryService.findByID("fileID"); result = storedFileRecord; times = 1;
        }};

        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        new Verifications() {{
            mAckSender.sendAckData(); times = 1;
            mOpSetFile.sendFile(mContact, (String)any, "fileID"); times = 1;
        }};
    }

    /**
     * TRANSFER_CANCELLED on an update must cancel the transfer named by the message uid.
     */
    @Test
    public void testHandleCancelFileRequest() throws OperationNotSupportedException {
        registerOSGIService();

        Messaging.FileTransferInfo fileTransferInfo = Messaging.FileTransferInfo
                .newBuilder()
                .setTransferStatus(Messaging.TransferStatus.TRANSFER_CANCELLED)
                .build();

        Messaging.ChatMessage requestMessage = Messaging.ChatMessage.newBuilder()
                .setUid("fileID")
                .setType(Messaging.MessageType.FILE_TRANSFER)
                .setFileTransferInfo(fileTransferInfo)
                .build();

        Messaging.Chat requestChat = Messaging.Chat.newBuilder()
                .setUid(CHAT_ID)
                .addMessage(requestMessage)
                .build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestChat.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        new Verifications() {{
            mAckSender.sendAckData(); times = 1;
            mOpSetFile.cancelFileTransfer("fileID"); times = 1;
        }};
    }

    /**
     * The request carries an empty participant list while the room has one member, so that member
     * is absent from the request and the test expects the remove dialog for it, after its address
     * has been resolved to mMetaContact.
     */
    @Test
    public void testHandleUpdateGroupParticipants() throws OperationFailedException, OperationNotSupportedException {
        registerOSGIService();

        Messaging.Chat requestChat = Messaging.Chat.newBuilder()
                .setUid(CHAT_ID)
                .setOtherParticipants(Messaging.Participants.newBuilder())
                .build();

        List<ChatRoomMember> members = new ArrayList<>();
        members.add(mChatRoomMember);

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
            mOpSetGroup.findRoom(CHAT_ID); result = mChatRoom; times = 1;
            mChatRoom.getMembers(); result = members; times = 1;
            mChatRoomMember.getContactAddressAsString(); result = "123@im.abc.com"; times = 1;
            // The address the member reports is the one looked up in the contact list, so the two
            // stubs chain into the showRemoveDialog arguments.
            mContactListService.findMetaContactByContact("123@im.abc.com", mAccountID.getAccountUniqueID());
                result = mMetaContact; times = 1;
            mUIService.showRemoveDialog(mMetaContact, mChatRoomMember); times = 1;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestChat.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * hasLeft in the request's group info must find the room by CHAT_ID and open the leave dialog
     * for it.
     */
    @Test
    public void testHandleLeaveGroup() throws OperationFailedException, OperationNotSupportedException {
        registerOSGIService();

        Messaging.GroupChatInfo groupChatInfo = Messaging.GroupChatInfo.newBuilder()
                .setHasLeft(true)
                .build();
        Messaging.Chat requestChat = Messaging.Chat.newBuilder()
                .setUid(CHAT_ID)
                .setGroupChatInfo(groupChatInfo)
                .build();

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
            mOpSetGroup.findRoom(CHAT_ID); result = mChatRoom; times = 1;
            mUIService.showLeaveDialog(mChatRoom); times = 1;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestChat.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * A mute change must toggle the room once and then send a full, non-delta chat rebuilt from
     * the 25-message history.
     */
    @Test
    public void testHandleUpdateGroupMute() throws OperationFailedException, OperationNotSupportedException {
        registerOSGIService();

        Messaging.GroupChatInfo groupChatInfo = Messaging.GroupChatInfo.newBuilder()
                .setIsMuted(true)
                .build();
        Messaging.Chat requestChat = Messaging.Chat.newBuilder()
                .setUid(CHAT_ID)
                .setGroupChatInfo(groupChatInfo)
                .build();

        // getProtobufChat always sets isMuted false in the group info, which matches the room's
        // isMuted stub below.
        Messaging.Chat chatReply = getProtobufChat(mGroupChat, "lionel.richie@island.com", false);

        List<ChatRoomMember> members = new ArrayList<>();
        members.add(mChatRoomMember);

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
            mOpSetGroup.findRoom(CHAT_ID); result = mChatRoom; times = 1;
            // The counts pin the reads: the subject twice, the muted state twice, and exactly one
            // toggle.
            mChatRoom.getSubject(); result = "Group Chat 1"; times = 2;
            mChatRoom.isMuted(); result = false; times = 2;
            mChatRoom.isJoined(); result = true;
            mChatRoom.toggleMute(); times = 1;
            mChatRoom.getMembers(); result = members; times = 1;
            mChatRoomMember.getContactAddressAsString(); result = "lionel.richie@island.com"; times = 1;
            // anyString leaves the thread key unchecked; only the limit and the single call are
            // pinned.
            mMessageHistoryService.findLastForThread(anyString, 25); result = mGroupChat; times = 1;
            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, chatReply); times = 1;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestChat.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * A delete carrying a file uid must remove that record from file history and send a DELETED
     * event describing it.
     */
    @Test
    public void testHandleDeleteFileTransferRecord() throws OperationNotSupportedException {
        registerOSGIService();

        Messaging.ChatMessage requestMessage = Messaging.ChatMessage.newBuilder()
                .setUid("fileID")
                .build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestMessage.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        // The stored record's own ID differs from the requested uid; getProtobufFileMessage takes
        // the uid from the record, so the expected DELETED chat carries the record's ID.
        FileRecord storedFileRecord = new FileRecord(mContact, false,
                new Date(), new File("failed"), FileHistoryTable.STATUS.FAILED, "failed", false, 0, 100);

        new Expectations() {{
            mFileHistoryService.findByID("fileID"); result = storedFileRecord; times = 1;
            mContact.getAddress(); result = "01234@abc.com"; minTimes = 1;
        }};

        mHandler.handleDelete(mClient, multiTypeArgs, mAckSender);

        new Verifications() {{
            mAckSender.sendAckData(); times = 1;
            mFileHistoryService.removeByID("fileID"); times = 1;
            // FAILED status maps to TRANSFER_FAILED with FAILED delivery, and the deleted message
            // is marked edited.
            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DELETED, getProtobufFileSingletonChat(
                    storedFileRecord, "01234@abc.com", Messaging.TransferStatus.TRANSFER_FAILED,
                    Messaging.DeliveryStatus.FAILED, true, 0, 100)); times = 1;
        }};
    }

    /**
     * After the list has been requested, a delivered IM must go out as a one-message delta chat.
     */
    @Test
    public void testNotifyNewMessage() {
        registerOSGIService();
        invokeHandleList();

        // isDelta is true because a notification carries only the new message, while list and
        // refresh replies carry whole chats.
        Messaging.Chat outgoing = getProtobufChat(Collections.singletonList(sampleMessage), "lionel.richie@island.com",
                true);

        new Expectations() {{
            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, outgoing); times = 1;
        }};

        mHandler.notifyUpdateChat(sampleMessage);
    }

    /**
     * An SMS notification must format the digits-only peer twice through the phone number service
     * and send an sms- delta chat.
     */
    @Test
    public void testNotifyNewSMSMessage() {
        registerOSGIService();
        invokeHandleList();

        MockMessageDeliveredEvent newMessage = new MockMessageDeliveredEvent("87654321", mUserAddress, 3, "uid-8", "It's you I'm looking for");
        // Event type 3 selects the sms- uid prefix and the SMS message type in the helper.
        Messaging.Chat outgoing = getProtobufChat(Collections.singletonList(newMessage), "87654321",
                true);

        new Expectations() {{
            mPhoneNumberUtilsService.formatNumberToLocalOrE164("87654321"); result = "87654321"; times = 2;
            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, outgoing); times = 1;
        }};

        mHandler.notifyUpdateChat(newMessage);
    }

    /**
     * A group message sent by the user must read the room's subject and joined state twice and its
     * muted state once, then send a delta group chat.
     */
    @Test
    public void testNotifyNewGroupMessage() throws OperationFailedException, OperationNotSupportedException {
        registerOSGIService();
        invokeHandleList();

        MockChatRoomMessageDeliveredEvent newMessage = new MockChatRoomMessageDeliveredEvent(CHAT_ID, mUserAddress, 5, "uid-99", "I'm sending the last message", false, false, "Group Chat 1");
        // The address is mUserAddress, so the helper adds no participant and gives the message an
        // empty author; its recipient becomes CHAT_ID.
        Messaging.Chat outgoing = getProtobufChat(Collections.singletonList(newMessage), mUserAddress,
                true);

        new Expectations() {{
            newMessage.getChatRoom(); result = mChatRoom; times = 1;
            mChatRoom.getSubject(); result = "Group Chat 1"; times = 2;
            mChatRoom.isJoined(); result = true; times = 2;
            mChatRoom.isMuted(); result = false; times = 1;
            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, outgoing); times = 1;
        }};

        mHandler.notifyUpdateChat(newMessage);
    }

    /**
     * A subject-change status must produce two DATA events: a full chat rebuilt from history and
     * the delta for the status itself.
     */
    @Test
    public void testNotifyNewStatusMessage() {
        registerOSGIService();
        invokeHandleList();

        // Type 6 with a subject prefix: the helper splits the content on commas, keeps the third
        // field as the text and marks the entry CHANGE_SUBJECT.
        MockChatRoomMessageDeliveredEvent newMessage = new MockChatRoomMessageDeliveredEvent(CHAT_ID,
                mUserAddress, 6, "uid-99", "subject,lionel.richie@island.com,hi", false, false, "Group Chat 1");
        Messaging.Chat outgoing = getProtobufChat(Collections.singletonList(newMessage),
                "lionel.richie@island.com", true);

        // mGroupChat starts with a type 5 event, so the reply is a group chat, and its status
        // entries exercise the subject, join and leave branches of the helper.
        Messaging.Chat chatReply = getProtobufChat(mGroupChat, "lionel.richie@island.com", false);

        new Expectations() {{
            newMessage.getChatRoom(); result = mChatRoom; times = 1;
            mMessageHistoryService.findLastForThread(anyString, 25); result = mGroupChat; times = 1;
            // Four subject reads because both the full reply and the delta need the room's
            // subject.
            mChatRoom.getSubject(); result = "Group Chat 1"; times = 4;
            mChatRoom.getMembers(); result = mChatRoomMember; times = 2;
            mChatRoomMember.getContactAddressAsString(); result = "lionel.richie@island.com"; times = 2;
            mChatRoom.isJoined(); result = true;
            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, chatReply); times = 1;
            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, outgoing); times = 1;
        }};

        mHandler.notifyUpdateChat(newMessage);
    }

    /**
     * A received IM must log one insight event of type IM - Receive message whose Type property
     * comes from ImType.CHAT.
     */
    @Test
    public void testNotifyMessageReceivedImEventTelemetry() {
        // given
        registerOSGIService();
        invokeHandleList();

        MockMessageReceivedEvent receivedEvent = new MockMessageReceivedEvent("lionel.richie@island.com",
                "lionel.richie@island.com", 1, "uid-2", "Is it me you're looking for?", true);

        // A one-element array because the Verifications block is an anonymous class and can only
        // hand the captured value out through an effectively final variable.
        final InsightEvent[] capturedEvent = new InsightEvent[1];

        // when
        mHandler.notifyUpdateChat(receivedEvent);

        // then
        new Verifications() {{
            // withCapture takes the argument of the logEvent call, so its type and properties can
            // be asserted after the block.
            InsightEvent event;
            mInsightService.logEvent(event = withCapture());
            capturedEvent[0] = event;
        }};

        Assert.assertEquals(capturedEvent[0].getEventType(), "IM - Receive message");
        Assert.assertEquals(capturedEvent[0].getProperties(), Map.of("Type", ImType.CHAT.getValue$maxanalytics()));
    }

    /**
     * Same check for a received group message, which must report the GROUP_CHAT type.
     */
    @Test
    public void testNotifyMessageReceivedGroupImEventTelemetry() {
        // given
        registerOSGIService();
        invokeHandleList();

        MockChatRoomMessageReceivedEvent receivedEvent = new MockChatRoomMessageReceivedEvent(CHAT_ID,
                "lionel.richie@island.com", 5, "uid-10", "I'm sending the second message", true, false, "Group Chat 1");

        final InsightEvent[] capturedEvent = new InsightEvent[1];

        // when
        mHandler.notifyUpdateChat(receivedEvent);

        // then
        new Verifications() {{
            InsightEvent event;
            mInsightService.logEvent(event = withCapture());
            capturedEvent[0] = event;
        }};

        Assert.assertEquals(capturedEvent[0].getEventType(), "IM - Receive message");
        Assert.assertEquals(capturedEvent[0].getProperties(), Map.of("Type", ImType.GROUP_CHAT.getValue$maxanalytics()));
    }

    /**
     * A digits-only sender with event type 3 must be formatted once through the phone number
     * service and logged with the SMS type.
     */
    @Test
    public void testNotifyMessageReceivedSmsEventTelemetry() {
        // given
        registerOSGIService();
        invokeHandleList();

        MockMessageReceivedEvent receivedEvent = new MockMessageReceivedEvent("87654321",
                "lionel.richie@island.com", 3, "uid-2", "Is it me you're looking for?", true);

        final InsightEvent[] capturedEvent = new InsightEvent[1];

        new Expectations() {{
            mPhoneNumberUtilsService.formatNumberToLocalOrE164("87654321");
            result = "87654321";
            times = 1;
        }};

        // when
        mHandler.notifyUpdateChat(receivedEvent);

        // then
        new Verifications() {{
            InsightEvent event;
            mInsightService.logEvent(event = withCapture());
            capturedEvent[0] = event;
        }};

        Assert.assertEquals(capturedEvent[0].getEventType(), "IM - Receive message");
        Assert.assertEquals(capturedEvent[0].getProperties(), Map.of("Type", ImType.SMS.getValue$maxanalytics()));
    }

    /**
     * A new incoming request with no stored record must send a waiting, unedited file chat built
     * from the request's ID, name, sender and size and from the event timestamp.
     */
    @Test
    public void testNotifyNewFileTransferRequest() {
        registerOSGIService();
        invokeHandleList();

        Date expectedDate = new Date();
        FileRecord expectedFileRecord = new FileRecord(mContact, true, expectedDate, new File("abc"),
                FileHistoryTable.STATUS.WAITING, "fileID", true, 0, 1000);

        new Expectations() {{
            mFileTransferRequestEvent.getRequest(); result = mIncomingFileRequest; times = 1;
            mFileTransferRequestEvent.getTimestamp(); result = expectedDate; times = 1;

            // A null lookup is what marks this request as new; the update test below returns a
            // record instead and expects edited true.
            mFileHistoryService.findByID("fileID"); result = null; times = 1;

            mIncomingFileRequest.getID(); result = "fileID"; times = 2;
            mIncomingFileRequest.getFileName(); result = "abc"; times = 1;
            mIncomingFileRequest.getSender(); result = mContact; times = 1;
            mIncomingFileRequest.getFileSize(); result = 1000; times = 1;

            mContact.getAddress(); result = "95873@hello.com"; minTimes = 1;

            // Inbound record, so the helper puts the contact in the author slot and leaves the
            // recipient empty.
            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, getProtobufFileSingletonChat(
                    expectedFileRecord, "95873@hello.com", Messaging.TransferStatus.TRANSFER_WAITING,
                    Messaging.DeliveryStatus.SUCCESS, false, 0, 1000)); times = 1;
        }};

        mHandler.notifyUpdateChat(mFileTransferRequestEvent);
    }

    /**
     * A request for a transfer already in file history must send the stored record as cancelled
     * with FAILED delivery and edited true, reading only the request's ID and file name.
     */
    @Test
    public void testNotifyUpdateFileTransferRequest() {
        registerOSGIService();
        invokeHandleList();

        Date expectedDate = new Date();
        FileRecord expectedFileRecord = new FileRecord(mContact, true, expectedDate, new File("def"),
                FileHistoryTable.STATUS.CANCELED, "fileID", false, 0, 1);

        new Expectations() {{
            mFileTransferRequestEvent.getRequest(); result = mIncomingFileRequest; times = 1;

            mFileHistoryService.findByID("fileID"); result = expectedFileRecord; times = 1;

            mIncomingFileRequest.getID(); result = "fileID"; times = 1;
            mIncomingFileRequest.getFileName(); result = "def"; times = 1;

            mContact.getAddress(); result = "643543@hello.com"; minTimes = 1;

            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, getProtobufFileSingletonChat(
                    expectedFileRecord, "643543@hello.com", Messaging.TransferStatus.TRANSFER_CANCELLED,
                    Messaging.DeliveryStatus.FAILED, true, 0, 1)); times = 1;
        }};

        mHandler.notifyUpdateChat(mFileTransferRequestEvent);
    }

    /**
     * A created transfer in the outgoing direction must send a waiting, unedited file chat built
     * from the transfer's ID, local file, contact and size and the event timestamp.
     */
    @Test
    public void testNotifyNewFileTransferCreated() {
        registerOSGIService();
        invokeHandleList();

        Date expectedDate = new Date();
        File expectedFile = new File("ghi");
        // Its file, ID and timestamp match the stubbed transfer and event, so the expected and
        // sent chats compare equal.
        FileRecord expectedFileRecord = new FileRecord(mContact, false, expectedDate, expectedFile,
                FileHistoryTable.STATUS.WAITING, "fileID", false, 0, 10);

        new Expectations() {{
            mFileTransferCreatedEvent.getFileTransfer(); result = mOutgoingFileTransfer; times = 1;
            mFileTransferCreatedEvent.getTimestamp(); result = expectedDate; times = 1;

            // Outgoing transfer direction
            mOutgoingFileTransfer.getDirection(); result = 2; times = 1;

            mOutgoingFileTransfer.getID(); result = "fileID"; times = 1;
            mOutgoingFileTransfer.getLocalFile(); result = expectedFile; times = 1;
            mOutgoingFileTransfer.getContact(); result = mContact; times = 1;
            mOutgoingFileTransfer.getFileSize(); result = 10; times = 1;

            mContact.getAddress(); result = "53345@hello.com"; minTimes = 1;

            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, getProtobufFileSingletonChat(
                    expectedFileRecord, "53345@hello.com", Messaging.TransferStatus.TRANSFER_WAITING,
                    Messaging.DeliveryStatus.SUCCESS, false, 0, 10)); times = 1;
        }};

        mHandler.notifyUpdateChat(mFileTransferCreatedEvent);
    }

    /**
     * A status change to the value commented as in progress must map to TRANSFER_ACTIVE with 10 of
     * 100 bytes transferred and edited true.
     */
    @Test
    public void testNotifyUpdateFileTransferStatus() {
        registerOSGIService();
        invokeHandleList();

        Date expectedDate = new Date();
        // The record found by ID supplies the contact, timestamp and file path for the expected
        // chat; bytes and size come from the transfer stubs.
        FileRecord expectedFileRecord = new FileRecord(mContact, true, expectedDate, new File("jksdjkdsjk"),
                FileHistoryTable.STATUS.ACTIVE, "fileID", false, 10, 100);

        new Expectations() {{
            mFileTransferStatusChangeEvent.getFileTransfer(); result = mIncomingFileTransfer; times = 1;

            mIncomingFileTransfer.getID(); result = "fileID"; times = 1;
            mIncomingFileTransfer.getTransferedBytes(); result = 10; times = 1;
            mIncomingFileTransfer.getFileSize(); result = 100; times = 1;

            // Transfer in progress
            mFileTransferStatusChangeEvent.getNewStatus(); result = 4; times = 1;

            mFileHistoryService.findByID("fileID"); result = expectedFileRecord; times = 1;

            mContact.getAddress(); result = "893893@hello.com"; minTimes = 1;

            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, getProtobufFileSingletonChat(
                    expectedFileRecord, "893893@hello.com", Messaging.TransferStatus.TRANSFER_ACTIVE,
                    Messaging.DeliveryStatus.SUCCESS, true, 10, 100)); times = 1;
        }};

        mHandler.notifyUpdateChat(mFileTransferStatusChangeEvent);
    }

    /**
     * With the throttle map cleared, the first progress event for a transfer must be sent.
     */
    @Test
    public void testFirstNotifyUpdateFileTransferProgress() {
        registerOSGIService();
        invokeHandleList();

        Date expectedDate = new Date();
        FileRecord expectedFileRecord = new FileRecord(mContact, true, expectedDate, new File("jksdjkdsjk"),
                FileHistoryTable.STATUS.ACTIVE, "fileID", false, 10, 100);

        new Expectations() {{
            // Two reads when the update is sent, against one in
            // testDontNotifyUpdateFileTransferProgress, where the handler stops after reading the
            // ID.
            mFileTransferProgressEvent.getFileTransfer(); result = mIncomingFileTransfer; times = 2;

            mIncomingFileTransfer.getID(); result = "fileID"; times = 1;
            mFileTransferProgressEvent.getProgress(); result = 10; times = 1;
            mIncomingFileTransfer.getFileSize(); result = 100; times = 1;

            mFileHistoryService.findByID("fileID"); result = expectedFileRecord; times = 1;

            mContact.getAddress(); result = "893893@hello.com"; minTimes = 1;

            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, getProtobufFileSingletonChat(
                    expectedFileRecord, "893893@hello.com", Messaging.TransferStatus.TRANSFER_ACTIVE,
                    Messaging.DeliveryStatus.SUCCESS, false, 10, 100)); times = 1;
        }};

        // The map is static, so an earlier test may have left an entry for fileID; clearing it
        // makes this the first update.
        MessagingNamespaceHandler.mProgressUpdateLastSendTime.clear();
        mHandler.notifyUpdateChat(mFileTransferProgressEvent);
    }

    @Test
    public void testNotifyUpdateFileTransferProgress() {
        registerOSGIService();
        invokeHandleList();

        Date expectedDate = new Date();
        FileRecord expectedFileRecord = new FileRecord(mContact, true, expectedDate, new File("jksdjkdsjk"),
                FileHistoryTable.STATUS.ACTIVE, "fileID", false, 10, 100);

        new Expectations() {{
            mFileTransferProgressEvent.getFileTransfer(); result = mIncomingFileTransfer; times = 2;

            mIncomingFileTransfer.getID(); result = "fileID"; times = 1;
            mFileTransferProgressEvent.getProgress(); result = 10; times = 1;
            mIncomingFileTransfer.getFileSize(); result = 100; times = 1;

            mFileHistoryService.findByID("fileID"); result = expectedFileRecord; times = 1;

            mContact.getAddress(); result = "893893@hello.com"; minTimes = 1;

            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, getProtobufFileSingletonChat(
                    expectedFileRecord, "893893@hello.com", Messaging.TransferStatus.TRANSFER_ACTIVE,
                    Messaging.DeliveryStatus.SUCCESS, false, 10, 100)); times = 1;
        }};

        // A last send 1000 ms in the past is old enough for the next update to go out.
        MessagingNamespaceHandler.mProgressUpdateLastSendTime.put("fileID", System.currentTimeMillis() - 1000);
        mHandler.notifyUpdateChat(mFileTransferProgressEvent);
    }

    /**
     * A last send stamped now must suppress the update: no DATA event, and the transfer is read
     * only for its ID.
     */
    @Test
    public void testDontNotifyUpdateFileTransferProgress() {
        registerOSGIService();
        invokeHandleList();

        new Expectations() {{
            mFileTransferProgressEvent.getFileTransfer(); result = mIncomingFileTransfer; times = 1;

            mIncomingFileTransfer.getID(); result = "fileID"; times = 1;

            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, (Messaging.Chat)any); times = 0;
        }};

        // Together with the two tests above, this places the throttle interval above zero and no
        // longer than about 1000 ms.
        MessagingNamespaceHandler.mProgressUpdateLastSendTime.put("fileID", System.currentTimeMillis());
        mHandler.notifyUpdateChat(mFileTransferProgressEvent);
    }

    /**
     * A failed group delivery must reach the client as a delta chat whose message carries FAILED
     * delivery status.
     */
    @Test
    public void testNotifyGroupFailedMessage() {
        registerOSGIService();
        invokeHandleList();

        MockChatRoomMessageDeliveryFailedEvent newMessage = new MockChatRoomMessageDeliveryFailedEvent(CHAT_ID,
                "user@test.test", 5, "uid-14", "test failed message", 1, "Failed message");
        // The helper sets FAILED delivery for any ChatRoomMessageDeliveryFailedEvent, so no extra
        // argument is needed here.
        Messaging.Chat expectedChat = getProtobufChat(Collections.singletonList(newMessage), mUserAddress, true);

        new Expectations() {{
            newMessage.getChatRoom(); result = mChatRoom; times = 1;
            mChatRoom.getSubject(); result = "Group Chat 1"; times = 2;
            mChatRoom.isJoined(); result = true; times = 2;
            mChatRoom.isMuted(); result = false; times = 1;
            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, expectedChat); times = 1;
        }};

        mHandler.notifyUpdateChat(newMessage);
    }

    /**
     * createWISPAGroupChat is static and is called directly; with a room found but not joined, the
     * chat must be marked left and participants are read from message history.
     */
    @Test
    public void testCreateWISPAGroupChat_chatRoom_inactive() throws OperationFailedException, OperationNotSupportedException {
        registerOSGIService();

        Messaging.Chat expectedChat = getProtobufChat(mInactiveGroupChatWithNullRoom, "lionel.richie@island.com",
                false, true);

        new Expectations() {{
            mOpSetGroup.findRoom(CHAT_ID); result = mChatRoom; times = 1;
            mChatRoom.isJoined(); result = false; //should not be a member of a group chat
            mChatRoom.getSubject(); result = "Group Chat 1"; times = 2;
            mMessageHistoryService.getRoomParticipants(CHAT_ID); result = "lionel.richie@island.com";
        }};

        // The second argument false matches the non-delta expected chat.
        Messaging.Chat result = MessagingNamespaceHandler.createWISPAGroupChat(mInactiveGroupChatWithNullRoom, false);

        Assert.assertEquals(expectedChat, result);
    }

    /**
     * With the room joined, the same history must not be marked left even though its last event is
     * closed, so the room's joined state takes precedence over the history flag.
     */
    @Test
    public void testCreateWISPAGroupChat_chatRoom_active() throws OperationFailedException, OperationNotSupportedException {
        registerOSGIService();

        Messaging.Chat expectedChat = getProtobufChat(mInactiveGroupChatWithNullRoom, "lionel.richie@island.com",
                false, false);

        new Expectations() {{
            mOpSetGroup.findRoom(CHAT_ID); result = mChatRoom; times = 1;
            mChatRoom.isJoined(); result = true; //should be a member of a group chat
            mChatRoom.getSubject(); result = "Group Chat 1"; times = 2;
            mChatRoom.getMembers(); result = "lionel.richie@island.com";
        }};

        Messaging.Chat result = MessagingNamespaceHandler.createWISPAGroupChat(mInactiveGroupChatWithNullRoom, false);

        Assert.assertEquals(expectedChat, result);
    }

    /**
     * With no room, the closed flag on the last history event decides: closed gives hasLeft true.
     */
    @Test
    public void testCreateWISPAGroupChat_nullChatRoom_inactive() throws OperationFailedException, OperationNotSupportedException {
        registerOSGIService();

        Messaging.Chat expectedChat = getProtobufChat(mInactiveGroupChatWithNullRoom, "lionel.richie@island.com",
                false, true);

        new Expectations() {{
            mOpSetGroup.findRoom(CHAT_ID);
                result = null; // no chatRoom
                times = 1;
            mMessageHistoryService.getRoomParticipants(CHAT_ID); result = "lionel.richie@island.com";
        }};

        Messaging.Chat result = MessagingNamespaceHandler.createWISPAGroupChat(mInactiveGroupChatWithNullRoom, false);

        Assert.assertEquals(expectedChat, result);
    }

    /**
     * With no room and no closed event, hasLeft must be false; participants still come from
     * message history.
     */
    @Test
    public void testCreateWISPAGroupChat_nullChatRoom_active() throws OperationFailedException, OperationNotSupportedException {
        registerOSGIService();

        Messaging.Chat expectedChat = getProtobufChat(mActiveGroupChatWithNullRoom, "lionel.richie@island.com",
                false, false);

        new Expectations() {{
            mOpSetGroup.findRoom(CHAT_ID);
            result = null; // no chatRoom
            times = 1;
            mMessageHistoryService.getRoomParticipants(CHAT_ID); result = "lionel.richie@island.com";
        }};

        Messaging.Chat result = MessagingNamespaceHandler.createWISPAGroupChat(mActiveGroupChatWithNullRoom, false);

        Assert.assertEquals(expectedChat, result);
    }

    /**
     * A markChatRead action on an im- chat must mark every unread message in the thread read and
     * send a full refresh of that chat.
     */
    @Test
    public void testMarkChatReadAction() {
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setMarkChatRead("im-defaultIMAddress")
                .build();

        Messaging.Chat chatReply = getProtobufChat(mSecondChat, "vader@deathstar.net", false);

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
            // anyString leaves the thread key unchecked; the count and the 25 limit are what is
            // pinned.
            mMessageHistoryService.findLastForThread(anyString, 25); result = mSecondChat; times = 1;
            mMessageHistoryService.updateReadStatusToReadForAllUnread(anyString); times = 1;
            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, chatReply); times = 1;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * For a file- chat the prefix is stripped: the attention state of the bare remainder is
     * cleared and its file history, not the message history, is sent back.
     */
    @Test
    public void testMarkFileChatReadAction() {
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setMarkChatRead("file-defaultIMAddress")
                .build();

        Messaging.Chat chatReply = getProtobufFileChat("defaultIMAddress");

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
            // The updateAttentionState argument shows the stripping: the action's value minus the
            // file- prefix, with false as the new state.
            mFileHistoryService.updateAttentionState("defaultIMAddress", false); times = 1;
            mFileHistoryService.findLastForJid("defaultIMAddress", 25); result = mFileChat; times = 1;
            mContact.getAddress(); result = "defaultIMAddress"; minTimes = 1;
            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, chatReply); times = 1;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * showChatHistory with a known contact must open history for the meta contact the contact-list
     * lookup returns.
     */
    @Test
    public void testShowChatHistoryAction() {
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowChatHistory("defaultIMAddress")
                .build();

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
            mContactListService.findMetaContactByContact("defaultIMAddress", mAccountID.getAccountUniqueID()); result = mMetaContact;
            mUIService.showChatHistory(mMetaContact); times = 1;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * When the contact lookup returns null, the SMS-number lookup is tried next and its result
     * opens the history.
     */
    @Test
    public void testShowSMSChatHistoryAction() {
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowChatHistory("12345678")
                .build();

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
            mContactListService.findMetaContactByContact("12345678",
                    mAccountID.getAccountUniqueID());
                result = null; times = 1;
            mContactListService.findMetaContactForSmsNumber("12345678");
                result = mMetaContact; times = 1;
            mUIService.showChatHistory(mMetaContact); times = 1;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * If neither lookup finds a contact and no room matches, the history window opens for the raw
     * string.
     */
    @Test
    public void testShowSMSNonContactChatHistoryAction() throws OperationFailedException, OperationNotSupportedException {
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowChatHistory("12345678")
                .build();

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
            mContactListService.findMetaContactByContact("12345678",
                    mAccountID.getAccountUniqueID());
                result = null; times = 1;
            mContactListService.findMetaContactForSmsNumber("12345678");
                result = null; times = 1;
            // The raw value is also tried as a room key before falling back to the string form of
            // showChatHistory.
            mOpSetGroup.findRoom("12345678");
                result = null; times = 1;
            mUIService.showChatHistory("12345678"); times = 1;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * Lookup order is contact, then SMS number, then room; a room match opens the group history
     * instead.
     */
    @Test
    public void testShowGroupChatHistoryAction() throws OperationFailedException, OperationNotSupportedException {
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowChatHistory("defaultIMAddress")
                .build();

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
            mContactListService.findMetaContactByContact("defaultIMAddress", mAccountID.getAccountUniqueID()); result = null; times = 1;
            mContactListService.findMetaContactForSmsNumber("defaultIMAddress"); result = null; times = 1;
            mOpSetGroup.findRoom("defaultIMAddress"); result = mChatRoom; times = 1;
            mUIService.showGroupChatHistory(mChatRoom); times = 1;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * An empty string must skip every lookup and UI call; the ack is still sent.
     */
    @Test
    public void testNotShowChatHistoryAction() {
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowChatHistory("")
                .build();

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
            // times = 0 with any arguments means no contact lookup of any kind may happen.
            mContactListService.findMetaContactByContact((String)any, (String)any); result = mMetaContact; times = 0;
            mUIService.showChatHistory(mMetaContact); times = 0;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * showCreateGroupChat true must open the new group chat window once.
     */
    @Test
    public void testShowCreateGroupChatAction() {
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowCreateGroupChat(true)
                .build();

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
            mUIService.showNewGroupChatWindow(); times = 1;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * false must do nothing but acknowledge.
     */
    @Test
    public void testNotShowCreateGroupChatAction() {
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowCreateGroupChat(false)
                .build();

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
            mUIService.showNewGroupChatWindow(); times = 0;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * showAddParticipants with a room ID must open the add-participants dialog for the room
     * findRoom returns.
     */
    @Test
    public void testShowAddParticipantsAction() throws OperationFailedException, OperationNotSupportedException {
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowAddParticipants(CHAT_ID)
                .build();

        // A concrete MockChatRoom, so the UIService expectation matches on this exact instance.
        MockChatRoom chatRoom = new MockChatRoom(mockProvider, mockMultiUserChat, CHAT_ID);

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
            mOpSetGroup.findRoom(CHAT_ID); result = chatRoom; times = 1;
            mUIService.showAddChatParticipantsDialog(chatRoom); times = 1;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * An empty room ID must not open the dialog, though the ack is still sent.
     */
    @Test
    public void testNotShowAddParticipantsAction() {
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowAddParticipants("")
                .build();

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
            mUIService.showAddChatParticipantsDialog((ChatRoom)any); times = 0;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * openFileFromTransferUid must look the record up by uid and open its file through FileUtils.
     */
    @Test
    public void testOpenFile() throws IOException {
        registerOSGIService();

        final String openFileUid = "openFileID";

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setOpenFileFromTransferUid(openFileUid)
                .build();

        File storedFile = new File("openme");
        FileRecord storedFileRecord = new FileRecord(mContact, true, new Date(), storedFile,
                FileHistoryTable.STATUS.COMPLETED, openFileUid, false, 100, 100);

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
            mFileHistoryService.findByID(openFileUid); result = storedFileRecord; times = 1;
            // Recorded as a static call on the mocked FileUtils class; the file must be the
            // record's own File.
            FileUtils.openFileOrFolder(storedFile); times = 1;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * When opening throws IOException, the client must get a MOTION event with the file's absolute
     * path and NO_APPLICATION_SET_TO_OPEN_FILE as the reason.
     */
    @Test
    public void testOpenFileFail() throws IOException {
        registerOSGIService();

        final String deletedFileUid = "deleted-file-uid";

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setOpenFileFromTransferUid(deletedFileUid)
                .build();

        File storedFile = new File("deleted-file/path");
        FileRecord storedFileRecord = new FileRecord(mContact, false, new Date(), storedFile,
                FileHistoryTable.STATUS.COMPLETED, deletedFileUid, false, 100, 100);

        Messaging.MessagingMotion messagingMotion = Messaging.MessagingMotion.newBuilder()
                .setDisplayUnableToOpenFile(Messaging.DisplayUnableToOpenFilePopup.newBuilder()
                        .setFilePath(storedFile.getAbsolutePath())
                        .setReason(Messaging.OpenFileFailedReason.NO_APPLICATION_SET_TO_OPEN_FILE))
                .build();

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
            mFileHistoryService.findByID(deletedFileUid); result = storedFileRecord; times = 1;
            // Recording an exception as the result makes the mocked static call throw it.
            FileUtils.openFileOrFolder(storedFile); result = new IOException(); times = 1;
            mConnector.sendEvent(WISPANamespace.MESSAGING, WISPAAction.MOTION, messagingMotion); times = 1;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * showUpdateSubject with a room ID must open the subject window for the room findRoom returns.
     */
    @Test
    public void testShowUpdateGroupChatSubjectAction() throws OperationFailedException, OperationNotSupportedException {
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowUpdateSubject(CHAT_ID)
                .build();

        MockChatRoom chatRoom = new MockChatRoom(mockProvider, mockMultiUserChat, CHAT_ID);

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
            mOpSetGroup.findRoom(CHAT_ID); result = chatRoom; times = 1;
            mUIService.showUpdateGroupChatSubjectWindow(chatRoom); times = 1;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * An empty room ID must not open the subject window.
     */
    @Test
    public void testNotShowUpdateGroupChatSubjectAction() {
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowUpdateSubject("")
                .build();

        new Expectations() {{
            mAckSender.sendAckData(); times = 1;
            mUIService.showUpdateGroupChatSubjectWindow((ChatRoom)any); times = 0;
        }};

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * notifyDisplayGroupChat must send a MOTION event naming the room by the string form of its
     * identifier.
     */
    @Test
    public void testNotifyDisplayGroupChat() {
        registerOSGIService();

        MockChatRoom chatRoom = new MockChatRoom(mockProvider, mockMultiUserChat, CHAT_ID);

        mHandler.notifyDisplayGroupChat(chatRoom);

        Messaging.MessagingMotion messagingMotion = Messaging.MessagingMotion.newBuilder()
                .setDisplayGroupChat(Messaging.DisplayGroupChat.newBuilder().setUid(chatRoom.getIdentifier().toString()))
                .build();

        new Verifications() {{
            mConnector.sendEvent(WISPANamespace.MESSAGING, WISPAAction.MOTION, messagingMotion); times = 1;
        }};
    }

    /**
     * A notification made before any list request must still be sent at once; the later list
     * request must send the chat list without sending that message again.
     */
    @Test
    public void testNotifyNewMessageBeforeListIsNotQueued() {
        registerOSGIService();

        Messaging.Chat outgoing = getProtobufChat(Collections.singletonList(sampleMessage), "lionel.richie@island.com",
                true);

        mHandler.notifyUpdateChat(sampleMessage);

        new Verifications() {{
            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, outgoing); times = 1;
        }};

        invokeHandleList();

        // In order: the DATA_LIST is sent, and no further DATA event for the same chat follows it.
        new VerificationsInOrder() {{
            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA_LIST, (MessageLite)any); times = 1;
            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, outgoing); times = 0;
        }};
    }

    /**
     * Once the list has been sent, a notification follows it as a single DATA event.
     */
    @Test
    public void testNotifyNewMessageIsProcessedWithoutQueuing() {
        registerOSGIService();
        invokeHandleList();

        Messaging.Chat outgoing = getProtobufChat(Collections.singletonList(sampleMessage), "lionel.richie@island.com",
                true);

        mHandler.notifyUpdateChat(sampleMessage);

        new VerificationsInOrder() {{
            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA_LIST, (MessageLite)any); times = 1;
            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, outgoing); times = 1;
        }};
    }

    /**
     * Notifies once before any list, then runs 100 tasks on 10 threads, every fifth a list request
     * and the rest notifications, to check that no event is lost or duplicated.
     */
    @Test
    public void testQueueConcurrencyWhenNotifyingNewMessageWithMessageInQueue() throws InterruptedException {
        registerOSGIService();

        Messaging.Chat outgoing = getProtobufChat(Collections.singletonList(sampleMessage), "lionel.richie@island.com",
                true);

        new Expectations() {{
            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, outgoing); minTimes = 1;
        }};

        mHandler.notifyUpdateChat(sampleMessage);

        // With 100 tasks and ratio 5, tasks 0, 5, ..., 95 request the list: 100 / 5 = 20 list
        // requests and 80 notifications.
        final int numberOfThreads = 100;
        final int ratio = 5;

        ExecutorService service = Executors.newFixedThreadPool(10);
        CountDownLatch latch = new CountDownLatch(numberOfThreads);

        for (int i = 0; i < numberOfThreads; i++) {
            final int finalI = i;
            service.execute(() -> {
                try {
                    if (finalI % ratio == 0) {
                        invokeHandleList();
                    } else {
                        mHandler.notifyUpdateChat(sampleMessage);
                    }
                } finally {
                    // Counting down in finally lets the main thread stop waiting even if a task
                    // throws.
                    latch.countDown();
                }
            });
        }

        try {
            // Blocks until all 100 tasks have run; shutdown in finally releases the pool even if
            // the wait is interrupted.
            latch.await();
        } finally {
            service.shutdown();
        }

        new Verifications() {{
            // 20 list requests give 20 DATA_LIST events; DATA is 100 - 20 + 1 = 81, the 80
            // concurrent notifications plus the one made before the pool started.
            mConnector.sendEvent(WISPANamespace.MESSAGING, WISPAAction.DATA_LIST, (MessageLite)any); times = numberOfThreads/ratio;
            mConnector.sendEvent(WISPANamespace.MESSAGING, WISPAAction.DATA, (MessageLite)any); times = numberOfThreads - numberOfThreads/ratio + 1;
        }};
    }

    /**
     * Same load, but the list is requested before the pool starts instead of a notification being
     * made.
     */
    @Test
    public void testQueueConcurrencyWhenNotifyingNewMessageWithQueriedChatHistory() throws InterruptedException {
        registerOSGIService();

        Messaging.Chat outgoing = getProtobufChat(Collections.singletonList(sampleMessage), "lionel.richie@island.com",
                true);

        new Expectations() {{
            mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, outgoing); minTimes = 1;
        }};

        invokeHandleList();

        final int numberOfThreads = 100;
        final int ratio = 5;

        ExecutorService service = Executors.newFixedThreadPool(10);
        CountDownLatch latch = new CountDownLatch(numberOfThreads);

        for (int i = 0; i < numberOfThreads; i++) {
            final int finalI = i;
            service.execute(() -> {
                try {
                    if (finalI % ratio == 0) {
                        invokeHandleList();
                    } else {
                        mHandler.notifyUpdateChat(sampleMessage);
                    }
                } finally {
                    latch.countDown();
                }
            });
        }

        try {
            latch.await();
        } finally {
            service.shutdown();
        }

        new Verifications() {{
            // Now DATA_LIST is 20 + 1 = 21, counting the list before the pool, and DATA is 100 -
            // 20 = 80.
            mConnector.sendEvent(WISPANamespace.MESSAGING, WISPAAction.DATA_LIST, (MessageLite)any); times = numberOfThreads/ratio + 1;
            mConnector.sendEvent(WISPANamespace.MESSAGING, WISPAAction.DATA, (MessageLite)any); times = numberOfThreads - numberOfThreads/ratio;
        }};
    }

    /**
     * Two notifications made before the list request must reach the client in the order they were
     * made.
     */
    @Test
    public void testCorrectProcessingOrderOfQueuedChatUpdates() {
        registerOSGIService();

        MockMessageDeliveredEvent newMessage2 = new MockMessageDeliveredEvent("lionel.richie@island.com", mUserAddress,
                1, "uid-101", "It's you I'm looking for 2");

        mHandler.notifyUpdateChat(sampleMessage);
        mHandler.notifyUpdateChat(newMessage2);

        invokeHandleList();

        new VerificationsInOrder() {{
            Messaging.Chat actualChat1; Messaging.Chat actualChat2;
            // Each withCapture takes the chat of one DATA call in order, so the content asserts
            // tie the first call to sampleMessage and the second to newMessage2.
            mConnector.sendEvent(WISPANamespace.MESSAGING, WISPAAction.DATA, actualChat1 = withCapture()); times = 1;
            mConnector.sendEvent(WISPANamespace.MESSAGING, WISPAAction.DATA, actualChat2 = withCapture()); times = 1;

            Assert.assertEquals(sampleMessage.getContent(), actualChat1.getMessage(0).getContent());
            Assert.assertEquals(newMessage2.getContent(), actualChat2.getMessage(0).getContent());
        }};
    }

    /**
     * Each fake event stamps its timestamp when built, so expected chats must be made from these
     * same objects, not from copies.
     */
    private void createMockChats() {
        // An IM thread of one sent and two received messages, both received ones read.
        mFirstChat = Arrays.asList(
                new MockMessageDeliveredEvent("lionel.richie@island.com", mUserAddress, 1, "uid-1", "No"),
                new MockMessageReceivedEvent("lionel.richie@island.com", "lionel.richie@island.com", 1, "uid-2", "Is it me you're looking for?", true),
                new MockMessageReceivedEvent("lionel.richie@island.com", "lionel.richie@island.com", 1, "uid-3", "Hello", true)
        );
        // A five-message IM thread whose first received message is unread, so its chat carries a
        // read false entry.
        mSecondChat = Arrays.asList(
                new MockMessageDeliveredEvent("vader@deathstar.net", mUserAddress, 1, "uid-4", "NOOOOOOOOOOOOOOOOOOO!"),
                new MockMessageReceivedEvent("vader@deathstar.net", "vader@deathstar.net",1, "uid-5", "Search your feelings. You know it to be true.", false),
                new MockMessageDeliveredEvent("vader@deathstar.net", mUserAddress,1, "uid-6", "That's *impossible!*"),
                new MockMessageDeliveredEvent("vader@deathstar.net", mUserAddress,1, "uid-7", "No...no. That's not true!"),
                new MockMessageReceivedEvent("vader@deathstar.net", "vader@deathstar.net", 1, "uid-8", "No. *I* am your father.", true)
        );
        // Type 5 events are ordinary group messages; type 6 contents are comma-separated status
        // text that getProtobufChat parses by prefix.
        mGroupChat = Arrays.asList(
                new MockChatRoomMessageDeliveredEvent(CHAT_ID, mUserAddress, 5, "uid-9", "I'm sending the first message", true, false, "Group Chat 1"),
                new MockChatRoomMessageReceivedEvent(CHAT_ID, "lionel.richie@island.com", 5, "uid-10", "I'm sending the second message", true, false, "Group Chat 1"),
                new MockChatRoomMessageReceivedEvent(CHAT_ID, "lionel.richie@island.com", 6, "uid-11", "subject,lionel.richie@island.com,Group Chat 2", true, false, "Group Chat 2"),
                new MockChatRoomMessageDeliveryFailedEvent(CHAT_ID, "lionel.richie@island.com", 5, "uid-14", "test failed message", 1, "Failed message"),
                new MockChatRoomMessageReceivedEvent(CHAT_ID, "lionel.richie@island.com", 6, "uid-12", "joined,lionel.richie@island.com", true, false, "Group Chat 2"),
                new MockChatRoomMessageReceivedEvent(CHAT_ID, "lionel.richie@island.com", 6, "uid-13", "left,lionel.richie@island.com", true, false, "Group Chat 2")
        );
        // The trailing null uses the nine-argument constructor, so these events pass a null room
        // to the superclass instead of mChatRoom.
        mInactiveGroupChatWithNullRoom = Arrays.asList(
                new MockChatRoomMessageReceivedEvent(CHAT_ID, "lionel.richie@island.com", 5, "uid-10", "Normal message", true, false, "Group Chat 1", null),
                new MockChatRoomMessageReceivedEvent(CHAT_ID, "lionel.richie@island.com", 6, "uid-13", "left,lionel.richie@island.com", true, true, "Group Chat 1", null)
        );
        mActiveGroupChatWithNullRoom = Arrays.asList(
                new MockChatRoomMessageReceivedEvent(CHAT_ID, "lionel.richie@island.com", 5, "uid-10", "Normal message", true, false, "Group Chat 1", null),
                new MockChatRoomMessageReceivedEvent(CHAT_ID, "lionel.richie@island.com", 6, "uid-13", "left,lionel.richie@island.com", true, false, "Group Chat 1", null)
        );
        // Two records built with the second argument true and two with false, so the expected file
        // chat has both author and recipient layouts.
        mFileChat = Arrays.asList(
                new FileRecord(mContact, true, new Date(), new File("newincoming"), FileHistoryTable.STATUS.WAITING, "newincoming", true, 0, 100),
                new FileRecord(mContact, true, new Date(), new File("oldincoming"), FileHistoryTable.STATUS.COMPLETED, "oldincoming", false, 100, 100),
                new FileRecord(mContact, false, new Date(), new File("failedoutgoing"), FileHistoryTable.STATUS.FAILED, "failedoutgoing", false, 0, 100),
                new FileRecord(mContact, false, new Date(), new File("activeoutgoing"), FileHistoryTable.STATUS.ACTIVE, "activeoutgoing", false, 50, 100)
        );
    }

    /**
     * Expected list order is the two IM chats, then the file chat; each IM chat uses its first
     * event's peer identifier as the address.
     */
    private Messaging.ChatList getProtobufChatList() {
        Messaging.ChatList.Builder listBuilder = Messaging.ChatList.newBuilder();
        listBuilder.addChat(getProtobufChat(mFirstChat, mFirstChat.get(0).getPeerIdentifier(), false));
        listBuilder.addChat(getProtobufChat(mSecondChat, mSecondChat.get(0).getPeerIdentifier(), false));
        listBuilder.addChat(getProtobufFileChat("01234@abc.com"));

        return listBuilder.build();
    }

    /**
     * Overload for chats the user has not left: hasLeft false.
     */
    private Messaging.Chat getProtobufChat(List<MessageEvent> messages, String address, boolean isDelta) {
        return getProtobufChat(messages, address, isDelta, false);
    }

    /**
     * Rebuilds what the handler is expected to send for a list of message events: the first
     * event's type picks the uid, the address fills participant, author, recipient and status
     * triggerer, and type 6 events become status entries. Any change in the handler's output
     * format must be copied here.
     */
    private Messaging.Chat getProtobufChat(List<MessageEvent> messages, String address, boolean isDelta, boolean hasLeft) {

        // Event types: 1 = IM, 3 = SMS, 5 = group message, 6 = status message
        Boolean isGroupChat = messages.get(0).getEventType() == 5 ||
                messages.get(0).getEventType() == 6;
        // For address A, type 3 gives uid sms-A, type 1 gives im-A, and types 5 and 6 give
        // CHAT_ID.
        boolean isSMSChat = messages.get(0).getEventType() == 3;
        String uid;

        if (!isGroupChat) {
            uid = isSMSChat ? "sms-" : "im-";
            uid += address;
        }
        else {
            uid = CHAT_ID;
        }

        Messaging.Chat.Builder chatBuilder = Messaging.Chat.newBuilder().setUid(uid);

        Messaging.Participants.Builder participants = Messaging.Participants.newBuilder();

        // The local user is never listed as another participant, so a chat addressed to
        // mUserAddress has an empty participant list.
        if (!address.equals(mUserAddress))  {
            participants.addParticipant(Messaging.ChatAddress.newBuilder().setValue(address).build());
        }
        chatBuilder.setOtherParticipants(participants);

        if (isDelta) {
            chatBuilder.setIsDelta(true);
        }

        // Each event becomes one message in list order, with timestamp converted to ISO text by
        // DateConverter and type mapped from the event type number.
        for (MessageEvent message : messages) {
            Messaging.ChatMessage.Builder messageBuilder = Messaging.ChatMessage.newBuilder()
                    .setContent(message.getContent())
                    .setTimestamp(DateConverter.convertToISO(message.getTimestamp()))
                    .setUid(message.getUID())
                    .setRead(message.isMessageRead())
                    .setType(message.getEventType() == 1 ? Messaging.MessageType.IM :
                            message.getEventType() == 3 ? Messaging.MessageType.SMS :
                                    message.getEventType() == 5 ? Messaging.MessageType.GROUP :
                                            Messaging.MessageType.STATUS);

            // Only failed group deliveries set a delivery status; other messages leave it unset.
            if (message instanceof ChatRoomMessageDeliveryFailedEvent) {
                messageBuilder.setDeliveryStatus(Messaging.DeliveryStatus.FAILED);
            }

            // Messages not sent by the user take the chat's address as author rather than their
            // own; messages from the user get an empty author.
            if (!message.getContactAddress().equals(mUserAddress)) {
                messageBuilder.setAuthor(Messaging.ChatAddress.newBuilder().setValue(address).build());
            }
            else {
                messageBuilder.setAuthor(Messaging.ChatAddress.newBuilder().build());
            }

            // The user's own messages and every group or status message get a recipient, CHAT_ID
            // for group chats and the address otherwise; received IM and SMS messages get an empty
            // one.
            if (message.getContactAddress().equals(mUserAddress) || !(message.getEventType() == 1 || message.getEventType() == 3)) {
                messageBuilder.setRecipient(Messaging.ChatAddress.newBuilder().setValue(isGroupChat ? CHAT_ID : address).build());
            }
            else {
                messageBuilder.setRecipient(Messaging.ChatAddress.newBuilder().build());
            }

            // Type 6 content is replaced by parsed text and a StatusInfo whose triggerer is empty
            // when the user caused it.
            if (message.getEventType() == 6) {
                Messaging.StatusType type;
                if (message.getContent().contains("subject")) {
                    // Example: subject,X,Group Chat 2 splits into three fields and keeps Group
                    // Chat 2 as the content.
                    messageBuilder.setContent(message.getContent().split(",")[2]);
                    type = Messaging.StatusType.CHANGE_SUBJECT;
                }
                else {
                    // The type is JOIN if the content contains joined, otherwise LEAVE.
                    messageBuilder.setContent("");  // Just disregard the "joined/left" message
                    type = message.getContent().contains("joined") ? Messaging.StatusType.JOIN : Messaging.StatusType.LEAVE;
                }

                Messaging.StatusInfo statusInfo = Messaging.StatusInfo.newBuilder()
                        .setType(type)
                        .setTriggerer(Messaging.ChatAddress.newBuilder().setValue(address.equals(mUserAddress) ? "" : address))
                        .build();
                messageBuilder.setStatusInfo(statusInfo);
            }

            chatBuilder.addMessage(messageBuilder.build());
        }

        // Group info always says not muted with subject Group Chat 1, which is why group tests
        // stub getSubject and isMuted to match.
        if (isGroupChat) {
            Messaging.GroupChatInfo groupChatInfo = Messaging.GroupChatInfo.newBuilder()
                    .setHasLeft(hasLeft)
                    .setIsMuted(false)
                    .setSubject("Group Chat 1")
                    .build();

            chatBuilder.setGroupChatInfo(groupChatInfo);
        }

        return chatBuilder.build();
    }

    /**
     * One-message delta file chat: uid file- plus the contact address, the contact as sole
     * participant, and author or recipient chosen by the record's isInbound.
     */
    private Messaging.Chat getProtobufFileSingletonChat(FileRecord fileRecord, String contactAddress,
                                      Messaging.TransferStatus status, Messaging.DeliveryStatus delivery, boolean isEdited,
                                      int progress, int fileSize) {
        Messaging.ChatAddress contactChatAddress = Messaging.ChatAddress.newBuilder().setValue(contactAddress).build();
        Messaging.ChatAddress emptyChatAddress = Messaging.ChatAddress.newBuilder().setValue("").build();

        Messaging.Participants participants = Messaging.Participants.newBuilder()
                .addParticipant(contactChatAddress).build();

        // Inbound records put the contact in the author slot and an empty address as recipient;
        // other records swap the two.
        Messaging.ChatMessage message = getProtobufFileMessage(fileRecord, status,
                fileRecord.isInbound() ? contactChatAddress : emptyChatAddress,
                fileRecord.isInbound() ? emptyChatAddress : contactChatAddress,
                delivery, isEdited, progress, fileSize);

        Messaging.Chat chat = Messaging.Chat.newBuilder()
                .setUid("file-" + contactAddress)
                .setOtherParticipants(participants)
                .setIsDelta(true)
                .addMessage(message)
                .build();

        return chat;
    }

    /**
     * Full file chat for mFileChat: the four records in order, each with transfer and delivery
     * status matching its stored status, all edited, and isDelta false.
     */
    private Messaging.Chat getProtobufFileChat(String contactAddress) {
        Messaging.ChatAddress contactChatAddress = Messaging.ChatAddress.newBuilder().setValue(contactAddress).build();
        Messaging.ChatAddress emptyChatAddress = Messaging.ChatAddress.newBuilder().setValue("").build();

        Messaging.Participants participants = Messaging.Participants.newBuilder()
                .addParticipant(contactChatAddress).build();

        // WAITING maps to TRANSFER_WAITING, COMPLETED to TRANSFER_COMPLETE, FAILED to
        // TRANSFER_FAILED with FAILED delivery, and ACTIVE to TRANSFER_ACTIVE; progress values
        // copy each record's.
        Messaging.ChatMessage newIncomingMessage = getProtobufFileMessage(mFileChat.get(0),
                Messaging.TransferStatus.TRANSFER_WAITING, contactChatAddress, emptyChatAddress,
                Messaging.DeliveryStatus.SUCCESS, true, 0, 100);

        Messaging.ChatMessage oldIncomingMessage = getProtobufFileMessage(mFileChat.get(1),
                Messaging.TransferStatus.TRANSFER_COMPLETE, contactChatAddress, emptyChatAddress,
                Messaging.DeliveryStatus.SUCCESS, true, 100, 100);

        Messaging.ChatMessage failedOutgoingMessage = getProtobufFileMessage(mFileChat.get(2),
                Messaging.TransferStatus.TRANSFER_FAILED, emptyChatAddress, contactChatAddress,
                Messaging.DeliveryStatus.FAILED, true, 0, 100);

        Messaging.ChatMessage activeOutgoingMessage = getProtobufFileMessage(mFileChat.get(3),
                Messaging.TransferStatus.TRANSFER_ACTIVE, emptyChatAddress, contactChatAddress,
                Messaging.DeliveryStatus.SUCCESS, true, 50, 100);

        Messaging.Chat chat = Messaging.Chat.newBuilder()
                .setUid("file-" + contactAddress)
                .setOtherParticipants(participants)
                .setIsDelta(false)
                .addMessage(newIncomingMessage)
                .addMessage(oldIncomingMessage)
                .addMessage(failedOutgoingMessage)
                .addMessage(activeOutgoingMessage)
                .build();

        return chat;
    }

    /**
     * Uid, timestamp and file name come from the record; the path is made absolute, so expected
     * paths depend on the working directory in the same way as the handler's.
     */
    private Messaging.ChatMessage getProtobufFileMessage(FileRecord fileRecord, Messaging.TransferStatus status,
                                                         Messaging.ChatAddress author, Messaging.ChatAddress recipient,
                                                         Messaging.DeliveryStatus delivery, boolean isEdited,
                                                         int progress, int fileSize) {
        Messaging.FileTransferInfo transferInfo = Messaging.FileTransferInfo.newBuilder()
                .setTransferStatus(status)
                .setFilePath(fileRecord.getFile().getAbsolutePath())
                .setTransferredSize(progress)
                .setSize(fileSize)
                .build();

        // read is the inverse of the record's attention flag, so a record needing attention shows
        // as unread.
        Messaging.ChatMessage message = Messaging.ChatMessage.newBuilder()
                .setUid(fileRecord.getID())
                .setContent(fileRecord.getFile().getName())
                .setTimestamp(DateConverter.convertToISO(fileRecord.getTimestamp()))
                .setAuthor(author)
                .setRecipient(recipient)
                .setEdited(isEdited)
                .setRead(!fileRecord.getAttention())
                .setType(Messaging.MessageType.FILE_TRANSFER)
                .setFileTransferInfo(transferInfo)
                .setDeliveryStatus(delivery)
                .build();

        return message;
    }

    /**
     * Received message event whose details are fixed by the test.
     */
    private class MockMessageReceivedEvent extends MessageReceivedEvent {
        private static final long serialVersionUID = 1L;
        /**
         * Kept in this class and returned by the overrides, so every value getProtobufChat reads
         * is the one the test passed in.
         */
        private final String mContactAddress;
        private final String mAuthorAddress;
        private final int mEventType;
        private final String mUID;
        private final String mContent;
        private final Date mTimestamp;
        private final boolean mIsRead;

        /**
         * Inner rather than static, so the constructor can pass the test's injectable message,
         * contact and date to the superclass.
         */
        public MockMessageReceivedEvent(String contactAddress, String authorAddress, int eventType,
                                        String uid, String content, boolean isRead) {
            super(mMessage, mContact, mDate);
            this.mContactAddress = contactAddress;
            this.mAuthorAddress = authorAddress;
            this.mEventType = eventType;
            this.mUID = uid;
            this.mContent = content;
            // Stamped once at construction; expected chats built from this same object therefore
            // carry the same ISO timestamp.
            this.mTimestamp = new Date();
            this.mIsRead = isRead;
        }

        /**
         * Returns the chat peer, while getContactAddress returns the author address that
         * getProtobufChat compares with mUserAddress.
         */
        @Override
        public String getPeerIdentifier() {
            return mContactAddress;
        }

        @Override
        public String getContactAddress() {
            return mAuthorAddress;
        }

        @Override
        public int getEventType() {
            return mEventType;
        }

        @Override
        public String getUID() {
            return mUID;
        }

        @Override
        public String getContent() {
            return mContent;
        }

        @Override
        public Date getTimestamp() {
            return mTimestamp;
        }

        /**
         * Only the received variants take a read flag; the delivered class keeps the superclass's
         * read state.
         */
        @Override
        public boolean isMessageRead() {
            return mIsRead;
        }
    }

    /**
     * Delivered message event whose details are fixed by the test.
     */
    private class MockMessageDeliveredEvent extends MessageDeliveredEvent {
        private static final long serialVersionUID = 1L;
        private final String mContactAddress;
        private final String mAuthorAddress;
        private final int mEventType;
        private final String mUID;
        private final String mContent;
        private final Date mTimestamp;

        /**
         * Same layout as the received event, without a read flag; authorAddress is normally
         * mUserAddress for these.
         */
        public MockMessageDeliveredEvent(String contactAddress, String authorAddress, int eventType, String uid, String content) {
            super(mMessage, mContact, mDate);
            this.mContactAddress = contactAddress;
            this.mAuthorAddress = authorAddress;
            this.mEventType = eventType;
            this.mUID = uid;
            this.mContent = content;
            this.mTimestamp = new Date();
        }

        @Override
        public String getPeerIdentifier() {
            return mContactAddress;
        }

        @Override
        public String getContactAddress() {
            return mAuthorAddress;
        }

        @Override
        public int getEventType() {
            return mEventType;
        }

        @Override
        public String getUID() {
            return mUID;
        }

        @Override
        public String getContent() {
            return mContent;
        }

        @Override
        public Date getTimestamp() {
            return mTimestamp;
        }
    }

    /**
     * Received chat room message event whose details are fixed by the test.
     */
    private class MockChatRoomMessageReceivedEvent extends ChatRoomMessageReceivedEvent {
        private static final long serialVersionUID = 1L;
        private final String mContactAddress;
        private final String mAuthorAddress;
        private final int mEventType;
        private final String mUID;
        private final String mContent;
        private final Date mTimestamp;

        public MockChatRoomMessageReceivedEvent(String contactAddress, String authorAddress, int eventType,
                                                String uid, String content, boolean isRead, boolean isClosed, String subject) {
            // The eight-argument form uses mChatRoom; the nine-argument form lets a test pass
            // another room, including null.
            this(contactAddress, authorAddress, eventType, uid, content, isRead, isClosed, subject, mChatRoom);
        }

        public MockChatRoomMessageReceivedEvent(String contactAddress, String authorAddress, int eventType,
                                                String uid, String content, boolean isRead, boolean isClosed, String subject, ChatRoom chatRoom) {
            // The superclass also receives the peer address, subject, read and closed flags and
            // event type, so its own getters see them alongside the overrides.
            super(mMessage, chatRoom, contactAddress, subject, mChatRoomMember, mDate, isRead, isClosed, eventType);
            this.mContactAddress = contactAddress;
            this.mAuthorAddress = authorAddress;
            this.mEventType = eventType;
            this.mUID = uid;
            this.mContent = content;
            this.mTimestamp = new Date();
        }

        @Override
        public String getPeerIdentifier() {
            return mContactAddress;
        }

        @Override
        public String getContactAddress() {
            return mAuthorAddress;
        }

        @Override
        public int getEventType() {
            return mEventType;
        }

        @Override
        public String getUID() {
            return mUID;
        }

        @Override
        public String getContent() {
            return mContent;
        }

        @Override
        public Date getTimestamp() {
            return mTimestamp;
        }
    }

    /**
     * Delivered chat room message event whose details are fixed by the test.
     */
    private class MockChatRoomMessageDeliveredEvent extends ChatRoomMessageDeliveredEvent {
        private static final long serialVersionUID = 1L;
        private final String mContactAddress;
        private final String mAuthorAddress;
        private final int mEventType;
        private final String mUID;
        private final String mContent;
        private final Date mTimestamp;

        public MockChatRoomMessageDeliveredEvent(String contactAddress, String authorAddress, int eventType,
                                                 String uid, String content, boolean isRead, boolean isClosed, String subject) {
            // Passes mChatRoom, the peer, subject, closed flag and type to the superclass; there
            // is no member argument in this variant.
            super(mMessage, mChatRoom, contactAddress, subject, mDate, isClosed, eventType);
            this.mContactAddress = contactAddress;
            this.mAuthorAddress = authorAddress;
            this.mEventType = eventType;
            this.mUID = uid;
            this.mContent = content;
            this.mTimestamp = new Date();
        }

        @Override
        public String getPeerIdentifier() {
            return mContactAddress;
        }

        @Override
        public String getContactAddress() {
            return mAuthorAddress;
        }

        @Override
        public int getEventType() {
            return mEventType;
        }

        @Override
        public String getUID() {
            return mUID;
        }

        @Override
        public String getContent() {
            return mContent;
        }

        @Override
        public Date getTimestamp() {
            return mTimestamp;
        }
    }

    /**
     * Failed chat room message delivery event whose details are fixed by the test.
     */
    private class MockChatRoomMessageDeliveryFailedEvent extends ChatRoomMessageDeliveryFailedEvent {
        private static final long serialVersionUID = 1L;
        private final String mUID;
        private final String mContent;
        private final int mErrorCode;
        private final String mReason;

        private final int mEventType;
        private final String mContactAddress;
        private final String mAuthorAddress;

        /**
         * Error code and reason reach the superclass with a new Date, since this class does not
         * override getTimestamp.
         */
        public MockChatRoomMessageDeliveryFailedEvent(String contactAddress, String authorAddress, int eventType,
                                                      String uid, String content, int errorCode, String reason) {
            super(mMessage, mChatRoom, mChatRoomMember, errorCode, reason, new Date());
            this.mContactAddress = contactAddress;
            this.mAuthorAddress = authorAddress;
            this.mErrorCode = errorCode;
            this.mReason = reason;
            this.mUID = uid;
            this.mContent = content;
            this.mEventType = eventType;
        }


        /**
         * Overrides mirror the other fake events except for the timestamp, which comes from the
         * superclass.
         */
        @Override
        public String getPeerIdentifier() {
            return mContactAddress;
        }

        @Override
        public String getContactAddress() {
            return mAuthorAddress;
        }

        @Override
        public int getEventType() {
            return mEventType;
        }

        @Override
        public String getUID() {
            return mUID;
        }

        @Override
        public String getContent() {
            return mContent;
        }
    }
}
