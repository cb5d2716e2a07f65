/*
 * Draws a one-pixel horizontal line, in a settable colour, across a panel capped at 17 pixels
 * tall.
 */
package net.java.dalvinix.communicator.impl.gui.voipwidgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;

/**
 * A panel that draws a horizontal divider
 * Supports setting the divider line color
 */
public class DividerPanel extends JPanel {

  private static final int MAX_HEIGHT = 17;

  private Color color;

  DividerPanel(Color color, Color background) {
    this(color);
    // Overrides the resource-based background set by the one-argument constructor.
    setBackground(background);
  }

  DividerPanel(Color color) {
    this.color = color;
    setBackground(new Color(GuiActivator.getResources().getColor("service.gui.VIP_VOIP_FOREGROUND_COLOR")));
    setMaximumSize(new Dimension(Integer.MAX_VALUE, MAX_HEIGHT));
    setOpaque(true);
  }

  public void setColor(Color c) {
    color = c;
  }

  @Override
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    int w = getWidth();
    int h = getHeight();
    g.setColor(color);
    int m1 = 24;
    // The line is inset 24 pixels on each side and vertically centred, e.g. width 300 and height
    // 17 give x=24, y=8, length 252.
    g.fillRect(m1, h / 2, w - 2 * m1, 1);
  }
}
