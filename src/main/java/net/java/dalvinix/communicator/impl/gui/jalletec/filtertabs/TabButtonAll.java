/*
 * The main tab button for contacts. Clicking it puts one ContactsTabs filter bar into the tab's
 * south panel and reapplies whichever sub-tab is selected there. init selects the button and
 * installs the bar without applying a filter.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.filtertabs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.jalletec.ContactListTab;
import net.java.dalvinix.communicator.impl.gui.jalletec.ContactListTabButton;

public class TabButtonAll 
    extends ContactListTabButton
{
    private ContactsTabs contactsTabs;
    
    public TabButtonAll(ContactListTab t)
    {
        super(GuiActivator.getResources().getI18NString("jalletec.tab.tutti"),
                GuiActivator.getResources().getImage("jalletec.tab.TUTTI"),
                GuiActivator.getResources().getI18NString("jalletec.tab.tutti_TIP"));
        
        // The tab field belongs to the parent class; the click listener below reads it.
        this.tab = t;    
        
        // One ContactsTabs is created per button and reused on every click, so the selected
        // sub-tab is kept across switches between main tabs.
        contactsTabs = new ContactsTabs();
        
        this.addActionListener(
        new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The bar is installed first, then ContactsTabs.applyFilter replays the selected
                // sub-tab's click to filter the contact list.
                tab.addSouthPanel(contactsTabs);
                contactsTabs.applyFilter();
            }
        }
        );
    }


    /**
     * Marks this button as selected and shows the bar. Unlike the click listener, it does not call
     * applyFilter.
     */
    public void init()
    {
        setSelected( true );
        tab.addSouthPanel(contactsTabs);
                
    }
}
