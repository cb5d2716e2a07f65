/*
 * Checks how CallSipImpl answers an incoming INVITE depending on whether VoIP is enabled.
 * beforeEach registers the mocked configuration service in a ServiceMap and records a chain of
 * stubs: the operation set gives a mocked provider, the provider gives an account and a message
 * factory, and the server transaction gives a mocked request. SDP parsing is stubbed too, and then
 * the CallSipImpl under test is built. Each test records the static isVoIPEnabled switch and a
 * mocked media handler for the call peer, calls processInvite, and verifies which response code
 * was created and whether the peer was pre-answered.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.text.ParseException;
import java.util.Vector;

import javax.sdp.SessionDescription;
import javax.sip.ServerTransaction;
import javax.sip.SipProvider;
import javax.sip.message.Message;
import javax.sip.message.Request;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.protocol.sip.sdp.SdpUtils;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.CallPeerState;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Before;
import org.junit.Test;

/**
 * This class aims at verifying correct behavior of CallSipImpl in the
 * case of incoming calls.
 *
 */
public class TestCallSipImpl {
    private ServiceMap serviceMap;

    /**
     * Rebuilt in beforeEach from the mocked operation set, so no call state carries over between
     * tests.
     */
    CallSipImpl callSipImpl;

    @Mocked
    OperationSetBasicTelephonySipImpl opSet;

    @Mocked
    ServerTransaction serverTransaction;

    @Mocked
    SipProvider sipProvider;

    @Mocked
    ScopedConfigurationService global;

    @Mocked
    ScopedConfigurationService user;

    @Mocked
    ConfigurationServiceImpl configurationService;

    @Mocked
    ProtocolProviderServiceSipImpl protocolProviderServiceSipImpl;

    @Mocked
    AccountID accountID;

    @Mocked
    CallPeerState callPeerState;

    /**
     * Mocked so that the static isVoIPEnabled can be given a per-test result.
     */
    @Mocked
    ConfigurationUtils configurationUtils;

    /**
     * Mocked so that the static SDP helpers can be stubbed in beforeEach.
     */
    @Mocked
    SdpUtils sdpUtils;

    @Mocked
    Request request;

    @Mocked
    SipMessageFactory messageFactory;

    @Before
    public void beforeEach()
    {
        initDependencies();

        // Set up expectations for configurationService
        ConfigurationServiceExpectations.record(configurationService, global, user);

        // Recorded before the CallSipImpl is built at the end of this method, so its construction
        // and the later processInvite both see these stubbed results.
        new Expectations()
        {
            {
                opSet.getProtocolProvider();
                result = protocolProviderServiceSipImpl;

                protocolProviderServiceSipImpl.getAccountID();
                result = accountID;

                serverTransaction.getRequest();
                result = request;

                protocolProviderServiceSipImpl.getMessageFactory();
                result = messageFactory;

                // The content of any message comes back as "sdp", and parsing yields an empty
                // Vector, so processInvite handles an offer that has no media descriptions.
                SdpUtils.getContentAsString((Message)any);
                result = "sdp";

                SdpUtils.extractMediaDescriptions((SessionDescription)any);
                result = new Vector<>();
            };
        };

        callSipImpl = new CallSipImpl(opSet);
    }

    /**
     * Puts the mocked configuration service in the map so that SipActivatorExpectations can hand
     * it out.
     */
    private void initDependencies() {
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);

        // Set up expectations for SipActivator
        new SipActivatorExpectations(serviceMap);
    }

    @Test
    /**
     * Assert that a 486 response is received when VoIP is not enabled
     */
    public void testNoPreanswerWithNoVoip(@Mocked CallPeerSipImpl callPeer, @Mocked CallPeerMediaHandlerSipImpl callPeerMediaHandler) throws ParseException {
        // callPeer is a parameter mock, so any CallPeerSipImpl that processInvite creates acts as
        // this mock and returns the mocked media handler.
        new Expectations()
        {
            {
                callPeer.getMediaHandler();
                result = callPeerMediaHandler;

                net.java.dalvinix.communicator.util.ConfigurationUtils.isVoIPEnabled();
                result = false;
            }
        };

        callSipImpl.processInvite(sipProvider, serverTransaction, false);

        // With VoIP off, the peer must never be pre-answered, and exactly one 486 response must be
        // built for the stored request.
        new Verifications()
        {
            {
                callPeer.preAnswer();
                times = 0;

                messageFactory.createResponse(486, request);
                times = 1;
            }
        };
    }

    @Test
    /**
     * Assert that a 180 response is received when VoIP is enabled
     */
    public void testPreanswerWithVoip(@Mocked CallPeerSipImpl callPeer, @Mocked CallPeerMediaHandlerSipImpl callPeerMediaHandler) throws ParseException {
        new Expectations()
        {
            {
                callPeer.getMediaHandler();
                result = callPeerMediaHandler;

                net.java.dalvinix.communicator.util.ConfigurationUtils.isVoIPEnabled();
                result = true;
            }
        };

        callSipImpl.processInvite(sipProvider, serverTransaction, false);

        // With VoIP on, preAnswer runs once and a single 180 response is built for the same
        // request.
        new Verifications()
        {
            {
                callPeer.preAnswer();
                times = 1;

                messageFactory.createResponse(180, request);
                times = 1;
            }
        };
    }
}
