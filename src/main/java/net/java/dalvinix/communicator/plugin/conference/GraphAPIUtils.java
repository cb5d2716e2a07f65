/*
 * Calls Microsoft Graph with bearer tokens to read the signed-in user's Teams licence status and
 * to create and delete online meetings, turning JSON replies into the private mirror classes below
 * with Gson. Every request address comes from graphUrl, so changing the configured base redirects
 * all three calls. createMeetingID keeps the last parsed meeting in a static field, which
 * getCurrentMeetingDetails returns to any caller until a later non-empty reply replaces it.
 */
package net.java.dalvinix.communicator.plugin.conference;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.service.httputil.HttpUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.apache.http.auth.AuthenticationException;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.StringUtils;

public class GraphAPIUtils
{
    /**
     * The Microsoft Graph address; the global config value of this name (or
     * the system property) points it elsewhere.
     */
    private static final String GRAPH_API_URL_PROPERTY =
        "net.java.dalvinix.communicator.plugin.conference.GRAPH_API_URL";
    /**
     * Used only when the base address is not set in global config, or in the system property when
     * no config service exists.
     */
    private static final String DEFAULT_GRAPH_API_URL = "https://graph.microsoft.com/v1.0";
    private static final String licencePath = "/me/licenseDetails";
    private static final String createMeetingPath = "/me/onlineMeetings";
    private static final String deleteMeetingPath = "/me/onlineMeetings/";
    private static final String teamsServicePlan = "TEAMS1";
    /**
     * Stays null until createMeetingID gets a non-empty reply, and is left unchanged when a later
     * reply is empty.
     */
    private static MeetingDetails currentMeetingDetails;
    private static final Logger sLog = Logger.getLogger(ConferenceServiceImpl.class);

    /**
     * The first TEAMS1 plan found decides the result: "Success" gives PROVISIONED and any other
     * status gives NON_PROVISIONED. An empty reply, no TEAMS1 plan, or an IO or JSON parse failure
     * gives NON_EXISTING.
     */
    public static GraphAPILicenceStatus fetchLicenceStatus()
    {
        try
        {
            // The token is read from PreLoginUtils at call time, so it is whatever was stored by
            // the last sign-in.
            String response = HttpUtils.executeGetWithAuthorization(graphUrl(licencePath),
                    PreLoginUtils.currentGraphAPIToken);

            if (!StringUtils.isNullOrEmpty(response))
            {
                Gson gson = new Gson();
                TeamsLicencesDetails teamsLicences = gson.fromJson(response, TeamsLicencesDetails.class);

                // getLicences returns an empty list when the reply has no "value" key, so such a
                // reply skips the loop and ends as NON_EXISTING.
                for (Licence licence : teamsLicences.getLicences())
                {
                    // Each Licence may have multiple ServicePlan, such as TEAMS ENTERPRISE PLAN1 VOICE
                    // Only the one with servicePlanName as "TEAMS1" works with Conferencing API
                    for (ServicePlan servicePlan : licence.getServicePlans())
                    {
                        if (servicePlan.getServicePlanName().equals(teamsServicePlan))
                        {
                            // The match is case sensitive, so a status of "success" counts as
                            // NON_PROVISIONED.
                            return servicePlan.getProvisioningStatus().equals("Success") ?
                                GraphAPILicenceStatus.PROVISIONED :
                                GraphAPILicenceStatus.NON_PROVISIONED;
                        }
                    }
                }
            }
        }
        catch (IOException | JsonSyntaxException e)
        {
            sLog.error("Failed retrieving GraphAPI licence details", e);
        }

        return GraphAPILicenceStatus.NON_EXISTING;
    }

    /**
     * The request body is meetingDetails as JSON. Auth, IO and parse errors reach the caller,
     * unlike in the other two calls. The stored field is returned, so an empty reply yields the
     * previous meeting, or null if none was stored.
     */
    public static MeetingDetails createMeetingID(String accessToken, MeetingDetails meetingDetails)
            throws AuthenticationException, IOException, JsonSyntaxException
    {
        Gson gson = new Gson();
        String meetingDetailsJson = gson.toJson(meetingDetails);

        String response = HttpUtils.executePostWithAuthorization(graphUrl(createMeetingPath),
                accessToken, meetingDetailsJson);

        if (!StringUtils.isNullOrEmpty(response))
        {
            currentMeetingDetails = gson.fromJson(response, MeetingDetails.class);
        }

        return currentMeetingDetails;
    }

    public static void deleteMeeting(String id, String accessToken)
    {
        try
        {
            // deleteMeetingPath ends in a slash, so id "abc" gives .../me/onlineMeetings/abc.
            // Failures are only logged, and the caller gets no signal.
            HttpUtils.executeDeleteWithAuthorization(graphUrl(deleteMeetingPath) + id, accessToken);
        }
        catch (IOException e)
        {
            sLog.error("Failed deleting Teams meeting", e);
        }
    }

    /**
     * @param path a path of the Graph API, e.g. "/me/licenseDetails"
     * @return its address
     */
    private static String graphUrl(String path)
    {
        ConfigurationService config = ConferenceActivator.getConfigService();
        // The system property is read only when the config service is null; otherwise only global
        // config counts.
        String base = (config == null) ? System.getProperty(GRAPH_API_URL_PROPERTY)
                                       : config.global().getString(GRAPH_API_URL_PROPERTY);
        return (base == null ? DEFAULT_GRAPH_API_URL : base) + path;
    }

    public static MeetingDetails getCurrentMeetingDetails()
    {
        return currentMeetingDetails;
    }

    // We need only "TEAMS1" details, so the rest of the other properties are ignored
    private class TeamsLicencesDetails
    {
        /**
         * Named to match the JSON array key "value", since Gson fills fields by name.
         */
        private ArrayList<Licence> value;

        public ArrayList<Licence> getLicences()
        {
            // Gson leaves this field null when the key is missing, so the licence loop in
            // fetchLicenceStatus still runs, with nothing to iterate.
            return value != null ? value : new ArrayList<>();
        }
    }

    private class Licence
    {
        private ArrayList<ServicePlan> servicePlans;

        public ArrayList<ServicePlan> getServicePlans()
        {
            // The same null-to-empty fallback as getLicences, applied to one licence's plans.
            return servicePlans != null ? servicePlans : new ArrayList<ServicePlan>();
        }
    }

    private class ServicePlan
    {
        /**
         * These field names must equal the reply's JSON keys for Gson to fill them.
         */
        private String servicePlanName;
        private String provisioningStatus;

        public String getServicePlanName()
        {
            return servicePlanName;
        }

        public String getProvisioningStatus()
        {
            return provisioningStatus;
        }
    }

    /**
     * Serves both as the request body and as the parsed reply. Gson leaves out null fields when
     * serialising, so only the set fields are sent.
     */
    public class MeetingDetails
    {
        private AudioConferencing audioConferencing;
        private String startDateTime;
        private String endDateTime;
        private String id;
        private String joinUrl;
        private JoinMeetingIdSettings joinMeetingIdSettings;

        public AudioConferencing getAudioConferencing()
        {
            return audioConferencing;
        }

        public String getStartDateTime()
        {
            return startDateTime;
        }

        public String getEndDateTime()
        {
            return endDateTime;
        }

        public String getId()
        {
            return id;
        }

        public String getJoinUrl()
        {
            return joinUrl;
        }

        public JoinMeetingIdSettings getJoinMeetingIdSettings()
        {
            return joinMeetingIdSettings;
        }

        public void setJoinMeetingIdSettings(JoinMeetingIdSettings joinMeetingIdSettings)
        {
            this.joinMeetingIdSettings = joinMeetingIdSettings;
        }
    }

    public class AudioConferencing
    {
        private String tollNumber;
        private String tollFreeNumber;

        public String getTollNumber()
        {
            return tollNumber;
        }

        public String getTollFreeNumber()
        {
            return tollFreeNumber;
        }
    }

    public class JoinMeetingIdSettings
    {
        /**
         * A primitive, so it is always serialised, as false unless set.
         */
        private boolean isPasscodeRequired;
        private String joinMeetingId;
        private String passcode;

        public void setIsPasscodeRequired(boolean isPasscodeRequired)
        {
            this.isPasscodeRequired = isPasscodeRequired;
        }

        public String getJoinMeetingId()
        {
            return joinMeetingId;
        }

        public String getPasscode()
        {
            return passcode;
        }
    }
}
