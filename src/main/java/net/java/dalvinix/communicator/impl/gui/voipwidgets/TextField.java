/*
 * Builds a titled, single-line text input: a smaller label-coloured subtitle above and a bordered
 * JTextField below. The field is styled from a Style object whose defaults are a 14-point font and
 * a 40-pixel height. Text access, enabling and disabling all act on the inner field, which
 * getTextField also exposes so callers can attach listeners.
 */
package net.java.dalvinix.communicator.impl.gui.voipwidgets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TextField extends JPanel {
	private final static int DEFAULT_HEIGHT = 40;
	
	private final String title;
	private final JTextField textField;
	
	public static class Style {
		public Color backgroundColor = UIUtils.VIP_VOIP_FOREGROUND_COLOR;
		public Color frameColor = UIUtils.FIELD_FRAME_COLOR;
		public Color textColor = UIUtils.TITLE_GRAPHICS_COLOR;
		public Font font = new Font("Segoe UI Semibold", Font.PLAIN, 14);
		public int height = DEFAULT_HEIGHT;
	}
	
	public static Style DEFAULT_STYLE() {
		return new Style();
	}
	
	public TextField(String title, Style style) {
		super(new BorderLayout());
		
		this.title = title;
		// Subtitle drawn in the label colour at size 14, with a 5-pixel gap below it.
		add(UIUtils.createSubTitle(this.title, BorderFactory.createEmptyBorder(0, 0, 5, 0)
			, UIUtils.VIP_VOIP_LABEL_COLOR, 14), BorderLayout.NORTH);
		
		textField = new JTextField();
		textField.setBorder(new UIUtils.RoundBorder(style.frameColor));
		// The width is the preferred width of the empty field at construction; only the height
		// comes from the style.
		textField.setPreferredSize(new Dimension(textField.getPreferredSize().width, style.height));
		textField.setFont(style.font);
		textField.setForeground(style.textColor);
		textField.setBackground(style.backgroundColor);
		add(textField, BorderLayout.CENTER);
		
		setBackground(style.backgroundColor);
	}
	
	public TextField(String title) {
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
	 * Disables only the inner field; the panel and its title stay enabled.
	 */
	public void disable() {
		textField.setEnabled(false);
	}
	
	public void enable() {
		textField.setEnabled(true);
	}
}
