package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Color;

import javax.swing.BoxLayout;
import javax.swing.JTextArea;

/**
 * A settings panel that lists its options one under another, no wider than
 * {@link #MAXIMUM_WIDTH}.
 */
public class OptionListConfigurationPanel
    extends ConfigurationPanel
{
    private static final long serialVersionUID = 0L;

    /**
     * The colour of the text of the options.
     */
    protected static final Color TEXT_COLOR = new Color(
        DesktopUtilActivator.getResources().getColor("service.gui.DARK_TEXT"));

    /**
     * The widest the options may be.
     */
    protected static final int MAXIMUM_WIDTH = ScaleUtils.scaleInt(450);

    public OptionListConfigurationPanel()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    /**
     * A read-only, wrapped text that explains an option, in the hint colour.
     *
     * @param textRes the key of the text
     * @return the text area
     */
    protected JTextArea createHintPanel(String textRes)
    {
        JTextArea hint
            = new JTextArea(DesktopUtilActivator.getResources().getI18NString(textRes));
        hint.setEditable(false);
        hint.setOpaque(false);
        hint.setLineWrap(true);
        hint.setWrapStyleWord(true);
        hint.setForeground(new Color(
            DesktopUtilActivator.getResources().getColor("plugin.desktoputil.HINT_TEXT")));
        ScaleUtils.scaleFontAsDefault(hint);
        return hint;
    }
}
