/*
 * Checks that the packet debugger removes chat subjects and bodies from the XML it passes to the
 * packet-logging service, both for plain messages and for message carbons. JMockit replaces the
 * activator, logging service, connection and socket. setUp tells them to hand out the dummy
 * configuration and the mocked logger, report Jabber logging as enabled, and return the mocked
 * socket. It then builds the debugger and attaches the mocked connection. The test sends two
 * messages through processPacket and captures the bytes given to logPacket. It then compares that
 * logged XML with each message's own XML.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.debugger;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.protocol.jabber.JabberActivator;

import org.hamcrest.Matchers;
import org.jitsi.service.configuration.DummyConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.carbons.Carbon;
import org.jivesoftware.smackx.forward.Forwarded;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestSmackPacketDebugger
{
    /**
     * A text that is used as subject/body content to match and expect that
     * it isn't present in any packet content passed to PacketLoggingService.
     */
    private static final String TEXT_TO_REDACT = "This text should be redacted";

    /**
     * Configuration handed to the debugger through the mocked
     * JabberActivator.getConfigurationService().
     */
    private DummyConfigurationService config = new DummyConfigurationService();

    @Mocked
    private JabberActivator jabberActivator;

    @Mocked
    private PacketLoggingService mockPacketLogging;

    @Mocked
    private XMPPConnection mockConnection;

    @Mocked
    private Socket mockSocket;

    private SmackPacketDebugger smackPacketDebugger;

    @Before
    public void setUp()
    {
        // With minTimes = 0, each expectation only fixes a return value and never fails the test
        // when the debugger makes no such call.
        new Expectations()
        {{
            JabberActivator.getConfigurationService();
            result = config;
            minTimes = 0;

            JabberActivator.getPacketLogging();
            result = mockPacketLogging;
            minTimes = 0;

            mockPacketLogging.isLoggingEnabled(
                PacketLoggingService.ProtocolName.JABBER);
            // Logging must report as enabled for the debugger to reach logPacket, which the test
            // then verifies.
            result = true;
            minTimes = 0;

            mockConnection.getSocket();
            result = mockSocket;
            minTimes = 0;
        }};

        smackPacketDebugger =
            new SmackPacketDebugger();

        // Attaching the mocked connection gives the debugger the port and socket values that
        // appear in the verified logPacket call.
        smackPacketDebugger.setConnection(mockConnection);
    }

    /**
     * Tests that if a chat message has its subject/body redacted, no part of
     * this subject/body will appear in the content passed to
     * PacketLoggingService.
     */
    @Test
    public void testSubjectsAndBodiesRedacted()
    {
        // The subject and body both carry the marker text, so any part of it that is not redacted
        // shows up in the logged XML.
        Message testChatMessage = new Message("Alice", Message.Type.chat);
        testChatMessage.setFrom("Bob");
        testChatMessage.addSubject(null,TEXT_TO_REDACT);
        testChatMessage.addBody(null,TEXT_TO_REDACT);

        // Simulate MessageCarbons
        Carbon carbon = new Carbon(Carbon.Direction.received,
            new Forwarded(testChatMessage));

        Message testChatMessageCarbon = new Message("Alice", Message.Type.chat);
        testChatMessageCarbon.setFrom("Alice");
        testChatMessageCarbon.addExtension(carbon);

        smackPacketDebugger.processPacket(testChatMessage);
        smackPacketDebugger.processPacket(testChatMessageCarbon);

        List<byte[]> packetBytes = new ArrayList<>();
        // withCapture collects the byte array from each matching logPacket call in call order, so
        // index 0 is the plain message and index 1 is the carbon.
        new Verifications()
        {{
            mockPacketLogging.logPacket(
                PacketLoggingService.ProtocolName.JABBER, null,
                mockConnection.getPort(), null,
                mockSocket.getLocalPort(),
                PacketLoggingService.TransportName.TCP,
                false, withCapture(packetBytes));
        }};

        Assert.assertEquals(2, packetBytes.size());
        String testChatMessageAfter =
            new String(packetBytes.get(0), StandardCharsets.UTF_8);
        String testChatMessageCarbonAfter =
            new String(packetBytes.get(1), StandardCharsets.UTF_8);

        // Both logged strings must still be message stanzas, so redaction may not drop the whole
        // packet.
        Assert.assertThat(testChatMessageAfter, Matchers.containsString("<message "));
        Assert.assertThat(testChatMessageCarbonAfter, Matchers.containsString("<message "));

        // Serialising the originals after processing shows the marker is still in the objects
        // themselves, so the redaction applies only to the logged copies.
        String testChatMessageBefore = testChatMessage.toXML();
        String testChatMessageCarbonBefore = testChatMessageCarbon.toXML();

        Assert.assertThat(
            testChatMessageBefore, Matchers.containsString(TEXT_TO_REDACT));
        Assert.assertThat(
            testChatMessageCarbonBefore, Matchers.containsString(TEXT_TO_REDACT));

        Assert.assertThat(
            testChatMessageAfter,
            Matchers.not(Matchers.containsString(TEXT_TO_REDACT)));
        Assert.assertThat(
            testChatMessageCarbonAfter,
            Matchers.not(Matchers.containsString(TEXT_TO_REDACT)));
    }
}
