/*
 * Supplies a banner panel for the main window whose visibility, text and click listener can be set
 * before the panel exists. Until getComponent first builds the panel, each setter stores its value
 * in a field; the build applies those values, and afterwards the setters act on the widgets
 * directly. The methods are synchronized so a setter cannot interleave with the build.
 */
package net.java.dalvinix.communicator.plugin.changepw;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.Container;

public class PasswordExpiryNotificationBar extends AbstractPluginComponent {

  private static final Color BORDER_COLOR = new Color(0x82bced);
  private static final Color BG_COLOR = new Color(0x5689bf);
  private JPanel mComponent;
  private boolean mComponentVisible = false;
  private MouseListener mMouseListener;
  private String mText;
  private JTextArea mTextArea;

  protected PasswordExpiryNotificationBar() {
    super(Container.CONTAINER_MAIN_WINDOW);
    // No panel exists yet, so this only records hidden as the starting visibility.
    setVisible(false);
  }

  @Override
  public String getName() {
    return this.getClass().getName();
  }

  @Override
  public synchronized JPanel getComponent() {
    if (mComponent == null) {
      mTextArea = new JTextArea();
      mTextArea.setForeground(Color.WHITE);
      mTextArea.setOpaque(false);
      mTextArea.setEditable(false);
      mTextArea.setBorder(BorderFactory.createEmptyBorder());

      mComponent = new JPanel();
      mComponent.setBackground(BG_COLOR);
      mComponent.add(mTextArea);
      mComponent.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
          BORDER_COLOR));
      mComponent.setVisible(mComponentVisible);
      // Only the last listener set before the build is kept.
      if (mMouseListener != null) {
      	mTextArea.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        mTextArea.addMouseListener(mMouseListener);
      }
      if (mText != null) {
        mTextArea.setText(mText);
      }
    }
    return mComponent;
  }

  public synchronized void setVisible(boolean visible) {
    if (mComponent != null)
      mComponent.setVisible(visible);
    else
      mComponentVisible = visible;
  }

  /**
   * Once the panel exists, each call adds another listener and none is removed.
   */
  public synchronized void setClickListener(MouseListener listener) {
    if (mTextArea != null) {
    	mTextArea.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      mTextArea.addMouseListener(listener);
    }
    else
      mMouseListener = listener;
  }

  public synchronized void setText(String text) {
    if (mTextArea != null)
      mTextArea.setText(text);
    else
      mText = text;
  }
}
