/*
 * Builds a password input as a panel, with an empty subtitle label on top and, in the centre, a
 * placeholder password field styled from a Style and framed by a rounded border. The title appears
 * only as placeholder text and is kept for getTitle. Callers read and write the value, reach the
 * inner field and toggle it through this wrapper.
 */
package net.java.dalvinix.communicator.plugin.provisioning;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.java.dalvinix.communicator.impl.gui.voipwidgets.UIUtils;

public class LoginPasswordField extends JPanel {

    private static final int DEFAULT_HEIGHT = 40;
    private final String title;
    private final PlaceholderPasswordField textField;

    /**
     * Mutable look settings: a new instance starts from the shared UI colours, a 14-point semibold
     * font and a 40-pixel height, and fields may be changed before being passed to the
     * constructor.
     */
    public static class Style{
        public Color backgroundColor;
        public Color frameColor;
        public Color textColor;
        public Font font;
        public int height;

        public Style() {

            backgroundColor = UIUtils.VIP_VOIP_FOREGROUND_COLOR;
            frameColor = UIUtils.FIELD_FRAME_COLOR;
            textColor = UIUtils.TITLE_GRAPHICS_COLOR;

            font = new Font("Segoe UI Semibold", Font.PLAIN, 14);
            height = DEFAULT_HEIGHT;
        }
    }

    public static Style DEFAULT_STYLE() {
        return new Style();
    }

    public LoginPasswordField(String title, Style style) {
        super(new BorderLayout());

        this.title = title;
        this.add(UIUtils.createSubTitle("", BorderFactory.createEmptyBorder(0, 0, 3, 0)), BorderLayout.NORTH);

        textField = new PlaceholderPasswordField();
        textField.setPlaceholder(title);
        textField.setBorder(new LoginUtils.RoundBorder(style.frameColor));
        // Keeps the field's natural preferred width and sets only the height, for example 40
        // pixels with the default style.
        textField.setPreferredSize(new Dimension(textField.getPreferredSize().width, style.height));
        textField.setFont(style.font);
        textField.setForeground(style.textColor);
        textField.setBackground(style.backgroundColor);

        this.add(textField, BorderLayout.CENTER);
    }

    public JTextField getTextField() {
        return textField;
    }

    public LoginPasswordField(String title) {
        this(title, DEFAULT_STYLE());
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only the inner field is disabled; the panel's own enabled state is left as it was.
     */
    public void disable() {
        textField.setEnabled(false);
    }

    public void enable() {
        textField.setEnabled(true);
    }
}
