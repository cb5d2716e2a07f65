package net.java.dalvinix.communicator.impl.gui.main.call;

import java.util.Collection;
import java.util.Iterator;

import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Acts on the program's calls. Its members are added as their callers come
 * into the build.
 */
public class CallManager
{
    private static final Logger logger = Logger.getLogger(CallManager.class);

    /**
     * Acts on a call when a headset button is pressed: the call is named by
     * its call ID, and found among the calls of the registered protocol
     * providers.
     */
    public static class CallHeadsetManagerListener
        implements HeadsetManagerService.HeadsetManagerListener
    {
        @Override
        public void answer(String callID)
        {
            logger.user("Headset answered call " + callID);
            forEachPeer(callID, (telephony, peer) -> telephony.answerCallPeer(peer));
        }

        @Override
        public void hangUp(String callID)
        {
            logger.user("Headset hung up call " + callID);
            forEachPeer(callID, (telephony, peer) -> telephony.hangupCallPeer(peer));
        }

        @Override
        public void rejectIncoming(String callID)
        {
            logger.user("Headset rejected call " + callID);
            forEachPeer(callID, (telephony, peer) -> telephony.hangupCallPeer(peer));
        }

        @Override
        public void cancelOutgoing(String callID)
        {
            logger.user("Headset cancelled call " + callID);
            forEachPeer(callID, (telephony, peer) -> telephony.hangupCallPeer(peer));
        }

        @Override
        public void muteStateChanged(boolean mute, String callID)
        {
            logger.user("Headset " + (mute ? "muted" : "unmuted") + " call " + callID);
            Call call = findCall(callID);
            if (call != null)
            {
                telephonyOf(call).setMute(call, mute);
            }
        }
    }

    /**
     * An action on one peer of a call.
     */
    private interface PeerAction
    {
        void act(OperationSetBasicTelephony<?> telephony, CallPeer peer)
            throws OperationFailedException;
    }

    private static void forEachPeer(String callID, PeerAction action)
    {
        Call call = findCall(callID);
        if (call == null)
            return;

        OperationSetBasicTelephony<?> telephony = telephonyOf(call);
        Iterator<? extends CallPeer> peers = call.getCallPeers();
        while (peers.hasNext())
        {
            CallPeer peer = peers.next();
            try
            {
                action.act(telephony, peer);
            }
            catch (OperationFailedException e)
            {
                logger.error("Failed to act on " + peer.getLoggableAddress(), e);
            }
        }
    }

    private static OperationSetBasicTelephony<?> telephonyOf(Call call)
    {
        return call.getProtocolProvider()
            .getOperationSet(OperationSetBasicTelephony.class);
    }

    /**
     * @return the call with the given ID among the calls of the registered
     * protocol providers, or null
     */
    private static Call findCall(String callID)
    {
        BundleContext context = UtilActivator.bundleContext;
        try
        {
            Collection<ServiceReference<ProtocolProviderService>> references =
                context.getServiceReferences(ProtocolProviderService.class, null);
            for (ServiceReference<ProtocolProviderService> reference : references)
            {
                OperationSetBasicTelephony<?> telephony = context.getService(reference)
                    .getOperationSet(OperationSetBasicTelephony.class);
                Call call = telephony == null ? null : telephony.getCall(callID);
                if (call != null)
                    return call;
            }
        }
        catch (InvalidSyntaxException e)
        {
            logger.error("Cannot look up the protocol providers", e);
        }
        logger.warn("No call " + callID);
        return null;
    }
}
