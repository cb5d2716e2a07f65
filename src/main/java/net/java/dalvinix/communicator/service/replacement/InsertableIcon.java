package net.java.dalvinix.communicator.service.replacement;

import org.jitsi.service.resources.ImageIconFuture;

/**
 * An icon that can be inserted in text. The icon is associated with certain text and a file path.
 */
public class InsertableIcon
{
    private final String filepath;
    private final String textToAdd;
    private final ImageIconFuture imageIcon;
    
    
    /**
     * The associated text comes first and the file path second; both are Strings, so swapping them
     * still compiles. All fields are final, so an instance never changes after construction.
     */
    public InsertableIcon(String textAssociatedWithTheImage, String filepath, ImageIconFuture image)
    {
        this.textToAdd = textAssociatedWithTheImage;
        this.filepath = filepath;
        this.imageIcon = image;
    }

    public String getFilepath()
    {
        return filepath;
    }

    public String getTextToAdd()
    {
        return textToAdd;
    }

    public ImageIconFuture getImageIcon()
    {
        return imageIcon;
    }
}
