/*
 * Holds one DNS SRV record as four immutable values read through getters, with the target stored
 * without a trailing dot so it can be used directly as a host name.
 */
package net.java.dalvinix.communicator.util;

/**
 * A DNS SRV record: the target host and port of a service.
 */
public class SRVRecord
{
    private final String target;

    private final int port;

    private final int priority;

    private final int weight;

    public SRVRecord(int priority, int weight, int port, String target)
    {
        this.priority = priority;
        this.weight = weight;
        this.port = port;
        // Drops one trailing dot, so a target of "sip.host." is kept as "sip.host"; a null target
        // throws NullPointerException here.
        this.target = target.endsWith(".") ? target.substring(0, target.length() - 1) : target;
    }

    public String getTarget()
    {
        return target;
    }

    public int getPort()
    {
        return port;
    }

    public int getPriority()
    {
        return priority;
    }

    public int getWeight()
    {
        return weight;
    }

    @Override
    public String toString()
    {
        return "SRV(" + priority + " " + weight + " " + port + " " + target + ")";
    }
}
