/*
 * Fills the call history list by running a search over its contact sources, and adds a second
 * group of sources when the user has typed a search string. The query is checked for cancellation
 * before the sources are searched and again before each one. It is closed at the end if it is
 * still running.
 */
package net.java.dalvinix.communicator.impl.gui.main.contactlist;

import java.util.Iterator;
import java.util.List;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.gui.FilterQuery;
import net.java.dalvinix.communicator.service.gui.UIContactSource;

/**
 * Filter of recent calls
 */
public class RecentCallsListFilter extends SearchFilter {
    
    @Override
    public void applyFilter(FilterQuery filterQuery) {
        // Falls back to the call history list the first time no list has been set; later calls
        // reuse it.
        if (sourceContactList == null) {
            sourceContactList = GuiActivator.getCallHistoryList();
        }
        filterQuery.setMaxResultShown(-1);

        List<UIContactSource> filterSources
                = sourceContactList.getContactSources(0);
        if (filterString != null && filterString.length() > 0) {
            // With a search string, also search the sources of type 2
            filterSources.addAll(sourceContactList.getContactSources(2));
        }
        
        Iterator<UIContactSource> filterSourceIter = filterSources.iterator();
        // A query canceled already stops here before any source is searched; the loop below checks
        // again before each source.
        if (filterQuery.isCanceled()) {
            return;
        }
        if (sourceContactList instanceof TreeContactList) {
            // Let the list split the calls into sections
            ((TreeContactList)sourceContactList).setAutoSectionAllowed(true);
        }
        
        while (filterSourceIter.hasNext()) {
            UIContactSource filterSource = filterSourceIter.next();
            if (filterQuery.isCanceled()) {
                return;
            }
                
            // Hands each source to the per-source overload of applyFilter, which does the
            // matching.
            applyFilter(filterSource, filterQuery);
        }

        // Closes the query once every source has been processed, but only if it is still running.
        if (filterQuery.isRunning()) {
            filterQuery.close();
        }
    }
    
}
