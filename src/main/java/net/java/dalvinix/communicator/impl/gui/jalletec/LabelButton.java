/*
 * JLabel that acts like a button: it listens to its own mouse events and, on a press, sends an
 * ActionEvent carrying its action command to one registered listener. Unlike a JButton, it fires
 * on mouse press rather than release, and it does nothing while disabled or when no listener is
 * set.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicButtonUI;

public class LabelButton extends JLabel implements MouseListener {
  String actionCommand;
  ActionListener actionListener;

  public LabelButton() {
    this(null, null);
  }

  public LabelButton(Icon icon) {
    this(null, icon);
  }

  public LabelButton(String text) {
    this(text, null);
  }

  public LabelButton(String text, Icon icon) {
    super(text, icon, LEADING);
    addMouseListener(this);
  }

  public void setActionCommand(String cmd) { actionCommand = cmd; }
  public String getActionCommand() {
    // A null command is reported as the empty string, so the listener never receives null.
    return actionCommand == null? "" : actionCommand;
  }

  /**
   * Holds a single listener; adding another replaces the previous one.
   */
  public void addActionListener(ActionListener l) {
    actionListener = l;
  }

  public void removeActionListener(ActionListener l) {
    actionListener = null;
  }

  public void mouseClicked(MouseEvent e) {}
  /**
   * Fires immediately on press, with this label as the event source; the other mouse callbacks do
   * nothing.
   */
  public void mousePressed(MouseEvent e) {
    if(actionListener != null && isEnabled()) {
      actionListener.actionPerformed(
          new ActionEvent(LabelButton.this,
              ActionEvent.ACTION_PERFORMED, getActionCommand()));
    }
  }
  public void mouseReleased(MouseEvent e) {}
  public void mouseEntered(MouseEvent e) {}
  public void mouseExited(MouseEvent e) {}

  private static class LabelButtonUI extends BasicButtonUI {
    public void installUI(JComponent c) {
      super.installUI(c);
      defaultTextShiftOffset = 0;
    }
  }

  private class LabelButtonModel extends DefaultButtonModel {
    public void setPressed(boolean b) {
      if ((this.isPressed() == b) || !this.isEnabled()) {
        return;
      }

      if (b) {
        this.stateMask |= PRESSED;
      }
      else {
        this.stateMask &= ~PRESSED;
      }

      if (this.isPressed() == false && this.isArmed() == true) {
        int modifiers = 0;
        AWTEvent currentEvent = EventQueue.getCurrentEvent();
        if (currentEvent instanceof InputEvent) {
          modifiers = ((InputEvent)currentEvent).getModifiers();
        }
        else if (currentEvent instanceof ActionEvent)
        {
          modifiers = ((ActionEvent)currentEvent).getModifiers();
        }
        this.fireActionPerformed(
            new ActionEvent(
                LabelButtonModel.this,
                ActionEvent.ACTION_PERFORMED,
                getActionCommand(),
                EventQueue.getMostRecentEventTime(),
                modifiers));
      }
    }
  }
  
}
