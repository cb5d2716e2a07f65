package net.java.dalvinix.communicator.util.swing;

/**
 * Turns on antialiasing for custom painting, under the name the util
 * package's callers use.
 */
public class AntialiasingManager
    extends net.java.dalvinix.communicator.plugin.desktoputil.AntialiasingManager
{
}
