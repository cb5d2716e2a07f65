package net.java.dalvinix.communicator.util;

import mockit.Mocked;
import mockit.Verifications;

import org.junit.Test;

/** Test of StateChangeApiAckTrackerManager class
 *
 */
public class TestStateChangeApiAckTrackerManager
{
    // StateChangeApiAckTrackerManager instance to be tested
    StateChangeApiAckTrackerManager<RequestType> ackTrackerManager;

    @Test
    public void testResettingAckTrackers(@Mocked StateChangeApiAckTracker ackTracker)
    {
        // We haven't added any api trackers yet to the manager
        ackTrackerManager = new StateChangeApiAckTrackerManager<>(RequestType.class);

        // one tracker per request type
        new Verifications()
        {
            {
                new StateChangeApiAckTracker();
                // The constructor creates one tracker per enum constant, here 3.
                times = RequestType.values().length;

                // stop is not called
                ackTracker.stop();
                times = 0;
            }
        };

        ackTrackerManager.resetAckTrackers();

        // The existing ack trackers have been stopped once and replaced
        new Verifications()
        {
            {
                new StateChangeApiAckTracker();
                // Verification counts are cumulative from the start of the test: 3 at construction
                // plus 3 on reset gives 6.
                times = RequestType.values().length * 2;

                // stop is called once per existing tracker
                ackTracker.stop();
                // Each of the 3 original trackers is stopped once; the replacements are not
                // stopped.
                times = RequestType.values().length;
            }
        };
    }

    // Dummy helper classes
    // For testing purpose
    private enum RequestType
    {
        /**
         * The expected counts scale with values().length, so adding a constant needs no change to
         * them.
         */
        REQUEST_ONE,
        REQUEST_TWO,
        REQUEST_THREE
    }
}
