/*
 * Builds the My Net tab button from localized text, image and tooltip resources. Each click
 * filters the shared contact list, moves focus back to it, then passes null to the owning tab's
 * south panel.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.filtertabs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.TreeContactList;
import net.java.dalvinix.communicator.impl.gui.jalletec.ContactListTab;
import net.java.dalvinix.communicator.impl.gui.jalletec.ContactListTabButton;

/**
 * Tab button that hides any sub-tab panel and applies a single filter.
 */
public class TabButtonMyNet 
     extends ContactListTabButton
{
    public TabButtonMyNet(ContactListTab t)
    {
        super(GuiActivator.getResources().getI18NString("jalletec.tab.mynet"),
                GuiActivator.getResources().getImage("jalletec.tab.MYNET"),
                GuiActivator.getResources().getI18NString("jalletec.tab.mynet_TIP"));
        // Stored in the inherited field so the click listener below can reach the owning tab.
        this.tab = t;
        
        this.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Applies myNetFilter with whatever show-offline flag the last FilterTabs
                        // click set on it.
                        GuiActivator.getContactList().applyFilter(TreeContactList.myNetFilter);
                        // Focus returns to the contact list, so keyboard input goes to the newly
                        // filtered list.
                        GuiActivator.getContactList().requestFocusInWindow();
                        tab.addSouthPanel(null);
                    }
                }
                );
    }
}
