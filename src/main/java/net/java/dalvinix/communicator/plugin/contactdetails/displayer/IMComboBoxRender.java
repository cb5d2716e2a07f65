/*
 * Draws each entry of an IM combo box list. A JSeparator value becomes a padded panel that holds a
 * new separator. Any other value must be an IMComboBoxDisplayItem, or the cast throws
 * ClassCastException, and it is shown as a label. The label's text and style depend on whether the
 * combo box popup is open, so the renderer keeps the combo box it serves and asks it on every
 * call.
 */
package net.java.dalvinix.communicator.plugin.contactdetails.displayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;

import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;

public class IMComboBoxRender implements ListCellRenderer<Object>
{
    /**
     * Used as the text colour of selected rows in place of the list's own selection foreground.
     */
    private static final Color sSelectedTextColor = Color.GRAY;
    /**
     * Must be the combo box this renderer is installed on, because its popup state picks the text
     * shown.
     */
    private final JComboBox<Object> mComboBox;
    
    public IMComboBoxRender(JComboBox<Object> comboBox)
    {
        mComboBox = comboBox;
    }
    
    @Override
    public Component getListCellRendererComponent(JList<? extends Object> list,
                                                  Object value,
                                                  int index, 
                                                  boolean isSelected,
                                                  boolean cellHasFocus)
    {
        if (value instanceof JSeparator)
        {
            // The value is a separator so create a panel with a separator in it.
            JPanel label = new JPanel();
            ScaleUtils.scaleFontAsDefault(label);
            // Adds 4 pixels above and 2 below so the separator line has space around it inside the
            // popup.
            label.setBorder(
                BorderFactory.createEmptyBorder(4, 0, 2, 0));
            label.setLayout(new BorderLayout());
            label.add(new JSeparator(), BorderLayout.CENTER);
            // Takes the list's colours so the separator row matches the rows around it.
            label.setBackground(list.getBackground());
            label.setForeground(list.getForeground());
            return label;
        }
        
        // Not a separator, but must be a IM details item.
        IMComboBoxDisplayItem item = (IMComboBoxDisplayItem) value;
        
        JLabel label = new JLabel();
        label.setOpaque(true);
        ScaleUtils.scaleFontAsDefault(label);
        label.setBorder(
            BorderFactory.createEmptyBorder(1, 5, 1, 5));
        if (isSelected)
        {
            label.setBackground(list.getSelectionBackground());
            label.setForeground(sSelectedTextColor);
        }
        else
        {
            label.setBackground(list.getBackground());
            label.setForeground(list.getForeground());
        }
        
        // When the popup is open the popup text is shown, otherwise the plain text in italics. For
        // example, an item built as ("Add IM", null, listener) reads "Add IM" in both states,
        // because a null popup text falls back to the text, and it is italic only when the box is
        // collapsed.
        boolean popupVisible = mComboBox.isPopupVisible();
        label.setText(
            (popupVisible) ? item.getPopupText() : item.getText());
        if (!popupVisible)
        {
            label.setFont(label.getFont().deriveFont(Font.ITALIC));
        }
        
        return label;
    }
}
