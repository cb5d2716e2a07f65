package org.jitsi.impl.neomedia.codec;

/**
 * G.711 coding of 16-bit linear samples: mu-law (PCMU) and A-law (PCMA).
 */
public final class G711
{
    private static final int BIAS = 0x84;

    private static final int CLIP = 32635;

    private G711()
    {
    }

    /**
     * @param sample a 16-bit linear sample
     * @return its mu-law byte
     */
    public static byte linearToUlaw(short sample)
    {
        int pcm = sample;
        int sign = (pcm >> 8) & 0x80;
        if (sign != 0)
            pcm = -pcm;
        if (pcm > CLIP)
            pcm = CLIP;
        pcm += BIAS;
        int exponent = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1)
            exponent--;
        int mantissa = (pcm >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    /**
     * @param ulaw a mu-law byte
     * @return its 16-bit linear sample
     */
    public static short ulawToLinear(byte ulaw)
    {
        int u = ~ulaw & 0xFF;
        int t = ((u & 0x0F) << 3) + BIAS;
        t <<= (u & 0x70) >> 4;
        return (short) ((u & 0x80) != 0 ? BIAS - t : t - BIAS);
    }

    /**
     * @param sample a 16-bit linear sample
     * @return its A-law byte
     */
    public static byte linearToAlaw(short sample)
    {
        int pcm = sample;
        int sign = ((~pcm) >> 8) & 0x80;
        if (sign == 0)
            pcm = -pcm;
        if (pcm > CLIP)
            pcm = CLIP;
        int encoded;
        if (pcm >= 256)
        {
            int exponent = 7;
            for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 1; mask >>= 1)
                exponent--;
            int mantissa = (pcm >> (exponent + 3)) & 0x0F;
            encoded = (exponent << 4) | mantissa;
        }
        else
        {
            encoded = pcm >> 4;
        }
        return (byte) ((encoded | sign) ^ 0x55);
    }

    /**
     * @param alaw an A-law byte
     * @return its 16-bit linear sample
     */
    public static short alawToLinear(byte alaw)
    {
        int a = (alaw ^ 0x55) & 0xFF;
        int t = (a & 0x0F) << 4;
        int segment = (a & 0x70) >> 4;
        if (segment == 0)
            t += 8;
        else
            t = (t + 0x108) << (segment - 1);
        return (short) ((a & 0x80) != 0 ? t : -t);
    }
}
