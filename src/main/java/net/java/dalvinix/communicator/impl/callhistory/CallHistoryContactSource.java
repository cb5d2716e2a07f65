package net.java.dalvinix.communicator.impl.callhistory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.callhistory.CallPeerRecord;
import net.java.dalvinix.communicator.service.callhistory.CallRecord;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.ContactQuery;
import net.java.dalvinix.communicator.service.contactsource.ContactQueryListener;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.GenericSourceContact;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * The recent calls as a contact source: one contact per call record of the
 * call history, named after its peers, with each peer's address as a detail
 * (a withheld caller has no address, so no detail).
 */
public class CallHistoryContactSource
    implements ContactSourceService
{
    private static final Logger sLog = Logger.getLogger(CallHistoryContactSource.class);

    /**
     * The call history the contacts are read from.
     */
    private final CallHistoryService mCallHistoryService;

    /**
     * @param callHistoryService the call history the contacts are read from
     */
    public CallHistoryContactSource(CallHistoryService callHistoryService)
    {
        mCallHistoryService = callHistoryService;
    }

    @Override
    public int getType()
    {
        return HISTORY_TYPE;
    }

    @Override
    public String getDisplayName()
    {
        ResourceManagementService resources = CallHistoryActivator.getResources();
        return resources == null ? null : resources.getI18NString("service.gui.RECENT_CALLS");
    }

    /**
     * Reads the call history at once: the query is completed on return.
     *
     * @param queryString the text a peer's name or address must hold, empty
     * or null for all calls
     */
    @Override
    public ContactQuery queryContactSource(String queryString)
    {
        String search = queryString == null ? "" : queryString.toLowerCase(Locale.ROOT);
        CallHistoryQuery query = new CallHistoryQuery(queryString);
        for (CallRecord record : mCallHistoryService.findLast(-1))
        {
            List<String> names = new ArrayList<>();
            List<ContactDetail> details = new ArrayList<>();
            boolean matches = search.isEmpty();
            for (CallPeerRecord peer : record.getPeerRecords())
            {
                String address = peer.getPeerAddress();
                String name = peer.getDisplayName() == null || peer.getDisplayName().isEmpty()
                    ? address : peer.getDisplayName();
                if (name != null && !name.isEmpty())
                    names.add(name);
                // A SIP peer's address (number@host) is called back by its number.
                if (address != null && !address.isEmpty())
                    details.add(new ContactDetail(address.replaceFirst("@.*$", "")));
                matches |= (name != null && name.toLowerCase(Locale.ROOT).contains(search))
                    || (address != null && address.toLowerCase(Locale.ROOT).contains(search));
            }
            if (matches)
            {
                query.mResults.add(
                    new GenericSourceContact(this, String.join(", ", names), details));
            }
        }
        sLog.debug("Recent calls found: " + query.mResults.size());
        return query;
    }

    /**
     * A query of the call history, completed when it is made.
     */
    private class CallHistoryQuery
        implements ContactQuery
    {
        private final String mQueryString;

        private final List<SourceContact> mResults = new ArrayList<>();

        private int mStatus = QUERY_COMPLETED;

        private CallHistoryQuery(String queryString)
        {
            mQueryString = queryString;
        }

        @Override
        public ContactSourceService getContactSource()
        {
            return CallHistoryContactSource.this;
        }

        @Override
        public String getQueryString()
        {
            return mQueryString;
        }

        @Override
        public List<SourceContact> getQueryResults()
        {
            return mResults;
        }

        @Override
        public void cancel()
        {
            mStatus = QUERY_CANCELED;
        }

        @Override
        public int getStatus()
        {
            return mStatus;
        }

        /**
         * The query is complete when made: no event follows.
         */
        @Override
        public void addContactQueryListener(ContactQueryListener l)
        {
        }

        @Override
        public void removeContactQueryListener(ContactQueryListener l)
        {
        }
    }
}
