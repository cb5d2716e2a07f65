package net.java.dalvinix.communicator.service.protocol;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The recording of a call: one per call, created when first asked for.
 */
public class CallRecording
{
    /** The recordings, by call. */
    private static final Map<Call, WeakReference<CallRecording>> recordings = new WeakHashMap<>();

    /** The call being recorded. */
    private final Call call;

    private CallRecording(Call call)
    {
        this.call = call;
    }

    /**
     * Returns the recording of a call, creating it if there is none.
     *
     * @param call the call
     * @return the recording
     */
    public static CallRecording getOrCreateCallRecording(Call call)
    {
        synchronized (recordings)
        {
            WeakReference<CallRecording> ref = recordings.get(call);
            CallRecording recording = (ref == null) ? null : ref.get();
            if (recording == null)
            {
                recording = new CallRecording(call);
                recordings.put(call, new WeakReference<>(recording));
            }
            return recording;
        }
    }

    /**
     * Returns the call being recorded.
     *
     * @return the call
     */
    public Call getCall()
    {
        return call;
    }
}
