/*
 * Titled check box: a subtitle above a JCheckBox, with get and set access to its checked state.
 */
package net.java.dalvinix.communicator.impl.gui.voipwidgets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class CheckBoxField extends JPanel
{

	private final static int DEFAULT_HEIGHT = 40;
	/**
	 * Style options for the field. This class reads only backgroundColor, which it applies to both
	 * the check box and the panel.
	 */
	public static class Style
	{
		public Color backgroundColor = UIUtils.VIP_VOIP_FOREGROUND_COLOR;
		public Color frameColor = UIUtils.FIELD_FRAME_COLOR;
		public Color textColor = UIUtils.TITLE_GRAPHICS_COLOR;
		public Font font = new Font("Segoe UI Semibold", Font.PLAIN, 20);
		public int height = DEFAULT_HEIGHT;
	}
	
	/**
	 * Returns a new Style on each call, so a caller can change its fields without affecting anyone
	 * else's defaults.
	 */
	public static Style DEFAULT_STYLE()
	{
		return new Style();
	}
	
	private final String title;
	private final JCheckBox checkBoxField;
	
	public CheckBoxField(String title, Style style)
	{		
		super(new BorderLayout());
		
		this.title = title;
		
		add(UIUtils.createSubTitle(this.title, BorderFactory.createEmptyBorder(0, 0, 3, 0)), BorderLayout.NORTH);
		
		checkBoxField = new JCheckBox();
		checkBoxField.setBackground(style.backgroundColor);
		
		add(checkBoxField, BorderLayout.CENTER);
		
		setBackground(style.backgroundColor);
	}
	
	public CheckBoxField(String title)
	{		
		this(title, DEFAULT_STYLE());
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setValue(boolean value)
	{
		checkBoxField.setSelected(value);
	}
	
	public boolean getValue()
	{
		return checkBoxField.isSelected();
	}
	
	/**
	 * These override Component's enable and disable so that they toggle only the check box. The
	 * panel and its title keep their own enabled state.
	 */
	@Override
	public void disable()
	{
		checkBoxField.setEnabled(false);
	}
	
	@Override
	public void enable() {
		checkBoxField.setEnabled(true);
	}
}
