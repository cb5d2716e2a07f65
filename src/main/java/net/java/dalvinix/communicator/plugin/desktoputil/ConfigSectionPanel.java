package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Component;
import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

/**
 * A section of a settings panel: an optional bold header, then the section's
 * components one under another.
 */
public class ConfigSectionPanel
    extends TransparentPanel
{
    private static final long serialVersionUID = 0L;

    /**
     * @param headerRes the key of the header, or null for no header
     */
    public ConfigSectionPanel(String headerRes)
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(ScaleUtils.createEmptyBorder(5, 0, 5, 0));

        if (headerRes != null)
        {
            JLabel header = new JLabel(
                DesktopUtilActivator.getResources().getI18NString(headerRes));
            header.setFont(header.getFont().deriveFont(Font.BOLD,
                                                       (float) ScaleUtils.getMediumFontSize()));
            header.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(header);
        }
    }
}
