// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// the audio codec sent with call events.
package com.metaswitch.maxanalytics.event;

/**
 * The codec a call uses.
 */
public final class CodecInfo
{
    private final String codecName;

    private final int clockRate;

    public CodecInfo(String codecName, int clockRate)
    {
        this.codecName = codecName;
        this.clockRate = clockRate;
    }

    public String getCodecName()
    {
        return codecName;
    }

    public int getClockRate()
    {
        return clockRate;
    }
}
