package net.java.dalvinix.communicator.service.gui;

/**
 * The user interface service. Its members are added as their callers come
 * into the build.
 */
public interface UIService
{
}
