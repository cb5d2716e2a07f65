package net.java.dalvinix.communicator.service.gui;

/**
 * A plugin component that knows its container and goes at its end.
 */
public abstract class AbstractPluginComponent
    implements PluginComponent
{
    private final Container mContainer;

    /**
     * @param container the container the component goes in
     */
    protected AbstractPluginComponent(Container container)
    {
        mContainer = container;
    }

    @Override
    public Container getContainer()
    {
        return mContainer;
    }

    @Override
    public int getPositionIndex()
    {
        return -1;
    }
}
