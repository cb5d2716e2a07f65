/*
 * Checks how GraphAPIUtils turns canned Graph JSON into licence statuses and meeting details, with
 * HttpUtils statically mocked so no network request is made. Each test stubs the authorized GET or
 * POST to return a filled-in JSON template. It then asserts either the status enum from
 * fetchLicenceStatus or the details that getCurrentMeetingDetails exposes after createMeetingID.
 * The HttpUtils static mock is opened before each test and closed after it, because Mockito
 * refuses a second static mock of the same class on a thread while one is still open.
 */
package net.java.dalvinix.communicator.plugin.conference;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import java.io.IOException;

import net.java.dalvinix.communicator.service.httputil.HttpUtils;

import org.apache.http.auth.AuthenticationException;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestGraphAPIUtils {
    /**
     * While this scope is open, HttpUtils static calls on this thread return the stubbed values,
     * or Mockito defaults (null for a String) when unstubbed.
     */
    MockedStatic<HttpUtils> httpUtilsMockedStatic;
    /**
     * The single %s fills provisioningStatus; the plan name is kept literal so a test can rename
     * it with replaceFirst.
     */
    private String licence_json="{\"value\":[{\"servicePlans\":[{\"servicePlanId\":\"mock_id\",\"servicePlanName\":\"TEAMS1\",\"provisioningStatus\":\"%s\",\"appliesTo\":\"User\"}]}]}";

    /**
     * Eight %s slots, in order: id, start, end, joinUrl, tollNumber, tollFreeNumber,
     * joinMeetingId, passcode. The two toll slots are unquoted, so "1111" goes in as a JSON
     * number, yet the getters are expected to return the string "1111".
     */
    private String meeting_json="{\"id\":\"%s\",\"startDateTime\":\"%s\",\"endDateTime\":\"%s\",\"joinUrl\":\"%s\",\"audioConferencing\":{\"tollNumber\": %s,\"tollFreeNumber\":%s},\"joinMeetingIdSettings\":{\"isPasscodeRequired\":true,\"joinMeetingId\":\"%s\",\"passcode\":\"%s\"}}";

    @Before
    public void setup(){
        httpUtilsMockedStatic = Mockito.mockStatic(HttpUtils.class);

    }
    @After
    public void after(){
        httpUtilsMockedStatic.close();
    }

    @Test
    public void testFetchSuccessLicenceStatus() throws IOException {
        // Matches any URL and any second argument, so the test does not depend on the exact
        // endpoint or auth object.
        when(HttpUtils.executeGetWithAuthorization(Mockito.anyString(),any())).thenReturn(String.format(licence_json,"Success"));
        Assert.assertEquals(GraphAPILicenceStatus.PROVISIONED,GraphAPIUtils.fetchLicenceStatus());
    }

    @Test
    public void testFetchNonProvisionedLicenceStatus() throws IOException {
        // A provisioningStatus other than "Success" on the matching plan is expected to yield
        // NON_PROVISIONED.
        when(HttpUtils.executeGetWithAuthorization(Mockito.anyString(),any())).thenReturn(String.format(licence_json,"Non_provisioned"));
        Assert.assertEquals(GraphAPILicenceStatus.NON_PROVISIONED,GraphAPIUtils.fetchLicenceStatus());
    }

    @Test
    public void testFetchNonExistingLicenceStatus() throws IOException {
        // The template is used unformatted, so "%s" stays as the status text; with no TEAMS1 plan
        // present, the status is expected to be NON_EXISTING whatever that field holds.
        when(HttpUtils.executeGetWithAuthorization(Mockito.anyString(),any())).thenReturn(licence_json.replaceFirst("TEAMS1","MOCK_TEAMS"));
        Assert.assertEquals(GraphAPILicenceStatus.NON_EXISTING,GraphAPIUtils.fetchLicenceStatus());
    }

    @Test
    public void testFetchLicenceStatusError() throws IOException {
        // The IOException is expected to be absorbed and reported as NON_EXISTING rather than
        // thrown to the caller.
        when(HttpUtils.executeGetWithAuthorization(Mockito.anyString(),any())).thenThrow(IOException.class);
        Assert.assertEquals(GraphAPILicenceStatus.NON_EXISTING,GraphAPIUtils.fetchLicenceStatus());
    }


    @Test
    public void testCreateMeetingId() throws AuthenticationException, IOException {
        final String id="mockId";
        final String startDate="2023-01-01T00:00:00.000Z";
        final String endDate="2023-01-01T01:00:00.000Z";
        final String joinUrl="joinUrlMock";
        final String tollNumber="1111";
        final String joinMeetingId="1234";
        final String passcode="mockPasscode";
        // anyString() does not match null, so all three POST arguments must be non-null for this
        // stub to answer.
        when(HttpUtils.executePostWithAuthorization(Mockito.anyString(),Mockito.anyString(),Mockito.anyString()))
                .thenReturn(String.format(meeting_json,id,startDate,endDate,joinUrl,tollNumber,tollNumber,joinMeetingId,passcode));
        GraphAPIUtils uilts  = new GraphAPIUtils();
        // These are inner classes, so each instance needs an enclosing GraphAPIUtils, hence the
        // qualified new on the throwaway instance.
        GraphAPIUtils.MeetingDetails meetingDetails=uilts.new MeetingDetails() ;
        GraphAPIUtils.JoinMeetingIdSettings joinMeetingIdSettings=uilts.new JoinMeetingIdSettings();
        joinMeetingIdSettings.setIsPasscodeRequired(true);
        meetingDetails.setJoinMeetingIdSettings(joinMeetingIdSettings);
        // createMeetingID is static and returns nothing checked here; the parsed response is
        // expected to become the current details read on the next line.
        GraphAPIUtils.createMeetingID("tkn",meetingDetails);
        GraphAPIUtils.MeetingDetails details1=GraphAPIUtils.getCurrentMeetingDetails();
        Assert.assertEquals(id,details1.getId());
        Assert.assertEquals(startDate,details1.getStartDateTime());
        Assert.assertEquals(endDate,details1.getEndDateTime());
        Assert.assertEquals(joinUrl,details1.getJoinUrl());
        Assert.assertEquals(tollNumber,details1.getAudioConferencing().getTollFreeNumber());
        Assert.assertEquals(tollNumber,details1.getAudioConferencing().getTollNumber());
        Assert.assertEquals(passcode,details1.getJoinMeetingIdSettings().getPasscode());
        Assert.assertEquals(joinMeetingId,details1.getJoinMeetingIdSettings().getJoinMeetingId());
    }

}
