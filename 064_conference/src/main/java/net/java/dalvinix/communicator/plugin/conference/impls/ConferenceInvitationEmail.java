package net.java.dalvinix.communicator.plugin.conference.impls;

import java.util.ArrayList;
import java.util.Locale;

import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * Class which builds the email text for a conference invitation
 */
public class ConferenceInvitationEmail
{
    /**
     * Both services are fetched once, when this class is initialised, so ConferenceActivator must
     * already supply them before any email is built.
     */
    private static final ResourceManagementService sResources =
        ConferenceActivator.getResources();

    private static final ConfigurationService sConfigService =
            ConferenceActivator.getConfigService();

    // Strings which can be customized via config service
    private static final String CONFIG_EMAIL_SUBJECT =
        "net.java.dalvinix.communicator.plugin.conference.impls.EMAIL_INVITE_SUBJECT";

    private static final String CONFIG_EMAIL_MESSAGE =
             "net.java.dalvinix.communicator.plugin.conference.impls.EMAIL_INVITE_MESSAGE";

    // Default strings = i18n
    private static final String RESOURCES_EMAIL_SUBJECT =
            "service.gui.conf.APP_CONFERENCE_INVITE_HEADING";

    private static final String RESOURCES_EMAIL_MESSAGE =
            "service.gui.conf.INVITE_EMAIL_BODY_MESSAGE";

    private static final String PLACEHOLDER_ID =
        "service.gui.conf.PLACEHOLDER_MEETING_ID";

    private static final String PLACEHOLDER_URL =
        "service.gui.conf.PLACEHOLDER_MEETING_URL";

    private static final String PLACEHOLDER_ROOM_IP =
        "service.gui.conf.PLACEHOLDER_MEETING_ROOM_IP";

    /**
     * User config key whose value is substituted as the only argument of the default email
     * message.
     */
    private static final String GLOBAL_DISPLAY_NAME =
        "net.java.dalvinix.communicator.impl.gui.main.presence.GLOBAL_DISPLAY_NAME";

    private final Conference mConf;
    private final Locale mEmailLocale;

    public ConferenceInvitationEmail(Conference conference)
    {
        mConf = conference;
        // The locale is fixed at construction and passed to the subject, message, link, dial-in
        // and room lookups.
        mEmailLocale = ConfigurationUtils.getEmailInviteLocale();
    }

    Locale getEmailLocale()
    {
        return mEmailLocale;
    }

    /**
     * Function to return the formatted subject of invite email
     * @return String
     */
    public String getInviteEmailSubject()
    {
        // A user config value overrides the i18n default whenever it is non-null, so an empty
        // string set in config gives an empty subject.
        String subject =  sConfigService.user().getString(CONFIG_EMAIL_SUBJECT);

        return subject != null ? subject : getInviteEmailDefaultSubject();
    }

    String getInviteEmailDefaultSubject()
    {
        return sResources.getI18NString(RESOURCES_EMAIL_SUBJECT, mEmailLocale);
    }

    /**
     * Function to return the formatted body of invite email that the
     * user can customize
     * @return String
     */
    String getInviteEmailCustomizableMessage()
    {
        String message =  sConfigService.user().getString(CONFIG_EMAIL_MESSAGE);

        return message != null ? message : getInviteEmailDefaultMessage();
    }

    String getInviteEmailDefaultMessage()
    {
        // If the global display name is not set in user config, the template is given a null
        // argument.
        return sResources.getI18NString(RESOURCES_EMAIL_MESSAGE, new String[]
                                       {
                                           sConfigService.user().getString(
                                               GLOBAL_DISPLAY_NAME)
                                       }, mEmailLocale);
    }

    /**
     * True if either the subject or the message is overridden, even while the other still uses its
     * default.
     */
    Boolean areStringsCustomized()
    {
        String subject =
                sConfigService.user().getString(CONFIG_EMAIL_SUBJECT);

        String message =
                sConfigService.user().getString(CONFIG_EMAIL_MESSAGE);

        return subject != null || message != null;

    }

    /**
     * Function to append the conference details to the mail body
     * @param mailBody the body to append to
     * @return the same body with the conference details appended
     */
    private StringBuilder populateInviteEmailDetails(StringBuilder mailBody)
    {
        String formattedId;
        String confURL;
        // If there is no conference then the invite was manual and the
        // client is likely testing so simply add some placeholder text
        // in the email body
        ArrayList<String> roomConnectorIps = new ArrayList<>();

        // Without a conference the URL is still built from BRAND_VANITY_URL, with placeholder text
        // as the path.
        if (mConf == null)
        {
            formattedId = sResources.getI18NString(PLACEHOLDER_ID);
            confURL = ConferenceServiceZoomImpl.BRAND_VANITY_URL +
                    sResources.getI18NString(PLACEHOLDER_URL);

            roomConnectorIps.add(sResources.getI18NString(PLACEHOLDER_ROOM_IP));
        }
        else
        {
            // Otherwise it is an automated invite as we have conference details
            formattedId = mConf.getFormattedConfId();
            confURL = mConf.getJoinConferenceUrl();
            // The conference's list replaces the empty one, so it must not be null: isEmpty is
            // called on it later.
            roomConnectorIps = mConf.getRoomConnectorIPs();
        }

        //append the link line.
        mailBody.append(sResources.getI18NString(
                "service.gui.conf.INVITE_EMAIL_BODY_LINK",
                new String[]{confURL}, mEmailLocale));

        // Body order is message, then link line, then dial-in paragraph, then room connector
        // paragraph. Either paragraph may be empty.
        mailBody.append(createDialInText(formattedId));

        mailBody.append(createRoomConnectorIpsText(roomConnectorIps,
                formattedId));

        return mailBody;
    }

    /**
     * Uses up to two dial-in entries from global config. If only DIAL_IN_INFO_2 is set, it is used
     * alone with the one-entry template. If neither is set, an empty string is returned.
     */
    private String createDialInText(String formattedId)
    {
        ArrayList<String> dialInInfo = new ArrayList<String>();
        String dialInInfo1 = sConfigService.global().getString(
                "plugin.conference.accessionmeeting.DIAL_IN_INFO_1");
        if (dialInInfo1 != null)
            dialInInfo.add(dialInInfo1);

        String dialInInfo2 = sConfigService.global().getString(
                "plugin.conference.accessionmeeting.DIAL_IN_INFO_2");
        if (dialInInfo2 != null)
            dialInInfo.add(dialInInfo2);

        String paragraph;
        if (dialInInfo.isEmpty())
        {
            // We have no dial-in info
            paragraph = "";
        }
        else if (dialInInfo.size() == 1)
        {
            // We only have one
            paragraph = sResources.getI18NString(
                    "service.gui.conf.INVITE_EMAIL_BODY_DIAL_1",
                    new String[] {
                            dialInInfo.get(0), formattedId}, mEmailLocale);
        }
        else
        {
            // We have two
            paragraph = sResources.getI18NString(
                    "service.gui.conf.INVITE_EMAIL_BODY_DIAL_2",
                    new String[]{dialInInfo.get(0),
                            dialInInfo.get(1), formattedId}, mEmailLocale);
        }

        return paragraph;
    }

    /**
     * Only the first two IPs are used. For example, three IPs give the two-entry template with the
     * first two, and the third is left out. An empty list gives an empty string.
     */
    private String createRoomConnectorIpsText(ArrayList<String> roomConnectorIps,
                                              String formattedId)
    {
        String paragraph;
        if (roomConnectorIps.isEmpty())
        {
            // We have no ips
            paragraph = "";
        }
        else if (roomConnectorIps.size() == 1)
        {
            // We only have one
            paragraph = sResources.getI18NString(
                    "service.gui.conf.INVITE_EMAIL_BODY_ROOM_1",
                    new String[] {
                            roomConnectorIps.get(0), formattedId}, mEmailLocale);
        }
        else
        {
            // We have two
            paragraph = sResources.getI18NString(
                    "service.gui.conf.INVITE_EMAIL_BODY_ROOM_2",
                    new String[]{ roomConnectorIps.get(0),
                            roomConnectorIps.get(1), formattedId}, mEmailLocale);
        }

        return paragraph;
    }

    /**
     * Function to return the body of invite email built from the
     * customizable message
     * @return String
     */
    public String getInviteEmailBody()
    {
        return getInviteEmailBody(getInviteEmailCustomizableMessage());
    }

    /**
     * Function to return the body of invite email built from the given message
     * @param message the message which starts the body
     * @return the message followed by the conference details
     */
    String getInviteEmailBody(String message)
    {
        // message must not be null, since StringBuilder(String) throws on null.
        StringBuilder mailBody = new StringBuilder(message);

        mailBody = populateInviteEmailDetails(mailBody);

        return mailBody.toString();
    }
}
