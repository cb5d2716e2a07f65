/*
 * Unit tests for MeetingsNamespaceHandler that drive its WISPA entry points (register, create,
 * update, delete, list and action) and its change callbacks, with JMockit mocks standing in for
 * the socket connector, the OSGi bundle context, and the conference and contact list services.
 * setUp replaces three WISPAActivator getters with a MockUp, stubs an OSGi lookup that yields a
 * SIP provider, and builds a fresh handler plus the two reference meeting lists that later
 * sendEvent checks compare against. Most tests then call registerOSGIService to announce a SIP and
 * a Jabber provider, record what the mocked services return, and pass a serialized protobuf
 * request and a correlator as MultiTypeArgs. They then check which acks, DATA_LIST events and
 * ConferenceService calls followed. The meeting list a test expects is steered by the value
 * stubbed for ConferenceService.getConfId.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;
import com.metaswitch.max.wispa.Meetings;
import com.metaswitch.max.wispa.Messaging;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.protocol.sip.CallSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.OperationSetBasicTelephonySipImpl;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.protocol.media.MediaAwareCallConference;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;

import org.hamcrest.CoreMatchers;
import org.jitsi.util.Hasher;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Tests for MeetingsNamespaceHandler
 */
public class TestMeetingsNamespaceHandler
{
    /**
     * Rebuilt in setUp for each test, so no handler state carries from one test to the next. It is
     * constructed after the setUp expectations are recorded, so any bundle lookups made during
     * construction are answered by them.
     */
    private MeetingsNamespaceHandler mHandler;
    /**
     * Namespace that testHandlerCreation and testWISPARegister check connector calls against; the
     * other tests spell out WISPANamespace.MEETINGS directly.
     */
    private static WISPANamespace NAMESPACE = WISPANamespace.MEETINGS;
    /**
     * Carries the set captured inside a Verifications block out to the assertions that follow it.
     * Code in an anonymous block cannot assign a local variable of the enclosing method, so a
     * field is used instead.
     */
    private Set<MetaContact> mCapturedContacts;
    /**
     * Uid of the single meeting in mCurrentMeetingList. Tests that stub getConfId to return this
     * value expect the handler to publish a list equal to that one.
     */
    private String CONF_ID = "ConfID";
    /**
     * Expected payload when the conference service reports CONF_ID: one meeting with only its uid
     * set. Protobuf messages compare by field values, so a verification with this list matches any
     * list the handler builds with equal content, not only this instance.
     */
    private Meetings.MeetingList mCurrentMeetingList;
    /**
     * Expected payload when getConfId returns an empty string: a MeetingList with no meetings.
     */
    private Meetings.MeetingList mEmptyMeetingList;

    /**
     * Stands in for the socket connection. Tests verify the listeners it is given, the client it
     * receives on register, and the DATA_LIST events sent through it.
     */
    @Mocked
    ElectronAPIConnector mConnector;

    @Mocked
    SocketIOServer mServer;

    /**
     * Client passed to every handle* call. setUp stubs isChannelOpen to return true.
     */
    @Mocked
    SocketIOClient mClient;

    /**
     * Receives the handler's acknowledgements. Every request test checks it was acked exactly
     * once, except the delete test, and the register test also checks the exact text.
     */
    @Mocked
    AckRequest mAckSender;

    /**
     * Installed into WISPAActivator in setUp, so service lookups and listener registrations made
     * through it reach this mock and can be counted.
     */
    @Mocked
    BundleContext mBundleContext;

    /**
     * SIP provider handed out by getService. Its basic telephony operation set is mOpSet, which
     * the uplift test uses to resolve a call id.
     */
    @Mocked
    ProtocolProviderService mProviderSip;

    /**
     * Jabber provider returned by the later getService calls in registerOSGIService. Its account
     * id, mAccountID, keys the contact lookups.
     */
    @Mocked
    ProtocolProviderService mProviderJabber;

    /**
     * Event fed to serviceChanged for the SIP provider, with its type stubbed as REGISTERED.
     */
    @Mocked
    ServiceEvent mServiceEventRegisterSip;

    /**
     * Event fed to serviceChanged for the Jabber provider, also typed REGISTERED.
     */
    @Mocked
    ServiceEvent mServiceEventRegisterJabber;

    /**
     * Returned by the SIP provider for OperationSetBasicTelephony.class. In
     * testHandleUpliftToMeetingFromCall, getCall on it resolves the uplifted call id to mCall.
     */
    @Mocked
    OperationSetBasicTelephonySipImpl mOpSet;

    @Mocked
    AccountID accountID;

    /**
     * Conference of the uplifted call. The uplift test expects createOrAdd to receive this
     * conference rather than null.
     */
    @Mocked
    MediaAwareCallConference mCallConference;

    /**
     * Returned by the mocked WISPAActivator.getConferenceService, so every conference action the
     * handler takes lands here. The value stubbed for getConfId decides which meeting list a test
     * expects.
     */
    @Mocked
    ConferenceService mConferenceService;

    /**
     * Returned by the mocked getMetaContactListService. findMetaContactByContact on it maps each
     * remote party address, together with the account unique id, to a MetaContact mock.
     */
    @Mocked
    MetaContactListService mContactListService;

    @Mocked
    MetaContact mMetaContact1;

    @Mocked
    MetaContact mMetaContact2;

    /**
     * Account id of the Jabber provider. Tests stub getAccountUniqueID on it to return
     * "accountID", which is the second argument every contact lookup is recorded with.
     */
    @Mocked
    AccountID mAccountID;

    /**
     * Call returned by mOpSet.getCall for CallID1. Its getConference is stubbed to return
     * mCallConference.
     */
    @Mocked
    CallSipImpl mCall;

    /**
     * Runs before each test, and the order matters. The MockUp and setBundleContext come before
     * the handler is constructed, so anything the constructor fetches from WISPAActivator is
     * already a mock. That includes the bundle context whose listener registrations
     * testHandlerCreation counts.
     */
    @Before
    public void setUp()
            throws InvalidSyntaxException
    {
        // Replaces these three WISPAActivator getters for the duration of the test. The getters
        // read the @Mocked fields when they are called, so they return the instances JMockit
        // injected for the current test.
        new MockUp<WISPAActivator>()
        {
            @Mock
            public ThreadingService getThreadingService()
            {
                return new MockThreadingService();
            }

            @Mock
            public ConferenceService getConferenceService()
            {
                return mConferenceService;
            }

            @Mock
            public MetaContactListService getMetaContactListService()
            {
                return mContactListService;
            }
        };

        // Static installation of the bundle context. It must precede handler construction, because
        // the constructor's listener registrations are verified on this mock.
        WISPAActivator.setBundleContext(mBundleContext);

        // Records how the bundle context answers while the handler is built. A reference lookup
        // for any class name with a null filter returns a one-element array, and getService for
        // any reference returns the SIP provider, whose protocol name is SIP and whose telephony
        // set is mOpSet.
        new Expectations()
        {
            {
                // An array of length one whose only element is null. getService is matched with
                // any, so it returns mProviderSip whatever reference it is given.
                ServiceReference<?>[] references = new ServiceReference[1];
                mBundleContext.getServiceReferences(anyString, null);
                result = references;
                mBundleContext.getService((ServiceReference) any);
                result = mProviderSip;
                mProviderSip.getProtocolName();
                result = "SIP";
                mProviderSip.getOperationSet(OperationSetBasicTelephony.class);
                result = mOpSet;

                // Reports the client's channel as open. minTimes = 0 makes this one expectation
                // optional, so tests that never ask for it do not fail.
                mClient.isChannelOpen();
                result = true;
                minTimes = 0;
            }
        };

        // Built after the expectations above, so calls made during construction are matched by
        // them.
        mHandler = new MeetingsNamespaceHandler(mConnector);

        // Builder holding one meeting with only its uid set to CONF_ID, added to
        // mCurrentMeetingList below.
        Meetings.Meeting.Builder newMeeting = Meetings.Meeting.newBuilder()
                .setUid(CONF_ID);
        mCurrentMeetingList = Meetings.MeetingList.newBuilder()
                .addMeeting(newMeeting)
                .build();
        mEmptyMeetingList = Meetings.MeetingList.newBuilder().build();

        // Sets the Hasher salt to a fixed value before every test, so any hashing that happens
        // during a test starts from the same salt.
        Hasher.setSalt("1234567890");
    }

    /**
     * Announces a SIP provider and then a Jabber provider to the handler through serviceChanged,
     * each with a REGISTERED event. The recorded getService answers mProviderSip on its first call
     * and mProviderJabber after that, which pairs with delivering the SIP event before the Jabber
     * one.
     */
    private void registerOSGIService()
    {
        new Expectations()
        {
            {
                mBundleContext.getService((ServiceReference) any);
                // returns gives consecutive results. Once the values run out the last one repeats,
                // so the third and any later calls also get mProviderJabber.
                returns(mProviderSip, mProviderJabber);
                mProviderSip.getProtocolName();
                result = "SIP";
                mProviderJabber.getProtocolName();
                result = "Jabber";
                mServiceEventRegisterSip.getType();
                result = ServiceEvent.REGISTERED;
                mServiceEventRegisterJabber.getType();
                result = ServiceEvent.REGISTERED;
                mProviderSip.getOperationSet(OperationSetBasicTelephony.class);
                result = mOpSet;
                // The Jabber provider exposes mAccountID and reports itself REGISTERED. Combined
                // with the per-test stub of getAccountUniqueID, this supplies the account id used
                // in contact lookups.
                mProviderJabber.getAccountID();
                result = mAccountID;
                mProviderJabber.getRegistrationState();
                result = RegistrationState.REGISTERED;

                // minTimes = 0 applies only to the expectation recorded just before it,
                // getRegistrationState. A test in which the handler never asks for the
                // registration state still passes.
                minTimes = 0;
            }
        };

        // SIP event first, then Jabber, matching the order of the getService results above.
        mHandler.serviceChanged(mServiceEventRegisterSip);
        mHandler.serviceChanged(mServiceEventRegisterJabber);
    }

    @Test
    public void testHandlerCreation()
            throws InvalidSyntaxException
    {
        // No action is taken in this test. The counts cover only calls made while setUp
        // constructed the handler.
        new Verifications()
        {
            {
                // Constructing the handler must register exactly one CREATE listener on the
                // connector, one provider listener and one filtered listener per service it waits for.
                mConnector.addEventListener(NAMESPACE,
                        WISPAAction.CREATE,
                        (MultiTypeEventListener) any);
                // times = 1 fails the test on zero registrations and on duplicate ones alike.
                times = 1;
                mBundleContext.addServiceListener((ServiceListener) any);
                times = 1;
                mBundleContext.addServiceListener((ServiceListener) any, anyString);
                times = 2;
            }
        };
    }

    /**
     * A register request carries an empty payload and a correlator. The handler is expected to
     * answer with the exact text REGISTERED MEETINGS and to hand the client to the connector for
     * this namespace, each exactly once.
     */
    @Test
    public void testWISPARegister()
    {
        // Create args for call into the handler.
        List<Object> argsList = new ArrayList<Object>();
        // No assertion in this class reads the correlator back, so any int serves.
        int correlator = 1;
        // An empty byte array parses as a protobuf message with no fields set.
        argsList.add(new byte[0]);
        argsList.add(correlator);
        // Arguments are positional: the serialized request first and the correlator second. Every
        // handler call in this class uses this layout.
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleRegister(mClient, multiTypeArgs, mAckSender);
        new Verifications()
        {
            {
                mAckSender.sendAckData("REGISTERED MEETINGS");
                times = 1;
                mConnector.setClient(NAMESPACE, mClient);
                times = 1;
            }
        };
    }

    /**
     * Uplifts an existing call to a meeting. The request names one remote party and the call id
     * CallID1. mOpSet.getCall resolves that id to mCall, whose conference is mCallConference, and
     * the address with account id accountID resolves to mMetaContact1. createOrAdd must then
     * receive exactly that contact together with the call's conference.
     */
    @Test
    public void testHandleUpliftToMeetingFromCall()
            throws OperationFailedException, ParseException
    {
        registerOSGIService();
        Hashtable<String, Call> activeCalls = new Hashtable<String, Call>();
        activeCalls.put("CallID1", mCall);

        final Messaging.ChatAddress.Builder imAddress =
                Messaging.ChatAddress.newBuilder();
        imAddress.setValue("1234@domain.com");
        final Meetings.Meeting.Builder requestMeeting =
                Meetings.Meeting.newBuilder();
        requestMeeting.addRemoteParty(imAddress);
        // The uplift call id is the only field that sets this request apart from the plain create
        // requests, and it routes the request through the call lookup recorded below.
        requestMeeting.setUpliftCall("CallID1");

        new Expectations()
        {
            {
                mAccountID.getAccountUniqueID();
                result = "accountID";
                mContactListService.findMetaContactByContact("1234@domain.com", "accountID");
                result = mMetaContact1;
                mOpSet.getCall("CallID1");
                result = mCall;
                mCall.getConference();
                result = mCallConference;
                // The conf id is empty here, and this test verifies no DATA_LIST event, only the
                // uplift outcome.
                mConferenceService.getConfId();
                result = "";
            }
        };

        // Create args for call into the handler.
        List<Object> argsList = new ArrayList<Object>();
        int correlator = 1;
        // toByteArray serializes the built request, so the handler receives bytes and parses them
        // itself.
        argsList.add(requestMeeting.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleCreate(mClient, multiTypeArgs, mAckSender);
        new Verifications()
        {
            {
                mAckSender.sendAckData();
                times = 1;
                Set<MetaContact> contacts;
                // withCapture records the set that was actually passed. Matching the second
                // argument against mCallConference shows that the call's conference, not null, was
                // used.
                mConferenceService.createOrAdd(contacts = withCapture(), mCallConference);
                times = 1;
                // Asserted inside the block, where the captured local is in scope. With a single
                // element, the set's iteration order does not matter.
                Assert.assertThat(contacts.size(), CoreMatchers.is(1));
                MetaContact contact = (MetaContact) contacts.toArray()[0];
                Assert.assertThat(contact, CoreMatchers.is(mMetaContact1));
            }
        };
    }

    /**
     * Update while getConfId returns CONF_ID. The test expects an ack, one createOrAdd with a null
     * conference, and no empty-list event.
     */
    @Test
    public void testHandleUpdateCurrentMeeting()
            throws OperationFailedException, ParseException
    {
        registerOSGIService();

        final Messaging.ChatAddress.Builder imAddress =
                Messaging.ChatAddress.newBuilder();
        imAddress.setValue("1234@domain.com");
        final Meetings.Meeting.Builder requestMeeting =
                Meetings.Meeting.newBuilder();
        requestMeeting.addRemoteParty(imAddress);

        new Expectations()
        {
            {
                mAccountID.getAccountUniqueID();
                result = "accountID";
                mContactListService.findMetaContactByContact("1234@domain.com", "accountID");
                result = mMetaContact1;
                mConferenceService.getConfId();
                result = CONF_ID;
            }
        };

        // Create args for call into the handler.
        List<Object> argsList = new ArrayList<Object>();
        int correlator = 1;
        argsList.add(requestMeeting.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);
        new Verifications()
        {
            {
                mAckSender.sendAckData();
                times = 1;
                // Only the empty list is checked for absence. An event carrying
                // mCurrentMeetingList is neither required nor forbidden here.
                mConnector.sendEvent(WISPANamespace.MEETINGS,
                                     WISPAAction.DATA_LIST,
                                     mEmptyMeetingList);
                times = 0;  // No meeting has been created.
                mConferenceService.createOrAdd((Set) any, null);
                times = 1;  // Meeting has been updated.
            }
        };
    }

    /**
     * Same request as the previous test, but getConfId returns an empty string. The handler is
     * then expected to publish mEmptyMeetingList once, in addition to calling createOrAdd once
     * with a null conference.
     */
    @Test
    public void testHandleUpdateMissingMeeting()
            throws OperationFailedException, ParseException
    {
        registerOSGIService();

        final Messaging.ChatAddress.Builder imAddress =
                Messaging.ChatAddress.newBuilder();
        imAddress.setValue("1234@domain.com");
        final Meetings.Meeting.Builder requestMeeting =
                Meetings.Meeting.newBuilder();
        requestMeeting.addRemoteParty(imAddress);

        new Expectations()
        {
            {
                mAccountID.getAccountUniqueID();
                result = "accountID";
                mContactListService.findMetaContactByContact("1234@domain.com", "accountID");
                result = mMetaContact1;
                mConferenceService.getConfId();
                result = "";    // Meeting has been cancelled.
            }
        };

        // Create args for call into the handler.
        List<Object> argsList = new ArrayList<Object>();
        int correlator = 1;
        argsList.add(requestMeeting.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);
        new Verifications()
        {
            {
                mAckSender.sendAckData();
                times = 1;
                mConnector.sendEvent(WISPANamespace.MEETINGS,
                                     WISPAAction.DATA_LIST,
                                     mEmptyMeetingList);
                times = 1;
                mConferenceService.createOrAdd((Set) any, null);
                times = 1;
            }
        };
    }

    /**
     * Create with one remote party and no uplift call id while getConfId returns an empty string.
     * createOrAdd is expected with a null conference, and no empty-list event may be sent. This
     * differs from the update path in testHandleUpdateMissingMeeting, where that event is
     * required.
     */
    @Test
    public void testHandleCreateMeetingWithoutCall()
            throws OperationFailedException, ParseException
    {
        registerOSGIService();

        final Messaging.ChatAddress.Builder imAddress =
                Messaging.ChatAddress.newBuilder();
        imAddress.setValue("1234@domain.com");
        final Meetings.Meeting.Builder requestMeeting =
                Meetings.Meeting.newBuilder();
        requestMeeting.addRemoteParty(imAddress);

        new Expectations()
        {
            {
                mAccountID.getAccountUniqueID();
                result = "accountID";
                mContactListService.findMetaContactByContact("1234@domain.com", "accountID");
                result = mMetaContact1;
                mConferenceService.getConfId();
                result = "";    // No current meeting.
            }
        };

        // Create args for call into the handler.
        List<Object> argsList = new ArrayList<Object>();
        int correlator = 1;
        argsList.add(requestMeeting.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleCreate(mClient, multiTypeArgs, mAckSender);
        new Verifications()
        {
            {
                mAckSender.sendAckData();
                times = 1;
                mConnector.sendEvent(WISPANamespace.MEETINGS,
                                     WISPAAction.DATA_LIST,
                                     mEmptyMeetingList);
                times = 0;
                mConferenceService.createOrAdd((Set) any, null);
                times = 1;
            }
        };
    }

    /**
     * Create while getConfId returns CONF_ID. Besides createOrAdd with a null conference, the
     * handler is expected to publish mCurrentMeetingList exactly once.
     */
    @Test
    public void testHandleCreateMeetingButCurrentMeeting()
            throws OperationFailedException, ParseException
    {
        registerOSGIService();

        final Messaging.ChatAddress.Builder imAddress =
                Messaging.ChatAddress.newBuilder();
        imAddress.setValue("1234@domain.com");
        final Meetings.Meeting.Builder requestMeeting =
                Meetings.Meeting.newBuilder();
        requestMeeting.addRemoteParty(imAddress);

        new Expectations()
        {
            {
                mAccountID.getAccountUniqueID();
                result = "accountID";
                mContactListService.findMetaContactByContact("1234@domain.com", "accountID");
                result = mMetaContact1;
                mConferenceService.getConfId();
                result = CONF_ID;
            }
        };

        // Create args for call into the handler.
        List<Object> argsList = new ArrayList<Object>();
        int correlator = 1;
        argsList.add(requestMeeting.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleCreate(mClient, multiTypeArgs, mAckSender);
        new Verifications()
        {
            {
                mAckSender.sendAckData();
                times = 1;
                mConnector.sendEvent(WISPANamespace.MEETINGS,
                                     WISPAAction.DATA_LIST,
                                     mCurrentMeetingList);
                times = 1;
                mConferenceService.createOrAdd((Set) any, null);
                times = 1;
            }
        };
    }

    /**
     * Create with two remote parties and no uplift call id. Each address is looked up with the
     * same account id, and the captured set must hold both resulting contacts.
     */
    @Test
    public void testHandleUpliftMeetingFromCall2Remote()
            throws OperationFailedException, ParseException
    {
        registerOSGIService();

        final Messaging.ChatAddress.Builder imAddress1 =
                Messaging.ChatAddress.newBuilder();
        final Messaging.ChatAddress.Builder imAddress2 =
                Messaging.ChatAddress.newBuilder();
        imAddress1.setValue("1234@domain.com");
        imAddress2.setValue("5678@domain.com");
        final Meetings.Meeting.Builder requestMeeting =
                Meetings.Meeting.newBuilder();
        requestMeeting.addRemoteParty(imAddress1);
        requestMeeting.addRemoteParty(imAddress2);

        new Expectations()
        {
            {
                mAccountID.getAccountUniqueID();
                result = "accountID";
                mContactListService.findMetaContactByContact("1234@domain.com", "accountID");
                result = mMetaContact1;
                mContactListService.findMetaContactByContact("5678@domain.com", "accountID");
                result = mMetaContact2;
                mConferenceService.getConfId();
                result = "";    // No current meeting.
            }
        };

        // Create args for call into the handler.
        List<Object> argsList = new ArrayList<Object>();
        int correlator = 1;
        argsList.add(requestMeeting.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleCreate(mClient, multiTypeArgs, mAckSender);
        new Verifications()
        {
            {
                mAckSender.sendAckData();
                times = 1;
                Set<MetaContact> contacts;
                mConferenceService.createOrAdd(contacts = withCapture(), null);
                times = 1;
                // Copied to the field so the assertions below can run after the Verifications
                // block has finished.
                mCapturedContacts = contacts;
            }
        };
        // A size of 2 shows that neither address was dropped or merged. The index checks below
        // read the set in its iteration order.
        Assert.assertThat(mCapturedContacts.size(), CoreMatchers.is(2));
        Assert.assertThat(((MetaContact) mCapturedContacts.toArray()[0]).getIMAddress(),
                CoreMatchers.is(mMetaContact1.getIMAddress()));
        Assert.assertThat(((MetaContact) mCapturedContacts.toArray()[1]).getIMAddress(),
                CoreMatchers.is(mMetaContact2.getIMAddress()));
    }

    /**
     * Action tests send a MeetingAction with one field set and expect one ack plus exactly one
     * matching ConferenceService call. Here the expectations are recorded before the call. times
     * inside an Expectations block is still checked when the test ends.
     */
    @Test
    public void testHandleActionShowScheduler()
            throws OperationFailedException, ParseException
    {
        registerOSGIService();
        final Meetings.MeetingAction.Builder requestAction =
                Meetings.MeetingAction.newBuilder();
        // The scheduleAMeeting flag is expected to lead to showScheduler.
        requestAction.setScheduleAMeeting(true);

        new Expectations()
        {
            {
                /*
                    Acknowledge the message.
                  */
                mAckSender.sendAckData();
                times = 1;

                /*
                    Show the scheduler.
                  */
                mConferenceService.showScheduler();
                times = 1;
            }
        };

        // Create args for call into the handler.
        List<Object> argsList = new ArrayList<Object>();
        int correlator = 1;
        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * The viewScheduledMeetings flag is expected to lead to showScheduledConferences, with the
     * same record-first structure as the scheduler test.
     */
    @Test
    public void testHandleActionShowScheduledMeetings()
            throws OperationFailedException, ParseException
    {
        registerOSGIService();
        final Meetings.MeetingAction.Builder requestAction =
                Meetings.MeetingAction.newBuilder();
        requestAction.setViewScheduledMeetings(true);

        new Expectations()
        {
            {
                /*
                    Acknowledge the message.
                  */
                mAckSender.sendAckData();
                times = 1;

                /*
                    Show the scheduled meetings.
                  */
                mConferenceService.showScheduledConferences();
                times = 1;
            }
        };

        // Create args for call into the handler.
        List<Object> argsList = new ArrayList<Object>();
        int correlator = 1;
        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * Same shape as the tests above, but checked with Verifications after the call. The
     * viewRecordedMeetings flag is expected to lead to showRecordedConferences.
     */
    @Test
    public void testHandleActionShowRecordedMeetings()
            throws OperationFailedException, ParseException
    {
        registerOSGIService();
        final Meetings.MeetingAction.Builder requestAction =
                Meetings.MeetingAction.newBuilder();
        requestAction.setViewRecordedMeetings(true);

        // Create args for call into the handler.
        List<Object> argsList = new ArrayList<Object>();
        int correlator = 1;
        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);

        new Verifications()
        {
            {
                /*
                    Acknowledge the message.
                  */
                mAckSender.sendAckData();
                times = 1;

                /*
                    Show the recorded meetings.
                  */
                mConferenceService.showRecordedConferences();
                times = 1;
            }
        };
    }

    /**
     * The joinAMeeting flag is expected to lead to showJoinConferenceDialog and one ack.
     */
    @Test
    public void testHandleActionJoinAMeeting()
            throws OperationFailedException, ParseException
    {
        registerOSGIService();
        final Meetings.MeetingAction.Builder requestAction =
                Meetings.MeetingAction.newBuilder();
        requestAction.setJoinAMeeting(true);

        // Create args for call into the handler.
        List<Object> argsList = new ArrayList<Object>();
        int correlator = 1;
        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
        new Verifications()
        {
            {
                /*
                    Acknowledge the message.
                  */
                mAckSender.sendAckData();
                times = 1;

                /*
                    Show the join meeting dialog.
                  */
                mConferenceService.showJoinConferenceDialog();
                times = 1;
            }
        };
    }

    /**
     * createMeetingWithOptions carries a nested CreateWithOptionsAction. The tab
     * invite_im_contacts is expected to become createOrAdd(false).
     */
    @Test
    public void testHandleActionCreateMeetingShowIMTab()
            throws OperationFailedException, ParseException
    {
        registerOSGIService();
        final Meetings.MeetingAction.Builder requestAction =
                Meetings.MeetingAction.newBuilder();
        Meetings.CreateWithOptionsAction.Builder createWithOptions =
                Meetings.CreateWithOptionsAction.newBuilder();
        createWithOptions.setTabToShow(Meetings.CreateMeetingTabToShow.invite_im_contacts);
        requestAction.setCreateMeetingWithOptions(createWithOptions);

        // Create args for call into the handler.
        List<Object> argsList = new ArrayList<Object>();
        int correlator = 1;
        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
        new Verifications()
        {
            {
                /*
                    Acknowledge the message.
                  */
                mAckSender.sendAckData();
                times = 1;

                /*
                    Show the create meeting dialog.
                  */
                mConferenceService.createOrAdd(false);
                // The argument takes part in matching, so a call to createOrAdd(true) would not
                // satisfy this verification.
                times = 1;
            }
        };
    }

    /**
     * Mirror of the previous test. The tab invite_others is expected to become createOrAdd(true),
     * so the two tests together pin the mapping from tab to boolean.
     */
    @Test
    public void testHandleActionCreateMeetingShowOthersTab()
            throws OperationFailedException, ParseException
    {
        registerOSGIService();
        final Meetings.MeetingAction.Builder requestAction =
                Meetings.MeetingAction.newBuilder();
        Meetings.CreateWithOptionsAction.Builder createWithOptions =
                Meetings.CreateWithOptionsAction.newBuilder();
        createWithOptions.setTabToShow(Meetings.CreateMeetingTabToShow.invite_others);
        requestAction.setCreateMeetingWithOptions(createWithOptions);

        // Create args for call into the handler.
        List<Object> argsList = new ArrayList<Object>();
        int correlator = 1;
        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);

        new Verifications()
        {
            {
                /*
                    Acknowledge the message.
                  */
                mAckSender.sendAckData();
                times = 1;

                /*
                    Show the create meeting dialog.
                  */
                mConferenceService.createOrAdd(true);
                // Only the call with true is counted here. A createOrAdd(false) would leave this
                // count at zero.
                times = 1;
            }
        };
    }

    /**
     * The viewManageWebinars flag is expected to lead to showWebinarManagement, with the
     * expectations recorded before the call.
     */
    @Test
    public void testViewManageWebinars()
            throws OperationFailedException, ParseException
    {
        registerOSGIService();
        final Meetings.MeetingAction.Builder requestAction =
                Meetings.MeetingAction.newBuilder();
        requestAction.setViewManageWebinars(true);

        new Expectations()
        {
            {
                /*
                    Acknowledge the message.
                  */
                mAckSender.sendAckData();
                times = 1;

                /*
                    Show webinar management.
                  */
                mConferenceService.showWebinarManagement();
                times = 1;
            }
        };

        // Create args for call into the handler.
        List<Object> argsList = new ArrayList<Object>();
        int correlator = 1;
        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * Delete sends a meeting that has only a uid. The verification has no times, so it passes if
     * cancelMeeting was called at least once. It checks neither the uid nor any ack.
     */
    @Test
    public void testHandleDelete()
    {
        Meetings.Meeting meeting = Meetings.Meeting.newBuilder()
                                                   .setUid("bombadil")
                                                   .build();

        // Create args for call into the handler.
        List<Object> argsList = new ArrayList<Object>();
        int correlator = 1;
        argsList.add(meeting.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleDelete(mClient, multiTypeArgs, mAckSender);
        new Verifications()
        {
            {
                mConferenceService.cancelMeeting();
            }
        };
    }

    /**
     * Called directly, without registerOSGIService or a request. With getConfId returning CONF_ID,
     * the handler is expected to publish a list equal to mCurrentMeetingList once.
     */
    @Test
    public void testOnRingingStateChanged()
    {
        new Expectations()
        {
            {
                mConferenceService.getConfId();
                result = CONF_ID;
            }
        };
        mHandler.onRingingStateChanged();
        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.MEETINGS, WISPAAction.DATA_LIST, mCurrentMeetingList);
                times = 1;
            }
        };
    }

    /**
     * Same callback, but an empty conf id is expected to produce one event carrying
     * mEmptyMeetingList.
     */
    @Test
    public void testOnRingingStateChangedEmptyId()
    {
        new Expectations()
        {
            {
                mConferenceService.getConfId();
                result = "";
            }
        };
        mHandler.onRingingStateChanged();
        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.MEETINGS, WISPAAction.DATA_LIST, mEmptyMeetingList);
                times = 1;
            }
        };
    }

    /**
     * List request with an empty payload. With getConfId returning an empty string, the reply is
     * one ack plus one mEmptyMeetingList event through the connector.
     */
    @Test
    public void testHandleListMeetingsNone()
            throws OperationFailedException, ParseException
    {
        registerOSGIService();

        new Expectations()
        {
            {
                mConferenceService.getConfId();
                result = "";    // No meeting to tell them about.
            }
        };

        // Create args for call into the handler.
        List<Object> argsList = new ArrayList<Object>();
        int correlator = 1;
        argsList.add(new byte[0]);
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleList(mClient, multiTypeArgs, mAckSender);
        new Verifications()
        {
            {
                mAckSender.sendAckData();
                times = 1;
                mConnector.sendEvent(WISPANamespace.MEETINGS, WISPAAction.DATA_LIST, mEmptyMeetingList);
                times = 1;
            }
        };
    }

    /**
     * Same list request, but getConfId returns CONF_ID, so the published list must equal
     * mCurrentMeetingList.
     */
    @Test
    public void testHandleListMeetingsCurrent()
            throws OperationFailedException, ParseException
    {
        registerOSGIService();

        new Expectations()
        {
            {
                mConferenceService.getConfId();
                result = CONF_ID;
            }
        };

        // Create args for call into the handler.
        List<Object> argsList = new ArrayList<Object>();
        int correlator = 1;
        argsList.add(new byte[0]);
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleList(mClient, multiTypeArgs, mAckSender);
        new Verifications()
        {
            {
                mAckSender.sendAckData();
                times = 1;
                mConnector.sendEvent(WISPANamespace.MEETINGS, WISPAAction.DATA_LIST, mCurrentMeetingList);
                times = 1;
            }
        };
    }

    /**
     * onConferencesChanged while getConfId returns NewConfID. The event must equal a list that
     * holds one meeting with that uid and the ringing flag set to false.
     */
    @Test
    public void testNotifyNewMeeting()
    {
        final String newConfId = "NewConfID";
        registerOSGIService();

        // The comparison is by field values, so the handler's meeting must carry the same uid and
        // ringing flag as this one.
        Meetings.Meeting newMeeting = Meetings.Meeting.newBuilder()
                .setUid(newConfId)
                .setIsRinging(false)
                .build();

        Meetings.MeetingList newMeetingList = Meetings.MeetingList.newBuilder()
                                            .addMeeting(newMeeting)
                                            .build();

        new Expectations()
        {
            {
                mConferenceService.getConfId();
                result = newConfId;
            }
        };

        mHandler.onConferencesChanged();
        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.MEETINGS,
                        WISPAAction.DATA_LIST,
                        newMeetingList);
                times = 1;
            }
        };
    }

    /**
     * onConferencesChanged with an empty conf id is expected to publish mEmptyMeetingList exactly
     * once.
     */
    @Test
    public void testNotifyEndedMeeting()
    {
        registerOSGIService();

        new Expectations()
        {
            {
                mConferenceService.getConfId();
                result = "";
            }
        };

        mHandler.onConferencesChanged();

        new Verifications()
        {
            {
                mConnector.sendEvent(WISPANamespace.MEETINGS, WISPAAction.DATA_LIST, mEmptyMeetingList);
                times = 1;
            }
        };
    }

    /**
     * The regainMeetingFocus flag is expected to lead to bringConferenceToForeground and one ack.
     */
    @Test
    public void testRegainMeetingFocus()
            throws OperationFailedException, ParseException
    {
        registerOSGIService();
        final Meetings.MeetingAction.Builder requestAction =
                Meetings.MeetingAction.newBuilder();
        requestAction.setRegainMeetingFocus(true);

        // Create args for call into the handler.
        List<Object> argsList = new ArrayList<Object>();
        int correlator = 1;
        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
        new Verifications()
        {
            {
                /*
                    Acknowledge the message.
                  */
                mAckSender.sendAckData();
                times = 1;

                /*
                    Show the call window.
                  */
                mConferenceService.bringConferenceToForeground();
                times = 1;
            }
        };
    }
}
