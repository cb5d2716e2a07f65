/*
 * Base panel for a row of filter tabs. Subclasses register FilterButtons through addButton, which
 * places each one in a single-row grid, adds it to one ButtonGroup and makes this panel its action
 * listener. When a button fires, actionPerformed leaves the unknown-contact view, resets the
 * offline flags of the two shared filters, applies the button's filter to the contact list and
 * sets drag support by filter type. applyFilter replays the selected button so its filter is
 * applied again, for example when a parent tab is reopened.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.filtertabs;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.CallHistoryFilter;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.TreeContactList;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

public class FilterTabs
        extends JPanel
        implements ActionListener
{

    /**
     * The resource service is shared by all tab bars, and subclasses use it for their button
     * labels.
     */
    protected static ResourceManagementService res_ = GuiActivator.getResources();

    protected ButtonGroup buttonGroup = new ButtonGroup();
    
    /**
     * The buttons go in this grid rather than directly in the panel. Because GridLayout ignores
     * the column count when rows is non-zero, every button sits in one row with 10-pixel gaps.
     */
    private TransparentPanel container = new TransparentPanel(new GridLayout(1,5,10,0));
    
    public FilterTabs()
    {
        super(new FlowLayout(FlowLayout.CENTER, 10, 0));
        
        setBackground(new Color(res_.getColor("jalletec.tab.tabSelectedEnd")));
        
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        add(container);
        
    }

    /**
     * Clicks the selected button again so actionPerformed runs with its filter. If no button is
     * selected, nothing happens. Inside a ButtonGroup, doClick on a selected toggle leaves it
     * selected and still fires the action event.
     */
    public void applyFilter()
    {
        // applico in filtro corrispondente alla tab  selezionata
        
        Enumeration elements = buttonGroup.getElements();
        while (elements.hasMoreElements())
        {
            // The cast holds because addButton only accepts FilterButtons.
            FilterButton b = (FilterButton) elements.nextElement();
    
            if ( b.isSelected() )
            {
                b.doClick();
            }
    
        }
    }

    /**
     * Every button must come through here. Otherwise it is outside the exclusive group, gets no
     * listener, and applyFilter does not see it.
     */
    protected void addButton(FilterButton b)
    {
        container.add(b);
        buttonGroup.add(b);
        b.addActionListener(this);
        
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        // If there is no contact list yet, the click is ignored.
        TreeContactList l = GuiActivator.getContactList();
 
        if (l != null)
        {
            GuiActivator.getUIService().getMainFrame().enableUnknownContactView(false);
            FilterButton b = (FilterButton) e.getSource();
            
            //aggiorno la visibilita dei contatti offline dei filtri principali
            TreeContactList.presenceFilter.setShowOffline(true);
            TreeContactList.myNetFilter.setShowOffline(b.showOffline);
            
            l.applyFilter(b.filter);
            l.requestFocusInWindow();
        
            // Drag is turned off for the three call-history filter types and turned on for every
            // other filter.
            if (b.filter instanceof CallHistoryPerseFilter
                    || b.filter instanceof CallHistorySconosciuteFilter
                    || b.filter instanceof CallHistoryFilter)
            {
                l.setDragEnabled(false);
            }
            else
                l.setDragEnabled(true);
        }
    }

}
