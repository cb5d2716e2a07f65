package net.java.dalvinix.communicator.impl.resources;

/**
 * The program's resource service: the in-house one, which reads the resources shipped on the
 * class path.
 */
public class ResourceManagementServiceImpl
    extends org.jitsi.impl.resources.ResourceManagementServiceImpl
{
}
