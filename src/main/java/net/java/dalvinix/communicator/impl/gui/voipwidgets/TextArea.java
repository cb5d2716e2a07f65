/*
 * Builds a titled, multi-line text input: a subtitle above and a bordered JTextArea below, with
 * colours, font and height taken from a Style. Style is a mutable holder of defaults.
 * DEFAULT_STYLE returns a new instance on each call, so a caller can change fields without
 * affecting other widgets. Word wrapping is on unless turned off later.
 */
package net.java.dalvinix.communicator.impl.gui.voipwidgets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class TextArea extends JPanel {
	private final static int DEFAULT_HEIGHT = 120;
	
	private final String title; 
	private final JTextArea textArea;
	
	public static class Style {
		public Color backgroundColor = UIUtils.VIP_VOIP_FOREGROUND_COLOR;
		public Color frameColor = UIUtils.FIELD_FRAME_COLOR;
		public Color textColor = UIUtils.TITLE_GRAPHICS_COLOR;
		public Font font = new Font("Segoe UI Semibold", Font.PLAIN, 20);
		public int height = DEFAULT_HEIGHT;
	}
	
	public static Style DEFAULT_STYLE() {
		return new Style();
	}
	
	public TextArea(String title, Style style) {
		super(new BorderLayout());
				
		this.title = title;
		
		add(UIUtils.createSubTitle(this.title, BorderFactory.createEmptyBorder(0, 0, 3, 0)), BorderLayout.NORTH);
		
		textArea = new JTextArea();
		textArea.setBorder(new UIUtils.RoundBorder(style.frameColor));
		// The width is the preferred width of the still-empty area at this moment; only the height
		// comes from the style.
		textArea.setPreferredSize(new Dimension(textArea.getPreferredSize().width, style.height));
		textArea.setFont(style.font);
		textArea.setForeground(style.textColor);
		textArea.setBackground(style.backgroundColor);
		
		// Must run after textArea is assigned, because setWrapped dereferences it.
		setWrapped(true);
		
		add(textArea, BorderLayout.CENTER);
		
		setBackground(style.backgroundColor);
	}
	
	public TextArea(String title) {
		this(title, DEFAULT_STYLE());
	}
	
	public String getText() {
		return textArea.getText();
	}
	
	public void setText(String text) {
		textArea.setText(text);
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setReadOnly(boolean isReadOnly) {
		textArea.setEditable(!isReadOnly);
	}
	
	public void setWrapped(boolean isWrapped) {
		textArea.setLineWrap(isWrapped);
		// Line wrapping and word-boundary wrapping are turned on or off together.
		textArea.setWrapStyleWord(isWrapped);
	}
}
