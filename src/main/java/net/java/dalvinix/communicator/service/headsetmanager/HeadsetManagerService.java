package net.java.dalvinix.communicator.service.headsetmanager;

import java.util.List;

/**
 * Keeps a USB headset in step with the calls and meetings of the program:
 * the parts that run calls tell it when calls come in, are answered and end,
 * and its listeners are told when the headset's buttons answer, hang up,
 * reject or mute. Calls and meetings are named by an ID.
 */
public interface HeadsetManagerService
{
    /**
     * How the program responds to the headset's buttons when integration is
     * not supported on this operating system.
     */
    HeadsetResponseState UNSUPPORTED_OS_HEADSET_RESPONSE = HeadsetResponseState.NEVER;

    /** A call or meeting invitation is ringing. */
    void incoming(String ID);

    /** An outgoing call or meeting is being set up. */
    void outgoing(String ID);

    /** The incoming call has been answered. */
    void incomingAnswered(String ID);

    /** The outgoing call has been answered. */
    void outgoingAnswered(String ID);

    /** The call has ended. */
    void ended(String ID);

    /** The call has been taken off hold (true) or put on hold (false). */
    void setActive(String ID, boolean active);

    /** @return the ID of the active call, or null */
    String getActiveCall();

    /** The microphone of the call was muted or unmuted in the program. */
    void microphoneMuteChanged(boolean mute, String ID);

    /** The user changed when the headset's buttons are acted on. */
    void headsetResponseStateChanged(HeadsetResponseState headsetSetting);

    /** The computer was locked or unlocked. */
    void lockStateChanged(boolean locked);

    /** @return the folders where the headset SDKs write their logs */
    List<String> getLogDirs();

    /** @return whether the active call's microphone is muted */
    boolean getActiveCallMuteState();

    /** @return whether headsets are supported on this operating system */
    boolean headsetIntegrationSupported();

    void addHeadsetManagerListener(HeadsetManagerListener l);

    void removeHeadsetManagerListener(HeadsetManagerListener l);

    /**
     * Told when the headset's buttons act on a call.
     */
    interface HeadsetManagerListener
    {
        void answer(String ID);

        void hangUp(String ID);

        void rejectIncoming(String ID);

        void cancelOutgoing(String ID);

        void muteStateChanged(boolean mute, String ID);
    }

    /**
     * When the program acts on the headset's buttons.
     */
    enum HeadsetResponseState
    {
        ALWAYS,
        WHILE_UNLOCKED,
        NEVER
    }

    /**
     * The state the headset has been set to: ringing, in a call, muted.
     */
    class HeadsetState
    {
        private boolean ringing;

        private boolean inCall;

        private boolean muted;

        public boolean getRingingState()
        {
            return ringing;
        }

        public void setRingingState(boolean ringing)
        {
            this.ringing = ringing;
        }

        public boolean getInCallState()
        {
            return inCall;
        }

        public void setInCallState(boolean inCall)
        {
            this.inCall = inCall;
        }

        public boolean getMuteState()
        {
            return muted;
        }

        public void setMuteState(boolean muted)
        {
            this.muted = muted;
        }
    }
}
