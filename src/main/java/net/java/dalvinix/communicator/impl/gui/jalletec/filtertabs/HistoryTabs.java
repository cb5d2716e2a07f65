/*
 * Builds the history filter bar from three FilterButtons, bound to TreeContactList.historyFilter,
 * perseFilter and sconosciuteFilter, all registered through FilterTabs.addButton.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.filtertabs;

import net.java.dalvinix.communicator.impl.gui.main.contactlist.TreeContactList;

public class HistoryTabs
    extends FilterTabs
{
    private FilterButton tutte = new FilterButton(res_.getI18NString(
        "jalletec.tab.history.tutte"), TreeContactList.historyFilter);

    private FilterButton perse = new FilterButton(res_.getI18NString(
        "jalletec.tab.history.perse"), TreeContactList.perseFilter);

    private FilterButton sconosciute = new FilterButton(res_.getI18NString(
        "jalletec.tab.history.sconosciute"), TreeContactList.sconosciuteFilter);

    public HistoryTabs()
    {
        super();

        addButton(tutte);
        addButton(perse);
        addButton(sconosciute);
        
        // The first button starts selected, so the first applyFilter call shows historyFilter's
        // result.
        tutte.setSelected(true);
    }
}
