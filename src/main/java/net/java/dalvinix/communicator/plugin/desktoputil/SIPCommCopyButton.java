package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

/**
 * An image button that copies the text it has been given to the clipboard.
 */
public class SIPCommCopyButton
    extends SIPCommButton
{
    private static final long serialVersionUID = 0L;

    private String mCopyText;

    /**
     * @param imageRes the key of the button's image
     */
    public SIPCommCopyButton(String imageRes)
    {
        super(imageRes);
        addActionListener(e -> {
            if (mCopyText != null)
            {
                StringSelection text = new StringSelection(mCopyText);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(text, text);
            }
        });
    }

    /**
     * @param copyText the text the button copies
     */
    public void setCopyText(String copyText)
    {
        mCopyText = copyText;
    }
}
