package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.metaswitch.max.wispa.Voicemails;
import com.metaswitch.maxanalytics.event.MessageType;

import java.awt.Desktop;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.commportal.CommPortalServiceImpl;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.protocol.OperationSetMessageWaiting;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.MessageWaitingEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageWaitingListener;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;

public class TestVoicemailsNamespaceHandler
{
    private VoicemailsNamespaceHandler mHandler;

    @Mocked
    ElectronAPIConnector mConnector;

    @Mocked
    SocketIOClient mClient;

    @Mocked
    AckRequest mAckSender;

    @Mocked
    BundleContext mBundleContext;

    @Mocked
    ProtocolProviderService mSIPProviderService;

    @Mocked
    CommPortalServiceImpl mCommPortalService;

    @Mocked
    BrowserPanelService mBrowserService;

    @Mocked
    ResourceManagementService mResourceService;
    
    @Mocked
    AnalyticsService mAnalyticsService;
    
    @Mocked
    InsightsService insightService;

    @Mocked
    ServiceEvent mServiceEvent;

    @Mocked
    OperationSetMessageWaiting mOperationSetMessageWaiting;

    @Mocked
    MessageWaitingEvent mMessageWaitingEvent;

    @Mocked
    Desktop mDesktop;

    @Before
    public void setUp()
    {
        new MockUp<ServiceUtils>() {
            @Mock
            public <T> void getService(BundleContext bundleContext,
                        Class<T> service, ServiceUtils.ServiceCallback<T> callback) {
                callback.onServiceRegistered((T)mCommPortalService);
            }
        };
        new MockUp<WISPAActivator>()
        {
            @Mock
            public AnalyticsService getAnalyticsService()
            {
                return mAnalyticsService;
            }
            @Mock
            public InsightsService getInsightService()
            {
                return insightService;
            }
            @Mock
            public ThreadingService getThreadingService()
            {
                return new MockThreadingService();
            }

            @Mock
            public ResourceManagementService getResourceService()
            {
                return mResourceService;
            }

            @Mock
            public BrowserPanelService getBrowserService()
            {
                return mBrowserService;
            }
        };

        WISPAActivator.setBundleContext(mBundleContext);

        new Expectations()
        {
            {
                mClient.isChannelOpen();
                result = true;
                minTimes = 0;
            }
        };
        mHandler = new VoicemailsNamespaceHandler(mConnector);
    }

    private void
    registerOSGIService()
    {
        Voicemails.VoicemailFaxCount voicemailCount =
                Voicemails.VoicemailFaxCount.
                        newBuilder().
                        setNewMessages(0).
                        build();
        new Expectations()
        {
            {
                mBundleContext.getService((ServiceReference)any);
                result = mSIPProviderService;
                mSIPProviderService.getProtocolName();
                result = "SIP";
                minTimes = 1;
                mServiceEvent.getType();
                result = ServiceEvent.REGISTERED;
                minTimes = 1;
                mSIPProviderService.getOperationSet(OperationSetMessageWaiting.class);
                result = mOperationSetMessageWaiting;
                minTimes = 1;
                mOperationSetMessageWaiting.addMessageWaitingNotificationListener((MessageWaitingListener)any);
                times = 1;
                mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, voicemailCount);
                minTimes = 1;
            }
        };

        mHandler.serviceChanged(mServiceEvent);
    }

    private void
    unregisterOSGIService()
    {
        new Expectations()
        {
            {
                mBundleContext.getService((ServiceReference)any);
                result = mSIPProviderService;
                times = 1;
                mSIPProviderService.getProtocolName();
                result = "SIP";
                minTimes = 1;
                mServiceEvent.getType();
                result = ServiceEvent.UNREGISTERING;
                minTimes = 1;
                mOperationSetMessageWaiting.removeMessageWaitingNotificationListener((MessageWaitingListener)any);
                times = 1;
            }
        };

        mHandler.serviceChanged(mServiceEvent);
    }

    @Test
    public void
    testRegister()
    {
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(null);
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleRegister(mClient, multiTypeArgs, mAckSender);

        new Verifications()
        {
            {
                mAckSender.sendAckData("REGISTERED VOICEMAILS");
                times = 1;
                mConnector.setClient(mHandler.getNamespace(), mClient);
                times = 1;
            }
        };
    }

    @Test
    public void testHandleCreateNoService()
    {
        registerOSGIService();
        unregisterOSGIService();

        new Expectations() {{
            mAckSender.sendAckData();
            times = 1;
        }};

        Assert.assertTrue(mHandler.mQueuedActions.isEmpty());

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(new byte[0]);
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
        Assert.assertFalse(mHandler.mQueuedActions.isEmpty());

        registerOSGIService();
        Assert.assertTrue(mHandler.mQueuedActions.isEmpty());
    }

    @Test
    public void messageWaitingNotify()
    {
        registerOSGIService();

        final int newVoicemailCount = 5;
        final Voicemails.VoicemailFaxCount voicemailCount =
                Voicemails.VoicemailFaxCount.
                        newBuilder().
                        setNewMessages(newVoicemailCount).
                        build();

        new Expectations()
        {
            {
                mMessageWaitingEvent.getUnreadMessages();
                result = newVoicemailCount;
                times = 1;
                mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, voicemailCount);
                times = 1;
            }
        };

        mHandler.messageWaitingNotify(mMessageWaitingEvent);
    }

    @Test
    public void testCreateTokenUrl()
    {
        String url = mHandler.createUrl("commpUrl", "/redirectionAndTokenForUrl");
        Assert.assertTrue(url.equals("commpUrl/login?redirectTo=/line/messages.html/redirectionAndTokenForUrl"));
    }

    @Test
    public void testHandleGet()
    {
        registerOSGIService();

        final int newVoicemailCount = 2;
        final Voicemails.VoicemailFaxCount voicemailCount =
                Voicemails.VoicemailFaxCount.
                        newBuilder().
                        setNewMessages(newVoicemailCount).
                        build();

        List<Object>argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(voicemailCount.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        new Expectations()
        {
            {
                mAckSender.sendAckData();
                times = 1;
                mMessageWaitingEvent.getUnreadMessages();
                result = newVoicemailCount; // dummy number for protobuf object
                times = 1;
                mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, voicemailCount);
                times = 2;
            }
        };

        // Update message count
        mHandler.messageWaitingNotify(mMessageWaitingEvent);
        // Request message count.
        mHandler.handleGet(mClient, multiTypeArgs, mAckSender);
    }

    @Test
    public void testHandleAction()
    {
        registerOSGIService();

        final Voicemails.VoicemailFaxAction voicemailAction =
                Voicemails.VoicemailFaxAction.
                        newBuilder().
                        setViewMessages(true).
                        build();

        List<Object>argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(voicemailAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        new Expectations()
        {
            {
                mAckSender.sendAckData();
                times = 1;
                mBrowserService.getBrowserPanelDisplayer(mHandler);
                times = 1;
            }
        };

        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
        final InsightsEvent[] capturedEvent = new InsightsEvent[1];
        new Verifications() {{
            InsightsEvent event;
            WISPAActivator.getInsightService().logEvent(event = withCapture());
            capturedEvent[0] = event;
        }};
        Assert.assertEquals(capturedEvent[0].getEventType(), "User - Messages - Play");
        Assert.assertEquals(capturedEvent[0].getProperties(), Map.of("Type", MessageType.VOICEMAIL.getValue$maxanalytics()));
    }
}
