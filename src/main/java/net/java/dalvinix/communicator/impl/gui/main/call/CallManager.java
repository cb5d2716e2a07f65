package net.java.dalvinix.communicator.impl.gui.main.call;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.protocol.sip.CallPeerSipImpl;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryContactNameUpdater;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.CallPeerState;
import net.java.dalvinix.communicator.service.protocol.CallState;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.CallChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallChangeListener;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallListener;
import net.java.dalvinix.communicator.service.protocol.event.CallPeerChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallPeerEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallPeerListener;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;

/**
 * Acts on the program's calls through the telephony operation set of their
 * protocol provider: places, answers, hangs up, holds, mutes and transfers
 * them, and shows a call window for each call while it lasts.
 */
public class CallManager
{
    private static final Logger logger = Logger.getLogger(CallManager.class);

    /**
     * The call windows open, by call.
     */
    private static final Map<Call, CallFrame> callFrames = new HashMap<>();

    /**
     * Shows the call windows of the calls of every provider.
     */
    private static final GuiCallListener guiCallListener = new GuiCallListener();

    /**
     * Opens a call window when a call comes in or is placed, and closes it
     * when the call ends.
     */
    public static class GuiCallListener
        implements CallListener
    {
        @Override
        public void incomingCallReceived(CallEvent event)
        {
            logger.info("Incoming call " + event.getSourceCall().getCallID());
            showCallFrame(event.getSourceCall(), true);
            tellHeadset(event.getSourceCall(), true);
        }

        @Override
        public void outgoingCallCreated(CallEvent event)
        {
            logger.info("Outgoing call " + event.getSourceCall().getCallID());
            showCallFrame(event.getSourceCall(), false);
            tellHeadset(event.getSourceCall(), false);
        }

        @Override
        public void callEnded(CallEvent event)
        {
            logger.info("Call ended " + event.getSourceCall().getCallID());
            closeCallFrame(event.getSourceCall());
            showCallRating();
            HeadsetManagerService headsets = headsetManager();
            if (headsets != null)
                headsets.ended(event.getSourceCall().getCallID());
        }
    }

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
     * Tells the headset manager of a call that is coming in or placed, and
     * of its answer and mute changes from then on.
     */
    private static void tellHeadset(Call call, boolean incoming)
    {
        HeadsetManagerService headsets = headsetManager();
        if (headsets == null)
            return;
        if (incoming)
            headsets.incoming(call.getCallID());
        else
            headsets.outgoing(call.getCallID());
        HeadsetCallPeerListener listener = new HeadsetCallPeerListener(call.getCallID(), incoming);
        call.addCallChangeListener(listener);
        call.getCallPeers().forEachRemaining(listener::follow);
    }

    /**
     * @return the headset manager, or null
     */
    private static HeadsetManagerService headsetManager()
    {
        return ServiceUtils.getService(context(), HeadsetManagerService.class);
    }

    /**
     * Tells the headset manager when a call's peer answers (once) and when
     * the user's microphone in the call is muted or unmuted; follows the
     * peers added to the call later too (a placed call has none at first).
     */
    private static class HeadsetCallPeerListener
        implements CallPeerListener, PropertyChangeListener, CallChangeListener
    {
        private final String callID;

        private final boolean incoming;

        private boolean answered;

        HeadsetCallPeerListener(String callID, boolean incoming)
        {
            this.callID = callID;
            this.incoming = incoming;
        }

        private void follow(CallPeer peer)
        {
            peer.addCallPeerListener(this);
            peer.addPropertyChangeListener(this);
        }

        @Override
        public void callPeerAdded(CallPeerEvent evt)
        {
            follow(evt.getSourceCallPeer());
        }

        @Override
        public void callPeerRemoved(CallPeerEvent evt)
        {
        }

        @Override
        public void callStateChanged(CallChangeEvent evt)
        {
        }

        @Override
        public synchronized void peerStateChanged(CallPeerChangeEvent evt)
        {
            HeadsetManagerService headsets = headsetManager();
            if (answered || evt.getNewValue() != CallPeerState.CONNECTED || headsets == null)
                return;
            answered = true;
            if (incoming)
                headsets.incomingAnswered(callID);
            else
                headsets.outgoingAnswered(callID);
        }

        @Override
        public void peerDisplayNameChanged(CallPeerChangeEvent evt)
        {
        }

        @Override
        public void peerAddressChanged(CallPeerChangeEvent evt)
        {
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            HeadsetManagerService headsets = headsetManager();
            if ("Mute".equals(evt.getPropertyName()) && headsets != null)
                headsets.microphoneMuteChanged((Boolean) evt.getNewValue(), callID);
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
        if (call != null)
        {
            forEachPeer(call, action);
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
        BundleContext context = context();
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

    /**
     * @return the bundle context the providers are looked up in
     */
    private static BundleContext context()
    {
        return GuiActivator.bundleContext != null
            ? GuiActivator.bundleContext : UtilActivator.bundleContext;
    }

    /**
     * Shows the call windows of the calls of the telephony providers
     * registered now and later.
     *
     * @param context the bundle context the providers are registered in
     */
    public static void init(BundleContext context)
    {
        context.addServiceListener(event ->
        {
            ServiceReference<?> reference = event.getServiceReference();
            Object service = context.getService(reference);
            try
            {
                if (!(service instanceof ProtocolProviderService))
                    return;
                OperationSetBasicTelephony<?> telephony = ((ProtocolProviderService) service)
                    .getOperationSet(OperationSetBasicTelephony.class);
                if (telephony == null)
                    return;
                if (event.getType() == ServiceEvent.REGISTERED)
                    telephony.addCallListener(guiCallListener);
                else if (event.getType() == ServiceEvent.UNREGISTERING)
                    telephony.removeCallListener(guiCallListener);
            }
            finally
            {
                if (service != null)
                    context.ungetService(reference);
            }
        });
        for (OperationSetBasicTelephony<?> telephony : getTelephonyOpSets(context))
        {
            telephony.addCallListener(guiCallListener);
        }
    }

    /**
     * @return the telephony operation sets of the registered providers
     */
    private static List<OperationSetBasicTelephony<?>> getTelephonyOpSets(BundleContext context)
    {
        List<OperationSetBasicTelephony<?>> opSets = new ArrayList<>();
        if (context == null)
            return opSets;
        try
        {
            for (ServiceReference<ProtocolProviderService> reference
                : context.getServiceReferences(ProtocolProviderService.class, null))
            {
                OperationSetBasicTelephony<?> telephony = context.getService(reference)
                    .getOperationSet(OperationSetBasicTelephony.class);
                if (telephony != null)
                    opSets.add(telephony);
            }
        }
        catch (InvalidSyntaxException e)
        {
            logger.error("Cannot look up the protocol providers", e);
        }
        return opSets;
    }

    /**
     * Calls a number or address through the first registered provider that
     * can call (in the background); its call window opens once the call is
     * made.
     *
     * @param address the number or address
     * @param reformatting whether the number is to be put in dialling form
     */
    public static void createCall(String address, UIService.Reformatting reformatting)
    {
        OperationSetBasicTelephony<?> telephony = null;
        for (OperationSetBasicTelephony<?> candidate : getTelephonyOpSets(context()))
        {
            if (candidate.getProtocolProvider().isRegistered())
            {
                telephony = candidate;
                break;
            }
        }
        if (telephony == null)
        {
            logger.warn("No registered provider can place a call");
            showError("service.gui.CALL_FAILED", "service.gui.NO_ONLINE_TELEPHONY_ACCOUNT");
            return;
        }

        String target = reformatting == UIService.Reformatting.NEEDED
            ? reformat(address, false) : address;
        logger.user("Placing a call");
        OperationSetBasicTelephony<?> callTelephony = telephony;
        runInBackground("CallManager.createCall", () ->
        {
            try
            {
                Call call = callTelephony.createCall(target);
                // The call history names a call placed to a contact after the contact.
                String contactName = getContactName(address);
                if (call != null && contactName != null)
                    CallHistoryContactNameUpdater.getInstance().set(call, contactName);
            }
            catch (OperationFailedException | java.text.ParseException e)
            {
                logger.error("Failed to place a call", e);
                showError("service.gui.CALL_FAILED", "service.gui.CREATE_CALL_FAILED");
            }
        });
    }

    /**
     * @return the name of the first contact with the number, or null
     */
    private static String getContactName(String number)
    {
        MetaContactListService contactList = GuiActivator.getContactListService();
        List<MetaContact> contacts =
            contactList == null ? null : contactList.findMetaContactByNumber(number);
        return contacts == null || contacts.isEmpty() ? null : contacts.get(0).getDisplayName();
    }

    /**
     * Answers a call: every peer of it.
     *
     * @param call the call
     */
    public static void answerCall(Call call)
    {
        logger.user("Answering call " + call.getCallID());
        runInBackground("CallManager.answerCall",
            () -> forEachPeer(call, (telephony, peer) -> telephony.answerCallPeer(peer)));
    }

    /**
     * Hangs up a call (or rejects it if it is still coming in).
     *
     * @param call the call
     */
    public static void hangupCall(Call call)
    {
        logger.user("Hanging up call " + call.getCallID());
        runInBackground("CallManager.hangupCall",
            () -> forEachPeer(call, (telephony, peer) -> telephony.hangupCallPeer(peer)));
    }

    /**
     * Puts a call on hold, or takes it off.
     *
     * @param call the call
     * @param onHold whether to put it on hold
     */
    public static void putOnHold(Call call, boolean onHold)
    {
        logger.user((onHold ? "Holding" : "Resuming") + " call " + call.getCallID());
        runInBackground("CallManager.putOnHold", () -> forEachPeer(call, (telephony, peer) ->
        {
            if (onHold)
                telephony.putOnHold(peer);
            else
                telephony.putOffHold(peer);
        }));
    }

    /**
     * Mutes or unmutes the user in a call.
     *
     * @param call the call
     * @param mute whether to mute
     */
    public static void setMute(Call call, boolean mute)
    {
        logger.user((mute ? "Muting" : "Unmuting") + " call " + call.getCallID());
        telephonyOf(call).setMute(call, mute);
    }

    /**
     * Starts sending a DTMF tone (RFC 4733) to the peers of a call, until
     * {@link #stopDTMF(Call)}.
     *
     * @param call the call
     * @param tone the tone: 0-9, * or #
     */
    public static void startDTMF(Call call, char tone)
    {
        logger.user("Keypad tone in call " + call.getCallID());
        call.getCallPeers().forEachRemaining(peer ->
        {
            if (peer instanceof CallPeerSipImpl)
                ((CallPeerSipImpl) peer).startSendingDTMF(tone);
        });
    }

    /**
     * Ends the DTMF tone being sent to the peers of a call.
     *
     * @param call the call
     */
    public static void stopDTMF(Call call)
    {
        call.getCallPeers().forEachRemaining(peer ->
        {
            if (peer instanceof CallPeerSipImpl)
                ((CallPeerSipImpl) peer).stopSendingDTMF();
        });
    }

    /**
     * Transfers the call with a peer to another number or address (the peer
     * is asked to call it; the call ends once it does).
     *
     * @param peer the peer
     * @param target the number or address
     * @param reformatting whether the number is to be put in the form for
     * transfers
     */
    public static void transferCall(CallPeer peer, String target,
                                    UIService.Reformatting reformatting)
    {
        String address = reformatting == UIService.Reformatting.NEEDED
            ? reformat(target, true) : target;
        logger.user("Transferring call " + peer.getCall().getCallID());
        OperationSetBasicTelephony<?> telephony = telephonyOf(peer.getCall());
        runInBackground("CallManager.transferCall", () ->
        {
            try
            {
                telephony.transfer(peer, address);
            }
            catch (OperationFailedException | java.text.ParseException e)
            {
                logger.error("Failed to transfer call " + peer.getCall().getCallID(), e);
                showError("service.gui.TRANSFER_CALL_TITLE", "service.gui.TRANSFER_CALL_FAILED");
            }
        });
    }

    /**
     * @return the calls of the registered providers that have not ended
     */
    public static Collection<Call> getInProgressCalls()
    {
        List<Call> calls = new ArrayList<>();
        for (OperationSetBasicTelephony<?> telephony : getTelephonyOpSets(context()))
        {
            Iterator<? extends Call> activeCalls = telephony.getActiveCalls();
            while (activeCalls != null && activeCalls.hasNext())
            {
                Call call = activeCalls.next();
                if (call.getCallState() != CallState.CALL_ENDED)
                    calls.add(call);
            }
        }
        return calls;
    }

    /**
     * Opens the window of a call (once).
     */
    private static void showCallFrame(Call call, boolean incoming)
    {
        SwingUtilities.invokeLater(() ->
        {
            if (callFrames.containsKey(call) || call.getCallState() == CallState.CALL_ENDED)
                return;
            CallFrame callFrame = new CallFrame(call, incoming);
            callFrames.put(call, callFrame);
            callFrame.setVisible(true);
        });
    }

    /**
     * Asks the user to rate the call that ended, in the error report
     * plugin's call quality window, unless the user turned that off.
     */
    private static void showCallRating()
    {
        DiagnosticsService diagnostics = UtilActivator.getDiagnosticsService();
        if (diagnostics != null && ConfigurationUtils.isShowCallRating())
        {
            SwingUtilities.invokeLater(() ->
                diagnostics.openErrorReportFrame(ReportReason.CALL_END));
        }
    }

    private static void closeCallFrame(Call call)
    {
        SwingUtilities.invokeLater(() ->
        {
            CallFrame callFrame = callFrames.remove(call);
            if (callFrame != null)
                callFrame.dispose();
        });
    }

    /**
     * @return the call window of a call, or null
     */
    static CallFrame getCallFrame(Call call)
    {
        return callFrames.get(call);
    }

    private static void forEachPeer(Call call, PeerAction action)
    {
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

    /**
     * @return a number put in the form for dialling (or for a transfer),
     * where the phone number service can; an address as it is
     */
    private static String reformat(String address, boolean forTransfer)
    {
        PhoneNumberUtilsService phoneNumberUtils = GuiActivator.getPhoneNumberUtils();
        if (phoneNumberUtils == null || address.contains("@") || address.contains(":"))
            return address;
        String formatted = forTransfer ? phoneNumberUtils.formatNumberForRefer(address)
            : phoneNumberUtils.formatNumberForDialing(address);
        // A name (no digits) is no number: it is used as it is.
        return formatted == null || formatted.isEmpty() ? address : formatted;
    }

    private static void runInBackground(String name, Runnable task)
    {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Shows an error to the user (on the event thread).
     */
    private static void showError(String titleKey, String messageKey)
    {
        ResourceManagementService resources = GuiActivator.getResources();
        if (resources == null)
            return;
        String title = resources.getI18NString(titleKey);
        String message = resources.getI18NString(messageKey);
        SwingUtilities.invokeLater(() -> new ErrorDialog(title, message).showDialog());
    }
}
