package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told when a PBX asks the program to show a window or fetch data.
 */
public interface MotPopupEventListener
    extends EventListener
{
    /**
     * @param event what the PBX asks for
     */
    void onMotPopupEventReceived(MotPopupEvent event);
}
