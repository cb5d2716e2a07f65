/*
 * Checks how ConferenceInvitationEmail builds the invitation subject, the customizable message and
 * the full body. Mocked services go into a ServiceMap, and the Prepare helpers turn it into static
 * mocks of ConferenceActivator and UtilActivator. ConfigurationUtils and GraphAPIUtils are also
 * statically mocked, so meeting details come from a chain of Mockito mocks. Each test decides
 * whether the user-scoped config holds a custom value, where null means falling back to the
 * localized resource string, and then compares the returned text. The email object is created only
 * after every static mock is open, so anything its constructor reaches through those classes sees
 * the mocks.
 */
package net.java.dalvinix.communicator.plugin.conference.impls;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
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
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestConferenceInvitationEmail {
    /**
     * Holds the mocked services that the Prepare helpers expose through the activators' static
     * getters.
     */
    private final ServiceMap serviceMap = new ServiceMap();
    ConferenceInvitationEmail conferenceInvitationEmail;
    @Mock
    ResourceManagementService mResourceManagementService;
    @Mock
    ConfigurationService mConfigurationService;
    @Mock
    GlobalDisplayDetailsService mGlobalDisplayDetailsService;
    @Mock
    ScopedConfigurationService mGlobalConfig;
    @Mock
    ScopedConfigurationService mUserConfig;
    /**
     * The meeting mocks form a chain: getCurrentMeetingDetails returns this, and its getters
     * return the settings and audio mocks below.
     */
    @Mock
    GraphAPIUtils.MeetingDetails mMeetingDetails;
    @Mock
    GraphAPIUtils.JoinMeetingIdSettings mJoinMeetingIdSettings;
    @Mock
    GraphAPIUtils.AudioConferencing mAudioConferencing;
    private MockedStatic<ConferenceActivator> conferenceActivatorMockedStatic;
    private MockedStatic<UtilActivator> utilActivatorMockedStatic;
    private MockedStatic<ConfigurationUtils> configurationUtilsMockedStatic;
    private MockedStatic<GraphAPIUtils> graphAPIUtilsMockedStatic;
    /**
     * Each config key is paired with a resource key; the tests stub the config key first and the
     * resource key only for the fallback case.
     */
    private static final String CONFIG_EMAIL_SUBJECT = "net.java.dalvinix.communicator.plugin.conference.impls.EMAIL_INVITE_SUBJECT";
    private static final String RESOURCES_EMAIL_SUBJECT = "service.gui.conf.GENERIC_CONFERENCE_INVITE_HEADING";
    private static final String CONFIG_EMAIL_MESSAGE = "net.java.dalvinix.communicator.plugin.conference.impls.EMAIL_INVITE_MESSAGE";
    private static final String RESOURCES_EMAIL_MESSAGE = "service.gui.conf.GENERIC_INVITE_EMAIL_BODY_MESSAGE";
    @Before
    public void setup(){
        serviceMap.put(mConfigurationService);
        serviceMap.put(mResourceManagementService);
        serviceMap.put(mGlobalDisplayDetailsService);
        conferenceActivatorMockedStatic = PrepareConferenceActivator.prepareMocks(serviceMap);
        utilActivatorMockedStatic = PrepareUtilActivator.prepareMocks(serviceMap);
        // Only the user scope is stubbed with values in these tests; the global scope mock returns
        // null from any unstubbed getter.
        when(mConfigurationService.global()).thenReturn(mGlobalConfig);
        when(mConfigurationService.user()).thenReturn(mUserConfig);
        // No stubs are set on ConfigurationUtils, so every static call on it returns Mockito's
        // default during these tests.
        configurationUtilsMockedStatic = Mockito.mockStatic(ConfigurationUtils.class);
        graphAPIUtilsMockedStatic = Mockito.mockStatic(GraphAPIUtils.class);
        conferenceInvitationEmail = new ConferenceInvitationEmail();
    }
    @After
    public void after(){
        // Every static mock must be closed here, or the next test's mockStatic call on the same
        // class would fail on this thread.
        conferenceActivatorMockedStatic.close();
        configurationUtilsMockedStatic.close();
        utilActivatorMockedStatic.close();
        graphAPIUtilsMockedStatic.close();
    }

    @Test
    public void getInviteEmailSubject() {
        final String subject="mockSubject";
        // A null custom subject forces the fallback; the (Locale) null cast selects the
        // two-argument getI18NString overload that the stub must match.
        when(mUserConfig.getString(CONFIG_EMAIL_SUBJECT)).thenReturn(null);
        when(mResourceManagementService.getI18NString(RESOURCES_EMAIL_SUBJECT,(Locale) null)).thenReturn(subject);
        Assert.assertEquals(subject,conferenceInvitationEmail.getInviteEmailSubject());
    }

    @Test
    public void getInviteEmailWithCustomSubject() {
        final String subject="mockCustomSubject";
        // Only the config stub is set, because the runner reports stubs a test never uses and the
        // resource lookup should not be reached.
        when(mUserConfig.getString(CONFIG_EMAIL_SUBJECT)).thenReturn(subject);
        Assert.assertEquals(subject,conferenceInvitationEmail.getInviteEmailSubject());
    }

    @Test
    public void getInviteEmailCustomizableMessage() {
        final String message="mockMessage";
        when(mUserConfig.getString(CONFIG_EMAIL_MESSAGE)).thenReturn(null);
        // eq plus two any() matchers match the three-argument getI18NString for this key, whatever
        // the other arguments are.
        when(mResourceManagementService.getI18NString(eq(RESOURCES_EMAIL_MESSAGE),any(),any())).thenReturn(message);
        Assert.assertEquals(message,conferenceInvitationEmail.getInviteEmailCustomizableMessage());
    }

    @Test
    public void getInviteEmailBodyWithPasscodeAndTwoDialInNumber() {
        final String mockDial="mockDial";
        final String mockURL="mockURL";
        final String mockCode="mockCode";
        final String mockMessage="mockMessage";
        when(mUserConfig.getString(CONFIG_EMAIL_MESSAGE)).thenReturn(mockMessage);
        // Static methods are stubbed through the MockedStatic handle; the instance mocks below use
        // plain when.
        graphAPIUtilsMockedStatic.when(GraphAPIUtils::getCurrentMeetingDetails).thenReturn(mMeetingDetails);
        when(mMeetingDetails.getAudioConferencing()).thenReturn(mAudioConferencing);
        when(mMeetingDetails.getJoinMeetingIdSettings()).thenReturn(mJoinMeetingIdSettings);
        when(mJoinMeetingIdSettings.getJoinMeetingId()).thenReturn("mockId");
        when(mJoinMeetingIdSettings.getPasscode()).thenReturn(mockCode);
        // Two dial-in numbers plus a passcode select the plural DIAL_NUMBERS key and the
        // MEETING_ID_PASSWORD key stubbed below.
        when(mAudioConferencing.getTollFreeNumber()).thenReturn("1");
        when(mAudioConferencing.getTollNumber()).thenReturn("2");
        when(mMeetingDetails.getJoinUrl()).thenReturn(mockURL);
        when(mResourceManagementService.getI18NString(eq("service.gui.conf.INVITE_EMAIL_BODY_MEETING_ID_PASSWORD"),any(),any())).thenReturn(mockCode);
        when(mResourceManagementService.getI18NString(eq("service.gui.conf.INVITE_EMAIL_BODY_LINK"),any(),any())).thenReturn(mockURL);
        when(mResourceManagementService.getI18NString(eq("service.gui.conf.INVITE_EMAIL_BODY_DIAL_NUMBERS"),any(),any())).thenReturn(mockDial);

        // Expected body traced: "mockMessage" + "mockURL" + "\n" + "mockDial" + "mockCode", so the
        // link follows the message directly and only the dial section starts a new line.
        Assert.assertEquals(String.format("%s%s\n%s%s",mockMessage,mockURL,mockDial,mockCode),conferenceInvitationEmail.getInviteEmailBody());
    }

    @Test
    public void getInviteEmailBodyWithoutPasscodeAndOneDialInNumber() {
        final String mockDial="mockDial";
        final String mockURL="mockURL";
        final String mockId="mockId";
        final String mockMessage="mockMessage";
        when(mUserConfig.getString(CONFIG_EMAIL_MESSAGE)).thenReturn(mockMessage);
        graphAPIUtilsMockedStatic.when(GraphAPIUtils::getCurrentMeetingDetails).thenReturn(mMeetingDetails);
        when(mMeetingDetails.getAudioConferencing()).thenReturn(mAudioConferencing);
        when(mMeetingDetails.getJoinMeetingIdSettings()).thenReturn(mJoinMeetingIdSettings);
        when(mJoinMeetingIdSettings.getJoinMeetingId()).thenReturn(mockId);
        // getTollNumber and getPasscode are left unstubbed and return null, which is expected to
        // select the singular DIAL_NUMBER key and the plain MEETING_ID key.
        when(mAudioConferencing.getTollFreeNumber()).thenReturn("1");
        when(mMeetingDetails.getJoinUrl()).thenReturn(mockURL);
        when(mResourceManagementService.getI18NString(eq("service.gui.conf.INVITE_EMAIL_BODY_MEETING_ID"),any(),any())).thenReturn(mockId);
        when(mResourceManagementService.getI18NString(eq("service.gui.conf.INVITE_EMAIL_BODY_LINK"),any(),any())).thenReturn(mockURL);
        when(mResourceManagementService.getI18NString(eq("service.gui.conf.INVITE_EMAIL_BODY_DIAL_NUMBER"),any(),any())).thenReturn(mockDial);


        // Same layout as the passcode case: "mockMessagemockURL\nmockDialmockId".
        Assert.assertEquals(String.format("%s%s\n%s%s",mockMessage,mockURL,mockDial,mockId),conferenceInvitationEmail.getInviteEmailBody());
    }


}
