package net.java.dalvinix.communicator.plugin.conference.zoom;

import static net.java.dalvinix.communicator.plugin.conference.zoom.MeetingJobsFixture.waitFor;
import static org.junit.Assert.*;

import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;

import org.junit.After;
import org.junit.Test;

/**
 * Without meetings in the class of service the meeting feature is off (joining
 * stays on with the branding), the front end is told to read the settings
 * again, and the program does not sign in to the meeting client.
 */
public class TestMeetingFeatureOff
{
    private final MeetingJobsFixture mFixture = new MeetingJobsFixture();

    @After
    public void tearDown() throws Exception
    {
        mFixture.stop();
    }

    @Test
    public void testFeatureOffWithoutMeetingsInClassOfService() throws Exception
    {
        ConferenceService service = mFixture.start(false);

        waitFor(() -> mFixture.mNotified.contains(WISPANamespace.SETTINGS)
                      && !service.isFullServiceEnabled());
        assertTrue(service.isJoinEnabled());
        Thread.sleep(1000);
        assertNull(mFixture.mMeetingClient.getSignedIn());
    }
}
