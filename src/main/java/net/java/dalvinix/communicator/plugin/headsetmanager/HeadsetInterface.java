/*
 * Declares the operations a headset driver exposes, which send mute, ringing and in-call state to
 * a device, and a listener interface through which the device reports mute changes, call-button
 * presses, rejected calls and newly added headsets.
 */
package net.java.dalvinix.communicator.plugin.headsetmanager;

import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;

import org.jitsi.impl.neomedia.device.Device;

/**
 * Interface for the functions of an Headset Interface
 */
public interface HeadsetInterface {
    public void setMicrophoneMute(boolean enable);
    public boolean setHeadset(Device device, HeadsetManagerService.HeadsetState headset);
    public void addHeadsetInterfaceListener(HeadsetInterfaceListener listener);
    public void removeHeadsetInterfaceListener(HeadsetInterfaceListener listener);
    public void setRingingAndInCallStates(boolean ringing, boolean inCall);
    /**
     * The abstract base implements this as setRingingAndInCallStates(false, false).
     */
    public void reset();
    public String getLogPath();
    
    public interface HeadsetInterfaceListener {
        void headsetMicrophoneMuteChanged(boolean enable);
        void headsetAdded(String headsetName);
        void headsetCallButtonPressed(Boolean inCall);
        void rejectIncomingCall();
    };
}
