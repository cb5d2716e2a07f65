package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.CallID;
import gov.nist.javax.sip.stack.SIPDialog;
import gov.nist.javax.sip.stack.SIPTransaction;

import java.net.DatagramSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.sip.SipProvider;
import javax.sip.address.Address;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;

import net.java.dalvinix.communicator.impl.netaddr.NetworkAddressManagerServiceImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.sdp.SdpUtils;
import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.threading.ThreadingServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ProtocolMediaActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaledDimension;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.fileaccess.FileAccessServiceImpl;
import org.jitsi.impl.neomedia.MediaServiceImpl;
import org.jitsi.impl.neomedia.MediaStreamImpl;
import org.jitsi.impl.neomedia.MediaUtils;
import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.impl.neomedia.device.MediaDeviceImpl;
import org.jitsi.impl.neomedia.format.MediaFormatFactoryImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.LibJitsiExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.QualityControl;
import org.jitsi.service.neomedia.QualityPreset;
import org.jitsi.service.neomedia.StreamConnector;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * This class aims at verifying correct behavior of CallPeerMediaHandlerSipImpl
 * when creating and processing offers and answers.
 *
 */
public class TestCallPeerMediaHandlerSipImpl {

    @Mocked
    DeviceConfiguration deviceConfiguration;

    @Mocked
    private ConfigurationServiceImpl configurationService;

    @Mocked
    private ResourceManagementServiceImpl resourceManagementService;

    @Mocked
    private ThreadingServiceImpl threadingService;

    @Mocked
    private AnalyticsService analyticsService;

    @Mocked
    private FileAccessServiceImpl fileAccessService;

    @Mocked
    private SipProvider sipProvider;

    @Mocked
    private AddressFactoryImpl addressFactory;

    @Mocked
    private NetworkAddressManagerServiceImpl networkAddressManagerService;

    @Mocked
    private ScopedConfigurationService global;

    @Mocked
    private ScopedConfigurationService user;

    @Mocked
    private SIPTransaction transaction;

    @Mocked
    private Address address;

    @Mocked
    private StreamConnector streamConnector;

    @Mocked
    private DatagramSocket dataSocket;

    @Mocked
    private TransportManagerSipImpl transportManagerSip;

    @Mocked
    private CallID callId;

    @Mocked
    private SIPDialog sipDialog;

    private ProtocolProviderServiceSipImpl sourceProvider;
    private CallSipImpl callSipImpl;
    private MediaDeviceImpl audioDevice;
    private MediaServiceImpl mediaService;
    private CallPeerMediaHandlerSipImpl callPeerMediaHandlerSip;
    private ServiceMap serviceMap;

    /**
     * Order matters: the service map must be filled before the activator expectations read it, and
     * the provider must exist before the MockUp returns it and before the handler is built.
     */
    @Before
    public void beforeEach() throws UnknownHostException, ParseException, OperationFailedException
    {
        initDependencies();

        // Set up expectations for configurationService
        ConfigurationServiceExpectations.record(configurationService, global, user);

        // Set up expectations for SipActivator
        new SipActivatorExpectations(serviceMap);

        // Set up expectations for ProtocolProviderActivator
        new ProtocolProviderActivatorExpectations(serviceMap);

        // Set up expectations for LibJitsi
        new LibJitsiExpectations(serviceMap);

        // Set up expectations for TransportManagerSip
        new TransportManagerSipImplExpectations(transportManagerSip);

        // Set up MediaService
         mediaService = new MediaServiceImpl();
         // The getAllInstances mock reads this field when it is called, so it returns whatever
         // provider is assigned here.
         sourceProvider = new ProtocolProviderServiceSipImpl();
         serviceMap.put(mediaService);

        new MediaServiceImplExpectations(mediaService);

        ProtocolProviderServiceMocker PPSESetter = new ProtocolProviderServiceMocker();
        PPSESetter.setExpectations(sourceProvider, sipProvider, addressFactory);

        new ProtocolMediaActivatorExpectations(serviceMap);

        // Makes the created provider the only instance the code under test can find, and keeps
        // 3GPP media security off so offers are built without it.
        new MockUp<ProtocolProviderServiceSipImpl>() {
            @Mock
            public Set<ProtocolProviderServiceSipImpl> getAllInstances() {
                return Set.of(sourceProvider);
            }

            @Mock
            public boolean is3GPPMediaSecurityEnabled()
            {
                return false;
            }
        };

        // This runs last because it needs sourceProvider and every mock and expectation above.
        instantiateCallPeerMediaHandler();
    }

    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(threadingService);
        serviceMap.put(fileAccessService);
        serviceMap.put(analyticsService);
        serviceMap.put(networkAddressManagerService);
    }

    /**
     * No device direction, stream connector or default device is recorded here, unlike in
     * createOffer(), so building an offer must fail.
     */
    @Test(expected = OperationFailedException.class)
    /**
     * Attempt to create an offer when there are no media devices should fail
     */
    public void testCreateOfferWithoutMediaDevices() throws OperationFailedException {
        callPeerMediaHandlerSip.createOffer();
    }

    @Test
    /**
     * Attempt to create an offer when there is one media stream to advertise
     */
    public void testCreateOfferWithMediaDevices() throws OperationFailedException {
        // Create an offer with a single media stream
        String offer = createOffer();

        // Assert offer is genereated
        Assert.assertNotNull(offer);
    }

    @Test
    /**
     * Process an offer and create an answer
     */
    public void testProcessOffer() throws OperationFailedException {
        // Create an offer with a single media stream
        String offer = createOffer();

        // Process the offer sdp
        String answer = callPeerMediaHandlerSip.processOffer(offer);

        // Assert answer is genereated
        Assert.assertNotNull(answer);
    }

    @Test
    /**
     * Process an offer and get the call info url
     */
    public void testGetCallInfoURL() throws OperationFailedException {
        // Create an offer with a single media stream
        String offer = createOffer();

        // Process the offer sdp
        String answer = callPeerMediaHandlerSip.processOffer(offer);

        // Assert answer is genereated
        Assert.assertNotNull(answer);

        // Get the call info url
        URL callInfoUrl = callPeerMediaHandlerSip.getCallInfoURL();

        // Assert url is null
        Assert.assertNull(callInfoUrl);
    }

    /**
     * The test passes as long as processing the handler's own offer as an answer throws nothing.
     */
    @Test
    /**
     * Process an answer for media stream.
     */
    public void testProcessAnswer() throws OperationFailedException {
        // Create an offer with a single media stream
        String offer = createOffer();

        // Process the offer sdp as an answer
        callPeerMediaHandlerSip.processAnswer(offer);
    }

    /**
     * The argument is the four-character text "null", not a null reference, so this checks that
     * unparsable SDP is rejected.
     */
    @Test(expected = IllegalArgumentException.class)
    /**
     * Assert exception is thrown if answer is invalid
     */
    public void testProcessNullAnswer() throws OperationFailedException {
        // A JMockit MockUp takes effect when it is constructed and stays active until the test
        // ends.
        new DummyMediaFormatFactoryImpl();
        new DummyMediaStreamImpl();

        callPeerMediaHandlerSip.processAnswer("null");
    }

    @Test
    /**
     * Start an audio stream
     */
    public void testStart() throws OperationFailedException {
        new DummyMediaFormatFactoryImpl();
        new DummyMediaStreamImpl();

        // Start a dummy audio media stream implmentation
        new Expectations(audioDevice, callSipImpl)
        {{
            // Explictly mock the method getCallId to avoid a dependency with the sip stack implementation
            sipDialog.getCallId();
            result = callId;
        }};

        // No port is mocked, so the call may raise an IllegalArgumentException
        try
        {
            // The test passes either when start() completes or when it throws an
            // IllegalArgumentException whose message starts with "Non-positive". Any other
            // exception fails it.
            callPeerMediaHandlerSip.start();
        }
        catch (IllegalArgumentException e)
        {
            Assert.assertTrue(e.getMessage().startsWith("Non-positive"));
        }
    }

    /**
     * This throws clause names the org.jitsi OperationFailedException, not the sip service one
     * imported above.
     */
    @Test
    /**
     * Starts quality control object if enabled
     */
    public void testSupportQualityControls() throws org.jitsi.service.protocol.OperationFailedException {
        // Disable quality controls
        callPeerMediaHandlerSip.setSupportQualityControls(false);

        // Assert that quality controls object is not instantiated
        Assert.assertNull(callPeerMediaHandlerSip.getQualityControl());

        // Enable quality controls
        callPeerMediaHandlerSip.setSupportQualityControls(true);

        // Assert that quality controls object is instantiated
        QualityControl qualityControl = callPeerMediaHandlerSip.getQualityControl();
        Assert.assertNotNull(qualityControl);

        // The maximum preset is 800x600 and the preferred one is a smaller 600x540.
        QualityPreset max = new QualityPreset(new ScaledDimension(800, 600));
        QualityPreset pref = new QualityPreset(new ScaledDimension(600, 540));

        // Set a dummy preferred remote send preset
        qualityControl.setRemoteSendMaxPreset(max);
        qualityControl.setPreferredRemoteSendMaxPreset(pref);
        QualityPreset sendMax = qualityControl.getRemoteSendMaxPreset();

        // Setting the preferred preset must not replace the maximum, so the stored maximum still
        // compares equal (0) to the 800x600 preset.
        Assert.assertEquals(sendMax.compareTo(max), 0L);
    }

    public void instantiateCallPeerMediaHandler() {
        audioDevice = new MediaDeviceImpl(MediaType.AUDIO);
        OperationSetBasicTelephonySipImpl operationSet = new OperationSetBasicTelephonySipImpl(sourceProvider);
        callSipImpl = new CallSipImpl(operationSet);
        CallPeerSipImpl callPeerSip = new CallPeerSipImpl(address, callSipImpl, transaction, sourceProvider.getDefaultJainSipProvider());
        callPeerMediaHandlerSip = new CallPeerMediaHandlerSipImpl(callPeerSip);
        // The audio device is set on the call after the handler exists. The dialog is set on the
        // peer so the sipDialog mock answers getCallId in testStart.
        callSipImpl.setAudioDevice(audioDevice);
        callPeerSip.setDialog(sipDialog);
    }

    /**
     * Installs the dummy stream and format mocks, records one send/receive audio stream over TCP,
     * and returns the handler's offer.
     */
    public String createOffer() throws OperationFailedException {
        new DummyMediaFormatFactoryImpl();
        new DummyMediaStreamImpl();

        new Expectations(audioDevice, callSipImpl)
        {{
            // Set dummy direction for the mocked audio device
            audioDevice.getDirection();
            result = MediaDirection.SENDRECV;

            // Set dummy stream connector for audio
            transportManagerSip.getStreamConnector(MediaType.AUDIO);
            result = streamConnector;

            // Set dummy data socket for audio
            streamConnector.getDataSocket();
            result = dataSocket;

            // Set dummy control socket for audio
            streamConnector.getControlSocket();
            // The control socket is the same mocked socket as the data socket, so both report the
            // same local port.
            result = dataSocket;

            // Set dummy transport protocol for audio
            streamConnector.getProtocol();
            result = StreamConnector.Protocol.TCP;

            // Set dummy random local port number for audio datasocket
            int rnd = new Random().nextInt(10000);
            dataSocket.getLocalPort();
            result = rnd;

            // Set audio device for the callpeer
            callSipImpl.getDefaultDevice(MediaType.AUDIO);
            result = audioDevice;
        }};

        return callPeerMediaHandlerSip.createOffer();
    }

    /**
     * start() does nothing, so no real media stream is opened during the tests.
     */
    final class DummyMediaStreamImpl extends MockUp<MediaStreamImpl>
    {
        /**
         * Do not start the media stream
         */
        @Mock
        public void start()
        {
            return;
        }
    }

    /**
     * The encoding and clock rate are ignored. Every lookup gets all audio formats, or all video
     * formats if there are no audio ones. The list is fixed-size because it comes from
     * Arrays.asList.
     */
    final class DummyMediaFormatFactoryImpl extends MockUp<MediaFormatFactoryImpl>
    {
        /**
         * Implements a dummy MediaFormatFactory with
         * incorporating audio media types.
         */
        @Mock
        List<MediaFormat> getSupportedMediaFormats(final String encoding, double clockRate)
        {
            List<MediaFormat> supportedMediaFormats = Arrays.asList(MediaUtils.getMediaFormats(MediaType.AUDIO));
            if (supportedMediaFormats.isEmpty())
            {
                supportedMediaFormats = Arrays.asList(MediaUtils.getMediaFormats(MediaType.VIDEO));
            }

            return supportedMediaFormats;
        }
    }
}
