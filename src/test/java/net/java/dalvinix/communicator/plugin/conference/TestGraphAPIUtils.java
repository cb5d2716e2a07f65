/*
 * Unit tests for GraphAPIUtils that replace the static HTTP helpers in HttpUtils with Mockito
 * static mocks and feed canned JSON replies. They check how a licence lookup maps to
 * GraphAPILicenceStatus, including the error path. They also check that a meeting created through
 * createMeetingID can be read back field by field from getCurrentMeetingDetails.
 */
package net.java.dalvinix.communicator.plugin.conference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.io.IOException;

import net.java.dalvinix.communicator.service.httputil.HttpUtils;

import org.apache.http.auth.AuthenticationException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestGraphAPIUtils {
    MockedStatic<HttpUtils> httpUtilsMockedStatic;
    /**
     * Template for a licence reply with one TEAMS1 service plan whose provisioningStatus is filled
     * in by String.format.
     */
    private String licence_json = "{\"value\":[{\"servicePlans\":[{\"servicePlanId\":\"mock_id\",\"servicePlanName\":\"TEAMS1\"," +
            "\"provisioningStatus\":\"%s\",\"appliesTo\":\"User\"}]}]}";

    /**
     * Placeholders in order: id, start, end, join URL, toll number, toll-free number, meeting id,
     * passcode. Both toll placeholders are unquoted, so "1111" lands in the JSON as a number, yet
     * the test expects it back as a string.
     */
    private String meeting_json = "{\"id\":\"%s\",\"startDateTime\":\"%s\",\"endDateTime\":\"%s\",\"joinUrl\":\"%s\"," +
            "\"audioConferencing\":{\"tollNumber\": %s," +
            "\"tollFreeNumber\":%s}," +
            "\"joinMeetingIdSettings\":" +
            "{\"isPasscodeRequired\":true," +
            "\"joinMeetingId\":\"%s\"," +
            "\"passcode\":\"%s\"}}";

    @BeforeEach
    public void setup() {
        // A static mock is registered per thread and stays active until closed, so each test gets
        // a fresh one.
        httpUtilsMockedStatic = mockStatic(HttpUtils.class);
    }

    @AfterEach
    public void after() {
        // Closing is required; another mockStatic on HttpUtils in the same thread fails while this
        // one is still open.
        httpUtilsMockedStatic.close();
    }

    @Test
    public void testFetchSuccessLicenceStatus() throws IOException {
        when(HttpUtils.executeGetWithAuthorization(anyString(), (String) any())).thenReturn(String.format(licence_json, "Success"));
        assertEquals(GraphAPILicenceStatus.PROVISIONED, GraphAPIUtils.fetchLicenceStatus());
    }

    @Test
    public void testFetchNonProvisionedLicenceStatus() throws IOException {
        when(HttpUtils.executeGetWithAuthorization(anyString(), (String) any())).thenReturn(String.format(licence_json, "Non_provisioned"));
        assertEquals(GraphAPILicenceStatus.NON_PROVISIONED, GraphAPIUtils.fetchLicenceStatus());
    }

    @Test
    public void testFetchNonExistingLicenceStatus() throws IOException {
        // The template is not formatted here, so provisioningStatus keeps the literal %s. Only the
        // renamed plan (MOCK_TEAMS instead of TEAMS1) is meant to drive the NON_EXISTING result.
        when(HttpUtils.executeGetWithAuthorization(anyString(), (String) any())).thenReturn(licence_json.replaceFirst("TEAMS1", "MOCK_TEAMS"));
        assertEquals(GraphAPILicenceStatus.NON_EXISTING, GraphAPIUtils.fetchLicenceStatus());
    }

    @Test
    public void testFetchLicenceStatusError() throws IOException {
        when(HttpUtils.executeGetWithAuthorization(anyString(), (String) any())).thenThrow(IOException.class);
        // The IOException from the HTTP call must not escape fetchLicenceStatus; the expected
        // result is NON_EXISTING instead.
        assertEquals(GraphAPILicenceStatus.NON_EXISTING, GraphAPIUtils.fetchLicenceStatus());
    }

    @Test
    public void testCreateMeetingId() throws AuthenticationException, IOException {
        String id = "mockId";
        String startDate = "2023-01-01T00:00:00.000Z";
        String endDate = "2023-01-01T01:00:00.000Z";
        String joinUrl = "joinUrlMock";
        String tollNumber = "1111";
        String joinMeetingId = "1234";
        String passcode = "mockPasscode";


        when(HttpUtils.executePostWithAuthorization(anyString(), anyString(), anyString())).thenReturn(
                String.format(meeting_json, id, startDate, endDate, joinUrl, tollNumber, tollNumber,
                        joinMeetingId, passcode));
        GraphAPIUtils utils = new GraphAPIUtils();
        // MeetingDetails and JoinMeetingIdSettings are inner classes, so they need the enclosing
        // GraphAPIUtils instance created just above.
        GraphAPIUtils.MeetingDetails meetingDetails = utils.new MeetingDetails();
        GraphAPIUtils.JoinMeetingIdSettings joinMeetingIdSettings = utils.new JoinMeetingIdSettings();
        joinMeetingIdSettings.setIsPasscodeRequired(true);
        meetingDetails.setJoinMeetingIdSettings(joinMeetingIdSettings);
        GraphAPIUtils.createMeetingID("tkn", meetingDetails);
        // The created meeting is read back through a static getter, so createMeetingID must run
        // before this call within the same test.
        GraphAPIUtils.MeetingDetails details = GraphAPIUtils.getCurrentMeetingDetails();

        assertEquals(id, details.getId());
        assertEquals(startDate, details.getStartDateTime());
        assertEquals(endDate, details.getEndDateTime());
        assertEquals(joinUrl, details.getJoinUrl());
        assertEquals(tollNumber, details.getAudioConferencing().getTollFreeNumber());
        assertEquals(tollNumber, details.getAudioConferencing().getTollNumber());
        assertEquals(passcode, details.getJoinMeetingIdSettings().getPasscode());
        assertEquals(joinMeetingId, details.getJoinMeetingIdSettings().getJoinMeetingId());
    }
}
