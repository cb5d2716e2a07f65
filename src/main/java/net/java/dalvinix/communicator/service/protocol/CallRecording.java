package net.java.dalvinix.communicator.service.protocol;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The recording of a call: one per call, created when first asked for.
 */
public class CallRecording
{
    /** The recordings, by call. */
    private static final Map<Call, CallRecording> recordings = new WeakHashMap<>();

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
            return recordings.computeIfAbsent(call, CallRecording::new);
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
