package net.java.dalvinix.communicator.service.protocol;

import java.util.Iterator;

import net.java.dalvinix.communicator.service.protocol.emergencylocation.EmergencyCallContext;
import net.java.dalvinix.communicator.service.protocol.event.CallListener;
import net.java.dalvinix.communicator.service.protocol.event.MotPopupEventListener;

import org.jitsi.service.neomedia.Recorder;

/**
 * Creates, answers and controls calls.
 *
 * @param <T> the type of the provider
 */
public interface OperationSetBasicTelephony<T extends ProtocolProviderService>
    extends OperationSet
{
    /**
     * Calls an address.
     *
     * @param uri the address
     * @return the call
     * @throws OperationFailedException if it fails
     * @throws java.text.ParseException if the address is not valid
     */
    Call createCall(String uri)
        throws OperationFailedException, java.text.ParseException;

    /**
     * Calls an address, showing a name for the peer.
     *
     * @param uri the address
     * @param displayName the name of the peer
     * @return the call
     * @throws OperationFailedException if it fails
     * @throws java.text.ParseException if the address is not valid
     */
    Call createCall(String uri, String displayName)
        throws OperationFailedException, java.text.ParseException;

    /**
     * Calls a contact.
     *
     * @param callee the contact
     * @return the call
     * @throws OperationFailedException if it fails
     */
    Call createCall(Contact callee)
        throws OperationFailedException;

    /**
     * Calls an address as part of a conference.
     *
     * @param uri the address
     * @param conference the conference, may be null
     * @param context the emergency location to send, may be null
     * @return the call
     * @throws OperationFailedException if it fails
     * @throws java.text.ParseException if the address is not valid
     */
    Call createCall(String uri, CallConference conference, EmergencyCallContext context)
        throws OperationFailedException, java.text.ParseException;

    /**
     * Calls an address as part of a conference, showing a name for the peer.
     *
     * @param uri the address
     * @param displayName the name of the peer
     * @param conference the conference, may be null
     * @param context the emergency location to send, may be null
     * @return the call
     * @throws OperationFailedException if it fails
     * @throws java.text.ParseException if the address is not valid
     */
    Call createCall(String uri, String displayName, CallConference conference,
                    EmergencyCallContext context)
        throws OperationFailedException, java.text.ParseException;

    /**
     * Calls a contact as part of a conference.
     *
     * @param callee the contact
     * @param conference the conference, may be null
     * @param context the emergency location to send, may be null
     * @return the call
     * @throws OperationFailedException if it fails
     */
    Call createCall(Contact callee, CallConference conference, EmergencyCallContext context)
        throws OperationFailedException;

    /**
     * Returns the provider of this operation set.
     *
     * @return the provider
     */
    T getProtocolProvider();

    /**
     * Adds a listener for calls.
     *
     * @param listener the listener
     */
    void addCallListener(CallListener listener);

    /**
     * Removes a listener for calls.
     *
     * @param listener the listener
     */
    void removeCallListener(CallListener listener);

    /**
     * Answers an incoming call.
     *
     * @param peer the peer calling
     * @throws OperationFailedException if it fails
     */
    void answerCallPeer(CallPeer peer)
        throws OperationFailedException;

    /**
     * Puts a peer on hold.
     *
     * @param peer the peer
     * @throws OperationFailedException if it fails
     */
    void putOnHold(CallPeer peer)
        throws OperationFailedException;

    /**
     * Takes a peer off hold.
     *
     * @param peer the peer
     * @throws OperationFailedException if it fails
     */
    void putOffHold(CallPeer peer)
        throws OperationFailedException;

    /**
     * Hangs up a peer.
     *
     * @param peer the peer
     * @throws OperationFailedException if it fails
     */
    void hangupCallPeer(CallPeer peer)
        throws OperationFailedException;

    /**
     * Hangs up a peer with a reason.
     *
     * @param peer the peer
     * @param reasonCode the reason code
     * @param reason the reason text
     * @throws OperationFailedException if it fails
     */
    void hangupCallPeer(CallPeer peer, int reasonCode, String reason)
        throws OperationFailedException;

    /**
     * Asks a peer to call another address instead (blind transfer); the call
     * with the peer ends once it has. Providers that cannot transfer refuse.
     *
     * @param peer the peer
     * @param target the address to transfer to
     * @throws OperationFailedException if the transfer cannot be asked for
     * @throws java.text.ParseException if the address is not valid
     */
    default void transfer(CallPeer peer, String target)
        throws OperationFailedException, java.text.ParseException
    {
        throw new OperationFailedException("Transfer is not supported",
            OperationFailedException.GENERAL_ERROR);
    }

    /**
     * Returns the calls in progress.
     *
     * @return the calls
     */
    Iterator<? extends Call> getActiveCalls();

    /**
     * Returns a call by its ID.
     *
     * @param callID the ID
     * @return the call, or null
     */
    Call getCall(String callID);

    /**
     * Mutes or unmutes a call.
     *
     * @param call the call
     * @param mute whether to mute
     */
    void setMute(Call call, boolean mute);

    /**
     * Creates a recorder of a call.
     *
     * @param call the call
     * @return the recorder, or null if calls can't be recorded
     * @throws OperationFailedException if it fails
     */
    Recorder createRecorder(Call call)
        throws OperationFailedException;

    /**
     * Whether calls need local audio devices.
     *
     * @return whether they do
     */
    boolean requiresLocalMedia();

    /**
     * Whether calls send location information (for emergency calls).
     *
     * @return whether they do
     */
    boolean usesLocationInformation();

    /**
     * Adds a listener for the requests a PBX sends to show windows or fetch
     * data. A provider whose PBX sends none keeps no listeners.
     *
     * @param listener the listener
     */
    default void addMotPopupEventListener(MotPopupEventListener listener)
    {
    }

    /**
     * Removes a listener added by {@link #addMotPopupEventListener}.
     *
     * @param listener the listener
     */
    default void removeMotPopupEventListener(MotPopupEventListener listener)
    {
    }
}
