package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Lets the user move a window by dragging it anywhere, as undecorated windows
 * have no title bar to drag.
 */
public class ComponentMover
{
    /**
     * Makes the component's window follow the mouse while the component is
     * dragged.
     *
     * @param component the component to drag by
     */
    public static void registerComponent(Component component)
    {
        MouseAdapter mover = new MouseAdapter()
        {
            private Point mPressed;

            @Override
            public void mousePressed(MouseEvent e)
            {
                mPressed = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e)
            {
                Window window = component instanceof Window
                    ? (Window) component
                    : SwingUtilities.getWindowAncestor(component);
                if (window != null && mPressed != null)
                {
                    Point location = window.getLocation();
                    window.setLocation(location.x + e.getX() - mPressed.x,
                                       location.y + e.getY() - mPressed.y);
                }
            }
        };
        component.addMouseListener(mover);
        component.addMouseMotionListener(mover);
    }
}
