package net.java.dalvinix.communicator.plugin.brandingpanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;

import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The AbstractPluginComponent is the Container component needed to add the branding panel
 * to the interface.
 * <p>
 * Make use of a transparent panel having enclosed the rendered branding logo.
 * </p>
 *
 */
public class BrandingPanelComponent extends AbstractPluginComponent
{
    /**
     * Alpha 0.33 keeps both border lines translucent, so they blend with whatever background sits
     * behind the panel.
     */
    private Color borderDark = new Color(0.f, 0.f, 0.f, 0.33f);
    private Color borderLight = new Color(1.f, 1.f, 1.f, 0.33f);

    private static final Logger logger = Logger.getLogger(BrandingPanelComponent.class);

    /**
     * Base constructor to call the given container constructor.
     *
     * @param container Container
     */
    public BrandingPanelComponent(Container container)
    {
        super(container);
    }

    /**
     * Return the fully qualified class name of the branding panel component.
     *
     * @return String name
     */
    @Override
    public String getName()
    {
        return this.getClass().getName();
    }

    /**
     * Create and apply the components to the JPanel.
     * <p>
     * Retrieve and render the logo image from the resource bundle and apply
     * a compound border to the panel.
     * </P>
     *
     * @return Object
     */
    @Override
    public Object getComponent()
    {
        JPanel brandingPanel = new TransparentPanel();
        // Either value can be missing, so the check below guards both the icon and its image.
        ImageIcon logo = DesktopUtilActivator.getResources().getImage("plugin.branding.DEFAULT_LOGO").resolve();

        if ((logo != null) && (logo.getImage() != null))
        {
            // A width of -1 keeps the aspect ratio at a fixed height of 25 px, so a 200x50 logo
            // becomes 50x25.
            Image scaledLogo = logo.getImage().getScaledInstance(-1, 25, Image.SCALE_SMOOTH);
            // The scaled image replaces the original inside the same icon, and the label shows
            // that icon.
            logo.setImage(scaledLogo);
            final JLabel brandingImage = new JLabel(logo);

            brandingPanel.add(brandingImage);

            brandingImage.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseReleased(MouseEvent e)
                {
                    try
                    {
                        // The site address is read from configuration on every click, so a changed
                        // value applies without a restart; a missing or malformed address is
                        // logged, not thrown.
                        String site = BrandingPanelActivator.getConfigurationService().global()
                                .getString("net.java.dalvinix.communicator.service.gui.APPLICATION_WEB_SITE");
                        if (site == null)
                        {
                            logger.warn("No web site branded, the logo opens nothing");
                            return;
                        }
                        Desktop.getDesktop().browse(new URI(site));
                    } catch (URISyntaxException | IOException ex)
                    {
                        logger.error(ex);
                    }
                }

                @Override
                public void mouseEntered(MouseEvent e)
                {
                    // The hand cursor shows that the logo can be clicked.
                    brandingImage.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent e)
                {
                    brandingImage.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
            });

            /*
             * Apply a compound border that draws on the top side two lines,
             * a translucent dark one and a translucent light one.
             */
            brandingPanel.setBorder(new CompoundBorder(
                    BorderFactory.createMatteBorder(1, 0, 0, 0, borderDark),
                    BorderFactory.createMatteBorder(1, 0, 0, 0, borderLight)));
        }
        else
        {
            // Without a logo the panel is hidden and gets no border, so no empty strip shows in
            // the main window.
            brandingPanel.setVisible(false);
        }
        return brandingPanel;
    }
}
