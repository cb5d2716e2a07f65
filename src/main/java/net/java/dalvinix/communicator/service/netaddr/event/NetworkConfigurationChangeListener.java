package net.java.dalvinix.communicator.service.netaddr.event;

/**
 * Told of changes to the machine's network configuration.
 */
public interface NetworkConfigurationChangeListener
{
    /**
     * @param event the change
     */
    void configurationChanged(ChangeEvent event);
}
