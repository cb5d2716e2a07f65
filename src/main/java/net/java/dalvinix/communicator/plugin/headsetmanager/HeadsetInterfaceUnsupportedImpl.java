/*
 * A headset driver that does nothing: every command is ignored, listeners are never stored or
 * notified, setHeadset reports true and getLogPath returns null.
 */
package net.java.dalvinix.communicator.plugin.headsetmanager;

import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;

import org.jitsi.impl.neomedia.device.Device;

public class HeadsetInterfaceUnsupportedImpl implements HeadsetInterface {

    @Override
    public void setMicrophoneMute(boolean enable) {}

    @Override
    public boolean setHeadset(Device device, HeadsetManagerService.HeadsetState headset) {
        // Returns true without looking at the device or state.
        return true;
    }

    /**
     * Not part of HeadsetInterface, and the argument is ignored.
     */
    public void setHeadsetManager(HeadsetManagerImpl headsetManager) {
    }

    @Override
    public void addHeadsetInterfaceListener(HeadsetInterfaceListener listener) {
    }

    @Override
    public void removeHeadsetInterfaceListener(HeadsetInterfaceListener listener) {
    }

    @Override
    public void setRingingAndInCallStates(boolean ringing, boolean inCall) {
    }

    @Override
    public void reset() {
    }

    @Override
    public String getLogPath() {
        // Callers get null here, so any use of the result must allow for it.
        return null;
    }
}
