/*
 * Renders every contact-list row with one reused panel. A group row gets a bold name on a rounded
 * gradient background. A contact row gets a plain name and, if it has numbers, its preferred
 * number beside a phone icon. getListCellRendererComponent stores the row kind and selection in
 * fields that paintComponent then reads, so each paint shows the row configured just before it.
 */
package net.java.dalvinix.communicator.plugin.contacts;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import net.java.dalvinix.communicator.util.swing.AntialiasingManager;

/**
 * Contacts表示のためのレンダラー
 */
class ContactListCellRenderer extends JPanel implements ListCellRenderer
{
	private final JLabel nameLabel = new JLabel();

	private final JLabel telNumLabel = new JLabel();

	private boolean isGroup;

	private boolean isSelected;

	private boolean isRootGroup;

	public ContactListCellRenderer()
	{
		super(new BorderLayout());
		setBackground(Color.WHITE);

		// Opaque, so super.paintComponent fills the white background before the rounded shapes are
		// drawn over it.
		setOpaque(true);

		add(nameLabel, BorderLayout.WEST);
		add(telNumLabel, BorderLayout.EAST);

		nameLabel.setPreferredSize(new Dimension(240, 20));
		telNumLabel.setIcon(new ImageIcon(ContactListActivator
				.getResources()
				.getGuiStyleImageURL("plugin.contacts.ICON_TEL")));
	}

	public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus)
	{
		this.isSelected = isSelected;
		// Hidden on every call because the panel is reused; otherwise a contact row without
		// numbers would show the previous row's number.
		this.telNumLabel.setVisible(false);
		if (value instanceof ContactGroupImpl)
		{
			ContactGroupImpl group = (ContactGroupImpl) value;
			setBorder(BorderFactory.createEmptyBorder(2, 5, 0, 5));
			nameLabel.setText(group.getGroupName());
			nameLabel.setFont(getFont().deriveFont(Font.BOLD));
			isGroup = true;
			// Groups that can contain subgroups are painted with the root colors.
			isRootGroup = group.canContainSubgroups();
		}
		else if (value instanceof ContactImpl)
		{
			ContactImpl contact = (ContactImpl) value;
			setBorder(BorderFactory.createEmptyBorder(1, 10, 1, 15));
			String dispName = contact.getDisplayName();
			if (dispName == null || dispName.length() <= 0)
			{
				// An empty or missing display name shows the localized unknown text instead.
				dispName = Resources.getString("service.gui.UNKNOWN");
			}
			nameLabel.setText(dispName);

			nameLabel.setFont(getFont().deriveFont(Font.PLAIN));

			if (contact.getTelNumCount() > 0)
			{
				this.telNumLabel.setVisible(true);
				this.telNumLabel.setText(contact.getTelNumber(contact
						.getPrefNumId()));
			}
			isRootGroup = false;
			isGroup = false;
		}
		return this;
	}

	/**
	 * Paints this component
	 * @param g
	 *            The <tt>Graphics</tt> object with which the component is
	 *            painted.
	 */
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		// Copy the given Graphics in order to not modify the original.
		g = g.create();

		try
		{
			// The two labels are painted as children after this method, so the fill lands behind
			// their text.
			internalPaintComponent(g);
		}
		finally
		{
			g.dispose();
		}
	}

	private void internalPaintComponent(Graphics g)
	{
		AntialiasingManager.activateAntialiasing(g);
		Graphics2D g2 = (Graphics2D) g;

		// Paints the rounded rectangle
		int width = getWidth();
		int height = getHeight();

		// Group rows always get their gradient, selected or not; only contact rows show the
		// selection color.
		if (isGroup)
		{
			Color startColor, endColor;
			if (!isRootGroup)
			{
				startColor = Resources.CONTACT_LIST_GROUP_BG_COLOR;
				endColor = Resources.CONTACT_LIST_GROUP_BG_GRADIENT_COLOR;
			}
			else
			{
				startColor = Resources.CONTACT_LIST_ROOT_GROUP_BG_COLOR;
				endColor = Resources.CONTACT_LIST_ROOT_GROUP_BG_GRADIENT_COLOR;
			}
			// The gradient runs left to right and reaches endColor 5 pixels before the right edge.
			GradientPaint p = new GradientPaint(
					0,
					0,
					startColor,
					width - 5,
					0,
					endColor);
			g2.setPaint(p);
			// Inset by one pixel at the left and top, with corner arcs of 10.
			g2.fillRoundRect(1, 1, width - 2, height - 1, 10, 10);
		}
		else if (isSelected)
		{
			g2.setColor(Resources.SELECTED_COLOR);
			g2.fillRoundRect(1, 1, width - 2, height - 1, 10, 10);
		}
	}
}
