/*
 * The main tab button for recent history. Each click puts a single reused HistoryTabs filter bar
 * into the tab's south panel and then reapplies the selected history filter.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.filtertabs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.jalletec.ContactListTab;
import net.java.dalvinix.communicator.impl.gui.jalletec.ContactListTabButton;

public class TabButtonHistory extends ContactListTabButton
{

    /**
     * Created once per button, so the chosen history sub-tab stays selected across clicks.
     */
    private HistoryTabs history ;
    
    public TabButtonHistory(ContactListTab t)
    {
        super(GuiActivator.getResources().getI18NString("jalletec.tab.recenti"),
                GuiActivator.getResources().getImage("jalletec.tab.RECENTI"),
                GuiActivator.getResources().getI18NString("jalletec.tab.recenti_TIP"));

        this.tab = t;
        
        history = new HistoryTabs();

        this.addActionListener(
        new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The bar is installed first, then applyFilter replays the selected sub-tab, which
                // is "tutte" until the user picks another.
                tab.addSouthPanel(history);
                history.applyFilter();
            }
        }
        );
    }


}
