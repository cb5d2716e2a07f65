/*
 * Unit tests drive UserNamespaceHandler through its socket event handlers and its status-change
 * callback, with JMockit standing in for every collaborator. setUp replaces the static service
 * lookups so the handler's global status service is the mocked field, then builds a fresh handler
 * for each test. Each test encodes a protobuf User or UpdateableUser as the byte payload of a
 * MultiTypeArgs, followed by a correlator. It then calls one handler method and verifies what
 * reached the ack, the connector, the global status service or the BCM or ECM data handler. For
 * presence updates, the call manager type returned by the mocked settings handler decides which
 * data handler should be touched.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.metaswitch.max.wispa.Presence;
import com.metaswitch.max.wispa.SettingsOuterClass;
import com.metaswitch.max.wispa.UserOuterClass;

import java.util.ArrayList;
import java.util.List;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.plugin.callmanager.CallManagerActivator;
import net.java.dalvinix.communicator.plugin.callmanager.CallManagerStatesEnum;
import net.java.dalvinix.communicator.plugin.callmanager.bcm.BCMDataHandler;
import net.java.dalvinix.communicator.plugin.callmanager.ecm.ECMDataHandler;
import net.java.dalvinix.communicator.plugin.callmanager.ecm.SimpleICM;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.PresenceConverter;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.gui.ConfigurationContainer;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusEnum;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Hasher;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

public class TestUserNamespaceHandler {

    /**
     * Rebuilt in setUp before every test, so no handler state carries from one test to the next.
     */
    private UserNamespaceHandler mHandler;

    @Mocked
    GlobalStatusService mGlobalStatusService;
    @Mocked
    ResourceManagementService mResourceManagementService;
    @Mocked
    CommPortalService mCommPortalService;
    @Mocked
    ConfigurationContainer mConfigurationContainer;
    @Mocked
    BundleContext mBundleContext;
    @Mocked
    ElectronAPIConnector mConnector;
    @Mocked
    SocketIOServer mServer;
    @Mocked
    SocketIOClient mClient;
    @Mocked
    AckRequest mAckSender;
    @Mocked
    BCMDataHandler mBCMDataHandler;
    @Mocked
    ECMDataHandler mECMDataHandler;
    @Mocked
    SettingsNamespaceHandler mSettingsNamespaceHandler;

    @Before
    public void setUp() {
        // Whatever service class is requested, the callback fires at once, inside the getService
        // call, with the mocked global status service. The unchecked cast is what lets this one
        // fake answer every lookup. Every expectation on mGlobalStatusService depends on this
        // hand-off.
        new MockUp<ServiceUtils>() {
            @Mock
            public <T> void getService(
                    BundleContext bundleContext,
                    Class<T> serviceClass,
                    ServiceUtils.ServiceCallback<T> callback) {
                callback.onServiceRegistered((T) mGlobalStatusService);
            }
        };

        // The handler gets its threading service from the activator, and here it receives a
        // MockThreadingService in place of a live one.
        new MockUp<WISPAActivator>() {
            @Mock
            public ThreadingService getThreadingService() {
                return new MockThreadingService();
            }
        };

        // Static resource and CommPortal lookups through the activators return the mocked fields.
        new MockUp<ProtocolProviderActivator>() {
            @Mock
            public ResourceManagementService getResourceService() {
                return mResourceManagementService;
            }
        };

        new MockUp<CallManagerActivator>() {
            @Mock
            public CommPortalService getCommPortalService() {
                return mCommPortalService;
            }
        };

        // The mocked bundle context is passed through, but the faked getService above ignores its
        // bundleContext argument.
        WISPAActivator.setBundleContext(mBundleContext);

        // The client reports an open channel whenever it is asked. Setting minTimes to zero keeps
        // this from being a required call, so tests whose code path never checks the channel still
        // pass.
        new Expectations() {
            {
                mClient.isChannelOpen();
                result = true;
                minTimes = 0;
            }

        };

        // The handler is built only after every fake above is in place, so anything the
        // constructor looks up resolves to the mocks.
        mHandler = new UserNamespaceHandler(mConnector);

        // Sets a fixed salt on Hasher for each test.
        Hasher.setSalt("1234567890");
    }

    @Test
    public void testRegister() {
        // Arrange
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        // Registration is given an empty payload. The test checks only the ack text and that the
        // client is stored on the connector under the handler's namespace.
        argsList.add(new byte[0]);
        argsList.add(correlator);

        // Arguments are added as the encoded payload first and the correlator second, the same
        // order every test in this class uses.
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        // Act
        mHandler.handleRegister(mClient, multiTypeArgs, mAckSender);

        //Assert
        new Verifications() {
            {
                mAckSender.sendAckData("REGISTERED USER");
                times = 1;

                // getNamespace is called on the real handler inside the verification block, so
                // this check follows whatever namespace the class returns.
                mConnector.setClient(mHandler.getNamespace(), mClient);
                times = 1;
            }
        };
    }

    @Test
    public void testHandleGet() {
        // Arrange
        String customStatus = "Back in 15min";

        // The expected reply is built from the same values the mocked service returns below:
        // ONLINE, the custom text, and CM_AVAILABLE_FOR_CALLS, which corresponds to isDoNotDisturb
        // returning false.
        Presence.Status.Builder status = Presence.Status.newBuilder()
                .setState(PresenceConverter.convertFromGlobalStatusEnum(GlobalStatusEnum.ONLINE))
                .setCustomStatus(customStatus);

        UserOuterClass.User user = UserOuterClass.User.newBuilder()
                .setPresence(status)
                .setCallManagerState(UserOuterClass.CallManagerState.CM_AVAILABLE_FOR_CALLS).build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(user.toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        //Expectations
        new Expectations() {
            {
                // Setting times to 1 makes each getter both stubbed and required. The test fails
                // if the handler reads any of them zero times or more than once.
                mGlobalStatusService.getGlobalStatus();
                result = GlobalStatusEnum.ONLINE;
                times = 1;

                mGlobalStatusService.getCustomStatus();
                result = customStatus;
                times = 1;

                mGlobalStatusService.isDoNotDisturb();
                result = false;
                times = 1;
            }
        };

        // Act
        mHandler.handleGet(mClient, multiTypeArgs, mAckSender);

        //Assert
        new Verifications() {
            {
                // The request is answered with an empty ack, while the user data travels
                // separately as a DATA event. Protobuf messages compare by value, so the sent user
                // must match the expected one field for field.
                mAckSender.sendAckData();
                times = 1;

                mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, user);
                times = 1;
            }
        };
    }

    /**
     * The four presence-update tests share one shape. The settings handler's call manager type is
     * stubbed once, and it decides which data handler should receive the mapped state.
     */
    @Test
    public void testHandleUpdateBusyPresenceBCM() {
        // Arrange
        new Expectations() {
            {
                // BCM is reported here, so the busy update is expected on the BCM data handler.
                mSettingsNamespaceHandler.getCallManagerType();
                result = SettingsOuterClass.CallManagerType.BCM;
                times = 1;
            }
        };

        // Only the state is set, so this update carries no custom status.
        Presence.UpdateableStatus.Builder status = Presence.UpdateableStatus.newBuilder()
                .setState(Presence.PresenceState.BUSY);

        UserOuterClass.UpdateableUser user = UserOuterClass.UpdateableUser.newBuilder()
                .setPresence(status).build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(user.toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        // Act
        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        //Assert
        new Verifications() {
            {
                // A BUSY update is expected to turn busy on, turn do not disturb off, and leave
                // the custom status untouched because the update had none. It should also reset
                // the BCM top level to DEFAULT rather than DND.
                mGlobalStatusService.setBusy(true);
                times = 1;

                mGlobalStatusService.setDoNotDisturbEnabled(false);
                times = 1;

                mGlobalStatusService.setCustomStatus("");
                times = 0;

                mBCMDataHandler.setCallManagerTopLevel(CallManagerStatesEnum.DEFAULT);
                times = 1;
            }
        };
    }

    @Test
    public void testHandleUpdateDNDPresenceBCM() {
        // Arrange
        new Expectations() {
            {
                mSettingsNamespaceHandler.getCallManagerType();
                result = SettingsOuterClass.CallManagerType.BCM;
                times = 1;
            }
        };

        Presence.UpdateableStatus.Builder status = Presence.UpdateableStatus.newBuilder()
                .setState(Presence.PresenceState.DO_NOT_DISTURB);

        UserOuterClass.UpdateableUser user = UserOuterClass.UpdateableUser.newBuilder()
                .setPresence(status).build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(user.toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        // Act
        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        //Assert
        new Verifications() {
            {
                // DO_NOT_DISTURB maps to the DND call manager state. setBusy is not verified here,
                // so this test accepts any busy call.
                mGlobalStatusService.setDoNotDisturbEnabled(true);
                times = 1;

                mGlobalStatusService.setCustomStatus("");
                times = 0;

                mBCMDataHandler.setCallManagerTopLevel(CallManagerStatesEnum.DND);
                times = 1;
            }
        };
    }

    @Test
    public void testHandleUpdateBusyPresenceECM() {
        // Arrange
        new Expectations() {
            {
                mSettingsNamespaceHandler.getCallManagerType();
                result = SettingsOuterClass.CallManagerType.ECM;
                times = 1;
            }
        };

        Presence.UpdateableStatus.Builder status = Presence.UpdateableStatus.newBuilder()
                .setState(Presence.PresenceState.BUSY);

        UserOuterClass.UpdateableUser user = UserOuterClass.UpdateableUser.newBuilder()
                .setPresence(status).build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(user.toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        // Act
        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        //Assert
        new Verifications() {
            {
                mGlobalStatusService.setBusy(true);
                times = 1;

                mGlobalStatusService.setDoNotDisturbEnabled(false);
                times = 1;

                mGlobalStatusService.setCustomStatus("");
                times = 0;

                // With ECM selected, the same DEFAULT outcome is expressed as a SimpleICM profile
                // on the ECM data handler instead of a BCM state.
                mECMDataHandler.setCallManagerTopLevel(SimpleICM.SimpleICMProfile.DEFAULT);
                times = 1;
            }
        };
    }

    @Test
    public void testHandleUpdateDNDPresenceECM() {
        // Arrange
        new Expectations() {
            {
                mSettingsNamespaceHandler.getCallManagerType();
                result = SettingsOuterClass.CallManagerType.ECM;
                times = 1;
            }
        };

        Presence.UpdateableStatus.Builder status = Presence.UpdateableStatus.newBuilder()
                .setState(Presence.PresenceState.DO_NOT_DISTURB);

        UserOuterClass.UpdateableUser user = UserOuterClass.UpdateableUser.newBuilder()
                .setPresence(status).build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(user.toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        // Act
        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        //Assert
        new Verifications() {
            {
                mGlobalStatusService.setDoNotDisturbEnabled(true);
                times = 1;

                mGlobalStatusService.setCustomStatus("");
                times = 0;

                // Under ECM, do not disturb maps to the SimpleICM DND profile.
                mECMDataHandler.setCallManagerTopLevel(SimpleICM.SimpleICMProfile.DND);
                times = 1;
            }
        };
    }

    @Test
    public void testHandleUpdateOnlinePresenceNoCM() {
        // Arrange
        new Expectations() {
            {
                // NONE means there is no call manager. Presence still updates the global status
                // service, but neither data handler may be called.
                mSettingsNamespaceHandler.getCallManagerType();
                result = SettingsOuterClass.CallManagerType.NONE;
                times = 1;
            }
        };

        Presence.UpdateableStatus.Builder status = Presence.UpdateableStatus.newBuilder()
                .setState(Presence.PresenceState.ONLINE);

        UserOuterClass.UpdateableUser user = UserOuterClass.UpdateableUser.newBuilder()
                .setPresence(status).build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(user.toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        // Act
        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        //Assert
        new Verifications() {
            {
                mGlobalStatusService.setBusy(false);
                times = 1;

                mGlobalStatusService.setDoNotDisturbEnabled(false);
                times = 1;

                mGlobalStatusService.setCustomStatus("");
                times = 0;

                // Zero-time checks on both data handlers confirm that no call manager state is
                // pushed when the type is NONE.
                mBCMDataHandler.setCallManagerTopLevel(CallManagerStatesEnum.DEFAULT);
                times = 0;

                mECMDataHandler.setCallManagerTopLevel(SimpleICM.SimpleICMProfile.DEFAULT);
                times = 0;
            }
        };
    }

    @Test
    public void testHandleUpdateCustomStatus() {
        // Arrange
        String customStatus = "On holiday for 2 weeks";

        // No state is set, so this update changes only the custom status.
        Presence.UpdateableStatus.Builder status = Presence.UpdateableStatus.newBuilder()
                .setCustomStatus(customStatus);

        UserOuterClass.UpdateableUser user = UserOuterClass.UpdateableUser.newBuilder()
                .setPresence(status).build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(user.toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        // Act
        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        //Assert
        new Verifications() {
            {
                mGlobalStatusService.setCustomStatus(customStatus);
                times = 1;

                // None of the state setters may run, which shows that an update with no state
                // leaves busy, do not disturb and in-meeting alone.
                mGlobalStatusService.setDoNotDisturbEnabled(false);
                times = 0;

                mGlobalStatusService.setBusy(false);
                times = 0;

                mGlobalStatusService.setInMeeting(false);
                times = 0;
            }
        };
    }

    @Test
    public void testNotifyDND() {
        // Arrange
        Presence.Status.Builder status = Presence.Status.newBuilder()
                .setState(PresenceConverter.convertFromGlobalStatusEnum(GlobalStatusEnum.DO_NOT_DISTURB))
                .setCustomStatus("");

        // No request is involved: onStatusChanged reads the service and pushes the whole user
        // unprompted. Here isDoNotDisturb returns true, so the call manager state becomes
        // CM_DO_NOT_DISTURB, compared with CM_AVAILABLE_FOR_CALLS in testHandleGet.
        UserOuterClass.User user = UserOuterClass.User.newBuilder().setPresence(status)
                .setCallManagerState(UserOuterClass.CallManagerState.CM_DO_NOT_DISTURB).build();

        //Expectations
        new Expectations() {
            {
                mGlobalStatusService.getGlobalStatus();
                result = GlobalStatusEnum.DO_NOT_DISTURB;
                times = 1;

                mGlobalStatusService.getCustomStatus();
                result = "";
                times = 1;

                mGlobalStatusService.isDoNotDisturb();
                result = true;
                times = 1;
            }
        };

        // Act
        mHandler.onStatusChanged();

        //Assert
        new Verifications() {
            {
                // Only the DATA event is verified. No ack is checked, since there is no request
                // being answered.
                mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, user);
                times = 1;
            }
        };
    }
}
