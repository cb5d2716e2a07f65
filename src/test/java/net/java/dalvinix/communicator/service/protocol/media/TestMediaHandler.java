/*
 * Checks how MediaHandler handles video listeners when a video stream for a SIP call peer is
 * opened and then closed. Setup registers the mocked media service in a ServiceMap, passes it to
 * ProtocolMediaActivatorExpectations and creates a plain MediaHandler. The test records
 * expectations that route stream creation to a mocked VideoMediaStreamImpl and capture every
 * addVideoListener and removeVideoListener argument. It then runs initStream followed by
 * closeStream and counts the captured listeners after each step.
 */
package net.java.dalvinix.communicator.service.protocol.media;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mockit.Expectations;
import mockit.Mocked;

import net.java.dalvinix.communicator.impl.protocol.sip.CallPeerMediaHandlerSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.CallPeerSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.CallSipImpl;
import net.java.dalvinix.communicator.impl.unittest.ProtocolMediaActivatorExpectations;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;

import org.jitsi.impl.neomedia.VideoMediaStreamImpl;
import org.jitsi.impl.neomedia.transform.srtp.SrtpControlNullImpl;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.neomedia.MediaStreamTarget;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.RTPTranslator;
import org.jitsi.service.neomedia.StreamConnector;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.event.VideoListener;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for {@link MediaHandler}
 *
 */
public final class TestMediaHandler
{
    // Class to be tested
    MediaHandler mMediaHandler;

    // Mocks and instances of dependency classes used.
    @Mocked
    ResourceManagementService resourceManagementService;
    @Mocked
    MediaService mediaService;
    @Mocked
    CallPeerMediaHandlerSipImpl callPeerMediaHandler;
    @Mocked
    StreamConnector streamConnector;
    @Mocked
    MediaDevice mediaDevice;
    @Mocked
    MediaFormat mediaFormat;
    @Mocked
    MediaStreamTarget mediaStreamTarget;
    @Mocked
    VideoMediaStreamImpl mediaStream;
    @Mocked
    DynamicPayloadTypeRegistry registry;
    @Mocked
    CallPeerSipImpl callPeer;
    @Mocked
    RTPTranslator rtpTranslator;
    @Mocked
    CallSipImpl call;
    @Mocked
    Component visualComponent;

    // Set of services to be used in tests.
    private ServiceMap serviceMap;

    @Before
    public void methodToRunBeforeEachTest()
    {
        // Initialize dependencies
        initDependencies();

        // Init ProtocolMediaActivator
        new ProtocolMediaActivatorExpectations(serviceMap);

        // Create a new MediaHandler instance with injected dependencies.
        mMediaHandler = new MediaHandler();
    }

    /**
     * Builds a new ServiceMap on each call, so no registrations carry over between tests; only the
     * media service is put in it.
     */
    private void initDependencies()
    {
        // Initialize the service map
        serviceMap = new ServiceMap();

        serviceMap.put(mediaService);
    }

    /**
     * Opens a send-receive video stream, passing an empty list and true as the last two arguments.
     * It expects exactly one video listener to be added, then closes the stream by VIDEO type and
     * expects the count to stay the same with no removal.
     */
    @Test
    public void testStoppingVideoStream()
        throws OperationFailedException
    {
        // Both lists are filled by withCapture from the recorded expectations, and they are final
        // so the anonymous Expectations block can use them.
        final List<VideoListener> addedVideoListeners = new ArrayList<>();
        final List<VideoListener> removedVideoListeners = new ArrayList<>();

        // Init expectations
        new Expectations()
        {{
                // VIDEO type
                mediaDevice.getMediaType();
                // The calls recorded here carry no minTimes, so JMockit requires each one at least
                // once; initStream must ask the device for its type and get VIDEO.
                result = MediaType.VIDEO;

                // media stream
                mediaService.createMediaStream(streamConnector, mediaDevice);
                result = mediaStream;

                // handle video listeners
                callPeerMediaHandler.getDynamicPayloadTypes();
                result = registry;
                // An empty mapping table means no dynamic payload types are registered for the
                // stream.
                registry.getMappings();
                result = new HashMap<>();

                // The peer, its call and the call's VIDEO RTP translator are chained so the
                // translator can be reached starting from the peer media handler.
                callPeerMediaHandler.getPeer();
                result = callPeer;
                callPeer.getCall();
                result = call;
                call.getRTPTranslator(MediaType.VIDEO);
                result = rtpTranslator;

                mediaStream.getSrtpControl();
                // SrtpControlNullImpl is a real object, not a mock, and is returned as the
                // stream's SRTP control.
                result = new SrtpControlNullImpl();

                // Each listener passed to addVideoListener is appended to addedVideoListeners. The
                // times = 0 after the remove call records that removeVideoListener must never be
                // invoked, so any call to it fails the test.
                mediaStream.addVideoListener(
                        withCapture(addedVideoListeners));
                mediaStream.removeVideoListener(
                        withCapture(removedVideoListeners));
                times = 0;
            }};

        // Call method to be tested
        // send-receive VIDEO stream
        mMediaHandler.initStream(
                callPeerMediaHandler,
                streamConnector,
                mediaDevice,
                mediaFormat,
                mediaStreamTarget,
                MediaDirection.SENDRECV,
                new ArrayList<>(),
                true);

        // verify that video listener was added
        Assert.assertEquals(1, addedVideoListeners.size());
        // no video listener was removed yet
        Assert.assertEquals(0, removedVideoListeners.size());

        // close VIDEO stream
        mMediaHandler.closeStream(callPeerMediaHandler, MediaType.VIDEO);

        // verify that video listener was added
        Assert.assertEquals(1, addedVideoListeners.size());
        // video listener was not removed
        Assert.assertEquals(0, removedVideoListeners.size());
    }
}
