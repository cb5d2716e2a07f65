package net.java.dalvinix.communicator.impl.dns;

import org.jitsi.impl.resources.ResourceManagementServiceImpl;

/**
 * A resource service for tests that build real windows: the program's shipped resources.
 */
public class DummyResourceService extends ResourceManagementServiceImpl
{
}
