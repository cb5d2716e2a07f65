/*
 * Pairs a list of insertable icons with the Swing icon drawn on their tab; tabbed image selector
 * services return these from getTabs.
 */
package net.java.dalvinix.communicator.service.replacement;

import java.util.List;

import javax.swing.ImageIcon;

public class TabOfInsertableIcons
{
    List<InsertableIcon> iconList;
    ImageIcon iconToDisplayOnTab;
    
    /**
     * The list is kept as passed in, not copied, so any later changes the caller makes to it show
     * through getIconList.
     */
    public TabOfInsertableIcons(List<InsertableIcon> iconList, ImageIcon iconToDisplayOnTab)
    {
        this.iconList = iconList;
        this.iconToDisplayOnTab = iconToDisplayOnTab;
    }

    public List<InsertableIcon> getIconList()
    {
        return iconList;
    }

    public ImageIcon getIconToDisplayOnTab()
    {
        return iconToDisplayOnTab;
    }
    
}
