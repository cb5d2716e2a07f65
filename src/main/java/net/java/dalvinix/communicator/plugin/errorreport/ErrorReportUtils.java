package net.java.dalvinix.communicator.plugin.errorreport;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JTextPane;

import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;

/**
 * Helpers shared by the error report frames.
 */
public class ErrorReportUtils
{
    /**
     * Creates a non-editable HTML text pane as wide as the error report
     * frame's message pane, as high as its wrapped text.
     *
     * @param text the content of the text pane (HTML body)
     * @return the created text pane
     */
    public static JTextPane createHtmlTextPane(String text)
    {
        JTextPane pane = new JTextPane();
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.setContentType("text/html");
        pane.setText("<html><body style=\"font-size:" +
                     ScaleUtils.getDefaultFontSize() + "\">" + text + "</body></html>");
        pane.setAlignmentX(Component.CENTER_ALIGNMENT);
        pane.setBorder(ScaleUtils.createEmptyBorder(5, 0, 5, 0));

        int maxWidth = ErrorReportFrame.getMaxMessagePaneWidth();
        int maxHeight = ErrorReportFrame.getMaxMessagePaneHeight();
        pane.setSize(new Dimension(maxWidth, maxHeight));
        pane.setPreferredSize(new Dimension(maxWidth, pane.getPreferredSize().height));
        return pane;
    }
}
