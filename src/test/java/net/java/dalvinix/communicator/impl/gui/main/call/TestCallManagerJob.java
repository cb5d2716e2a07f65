/*
 * Exercises the call manager's static entry points against a mocked bundle context with one
 * registered provider that offers telephony, plus a phone number utility and a contact list. The
 * context goes into GuiActivator.bundleContext before CallManager.init, and tearDown clears that
 * static field so it does not reach other tests. The listener captured from init is later fed
 * received and ended call events to open and close the call window, and each user action is
 * checked by verifying the matching telephony call, with timeouts where the manager works on
 * another thread.
 */
package net.java.dalvinix.communicator.impl.gui.main.call;

import static org.mockito.Mockito.*;

import java.util.Collections;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryContactNameUpdater;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.CallPeerState;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallListener;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Job: the call manager places, answers, holds, mutes, transfers and hangs
 * up a call through the telephony operation set of the provider, and shows
 * the call window while the call lasts; a call placed to a contact's number
 * is named after the contact for the call history.
 */
public class TestCallManagerJob
{
    @After
    public void tearDown()
    {
        // Clears the static context so later tests do not see these mocks.
        GuiActivator.bundleContext = null;
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void testCallThroughTelephony() throws Exception
    {
        BundleContext context = mock(BundleContext.class);
        ServiceReference<ProtocolProviderService> reference = mock(ServiceReference.class);
        ProtocolProviderService provider = mock(ProtocolProviderService.class);
        OperationSetBasicTelephony telephony = mock(OperationSetBasicTelephony.class);
        Call call = mock(Call.class);
        CallPeer peer = mock(CallPeer.class);
        // A single provider reference, so init finds one telephony to listen on.
        when(context.getServiceReferences(ProtocolProviderService.class, null))
            .thenReturn(Collections.singletonList(reference));
        when(context.getService(reference)).thenReturn(provider);
        when(provider.getOperationSet(OperationSetBasicTelephony.class)).thenReturn(telephony);
        when(provider.isRegistered()).thenReturn(true);
        when(telephony.getProtocolProvider()).thenReturn(provider);
        when(call.getProtocolProvider()).thenReturn(provider);
        // A new iterator on each call, so every walk of the peers sees the peer.
        when(call.getCallPeers()).thenAnswer(i -> Collections.singletonList(peer).iterator());
        when(peer.getCall()).thenReturn(call);
        when(peer.getAddress()).thenReturn("sip:bob@sip.test");
        // The peer is in the incoming state, which answerCall acts on.
        when(peer.getState()).thenReturn(CallPeerState.INCOMING_CALL);
        // A name given for a transfer keeps no digits as a number: it is
        // transferred to as it is.
        ServiceReference numbersRef = mock(ServiceReference.class);
        PhoneNumberUtilsService numbers = mock(PhoneNumberUtilsService.class);
        when(context.getServiceReference(PhoneNumberUtilsService.class.getName()))
            .thenReturn(numbersRef);
        when(context.getService(numbersRef)).thenReturn(numbers);
        // An empty formatted number for the name; the test expects the transfer then to use the
        // text as typed.
        when(numbers.formatNumberForRefer("carol")).thenReturn("");
        // The number called is a contact's.
        ServiceReference contactsRef = mock(ServiceReference.class);
        MetaContactListService contacts = mock(MetaContactListService.class);
        MetaContact bob = mock(MetaContact.class);
        when(bob.getDisplayName()).thenReturn("Bob");
        when(context.getServiceReference(MetaContactListService.class.getName()))
            .thenReturn(contactsRef);
        when(context.getService(contactsRef)).thenReturn(contacts);
        // The dialed address resolves to one contact, whose display name the call history should
        // get.
        when(contacts.findMetaContactByNumber("sip:bob@sip.test"))
            .thenReturn(Collections.singletonList(bob));
        GuiActivator.bundleContext = context;

        // Init adds the manager as a call listener on the telephony; the listener is captured so
        // the test can deliver call events itself.
        CallManager.init(context);
        ArgumentCaptor<CallListener> listener = ArgumentCaptor.forClass(CallListener.class);
        verify(telephony).addCallListener(listener.capture());
        // A telephony with no call list (click-to-dial answers null) has no calls in progress.
        when(telephony.getActiveCalls()).thenReturn(null);
        Assert.assertTrue(CallManager.getInProgressCalls().isEmpty());

        when(telephony.createCall("sip:bob@sip.test")).thenReturn(call);
        CallManager.createCall("sip:bob@sip.test", UIService.Reformatting.NOT_NEEDED);
        // The call is placed off the test thread, hence the timeout.
        verify(telephony, timeout(5000)).createCall("sip:bob@sip.test");
        // The call history will name the call after the contact.
        for (int i = 0; i < 100 && CallHistoryContactNameUpdater.getInstance().get(call) == null; i++)
        {
            // Polls for up to about five seconds until the name updater holds an entry for the
            // call.
            Thread.sleep(50);
        }
        // The entry is removed once checked, so the shared singleton keeps nothing for later
        // tests.
        Assert.assertEquals("Bob", CallHistoryContactNameUpdater.getInstance().get(call));
        CallHistoryContactNameUpdater.getInstance().remove(call);

        // The window is created on the event thread: the first invokeAndWait lets the queued work
        // run, the second reads the frame there.
        listener.getValue().incomingCallReceived(new CallEvent(call, CallEvent.CALL_RECEIVED));
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() ->
            Assert.assertTrue(CallManager.getCallFrame(call).isVisible()));

        CallManager.answerCall(call);
        verify(telephony, timeout(5000)).answerCallPeer(peer);
        CallManager.putOnHold(call, true);
        verify(telephony, timeout(5000)).putOnHold(peer);
        CallManager.setMute(call, true);
        // No timeout, so mute is expected to reach the telephony before setMute returns.
        verify(telephony).setMute(call, true);
        // NEEDED sends the target through the number utility; its empty answer leaves the typed
        // name as the transfer target.
        CallManager.transferCall(peer, "carol", UIService.Reformatting.NEEDED);
        verify(telephony, timeout(5000)).transfer(peer, "carol");
        CallManager.hangupCall(call);
        verify(telephony, timeout(5000)).hangupCallPeer(peer);

        // After the end event and a pass through the event queue, no frame remains for the call.
        listener.getValue().callEnded(new CallEvent(call, CallEvent.CALL_ENDED));
        SwingUtilities.invokeAndWait(() -> { });
        Assert.assertNull(CallManager.getCallFrame(call));
    }
}
