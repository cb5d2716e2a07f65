package net.java.dalvinix.communicator.service.gui;

/**
 * A plugin component that keeps the container it goes in.
 */
public abstract class AbstractPluginComponent
    implements PluginComponent
{
    private final Container container;

    protected AbstractPluginComponent(Container container)
    {
        this.container = container;
    }

    @Override
    public Container getContainer()
    {
        return container;
    }
}
