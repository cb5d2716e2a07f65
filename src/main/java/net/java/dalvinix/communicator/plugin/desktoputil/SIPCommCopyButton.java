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
     * Sets the button's images from the keys that start with the given
     * prefix: the prefix itself for the normal image, and _ROLLOVER and
     * _PRESSED after it.
     *
     * @param imageResPrefix the start of the image keys
     */
    public void setAllImages(String imageResPrefix)
    {
        setIcon(null);
        setRolloverIcon(null);
        setPressedIcon(null);
        org.jitsi.service.resources.BufferedImageFuture normal =
            DesktopUtilActivator.getImage(imageResPrefix);
        if (normal != null)
        {
            normal.getImageIcon().addToButton(this);
        }
        org.jitsi.service.resources.BufferedImageFuture rollover =
            DesktopUtilActivator.getImage(imageResPrefix + "_ROLLOVER");
        if (rollover != null)
        {
            rollover.getImageIcon().addToButtonAsRollover(this);
        }
        org.jitsi.service.resources.BufferedImageFuture pressed =
            DesktopUtilActivator.getImage(imageResPrefix + "_PRESSED");
        if (pressed != null)
        {
            pressed.getImageIcon().addToButtonAsPressed(this);
        }
    }

    /**
     * @param copyText the text the button copies
     */
    public void setCopyText(String copyText)
    {
        mCopyText = copyText;
    }
}
