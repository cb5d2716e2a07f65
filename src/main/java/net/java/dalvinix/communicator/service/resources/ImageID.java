package net.java.dalvinix.communicator.service.resources;

/**
 * The identifier of an image: its key in the images resource file.
 */
public class ImageID
{
    /** The key of the image. */
    private final String id;

    /**
     * Creates an identifier.
     *
     * @param id the key of the image
     */
    public ImageID(String id)
    {
        this.id = id;
    }

    /**
     * Returns the key of the image.
     *
     * @return the key
     */
    public String getId()
    {
        return id;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ImageID && id.equals(((ImageID) obj).id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}
