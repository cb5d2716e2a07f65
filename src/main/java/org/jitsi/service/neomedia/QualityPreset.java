/*
 * Orders video presets by pixel area rather than by width or height alone, breaking ties on frame
 * rate.
 */
package org.jitsi.service.neomedia;

import java.awt.Dimension;

/**
 * A video quality: a resolution and a frame rate. Presets compare by
 * resolution first, then by frame rate.
 */
public class QualityPreset
    implements Comparable<QualityPreset>
{
    private final Dimension resolution;

    private final float frameRate;

    public QualityPreset(Dimension resolution)
    {
        // A frame rate of -1 marks it as not given, and it sorts below any positive rate.
        this(resolution, -1);
    }

    public QualityPreset(Dimension resolution, float frameRate)
    {
        this.resolution = resolution;
        this.frameRate = frameRate;
    }

    public Dimension getResolution()
    {
        return resolution;
    }

    public float getFameRate()
    {
        return frameRate;
    }

    @Override
    public int compareTo(QualityPreset other)
    {
        if (other == null)
            return 1;
        // A null resolution sorts below any non-null one, and two null resolutions fall through to
        // the frame-rate comparison.
        if (resolution == null || other.resolution == null)
            return resolution == other.resolution ? Float.compare(frameRate, other.frameRate)
                : (resolution == null ? -1 : 1);
        // Widening to long before multiplying keeps a large width times height from overflowing
        // int; for example, 640x480 gives 307200 and 800x400 gives 320000, so the 800x400 preset
        // is greater.
        long area = (long) resolution.width * resolution.height;
        long otherArea = (long) other.resolution.width * other.resolution.height;
        int byArea = Long.compare(area, otherArea);
        return byArea != 0 ? byArea : Float.compare(frameRate, other.frameRate);
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality comes from compareTo, so two presets of different shape but equal area and
        // frame rate are equal, and hashCode hashes area for that reason.
        return o instanceof QualityPreset && compareTo((QualityPreset) o) == 0;
    }

    @Override
    public int hashCode()
    {
        long area = resolution == null ? -1 : (long) resolution.width * resolution.height;
        return java.util.Objects.hash(area, frameRate);
    }
}
