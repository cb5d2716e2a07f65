package net.java.dalvinix.communicator.service.commportal;

import javax.swing.JMenu;

/**
 * Swing components must be built and changed on the event dispatch thread, so call both methods
 * from there.
 */
public interface CPCallManagerService
{
  /**
   * Get the Call Manager Menu.
   *
   * @return A {@link javax.swing.JMenu} containing the Call Manager Menu.
   */
  JMenu getCallManagerMenu();

  /**
   * Recreate the Call Manager Menu
   *
   * @return A {@link javax.swing.JMenu} containing the newly wrought Call Manager Menu.
   */
  JMenu recreateCallManagerMenu();
}
