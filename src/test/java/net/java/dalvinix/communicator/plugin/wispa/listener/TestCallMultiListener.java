/*
 * Unit tests for CallMultiListener. Each test drives one listener callback with JMockit-mocked
 * calls, peers and events, then checks which ActiveCallsNamespaceHandler notifications and
 * listener registrations follow. A new or incoming call expects one update plus registration on
 * the call and on each of its peers. An ended call expects one deletion plus the matching
 * removals. State and peer changes expect one update of the affected call, except when the new
 * state is CALL_ENDED, which expects none.
 */
package net.java.dalvinix.communicator.plugin.wispa.listener;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.plugin.wispa.processing.ActiveCallsNamespaceHandler;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.CallState;
import net.java.dalvinix.communicator.service.protocol.event.CallChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallPeerChangeEvent;

import org.junit.Before;
import org.junit.Test;

public class TestCallMultiListener
{
	/**
	 * Instance of the class to be tested.
	 */
	private CallMultiListener mListener;

	/**
	 * Mocked handler passed to the listener under test.
	 */
	@Mocked
	ActiveCallsNamespaceHandler mHandler;

	@Mocked
	CallEvent mCallEvent;

	@Mocked
	CallChangeEvent mCallChangeEvent;

	@Mocked
	CallPeerChangeEvent mCallPeerChangeEvent;

	@Mocked
	PropertyChangeEvent mPropertyChangeEvent;

	@Mocked
	Call mCall;

	@Mocked
	CallPeer mPeer;

	@Mocked
	CallConference mCallConference;

	@Before
	public void setUp()
	{
		// Rebuilt before every test, so no registration or notification from an earlier test
		// counts in a later verification.
		mListener = new CallMultiListener(mHandler);
	}

	@Test
	public void testIncomingCallReceived()
	{
		final List<CallPeer> peers = new ArrayList<CallPeer>();
		peers.add(mPeer);

		new Expectations()
		{
			{
				mCallEvent.getSourceCall();
				result = mCall;
				mCall.getCallPeers();
				// getCallPeers may be called twice, and each call gets its own iterator over the
				// same one-peer list because a walked iterator is exhausted; the empty array adds
				// no further values.
				returns(peers.iterator(), peers.iterator(), new Object[0]);
			}
		};

		mListener.incomingCallReceived(mCallEvent);

		new Verifications()
		{
			{
				mHandler.notifyUpdateCall(mCall);
				times = 1;
				mCall.addCallChangeListener(mListener);
				times = 1;
				mPeer.addCallPeerListener(mListener);
				times = 1;
			}
		};
	}

	@Test
	public void testOutgoingCallCreated()
	{
		List<CallPeer> peers = new ArrayList<CallPeer>();
		peers.add(mPeer);
		// Only one iterator is recorded here, so outgoingCallCreated can walk the peers just once.
		final Iterator<CallPeer> peersIt = peers.iterator();

		new Expectations()
		{
			{
				mCallEvent.getSourceCall();
				result = mCall;
				mCall.getCallPeers();
				result = peersIt;
			}
		};

		mListener.outgoingCallCreated(mCallEvent);

		new Verifications()
		{
			{
				mHandler.notifyUpdateCall(mCall);
				times = 1;
				mCall.addCallChangeListener(mListener);
				times = 1;
				mPeer.addCallPeerListener(mListener);
				times = 1;
			}
		};
	}

	@Test
	public void testCallEnded()
	{
		List<CallPeer> peers = new ArrayList<CallPeer>();
		peers.add(mPeer);
		final Iterator<CallPeer> peersIt = peers.iterator();

		new Expectations()
		{
			{

				// The conference route and the source call both lead to mCall, so whichever way
				// callEnded finds the ended call, it meets the same mock.
				mCallEvent.getCallConference();
				result = mCallConference;
				mCallConference.getCalls();
				result = Arrays.asList(mCall);
				mCallEvent.getSourceCall();
				result = mCall;
				mCall.getCallPeers();
				result = peersIt;
			}
		};

		mListener.callEnded(mCallEvent);

		new Verifications()
		{
			{
				// Ending mirrors creation: one deletion notification, and the listener removed
				// from the call and from its single peer.
				mHandler.notifyDeletedCall(mCall);
				times = 1;
				mCall.removeCallChangeListener(mListener);
				times = 1;
				mPeer.removeCallPeerListener(mListener);
				times = 1;
			}
		};
	}

	@Test
	public void testCallStateChanged()
	{
		new Expectations()
		{
			{
				mCallChangeEvent.getNewValue();
				// An in-progress state expects exactly one update for the source call.
				result = CallState.CALL_IN_PROGRESS;
				mCallChangeEvent.getSourceCall();
				result = mCall;
			}
		};

		mListener.callStateChanged(mCallChangeEvent);

		new Verifications()
		{
			{
				mHandler.notifyUpdateCall(mCall);
				times = 1;
			}
		};
	}

	@Test
	public void testCallStateChangedForDeletedCall()
	{
		new Expectations()
		{
			{
				mCallChangeEvent.getNewValue();
				// No source call is recorded; with the new state CALL_ENDED the test expects no
				// update notification at all.
				result = CallState.CALL_ENDED;
			}
		};

		mListener.callStateChanged(mCallChangeEvent);

		new Verifications()
		{
			{
				mHandler.notifyUpdateCall(mCall);
				times = 0;
			}
		};
	}

	@Test
	public void testPeerStateChanged()
	{
		new Expectations()
		{
			{
				// The peer leads to its call, and that call is the one expected in the update.
				mCallPeerChangeEvent.getSourceCallPeer();
				result = mPeer;
				mPeer.getCall();
				result = mCall;
			}
		};

		mListener.peerStateChanged(mCallPeerChangeEvent);

		new Verifications()
		{
			{
				mHandler.notifyUpdateCall(mCall);
				times = 1;
			}
		};
	}

	@Test
	public void testMuteStateChange()
	{
		new Expectations()
		{
			{
				// A property named Mute whose source is the peer must update that peer's call
				// once.
				mPropertyChangeEvent.getPropertyName();
				result = "Mute";
				mPropertyChangeEvent.getSource();
				result = mPeer;
				mPeer.getCall();
				result = mCall;
			}
		};

		mListener.propertyChange(mCallPeerChangeEvent);

		new Verifications()
		{
			{
				mHandler.notifyUpdateCall(mCall);
				times = 1;
			}
		};
	}

	@Test
	public void testPeerDisplayNameChanged()
	{
		new Expectations()
		{
			{
				mCallPeerChangeEvent.getSourceCallPeer();
				result = mPeer;
				mPeer.getCall();
				result = mCall;
			}
		};

		mListener.peerDisplayNameChanged(mCallPeerChangeEvent);

		new Verifications()
		{
			{
				mHandler.notifyUpdateCall(mCall);
				times = 1;
			}
		};
	}

	@Test
	public void testPeerAddressChanged()
	{
		new Expectations()
		{
			{
				mCallPeerChangeEvent.getSourceCallPeer();
				result = mPeer;
				mPeer.getCall();
				result = mCall;
			}
		};

		// Address changes follow the same peer-to-call path and also expect one update.
		mListener.peerAddressChanged(mCallPeerChangeEvent);

		new Verifications()
		{
			{
				mHandler.notifyUpdateCall(mCall);
				times = 1;
			}
		};
	}
}
