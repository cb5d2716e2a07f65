/*
 * Checks that the network call-history handler, given a JSON call list, writes the expected server
 * calls and removes the expected local records. Each test builds the JSON with the string helpers,
 * a list of local CallRecord objects, and the expected results as "direction:endMillis:number"
 * strings. testCTDCallLogDuplication wires a mock service to a mock handler, calls onDataReceived,
 * waits for the named update thread and compares what the mock service captured. The mock handler
 * pins its refresh dates to 31 Dec 16, before every call date used here, and returns null for its
 * service lookups.
 */
package net.java.dalvinix.communicator.impl.callhistory.network;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.java.dalvinix.communicator.impl.callhistory.CallHistoryServiceImpl;
import net.java.dalvinix.communicator.impl.callhistory.CallPeerRecordImpl;
import net.java.dalvinix.communicator.impl.callhistory.CallRecordImpl;
import net.java.dalvinix.communicator.service.callhistory.CallRecord;
import net.java.dalvinix.communicator.service.contactsource.ExtendedContactSourceService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsSkeleton;
import net.java.dalvinix.communicator.util.Hasher;

import org.apache.commons.lang3.time.DateUtils;
import org.jitsi.impl.unittest.UnitTestUtils;
import org.jitsi.service.configuration.DummyConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Every expected record is compared only by direction, end time in epoch milliseconds and peer
 * address, because the mock service turns each write into that same string form.
 */
public class TestNetworkCallHistoryDataHandler
{
    //Used to get the date for the local record so startTime + duration works
    private static final DateFormat mDateFormat = new SimpleDateFormat("dd MMM yy kk:mm:ss", Locale.ENGLISH);

    @Before
    public void setup()
    {
        // Gives Hasher a fixed salt before every test, so any hashing done while the data is
        // processed runs with the same value each time.
        Hasher.setSalt("1234567890");
    }

    /**
     * Runs one scenario end to end and asserts on what the mock service captured. Because the
     * write check is an equal size plus containsAll, the order in which the handler writes records
     * does not matter. numberOfMatchingLocalRecords is compared only as a count of removeRecord
     * calls, not against particular records.
     */
    private void testCTDCallLogDuplication(String jsonString, List<CallRecord> localRecords,
                                           int numberOfMatchingLocalRecords, List<String> expectedRecords)
            throws InterruptedException
    {
        // A new mock service and handler are built on each call, so the captured write and remove
        // lists always start empty.
        MockCallHistoryServiceImpl callHistoryService = new MockCallHistoryServiceImpl();
        NetworkCallHistoryDataHandler networkCallHistoryDataHandler =
                new MockNetworkCallHistoryDataHandler(callHistoryService);

        // Must happen before onDataReceived, because findCallsAddedToDbAfter hands this list to
        // the handler and would return null otherwise.
        callHistoryService.setLocalRecordsForTest(localRecords);

        // Processing continues on another thread, so the assertions below are only valid after the
        // wait that follows.
        networkCallHistoryDataHandler.onDataReceived(jsonString);

        //Data is received on a different thread
        UnitTestUtils.waitForNamedThread("Call History Update thread");

        //Verify that the expected record data is the same
        Assert.assertEquals(expectedRecords.size(), callHistoryService.mRecordsToWrite.size());
        // Together with the size check this requires the captured writes to match the expected
        // strings, ignoring order.
        Assert.assertTrue(expectedRecords.containsAll(callHistoryService.mRecordsToWrite));

        //Verify that the correct number of local records are deleted
        Assert.assertEquals(numberOfMatchingLocalRecords, callHistoryService.mRemovedLocalRecords.size());
    }

    /**
     * Answered and dialed entries share number 123, start 10:00:00 and duration 5s, so both end at
     * 10:00:05; only the dialed one should be written.
     */
    @Test
    public void testOneCallEndSameTime() throws ParseException, InterruptedException
    {
        String jsonString = callListJsonString(
                Arrays.asList(callJsonString("00:00:05", "01 Jan 17 10:00:00", "123")), //Answered
                Arrays.asList(callJsonString("00:00:05", "01 Jan 17 10:00:00", "123")), //Dialed
                Collections.emptyList(), //Missed
                Collections.emptyList()); //Rejected

        List<CallRecord> localRecords = new ArrayList<>();
        List<String> expectedRecords = new ArrayList<>();

        //Dialed call should be written, answered call is dropped
        expectedRecords.add(convertToString("out", "00:00:05", "01 Jan 17 10:00:00", "123"));

        testCTDCallLogDuplication(jsonString, localRecords, 0, expectedRecords);
    }

    /**
     * Answered ends at 10:00:03 and dialed at 10:00:01, two seconds apart. The test expects this
     * gap to still count as one call, keeping the dialed record.
     */
    @Test
    public void testOneCallTwoSecondsDifference() throws ParseException, InterruptedException
    {
        String jsonString = callListJsonString(
                Arrays.asList(callJsonString("00:00:03", "01 Jan 17 10:00:00", "123")), //Answered
                Arrays.asList(callJsonString("00:00:01", "01 Jan 17 10:00:00", "123")), //Dialed
                Collections.emptyList(), //Missed
                Collections.emptyList()); //Rejected

        List<CallRecord> localRecords = new ArrayList<>();
        List<String> expectedRecords = new ArrayList<>();

        //Dialed call should be written, answered call is dropped
        expectedRecords.add(convertToString("out", "00:00:01", "01 Jan 17 10:00:00", "123"));

        testCTDCallLogDuplication(jsonString, localRecords, 0, expectedRecords);
    }

    /**
     * Answered ends at 10:00:05 and dialed at 10:00:01, four seconds apart, so both records are
     * expected.
     */
    @Test
    public void testOneCallEndOutsideTwoSeconds() throws ParseException, InterruptedException
    {
        String jsonString = callListJsonString(
                Arrays.asList(callJsonString("00:00:05", "01 Jan 17 10:00:00", "123")), //Answered
                Arrays.asList(callJsonString("00:00:01", "01 Jan 17 10:00:00", "123")), //Dialed
                Collections.emptyList(), //Missed
                Collections.emptyList()); //Rejected

        List<CallRecord> localRecords = new ArrayList<>();
        List<String> expectedRecords = new ArrayList<>();

        //Both calls should be written as they don't end within two seconds of each other
        expectedRecords.add(convertToString("in", "00:00:05", "01 Jan 17 10:00:00", "123"));
        expectedRecords.add(convertToString("out", "00:00:01", "01 Jan 17 10:00:00", "123"));

        testCTDCallLogDuplication(jsonString, localRecords, 0, expectedRecords);
    }

    /**
     * Two matching answered/dialed pairs, for 123 ending 10:00:10 and 456 ending 11:00:15. Each
     * pair should collapse to its dialed record, giving two writes.
     */
    @Test
    public void testTwoCallsEndSameTime() throws ParseException, InterruptedException
    {
        String jsonString = callListJsonString(
                Arrays.asList(callJsonString("00:00:10", "01 Jan 17 10:00:00", "123"),
                        callJsonString("00:00:15", "01 Jan 17 11:00:00", "456")), //Answered
                Arrays.asList(callJsonString("00:00:10", "01 Jan 17 10:00:00", "123"),
                        callJsonString("00:00:15", "01 Jan 17 11:00:00", "456")), //Dialed
                Collections.emptyList(), //Missed
                Collections.emptyList()); //Rejected

        List<CallRecord> localRecords = new ArrayList<>();
        List<String> expectedRecords = new ArrayList<>();

        //Both dialed calls should be written, both answered calls are dropped
        expectedRecords.add(convertToString("out", "00:00:10", "01 Jan 17 10:00:00", "123"));
        expectedRecords.add(convertToString("out", "00:00:15", "01 Jan 17 11:00:00", "456"));

        testCTDCallLogDuplication(jsonString, localRecords, 0, expectedRecords);
    }

    /**
     * Both calls end at 10:00:01, so only the differing numbers (123 against 456) keep them apart.
     */
    @Test
    public void testDifferentNumbers() throws ParseException, InterruptedException
    {
        String jsonString = callListJsonString(
                Arrays.asList(callJsonString("00:00:01", "01 Jan 17 10:00:00", "123")), //Answered
                Arrays.asList(callJsonString("00:00:01", "01 Jan 17 10:00:00", "456")), //Dialed
                Collections.emptyList(), //Missed
                Collections.emptyList()); //Rejected

        List<CallRecord> localRecords = new ArrayList<>();
        List<String> expectedRecords = new ArrayList<>();

        //Both calls should be written as the numbers are different.
        expectedRecords.add(convertToString("in", "00:00:01", "01 Jan 17 10:00:00", "123"));
        expectedRecords.add(convertToString("out", "00:00:01", "01 Jan 17 10:00:00", "456"));

        testCTDCallLogDuplication(jsonString, localRecords, 0, expectedRecords);
    }

    /**
     * Answered calls to 123 end at 10:00:01 and 10:00:05, and dialed calls to 456 end at 10:00:05
     * and 10:00:09. The shared 10:00:05 end time does not merge anything because the numbers
     * differ, so all four are expected.
     */
    @Test
    public void testTwoOutgoingTwoIncomingRecords() throws ParseException, InterruptedException
    {
        String jsonString = callListJsonString(
                Arrays.asList(callJsonString("00:00:01", "01 Jan 17 10:00:00", "123"),
                        callJsonString("00:00:03", "01 Jan 17 10:00:02", "123")), //Answered (in)
                Arrays.asList(callJsonString("00:00:05", "01 Jan 17 10:00:00", "456"),
                        callJsonString("00:00:07", "01 Jan 17 10:00:02", "456")), //Dialed (out)
                Collections.emptyList(), //Missed
                Collections.emptyList()); //Rejected

        List<CallRecord> localRecords = new ArrayList<>();
        List<String> expectedRecords = new ArrayList<>();

        //No duplicates so all records will be written
        expectedRecords.add(convertToString("in", "00:00:01", "01 Jan 17 10:00:00", "123"));
        expectedRecords.add(convertToString("in", "00:00:03", "01 Jan 17 10:00:02", "123"));
        expectedRecords.add(convertToString("out", "00:00:05", "01 Jan 17 10:00:00", "456"));
        expectedRecords.add(convertToString("out", "00:00:07", "01 Jan 17 10:00:02", "456"));

        testCTDCallLogDuplication(jsonString, localRecords, 0, expectedRecords);
    }

    /**
     * Local incoming record and server dialed record both have zero duration at 10:00:00 for 123.
     * The local record is expected to be removed while the server record is still written.
     */
    @Test
    public void testLocalAndServerRecordsDuringCall() throws ParseException, InterruptedException
    {
        //This test covers when local records are dropped when call is still  in  progress.
        String jsonString = callListJsonString(
                Collections.emptyList(), //Answered
                Arrays.asList(callJsonString("00:00:00", "01 Jan 17 10:00:00", "123")), //Dialed
                Collections.emptyList(), //Missed
                Collections.emptyList()); //Rejected

        List<CallRecord> localRecords = new ArrayList<>();
        localRecords.add(createLocalRecord("in", "00:00:00", "01 Jan 17 10:00:00", "123"));

        //Single record is expected to be deleted
        int numberOfMatchingLocalRecords = 1;

        List<String> expectedRecords = new ArrayList<>();

        //Server record is written even though local record is dropped.
        expectedRecords.add(convertToString("out", "00:00:00", "01 Jan 17 10:00:00", "123"));

        testCTDCallLogDuplication(jsonString, localRecords, numberOfMatchingLocalRecords, expectedRecords);
    }

    /**
     * The local record ends at 10:00:00, five seconds before the server calls end at 10:00:05, and
     * its direction differs. The test still expects it removed, as it shares number 123 and start
     * time with the server calls.
     */
    @Test
    public void testLocalandServerRecords() throws ParseException, InterruptedException
    {
        String jsonString = callListJsonString(
                Arrays.asList(callJsonString("00:00:05", "01 Jan 17 10:00:00", "123")), //Answered
                Arrays.asList(callJsonString("00:00:05", "01 Jan 17 10:00:00", "123")), //Dialed
                Collections.emptyList(), //Missed
                Collections.emptyList()); //Rejected

        List<CallRecord> localRecords = new ArrayList<>();
        localRecords.add(createLocalRecord("in", "00:00:00", "01 Jan 17 10:00:00", "123"));

        //Single record is expected to be deleted
        int numberOfMatchingLocalRecords = 1;

        List<String> expectedRecords = new ArrayList<>();

        //Server dialed call is written to DB.
        expectedRecords.add(convertToString("out", "00:00:05", "01 Jan 17 10:00:00", "123"));

        testCTDCallLogDuplication(jsonString, localRecords, numberOfMatchingLocalRecords, expectedRecords);
    }

    /**
     * The local record uses number 456 while the server call uses 123, so no removal is expected
     * even though the start times match.
     */
    @Test
    public void testLocalandServerNoMatch() throws ParseException, InterruptedException
    {
        String jsonString = callListJsonString(
                Collections.emptyList(), //Answered
                Arrays.asList(callJsonString("00:00:05", "01 Jan 17 10:00:00", "123")), //Dialed
                Collections.emptyList(), //Missed
                Collections.emptyList()); //Rejected

        List<CallRecord> localRecords = new ArrayList<>();
        localRecords.add(createLocalRecord("in", "00:00:00", "01 Jan 17 10:00:00", "456"));

        //No local records are expected to be deleted
        int numberOfMatchingLocalRecords = 0;

        List<String> expectedRecords = new ArrayList<>();

        //The server dialed is still added as local address is different
        expectedRecords.add(convertToString("out", "00:00:05", "01 Jan 17 10:00:00", "123"));

        testCTDCallLogDuplication(jsonString, localRecords, numberOfMatchingLocalRecords, expectedRecords);
    }

    /**
     * Builds an expected write string in the same form as MockCallHistoryServiceImpl.writeCall.
     * For example ("out", "00:00:05", "01 Jan 17 10:00:00", "123") gives "out:" plus the epoch
     * milliseconds of 10:00:05, then ":123". The time is parsed in the JVM default time zone, the
     * same zone the JSON dates are expected to resolve to.
     */
    private String convertToString(String direction, String duration, String startTime, String number)
            throws ParseException
    {
        Date startDate = mDateFormat.parse(startTime);
        int durationInSeconds = convertToSeconds(duration);
        Date endTime = DateUtils.addSeconds(startDate, durationInSeconds);

        return direction + ":" + endTime.getTime() + ":" + number;
    }

    /**
     * Builds a local record whose only peer is a MockCallPeerRecordImpl, so that peer skips
     * default state setup. The peer is added through the list returned by getPeerRecords, and
     * writeCall later reads element 0 of that list. The end reason is set to 200.
     */
    private CallRecordImpl createLocalRecord(String direction, String duration, String startTime, String number)
            throws ParseException
    {
        Date startDate = mDateFormat.parse(startTime);
        int durationInSeconds = convertToSeconds(duration);

        Date endDate = DateUtils.addSeconds(startDate, durationInSeconds);
        CallRecordImpl localRecord = new CallRecordImpl(direction, startDate, endDate);
        MockCallPeerRecordImpl callPeerRecord = new MockCallPeerRecordImpl(number, startDate, endDate);
        localRecord.getPeerRecords().add(callPeerRecord);
        localRecord.setEndReason(200);

        return localRecord;
    }

    /**
     * Turns "hh:mm:ss" into seconds. For example "01:02:03" gives 3600 + 120 + 3 = 3723. Input
     * with fewer than three colon-separated fields throws ArrayIndexOutOfBoundsException, and
     * non-numeric fields throw NumberFormatException.
     */
    private int convertToSeconds(String duration)
    {
        String[] tokens = duration.split(":");
        int hours = Integer.parseInt(tokens[0]);
        int minutes = Integer.parseInt(tokens[1]);
        int seconds = Integer.parseInt(tokens[2]);
        return (hours * 3600) + (minutes * 60) + seconds;
    }

    /**
     * Wraps the four category lists in a one-element JSON array under "data", always in the order
     * answered, dialed, missed, rejected. All four keys are present even when a list is empty.
     */
    private String callListJsonString(List<String> answered, List<String> dialed, List<String> missed, List<String> rejected)
    {
        String callList = "[{\"data\":{";
        callList += callTypeJsonString("AnsweredCalls", answered) + ",";
        callList += callTypeJsonString("DialedCalls", dialed) + ",";
        callList += callTypeJsonString("MissedCalls", missed) + ",";
        callList += callTypeJsonString("RejectedCalls", rejected) + "}}]";

        return callList;
    }

    /**
     * Joins the call objects with commas under {"Call" : [...]}. The trailing comma is stripped
     * only when at least one call was added, so an empty list gives "Call" : [].
     */
    private String callTypeJsonString(String type, List<String> callList)
    {
        String callListString = "\"" + type + "\": {\"Call\" : [";

        for(String call : callList)
        {
            callListString += call + ",";
        }

        if (!callList.isEmpty())
        {
            callListString = callListString.substring(0, callListString.length() - 1);
        }

        callListString += "]}";

        return callListString;
    }

    /**
     * Values are inserted without escaping, so duration, date and number must not contain quotes
     * or backslashes or the JSON breaks.
     */
    private String callJsonString(String duration, String startTime, String dn)
    {
        return "{\"Duration\" : \"" + duration + "\"," +
                "\"DateTime\" : \"" + startTime + "\"," +
                "\"DirectoryNumber\" : \"" + dn + "\"}";
    }

    /**
     * Replaces the database side of the service. Lookups return the test's local list, and writes
     * and removals are recorded for the assertions instead of being stored.
     */
    private class MockCallHistoryServiceImpl extends CallHistoryServiceImpl
    {
        /**
         * Stays null until setLocalRecordsForTest is called.
         */
        private List<CallRecord> mLocalRecords;
        /**
         * Holds one "direction:endMillis:address" string per writeCall, matching convertToString.
         */
        private List<String> mRecordsToWrite = new ArrayList<>();
        private List<CallRecord> mRemovedLocalRecords = new ArrayList<>();

        public MockCallHistoryServiceImpl()
        {
            super(null);
        }

        public void setLocalRecordsForTest(List<CallRecord> localRecords)
        {
            mLocalRecords = localRecords;
        }

        /**
         * Ignores the date and returns the whole test list, so every local record is offered to
         * the handler.
         */
        @Override
        public Collection<CallRecord> findCallsAddedToDbAfter(Date date)
        {
            return mLocalRecords;
        }

        /**
         * peerContactUID is ignored. get(0) requires each written record to have at least one peer
         * record, or it throws.
         */
        @Override
        public void writeCall(CallRecordImpl callRecord, String peerContactUID)
        {
            String record = callRecord.getDirection() + ":" + callRecord.getEndTime().getTime() + ":" +
                    callRecord.getPeerRecords().get(0).getPeerAddress();
            mRecordsToWrite.add(record);
        }

        /**
         * Records the removal instead of performing it, so the test can count how many local
         * records were matched.
         */
        @Override
        public void removeRecord(CallRecordImpl removeLocalRecord)
        {
            mRemovedLocalRecords.add(removeLocalRecord);
        }
    }

    /**
     * Handler subclass that skips its service lookups and fixes its dates, so that onDataReceived
     * can run without a running platform.
     */
    private class MockNetworkCallHistoryDataHandler extends NetworkCallHistoryDataHandler
    {
        public MockNetworkCallHistoryDataHandler(CallHistoryServiceImpl callHistoryService)
        {
            // Passes the identity phone-number utility and a dummy configuration; the other three
            // arguments are null.
            super(callHistoryService, null, new MockPhoneNumberUtil(), new DummyConfigurationService(), null, null);
        }

        /**
         * Left empty so no services are fetched during the test.
         */
        @Override
        protected void getDeferredServices()
        {

        }

        /**
         * Sets both dates to 31 Dec 16 10:00:00, a day before every call in the tests, and clears
         * mFirstRunTime. The parse uses a fixed literal that matches the pattern, so the empty
         * catch is not reached.
         */
        @Override
        protected void refreshDates()
        {
            try
            {
                mLastRefreshDate = mDateFormat.parse("31 Dec 16 10:00:00");
                mLastCommPortalRecordDate = mDateFormat.parse("31 Dec 16 10:00:00");
            }
            catch (ParseException e)
            {
            }

            mFirstRunTime = false;
        }

        /**
         * No directory lookup is available in the tests.
         */
        @Override
        protected ExtendedContactSourceService getLdapContactServiceService()
        {
            return null;
        }

        /**
         * Returns the mock peer type so that server records also skip default peer state setup.
         */
        @Override
        protected MockCallPeerRecordImpl createCallPeerRecordImpl(String peerAddress, Date startTime, Date endTime)
        {
            return new MockCallPeerRecordImpl(peerAddress, startTime, endTime);
        }

        /**
         * No resources are available in the tests.
         */
        @Override
        protected ResourceManagementService getResourceManagementService()
        {
            return null;
        }
    }

    /**
     * Peer record whose setDefaultCallPeerState is a no-op, used for both local and server
     * records.
     */
    private class MockCallPeerRecordImpl extends CallPeerRecordImpl
    {
        public MockCallPeerRecordImpl(String peerAddress, Date startTime, Date endTime)
        {
            super(peerAddress, startTime, endTime);
        }

        @Override
        protected void setDefaultCallPeerState()
        {
            //Do nothing
        }
    }

    /**
     * Returns every number unchanged, so numbers such as "123" reach the handler and the written
     * records exactly as given in the JSON.
     */
    private class MockPhoneNumberUtil extends PhoneNumberUtilsSkeleton {

        @Override
        public String formatNumberToE164(String phoneNumberString) {
            return phoneNumberString;
        }

        @Override
        public String maybeFixBrokenInternationalisedNumber(String numberToCheck) {
            return numberToCheck;
        }

        @Override
        public String stripELC(String phoneNumberString) {
            return phoneNumberString;
        }
    }

}
