package net.java.dalvinix.communicator.stubs.headset;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.java.dalvinix.communicator.plugin.headsetmanager.Jabra.JabraApi;

/**
 * Stand-in for the Jabra headset SDK (the native library "libjabra" that
 * JabraApi binds with JNA) and for the USB headsets it drives. It is handed
 * out where the program loads the SDK (Native.loadLibrary("libjabra", ...)).
 *
 * Like the SDK it keeps the attached devices, their ringer, off-hook and mute
 * states as the program sets them, and reports buttons through the callbacks
 * given to Jabra_Initialize, on its own thread. A device reports each state
 * the program changes back to it (the acknowledgements the program expects).
 * The press methods are the user pressing the headset's buttons.
 */
public class JabraSdkStandIn
    implements JabraApi
{
    /** One attached headset. */
    private static class Headset
    {
        final short id;
        final String name;
        boolean ringing;
        boolean offHook;
        boolean muted;

        Headset(short id, String name)
        {
            this.id = id;
            this.name = name;
        }
    }

    private final List<Headset> headsets = new ArrayList<>();

    private final ExecutorService callbackThread = Executors.newSingleThreadExecutor();

    private DeviceAttachedFunc deviceAttached;

    private ButtonInDataTranslatedFunc buttonTranslated;

    /**
     * Plugs in a headset with the given name.
     */
    public synchronized void attach(String name)
    {
        Headset headset = new Headset((short) (headsets.size() + 1), name);
        headsets.add(headset);
        if (deviceAttached != null)
        {
            final Jabra_DeviceInfo.ByValue info = new Jabra_DeviceInfo.ByValue();
            info.deviceID = headset.id;
            info.deviceName = name;
            callbackThread.execute(() -> deviceAttached.invoke(info));
        }
    }

    /** The call button: takes the headset off hook, or puts it back on hook. */
    public synchronized void pressCallButton(String name)
    {
        Headset headset = find(name);
        headset.offHook = !headset.offHook;
        headset.ringing = false;
        report(headset, Jabra_HidInput.OffHook, headset.offHook);
    }

    /** The mute button. */
    public synchronized void pressMuteButton(String name)
    {
        Headset headset = find(name);
        headset.muted = !headset.muted;
        report(headset, Jabra_HidInput.Mute, headset.muted);
    }

    public synchronized boolean isRinging(String name)
    {
        return find(name).ringing;
    }

    public synchronized boolean isOffHook(String name)
    {
        return find(name).offHook;
    }

    public synchronized boolean isMuted(String name)
    {
        return find(name).muted;
    }

    private Headset find(String name)
    {
        for (Headset headset : headsets)
        {
            if (headset.name.equals(name))
                return headset;
        }
        throw new IllegalArgumentException("No headset " + name);
    }

    private Headset find(short deviceID)
    {
        for (Headset headset : headsets)
        {
            if (headset.id == deviceID)
                return headset;
        }
        return null;
    }

    private void report(Headset headset, int input, boolean on)
    {
        final ButtonInDataTranslatedFunc callback = buttonTranslated;
        if (callback != null)
        {
            final short id = headset.id;
            final int value = on ? 1 : 0;
            callbackThread.execute(() -> callback.invoke(id, input, value));
        }
    }

    @Override
    public void Jabra_SetAppID(String appID)
    {
    }

    @Override
    public synchronized int Jabra_Initialize(FirstScanForDevicesDoneFunc firstScanForDevicesDone,
                                             DeviceAttachedFunc functionAttached,
                                             DeviceRemovedFunc functionRemoved,
                                             ButtonInDataRawHidFunc dataReceivedCallback,
                                             ButtonInDataTranslatedFunc translatedInCallback,
                                             int useCloudLookup,
                                             long threadID)
    {
        deviceAttached = functionAttached;
        buttonTranslated = translatedInCallback;
        callbackThread.execute(firstScanForDevicesDone::invoke);
        return 1;
    }

    @Override
    public synchronized void Jabra_GetAttachedJabraDevices(int[] count, Jabra_DeviceInfo[] deviceInfos)
    {
        // As JNA does for an array of structures, every element is filled in.
        for (int i = 0; i < deviceInfos.length; i++)
        {
            if (deviceInfos[i] == null)
                deviceInfos[i] = new Jabra_DeviceInfo();
        }
        int found = Math.min(count[0], headsets.size());
        for (int i = 0; i < found; i++)
        {
            deviceInfos[i].deviceID = headsets.get(i).id;
            deviceInfos[i].deviceName = headsets.get(i).name;
        }
        count[0] = found;
    }

    @Override
    public synchronized int Jabra_SetMute(short deviceID, int mute)
    {
        Headset headset = find(deviceID);
        if (headset == null)
            return Jabra_ReturnCode.Device_Unknown;
        if (headset.muted != (mute != 0))
        {
            headset.muted = mute != 0;
            report(headset, Jabra_HidInput.Mute, headset.muted);
        }
        return Jabra_ReturnCode.Return_Ok;
    }

    @Override
    public synchronized int Jabra_GetLock(short deviceID)
    {
        return find(deviceID) == null ? Jabra_ReturnCode.Device_Unknown : Jabra_ReturnCode.Return_Ok;
    }

    @Override
    public synchronized int Jabra_ReleaseLock(short deviceID)
    {
        return find(deviceID) == null ? Jabra_ReturnCode.Device_Unknown : Jabra_ReturnCode.Return_Ok;
    }

    @Override
    public synchronized int Jabra_SetOffHook(short deviceID, int offHook)
    {
        Headset headset = find(deviceID);
        if (headset == null)
            return Jabra_ReturnCode.Device_Unknown;
        if (headset.offHook != (offHook != 0))
        {
            headset.offHook = offHook != 0;
            report(headset, Jabra_HidInput.OffHook, headset.offHook);
        }
        return Jabra_ReturnCode.Return_Ok;
    }

    @Override
    public synchronized int Jabra_SetRinger(short deviceID, int mode)
    {
        Headset headset = find(deviceID);
        if (headset == null)
            return Jabra_ReturnCode.Device_Unknown;
        headset.ringing = mode != 0;
        return Jabra_ReturnCode.Return_Ok;
    }

    @Override
    public void Jabra_ConfigureLogging(int onetwo, int logLevel)
    {
    }
}
