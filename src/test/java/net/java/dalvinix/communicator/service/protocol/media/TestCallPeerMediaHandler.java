/*
 * Exercises CallPeerMediaHandler through a small subclass whose transport manager is a JMockit
 * mock, with network, analytics and configuration services supplied through a ServiceMap. Each
 * test starts from the shared setup, which stubs the local host, Wi-Fi state, SSID and host
 * address as optional expectations, then builds a fresh handler. One test triggers callFailed and
 * captures the two parameter lists sent to the analytics service to compare the SSID reported in
 * each. The other passes lists of encoding-only formats to intersectFormats and checks which
 * response formats come back, and in what order.
 */
package net.java.dalvinix.communicator.service.protocol.media;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.unittest.ProtocolMediaActivatorExpectations;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameterComplex;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameterSimple;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;

import org.jitsi.impl.neomedia.format.MediaFormatFactoryImpl;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.event.SrtpListener;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.jitsi.service.neomedia.format.MediaFormatFactory;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for {@link CallPeerMediaHandler}
 *
 */
public final class TestCallPeerMediaHandler
{
    // Class to be tested
    CallPeerMediaHandlerTestImpl mCallPeerMediaHandlerTestImpl;

    // Mocks and instances of dependency classes used.
    @Mocked
    MediaAwareCallPeer<?, ?, ?> mockMediaAwareCallPeer;
    @Mocked
    SrtpListener mockSrtpListener;
    @Mocked
    TransportManager<MediaAwareCallPeer<?, ?, ?>> mockTransportManager;
    @Mocked
    NetworkAddressManagerService mockNetworkAddressManagerService;
    @Mocked
    InetAddress mockInetAddress;
    @Mocked
    AnalyticsService mockAnalyticsService;
    @Mocked
    ConfigurationService mockConfigService;
    @Mocked
    ScopedConfigurationService mockGlobalConfigService;
    MediaFormatFactory mediaFormatFactory = new MediaFormatFactoryImpl();

    /**
     * Holds the mocked services registered in setup; JUnit creates a new test object for each test
     * method, so each test gets its own map.
     */
    private ServiceMap serviceMap = new ServiceMap();

    @Before
    public void methodToRunBeforeEachTest()
    {
        // Initialize the service map
        serviceMap.put(mockNetworkAddressManagerService);
        // The analytics service registered here is the same mock whose onEvent call the failure
        // test verifies.
        serviceMap.put(mockAnalyticsService);
        serviceMap.put(mockConfigService);

        // Init ProtocolMediaActivator
        new ProtocolMediaActivatorExpectations(serviceMap);

        // Init expectations
        new Expectations()
        {
            {
                // Every expectation in this block sets minTimes = 0, so none of these calls is
                // required; they only fix what comes back for whichever calls the handler makes.
                // The chain gives the transport manager's last local host, reports it as Wi-Fi
                // with SSID "SSID", and gives it the host address 1.2.3.4.
                mockTransportManager.getLastUsedLocalHost();
                result = mockInetAddress;
                minTimes = 0;

                // The any argument matches every InetAddress, so the Wi-Fi answer and the SSID do
                // not depend on which address is passed.
                mockNetworkAddressManagerService.isAddressWifi((InetAddress) any);
                result = true;
                minTimes = 0;

                mockNetworkAddressManagerService.getSSID((InetAddress) any);
                result = "SSID";
                minTimes = 0;

                mockInetAddress.getHostAddress();
                result = "1.2.3.4";
                minTimes = 0;
            }
        };

        // Create a new CallPeerMediaHandlerTestImpl instance with injected
        // dependencies.
        mCallPeerMediaHandlerTestImpl = new CallPeerMediaHandlerTestImpl(
            mockMediaAwareCallPeer,
            mockSrtpListener
        );
    }


    /**
     * Stubs the global scoped configuration, calls callFailed, then checks the "ssid" entry inside
     * the "nwi" parameter of both captured lists: the first list must carry the raw SSID from the
     * network stub, the second the expected hashed form.
     */
    @Test
    public void testCallFailedAnalyticsData() {
        // Init expectations

        new Expectations() {
            {
                // These calls are recorded without minTimes, so JMockit requires global() and
                // getString to each be called at least once during callFailed.
                mockConfigService.global();
                result = mockGlobalConfigService;

                // Using anyString for both arguments makes the same fixed string come back
                // whatever key and default are asked for.
                mockGlobalConfigService.getString(anyString, anyString);
                result = "0123456789";
            }
        };

        // Call method to be tested
        String reason = "REASON";
        int reasonCode = 123;

        mCallPeerMediaHandlerTestImpl.callFailed(
            reason,
            reasonCode
        );

        // Verify expectations
        new Verifications() {
            {
                // Verify onEvent call in AnalyticsService.
                ArrayList<AnalyticsParameter> paramsForCP, paramsForMSW;
                // withCapture binds the argument lists of the matching onEvent call to the two
                // locals, while the int and String arrays may hold anything. The verification
                // fails if onEvent was never called with CALL_FAILED.
                mockAnalyticsService.onEvent(
                    AnalyticsEventType.CALL_FAILED,
                    (paramsForCP = (ArrayList<AnalyticsParameter>) withCapture()),
                    (paramsForMSW = (ArrayList<AnalyticsParameter>) withCapture()),
                    (int[]) any,
                    (String[]) any
                );

                // This stays null if no "nwi" parameter with an "ssid" entry is found, and the
                // first assertion then fails.
                String ssid = null;
                // SSID should be plaintext for SAS use.
                for (AnalyticsParameter param : paramsForCP) {
                    if (param.getParameterName().equals("nwi")) {
                        // A parameter named "nwi" is cast to AnalyticsParameterComplex, so a
                        // simple parameter with that name would throw ClassCastException instead
                        // of failing the assertion.
                        for (AnalyticsParameter innerParam : ((AnalyticsParameterComplex) param).getValues()) {
                            if (innerParam.getParameterName().equals("ssid")) {
                                ssid = ((AnalyticsParameterSimple) innerParam).getValue();
                            }
                        }
                    }
                }
                // "SSID" is exactly what the getSSID stub in setup returns, so the first list must
                // pass the value through unchanged.
                Assert.assertEquals("SSID should be plaintext for SAS use.",
                    "SSID",
                    ssid);

                // SSID should be hashed for Msw use.
                for (AnalyticsParameter param : paramsForMSW) {
                    // ssid is reused without being reset, so if the second list has no ssid entry
                    // the variable still holds "SSID" from the first list, and the next assertion
                    // fails on that value.
                    if (param.getParameterName().equals("nwi")) {
                        for (AnalyticsParameter innerParam : ((AnalyticsParameterComplex) param).getValues()) {
                            if (innerParam.getParameterName().equals("ssid")) {
                                ssid = ((AnalyticsParameterSimple) innerParam).getValue();
                            }
                        }
                    }
                }
                Assert.assertEquals("SSID should be hashed for Msw use.",
                    "f406158b30(hash)",
                    ssid);
            }
        };
    }

    /**
     * Each case builds remote and local lists of MediaFormatTestImpl from encoding names and
     * compares intersectFormats(remote, local) to the expected list with List.equals, so both
     * contents and order must match.
     */
    @Test
    public void testResponseFormatSelection()
    {
        List<MediaFormat> remoteFormats;
        List<MediaFormat> localFormats;
        List<MediaFormat> expectedResponseFormats;

        /*
         * It prefers certain codecs.
         */
        remoteFormats =
            getMediaFormatList(
                new String []
                    {"G722",
                    "G711/aLaw",
                    "G711/uLaw",
                    "SILK/8000",
                    "SILK/16000"});
        // The two lists share G722, SILK/8000 and SILK/16000, yet only G722 is expected back, so
        // the result is not the plain intersection in either list's order.
        localFormats =
            getMediaFormatList(
                new String []
                    {"SILK/16000",
                    "SILK/8000",
                    "G722"});
        expectedResponseFormats =
            getMediaFormatList(new String []{"G722"});

        Assert.assertEquals(expectedResponseFormats,
            mCallPeerMediaHandlerTestImpl.intersectFormats(remoteFormats, localFormats));

        remoteFormats =
            getMediaFormatList(new String []{"G722"});
        // telephone-event is offered only on the local side here, so it is left out and the result
        // is just G722.
        localFormats =
            getMediaFormatList(new String []{"G722", "telephone-event"});
        expectedResponseFormats =
            getMediaFormatList(new String []{"G722"});

        Assert.assertEquals(expectedResponseFormats,
            mCallPeerMediaHandlerTestImpl.intersectFormats(remoteFormats, localFormats));

        /*
         * It moves telephone-event to end of the list.
         */
        remoteFormats =
            getMediaFormatList(new String []
                {"telephone-event",
                "G711/aLaw",
                "SILK/8000"});
        // The shared encodings are telephone-event and SILK/8000. telephone-event comes first
        // remotely and second locally, yet the expected result puts it last, after SILK/8000.
        localFormats =
            getMediaFormatList(new String []
                {"G722",
                "telephone-event",
                "SILK/8000"});
        expectedResponseFormats =
            getMediaFormatList(new String []
                {"SILK/8000", "telephone-event"});

        Assert.assertEquals(expectedResponseFormats,
            mCallPeerMediaHandlerTestImpl.intersectFormats(remoteFormats, localFormats));

        /*
         * It does not respond with a sole telephone-event.
         */
        remoteFormats =
            getMediaFormatList(new String []
                {"telephone-event",
                "SILK/8000"});
        // The only shared encoding is telephone-event, because SILK/8000 and SILK/16000 differ as
        // encoding strings, so the expected answer is an empty list rather than [telephone-event].
        localFormats =
            getMediaFormatList(new String []
                {"SILK/16000",
                "telephone-event"});
        expectedResponseFormats =
            new ArrayList<>();

        Assert.assertEquals(expectedResponseFormats,
            mCallPeerMediaHandlerTestImpl.intersectFormats(remoteFormats, localFormats));

    }

    /**
     * Wraps each name in a MediaFormatTestImpl and keeps the array's order, since the assertions
     * compare lists in order.
     */
    private List<MediaFormat> getMediaFormatList(String[] mediaFormatNames)
    {
        List<MediaFormat> mediaFormats = new ArrayList<>();
        for (String mediaFormatName : mediaFormatNames)
        {
            mediaFormats.add(new MediaFormatTestImpl(mediaFormatName));
        }
        return mediaFormats;
    }

    /**
     * Stub test impl of MediaFormat
     */
    private class MediaFormatTestImpl implements MediaFormat
    {
        /**
         * The whole name, such as "SILK/8000", is stored as the encoding and no clock rate is
         * split out, so "SILK/8000" and "SILK/16000" are different formats here.
         */
        String encoding;
        MediaFormatTestImpl(String encoding)
        {
            this.encoding = encoding;
        }

        @Override
        public String getEncoding() {
            return encoding;
        }

        @Override
        public boolean matches(MediaFormat format) {
            // Compares encodings exactly and case-sensitively. It calls getEncoding on the
            // argument, so a null format, or a format with a null encoding, throws
            // NullPointerException.
            return format.getEncoding().equals(encoding);
        }

        @Override
        public boolean equals(Object o) {
            // Any object that is not a MediaFormatTestImpl is unequal, including other MediaFormat
            // implementations with the same encoding; otherwise equality is encoding equality
            // through matches.
            if (!(o instanceof MediaFormatTestImpl))
                return false;
            return ((MediaFormatTestImpl) o).matches(this);
        }


        @Override
        public MediaType getMediaType()
        {
            return null;
        }

        @Override
        public double getClockRate()
        {
            return 0;
        }

        public String getClockRateString()
        {
            return null;
        }

        public String getRealUsedClockRateString()
        {
            return null;
        }

        public boolean formatParametersMatch(Map<String, String> fmtps)
        {
            return false;
        }

        public Map<String, String> getAdvancedAttributes()
        {
            return null;
        }

        public Map<String, String> getFormatParameters()
        {
            return null;
        }

        public byte getRTPPayloadType()
        {
            return 0;
        }

        public Map<String, String> getAdditionalCodecSettings()
        {
            return null;
        }

        /**
         * This overload always returns false, so matching by media type, encoding and clock rate
         * never succeeds with these formats.
         */
        public boolean matches(MediaType mediaType, String encoding,
                               double clockRate, int channels,
                               Map<String, String> formatParameters)
        {
            return false;
        }
    }

    /**
     * Declared as an inner (non-static) class so it can return the test's mockTransportManager
     * field; it overrides the two hooks the handler calls.
     */
    private class CallPeerMediaHandlerTestImpl
            extends CallPeerMediaHandler<MediaAwareCallPeer<?, ?, ?>>
    {
        public CallPeerMediaHandlerTestImpl(
                MediaAwareCallPeer<?, ?, ?> peer,
                SrtpListener srtpListener)
        {
            super(peer, srtpListener);
        }

        @Override
        protected TransportManager<MediaAwareCallPeer<?, ?, ?>> getTransportManager() {
            // Returns the mocked field, so the handler sees the getLastUsedLocalHost stub recorded
            // in setup.
            return mockTransportManager;
        }

        /**
         * The empty body returns normally instead of throwing OperationFailedException.
         */
        @Override
        protected void throwOperationFailedException(String message, int errorCode, Throwable cause) throws OperationFailedException {
        }
    }
}
