/*
 * Builds a plain-text login input as a panel, with an empty subtitle label above a placeholder
 * text field that takes its colours, font and height from a Style and has a rounded frame. The
 * title is used only as placeholder text and returned by getTitle. Value access, the inner field
 * and enabling all go through this wrapper.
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

public class LoginTextField extends JPanel {
    private static final int DEFAULT_HEIGHT = 40;
    private final String title;
    private final PlaceholderTextField textField;


    /**
     * Each new Style holds the shared field colours, a 14-point semibold font and the 40-pixel
     * default height; callers may adjust any field before construction.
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

    /**
     * A new object is returned on each call, so changing it affects no other field.
     */
    public static Style DEFAULT_STYLE() {
        return new Style();
    }

    public LoginTextField(String title, Style style) {
        super(new BorderLayout());
        this.title = title;
        this.add(UIUtils.createSubTitle("", BorderFactory.createEmptyBorder(0, 0, 3, 0)), BorderLayout.NORTH);

        textField = new PlaceholderTextField();
        textField.setPlaceholder(title);
        textField.setBorder(new LoginUtils.RoundBorder(style.frameColor));
        // Preferred width stays as the field computes it; only the height comes from the style.
        textField.setPreferredSize(new Dimension(textField.getPreferredSize().width, style.height));
        textField.setFont(style.font);
        textField.setForeground(style.textColor);
        textField.setBackground(style.backgroundColor);
        this.add(textField, BorderLayout.CENTER);
    }

    public LoginTextField(String title) {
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
    public JTextField getTextField() {
        return textField;
    }

    /**
     * Disables just the inner text field, not the panel that contains it.
     */
    public void disable() {
        textField.setEnabled(false);
    }

    public void enable() {
        textField.setEnabled(true);
    }
}
