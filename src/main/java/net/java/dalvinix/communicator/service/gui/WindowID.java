package net.java.dalvinix.communicator.service.gui;

/**
 * The identifier of a window that other bundles can show through the UI
 * service.
 */
public class WindowID
{
    /** The identifier. */
    private final String windowID;

    /**
     * Creates an identifier.
     *
     * @param windowID the identifier
     */
    public WindowID(String windowID)
    {
        this.windowID = windowID;
    }

    /**
     * Returns the identifier.
     *
     * @return the identifier
     */
    public String getID()
    {
        return windowID;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof WindowID && windowID.equals(((WindowID) obj).windowID);
    }

    @Override
    public int hashCode()
    {
        return windowID.hashCode();
    }

    @Override
    public String toString()
    {
        return windowID;
    }
}
