/*
 * Drives MeetingsNamespaceHandler against a mocked connector and client in two steps. First, a
 * FETCH_GRAPH_API_ACCESS_TOKEN motion sent through WISPAServiceImpl must go out exactly once as a
 * MeetingsMotion. Second, a MeetingAction carrying a token and handed to the handler must land in
 * PreLoginUtils.currentGraphAPIToken. JMockit fakes replace the activator's getters and make
 * service waits complete at once, so the handler runs wholly on the test thread.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.metaswitch.max.wispa.Meetings;

import java.util.List;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.WISPAServiceImpl;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.junit.Assert;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The meeting service's request for a fresh Graph API token reaches the front end as a meetings
 * motion, and the token the front end sends back is the one Graph requests use.
 */
public class TestMeetingsGraphTokenJob
{
    @Mocked ElectronAPIConnector mConnector;
    @Mocked SocketIOClient mClient;
    @Mocked AckRequest mAck;
    @Mocked BundleContext mContext;
    @Mocked ConferenceService mConferenceService;
    @Mocked MetaContactListService mContactListService;

    @Test
    public void testTokenFetchedThroughTheFrontEnd() throws Exception
    {
        new MockUp<WISPAActivator>()
        {
            @Mock ThreadingService getThreadingService() { return new MockThreadingService(); }
            @Mock ConferenceService getConferenceService() { return mConferenceService; }
            @Mock MetaContactListService getMetaContactListService() { return mContactListService; }
        };
        new MockUp<ServiceUtils>()
        {
            @Mock void getServices(BundleContext context, Class<?>[] serviceClasses,
                                   ServiceUtils.MultiServiceCallback callback)
            {
                // Calls back at once, so any code waiting on services carries on without an OSGi
                // framework.
                callback.onServicesRegistered();
            }
        };
        WISPAActivator.setBundleContext(mContext);
        MeetingsNamespaceHandler handler = new MeetingsNamespaceHandler(mConnector);
        new Expectations()
        {{
            // notify reaches the real handler through the connector and sees an open meetings
            // client.
            mConnector.getHandler(WISPANamespace.MEETINGS); result = handler;
            mConnector.getClient(WISPANamespace.MEETINGS); result = mClient;
            mClient.isChannelOpen(); result = true;
        }};

        new WISPAServiceImpl(mConnector).notify(WISPANamespace.MEETINGS, WISPAAction.MOTION,
            new WISPAMotion(WISPAMotionType.FETCH_GRAPH_API_ACCESS_TOKEN));

        new Verifications()
        {{
            // Protobuf messages compare by value, so this matches a motion with only
            // fetchGraphApiAccessToken set.
            mConnector.sendEvent(WISPANamespace.MEETINGS, WISPAAction.MOTION,
                Meetings.MeetingsMotion.newBuilder().setFetchGraphApiAccessToken(true).build());
            times = 1;
        }};

        byte[] action = Meetings.MeetingAction.newBuilder()
            .setGraphApiAccessToken("graph-token").build().toByteArray();
        // The arguments are the message bytes followed by a correlator, in the same order the
        // front end sends them.
        handler.handleAction(mClient, new MultiTypeArgs(List.of(action, 1)), mAck);
        // The token is held in a static field, so it keeps this value after the test ends.
        Assert.assertEquals("graph-token", PreLoginUtils.currentGraphAPIToken);
    }
}
