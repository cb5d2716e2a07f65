/*
 * Tests that ConferenceInvitationEmail builds an invite subject, a customizable message and a full
 * body from user configuration, localized resource strings and the current meeting's details.
 * setup registers mocked services in a ServiceMap and passes it to the activator static-mock
 * helpers. It wires the global and user scoped configuration, statically mocks ConfigurationUtils
 * and GraphAPIUtils, then constructs the object under test; after closes all four static mocks.
 * Each test stubs the user-config key and then either the resource fallback or the meeting
 * details, and compares the returned string.
 */
package net.java.dalvinix.communicator.plugin.conference.impls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.util.Locale;

import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;
import net.java.dalvinix.communicator.plugin.conference.GraphAPIUtils;
import net.java.dalvinix.communicator.plugin.conference.PrepareConferenceActivator;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.PrepareUtilActivator;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestConferenceInvitationEmail
{
    /**
     * Holds the mocked services that the Prepare helpers serve through the activators' static
     * lookups.
     */
    private final ServiceMap serviceMap = new ServiceMap();

    ConferenceInvitationEmail conferenceInvitationEmail;

    @Mock ResourceManagementService mResourceManagementService;

    @Mock ConfigurationService mConfigurationService;

    @Mock GlobalDisplayDetailsService mGlobalDisplayDetailsService;

    @Mock ScopedConfigurationService mGlobalConfig;

    @Mock ScopedConfigurationService mUserConfig;

    @Mock GraphAPIUtils.MeetingDetails mMeetingDetails;

    @Mock GraphAPIUtils.JoinMeetingIdSettings mJoinMeetingIdSettings;

    @Mock GraphAPIUtils.AudioConferencing mAudioConferencing;

    /**
     * Static mocks stay active on the current thread until closed, so each is kept in a field for
     * after() to close; leaving one open would make the next setup's mockStatic of the same class
     * fail.
     */
    private MockedStatic<ConferenceActivator> conferenceActivatorMockedStatic;
    private MockedStatic<UtilActivator> utilActivatorMockedStatic;
    private MockedStatic<ConfigurationUtils> configurationUtilsMockedStatic;
    private MockedStatic<GraphAPIUtils> graphAPIUtilsMockedStatic;

    /**
     * The tests expect a non-null user-config value under this key to be used in place of the
     * resource string below.
     */
    private static final String CONFIG_EMAIL_SUBJECT =
            "net.java.dalvinix.communicator.plugin.conference.impls"
                    + ".EMAIL_INVITE_SUBJECT";
    private static final String RESOURCES_EMAIL_SUBJECT =
            "service.gui.conf.GENERIC_CONFERENCE_INVITE_HEADING";
    private static final String CONFIG_EMAIL_MESSAGE =
            "net.java.dalvinix.communicator.plugin.conference.impls"
                    + ".EMAIL_INVITE_MESSAGE";
    private static final String RESOURCES_EMAIL_MESSAGE =
            "service.gui.conf.GENERIC_INVITE_EMAIL_BODY_MESSAGE";

    @BeforeEach
    public void setup()
    {
        serviceMap.put(mConfigurationService);
        serviceMap.put(mResourceManagementService);
        serviceMap.put(mGlobalDisplayDetailsService);

        conferenceActivatorMockedStatic =
                PrepareConferenceActivator.prepareMocks(serviceMap);
        utilActivatorMockedStatic =
                PrepareUtilActivator.prepareMocks(serviceMap);

        // Lenient because a test may never reach global() or user(), and strict stubs would
        // otherwise fail it.
        lenient().when(mConfigurationService.global()).thenReturn(mGlobalConfig);
        lenient().when(mConfigurationService.user()).thenReturn(mUserConfig);

        // With no stubs, every static method of ConfigurationUtils returns Mockito's defaults
        // (null, false, 0) for the test's duration.
        configurationUtilsMockedStatic = mockStatic(ConfigurationUtils.class);
        graphAPIUtilsMockedStatic = mockStatic(GraphAPIUtils.class);

        // Built only after the static mocks are open, so any activator or utility lookups made
        // while constructing reach the mocks.
        conferenceInvitationEmail = new ConferenceInvitationEmail();
    }

    @AfterEach
    public void after()
    {
        // Each static mock is closed so the real static methods return before the next test's
        // setup opens new ones.
        conferenceActivatorMockedStatic.close();
        configurationUtilsMockedStatic.close();
        utilActivatorMockedStatic.close();
        graphAPIUtilsMockedStatic.close();
    }

    @Test
    public void getInviteEmailSubject()
    {
        String subject = "mockSubject";
        // A null user value forces the fallback; the (Locale) null cast picks the two-argument
        // getI18NString overload, which is the one the test expects to be called.
        when(mUserConfig.getString(CONFIG_EMAIL_SUBJECT)).thenReturn(null);
        when(mResourceManagementService.getI18NString(
                RESOURCES_EMAIL_SUBJECT, (Locale) null)).thenReturn(subject);
        assertEquals(subject, conferenceInvitationEmail.getInviteEmailSubject());
    }

    @Test
    public void getInviteEmailWithCustomSubject()
    {
        String subject = "mockCustomSubject";
        // No resource stub is set, so the assertion shows the configured subject is returned as it
        // stands.
        when(mUserConfig.getString(CONFIG_EMAIL_SUBJECT)).thenReturn(subject);
        assertEquals(subject, conferenceInvitationEmail.getInviteEmailSubject());
    }

    @Test
    public void getInviteEmailCustomizableMessage()
    {
        String message = "mockMessage";
        when(mUserConfig.getString(CONFIG_EMAIL_MESSAGE)).thenReturn(null);
        // Both trailing arguments are matched with any(), so the test fixes neither the parameters
        // nor the locale used for the message lookup.
        when(mResourceManagementService.getI18NString(
                    eq(RESOURCES_EMAIL_MESSAGE), any(), any()))
                .thenReturn(message);
        assertEquals(
                message, conferenceInvitationEmail.getInviteEmailCustomizableMessage());
    }

    @Test
    public void getInviteEmailBodyWithPasscodeAndTwoDialInNumber()
    {
        String mockDial = "mockDial";
        String mockURL = "mockURL";
        String mockCode = "mockCode";
        String mockMessage = "mockMessage";

        when(mUserConfig.getString(CONFIG_EMAIL_MESSAGE)).thenReturn(mockMessage);
        // The static mock answers getCurrentMeetingDetails with the mocked details, so no real
        // meeting lookup runs.
        graphAPIUtilsMockedStatic.when(GraphAPIUtils::getCurrentMeetingDetails)
                .thenReturn(mMeetingDetails);

        when(mMeetingDetails.getAudioConferencing()).thenReturn(mAudioConferencing);
        when(mMeetingDetails.getJoinMeetingIdSettings()).thenReturn(mJoinMeetingIdSettings);
        when(mJoinMeetingIdSettings.getJoinMeetingId()).thenReturn("mockId");
        when(mJoinMeetingIdSettings.getPasscode()).thenReturn(mockCode);
        // Both toll-free and toll numbers are set and a passcode exists, so the test expects the
        // plural dial-numbers key and the meeting-id-with-password key.
        when(mAudioConferencing.getTollFreeNumber()).thenReturn("1");
        when(mAudioConferencing.getTollNumber()).thenReturn("2");

        when(mMeetingDetails.getJoinUrl()).thenReturn(mockURL);

        // Each section key returns a distinct string so the expected result shows which keys were
        // used and in what order.
        when(mResourceManagementService.getI18NString(
                eq("service.gui.conf.INVITE_EMAIL_BODY_MEETING_ID_PASSWORD"), any(), any()))
        .thenReturn(mockCode);
        when(mResourceManagementService.getI18NString(
                eq("service.gui.conf.INVITE_EMAIL_BODY_LINK"), any(), any()))
        .thenReturn(mockURL);
        when(mResourceManagementService.getI18NString(
                eq("service.gui.conf.INVITE_EMAIL_BODY_DIAL_NUMBERS"), any(), any()))
        .thenReturn(mockDial);

        // Expected body is message, link text, a newline, dial text, then id/passcode text:
        // "mockMessagemockURL\nmockDialmockCode".
        assertEquals(String.format("%s%s\n%s%s",
                mockMessage, mockURL, mockDial, mockCode),
                conferenceInvitationEmail.getInviteEmailBody());
    }


    @Test
    public void getInviteEmailBodyWithoutPasscodeAndOneDialInNumber()
    {
        String mockDial = "mockDial";
        String mockURL = "mockURL";
        String mockId = "mockId";
        String mockMessage = "mockMessage";

        when(mUserConfig.getString(CONFIG_EMAIL_MESSAGE)).thenReturn(mockMessage);
        graphAPIUtilsMockedStatic.when(GraphAPIUtils::getCurrentMeetingDetails)
                .thenReturn(mMeetingDetails);

        when(mMeetingDetails.getAudioConferencing()).thenReturn(mAudioConferencing);
        when(mMeetingDetails.getJoinMeetingIdSettings()).thenReturn(mJoinMeetingIdSettings);
        when(mJoinMeetingIdSettings.getJoinMeetingId()).thenReturn(mockId);
        // Only the toll-free number is stubbed; the toll number and passcode return null, so the
        // test expects the singular dial-number key and the plain meeting-id key.
        when(mAudioConferencing.getTollFreeNumber()).thenReturn("1");

        when(mMeetingDetails.getJoinUrl()).thenReturn(mockURL);

        when(mResourceManagementService.getI18NString(
                eq("service.gui.conf.INVITE_EMAIL_BODY_MEETING_ID"), any(), any()))
        .thenReturn(mockId);
        when(mResourceManagementService.getI18NString(
                eq("service.gui.conf.INVITE_EMAIL_BODY_LINK"), any(), any()))
        .thenReturn(mockURL);
        when(mResourceManagementService.getI18NString(
                eq("service.gui.conf.INVITE_EMAIL_BODY_DIAL_NUMBER"), any(), any()))
        .thenReturn(mockDial);

        // With these stubs the expected body is "mockMessagemockURL\nmockDialmockId".
        assertEquals(String.format("%s%s\n%s%s",
                        mockMessage, mockURL, mockDial, mockId),
                conferenceInvitationEmail.getInviteEmailBody());
    }
}
