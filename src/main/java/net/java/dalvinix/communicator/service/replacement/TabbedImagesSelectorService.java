package net.java.dalvinix.communicator.service.replacement;

import java.util.List;

/**
 * Services of this type provide tabs of images that can be inserted with their associated text.
 */
public interface TabbedImagesSelectorService extends ChatPartReplacementService
{
    /**
     * This hides the inherited ChatPartReplacementService.SOURCE_NAME; both constants hold
     * "SOURCE".
     */
    public static final String SOURCE_NAME = "SOURCE";

    /**
     * Returns the tabs of insertable images.
     * @return images and tabs
     */
    public List<TabOfInsertableIcons> getTabs();

    /**
     * Is false until all icons are loaded
     * @return whether all icons are loaded
     */
    public boolean allIconsLoaded();
}
