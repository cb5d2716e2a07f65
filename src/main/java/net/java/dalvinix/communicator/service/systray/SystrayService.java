package net.java.dalvinix.communicator.service.systray;

/**
 * The icon of the program in the system tray and its popup messages.
 */
public interface SystrayService
{
}
