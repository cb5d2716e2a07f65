package net.java.dalvinix.communicator.impl.gui.jalletec;

import net.java.dalvinix.communicator.util.swing.SIPCommFrame;

/**
 * Undecorated frame, made visible and centered on the screen.
 */
class DummyFrame extends SIPCommFrame {
    DummyFrame(String title) {
        super(false);
        this.setTitle(title);
        // This must precede setVisible, because AWT throws once the frame is displayable.
        this.setUndecorated(true);
        this.setVisible(true);
        this.setLocationRelativeTo(null);
    }
}
