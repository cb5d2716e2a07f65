package org.jitsi.service.resources;

import javax.swing.*;

/**
 * An image icon that is loaded when first needed.
 */
public interface ImageIconFuture
{
    /** Loads the icon now; null if the image does not exist. */
    ImageIcon resolve();

    /** The icon's image, as a buffered image future. */
    BufferedImageFuture getImage();

    /** Calls the resolution on the Swing thread once the icon is loaded. */
    void onUiResolve(Resolution<ImageIcon> resolution);

    /**
     * Shows the icon on the label.
     *
     * @return the label
     */
    JLabel addToLabel(JLabel label);

    void addToButton(AbstractButton button);

    void addToButtonAsRollover(AbstractButton button);

    void addToButtonAsPressed(AbstractButton button);

    void addToButtonAsDisabled(AbstractButton button);
}
