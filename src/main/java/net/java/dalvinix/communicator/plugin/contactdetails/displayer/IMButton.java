package net.java.dalvinix.communicator.plugin.contactdetails.displayer;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommSnakeButton;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;

/**
 * A snake button with the contact's presence icon painted at offset 6,6 over its background.
 */
public class IMButton extends SIPCommSnakeButton
{
    private static final long serialVersionUID = 1L;
    private final PresenceStatus mPresenceStatus;

    public IMButton(String textRes, PresenceStatus presenceStatus)
    {
        super(textRes, "plugin.contactdetails.button.im");
        mPresenceStatus = presenceStatus;
        
        // The preferred size is incorrectly sized. By setting the minimum size
        // to be the preferred size then it is drawn at the correct size.
        setMinimumSize(getPreferredSize());
    }

    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        // A null status gives a plain button with no icon.
        if (mPresenceStatus != null)
        {
            Image image = mPresenceStatus.getStatusIcon().resolve();

            if (! isEnabled())
            {
                // Make the graphic dull if the button is disabled
                Graphics2D g2d = (Graphics2D) g;
                // Set after super.paintComponent, so only the icon drawn next is dulled, to 60%
                // opacity, not the button's text.
                g2d.setComposite(AlphaComposite.getInstance(
                    AlphaComposite.SRC_OVER, 0.6f));
            }

            g.drawImage(image, 6, 6, null);
        }
    }
}
