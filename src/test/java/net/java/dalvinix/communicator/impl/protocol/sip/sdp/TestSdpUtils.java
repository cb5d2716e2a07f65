/*
 * Checks the SDP media description that SdpUtils.createMediaDescription builds for one audio
 * format, under the RTP/AVP and RTP/SAVP profiles, with the 3GPP media-security switch on and off.
 * JMockit mocks stand in for the stream connector, its socket and the configuration services. A
 * MockUp replaces SdpUtils.shouldAdd3GPPAttribute so that each test picks the branch by setting
 * is3GPPMediaSecurityEnabled before it calls createMediaDescription. The expected strings carry
 * the extra attribute line only for the secure profile with the switch on.
 */
package net.java.dalvinix.communicator.impl.protocol.sip.sdp;

import static org.junit.Assert.assertEquals;

import java.net.DatagramSocket;
import java.util.List;

import javax.media.format.AudioFormat;
import javax.sdp.MediaDescription;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;

import net.java.dalvinix.communicator.service.protocol.OperationFailedException;

import org.jitsi.impl.neomedia.format.MediaFormatImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.libjitsi.LibJitsi;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.StreamConnector;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests {@link SdpUtils} class
 */
public class TestSdpUtils {
  @Mocked
  StreamConnector streamConnector;

  @Mocked
  DatagramSocket datagramSocket;

  @Mocked
  LibJitsi libJitsi;

  @Mocked
  ConfigurationService configurationService;

  @Mocked
  ScopedConfigurationService scopedConfigurationService;

  /**
   * Read by the mocked shouldAdd3GPPAttribute whenever SdpUtils calls it, so each test must set it
   * before calling createMediaDescription.
   */
  private boolean is3GPPMediaSecurityEnabled;

  private MediaDescription mediaDescription;

  private List<MediaFormat> dummyMediaFormats;

  /**
   * Written with bare LF line ends, because every test strips each carriage return from the
   * generated description before comparing.
   */
  private static final String SDP_OFFER_WITH_3GPP =
          "m=audio 20001 RTP/SAVP 0\n" +
          "a=3ge2ae:Requested\n" +
          "a=rtpmap:0 PCMU/8000\n" +
          "a=rtcp:20001\n";

  private static final String SDP_OFFER_RTP =
          "m=audio 20001 RTP/AVP 0\n" +
          "a=rtpmap:0 PCMU/8000\n" +
          "a=rtcp:20001\n";

  private static final String SDP_OFFER_SRTP_WITHOUT_3GPP =
          "m=audio 20001 RTP/SAVP 0\n" +
                  "a=rtpmap:0 PCMU/8000\n" +
                  "a=rtcp:20001\n";

  @Before
  public void setUp() {
    // Both the data socket and the control socket resolve to the same mocked socket on port 20001,
    // which is why the m= line and the a=rtcp line both expect 20001.
    new Expectations() {{
      streamConnector.getDataSocket();
      result = datagramSocket;

      streamConnector.getControlSocket();
      result = datagramSocket;

      datagramSocket.getLocalPort();
      result = 20001;

      // minTimes = 0 makes this lookup optional, so a path that never reads configuration still
      // passes; when it is read, it answers an empty string.
      scopedConfigurationService.getString(anyString, anyString);
      result = "";
      minTimes = 0;
    }};

    // Swaps the private 3GPP decision for the test field, so the outcome does not depend on any
    // configuration lookup.
    new MockUp<SdpUtils>() {
      @Mock
      private boolean shouldAdd3GPPAttribute() {
        return is3GPPMediaSecurityEnabled;
      }
    };

    dummyMediaFormats = createDummyMediaFormats();
  }

  @Test
  public void testRTPMediaDescriptionWithout3GPP() throws OperationFailedException {
    is3GPPMediaSecurityEnabled = false;

    mediaDescription = SdpUtils.createMediaDescription("RTP/AVP", dummyMediaFormats, streamConnector,
            MediaDirection.SENDRECV, null, null, null);

    assertEquals(SDP_OFFER_RTP, mediaDescription.toString().replace("\r", ""));
  }

  /**
   * The expected text is the same plain RTP offer as in the test without the switch: on the
   * RTP/AVP profile, no 3GPP attribute line is expected even when the switch is on.
   */
  @Test
  public void testRTPMediaDescriptionWith3GPP() throws OperationFailedException {
    is3GPPMediaSecurityEnabled = true;

    mediaDescription = SdpUtils.createMediaDescription("RTP/AVP", dummyMediaFormats, streamConnector,
            MediaDirection.SENDRECV, null, null, null);

    assertEquals(SDP_OFFER_RTP, mediaDescription.toString().replace("\r", ""));
  }

  @Test
  public void testSRTPMediaDescriptionWithout3GPP() throws OperationFailedException {
    is3GPPMediaSecurityEnabled = false;

    mediaDescription = SdpUtils.createMediaDescription("RTP/SAVP", dummyMediaFormats, streamConnector,
            MediaDirection.SENDRECV, null, null, null);

    assertEquals(SDP_OFFER_SRTP_WITHOUT_3GPP, mediaDescription.toString().replace("\r", ""));
  }

  @Test
  public void testSRTPMediaDescriptionWith3GPP() throws OperationFailedException {
    is3GPPMediaSecurityEnabled = true;

    mediaDescription = SdpUtils.createMediaDescription("RTP/SAVP", dummyMediaFormats, streamConnector,
            MediaDirection.SENDRECV, null, null, null);

    assertEquals(SDP_OFFER_WITH_3GPP, mediaDescription.toString().replace("\r", ""));
  }

  private List<MediaFormat> createDummyMediaFormats() {
    // Builds one ULAW audio format at 8000 Hz, which the expected SDP shows as payload type 0,
    // PCMU/8000.
    return List.of(MediaFormatImpl.createInstance(new AudioFormat("ULAW/rtp"), 8000, null, null));
  }

}
