package net.java.dalvinix.communicator.service.history;

import java.util.Arrays;

/**
 * Names a history: a path of one or more parts (e.g. {"faxmail"}).
 */
public final class HistoryID
{
    private final String[] id;

    private HistoryID(String[] id)
    {
        this.id = id.clone();
    }

    /**
     * @param rawID the parts of the name; each may hold only letters, digits,
     * '-', '_' and '.'
     * @return the history's name
     */
    public static HistoryID createFromRawID(String[] rawID)
    {
        for (String part : rawID)
        {
            if (!part.matches("[A-Za-z0-9_.\\-]+") || part.matches("\\.+"))
                throw new IllegalArgumentException("Not a history name part: " + part);
        }
        return new HistoryID(rawID);
    }

    /**
     * @return the parts of the name
     */
    public String[] getID()
    {
        return id.clone();
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof HistoryID && Arrays.equals(id, ((HistoryID) obj).id);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(id);
    }

    @Override
    public String toString()
    {
        return String.join("/", id);
    }
}
