/*
 * Holds a fixed pair of far-end addresses, with value equality over both addresses so that targets
 * can be compared or used as map keys.
 */
package org.jitsi.service.neomedia;

import java.net.InetSocketAddress;

/**
 * The far end's addresses for RTP (data) and RTCP (control) packets.
 */
public class MediaStreamTarget
{
    private final InetSocketAddress dataAddress;

    private final InetSocketAddress controlAddress;

    public MediaStreamTarget(InetSocketAddress dataAddress, InetSocketAddress controlAddress)
    {
        this.dataAddress = dataAddress;
        this.controlAddress = controlAddress;
    }

    public InetSocketAddress getDataAddress()
    {
        return dataAddress;
    }

    public InetSocketAddress getControlAddress()
    {
        return controlAddress;
    }

    @Override
    public boolean equals(Object o)
    {
        // instanceof is false for null, so equals(null) returns false without a null check.
        if (!(o instanceof MediaStreamTarget))
            return false;
        MediaStreamTarget other = (MediaStreamTarget) o;
        // Objects.equals lets either address be null, so two targets with no control address are
        // equal when their data addresses match.
        return java.util.Objects.equals(dataAddress, other.dataAddress)
            && java.util.Objects.equals(controlAddress, other.controlAddress);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields equals compares, keeping equal targets' hash codes equal.
        return java.util.Objects.hash(dataAddress, controlAddress);
    }

    @Override
    public String toString()
    {
        return "MediaStreamTarget(data=" + dataAddress + ", control=" + controlAddress + ")";
    }
}
