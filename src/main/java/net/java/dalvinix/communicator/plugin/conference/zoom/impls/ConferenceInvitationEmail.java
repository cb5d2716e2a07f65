/*
 * Builds the subject and body text of an email invitation to a conference, localized to the email
 * invite locale read once at construction. The subject and the opening message come from user
 * configuration when set there, and otherwise from localized resource strings. The body is that
 * message followed by a join-link paragraph, an optional dial-in paragraph and an optional room
 * connector paragraph. When no conference is given, placeholder ID, URL and room IP strings from
 * resources are used in place of real conference details.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom.impls;

import java.util.ArrayList;
import java.util.Locale;

import net.java.dalvinix.communicator.plugin.conference.zoom.ZoomActivator;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

public class ConferenceInvitationEmail
{
    /**
     * Static finals are set once when the class is initialized, so every instance shares the same
     * services and reads them only at that moment.
     */
    private static final ResourceManagementService sResources
            = ZoomActivator.getResources();
    private static final ConfigurationService sConfigService
            = ZoomActivator.getConfigService();
    private static final GlobalDisplayDetailsService sGlobalDisplayService
            = ZoomActivator.getGlobalDisplayDetailsService();

    /**
     * User-level keys. Any non-null value here overrides the localized default subject or message,
     * including an empty string.
     */
    private static final String CONFIG_EMAIL_SUBJECT = "net.java.dalvinix.communicator.plugin.conference"
            + ".impls.EMAIL_INVITE_SUBJECT";
    private static final String CONFIG_EMAIL_MESSAGE = "net.java.dalvinix.communicator.plugin.conference"
            + ".impls.EMAIL_INVITE_MESSAGE";

    /**
     * Resource keys for the default subject and body text. The body text takes the display name as
     * its single parameter.
     */
    private static final String RESOURCES_EMAIL_SUBJECT
            = "service.gui.conf.APP_CONFERENCE_INVITE_HEADING";
    private static final String RESOURCES_EMAIL_MESSAGE
            = "service.gui.conf.INVITE_EMAIL_BODY_MESSAGE";
    private static final String PLACEHOLDER_ID
            = "service.gui.conf.PLACEHOLDER_MEETING_ID";
    private static final String PLACEHOLDER_URL
            = "service.gui.conf.PLACEHOLDER_MEETING_URL";
    private static final String PLACEHOLDER_ROOM_IP
            = "service.gui.conf.PLACEHOLDER_MEETING_ROOM_IP";
    /**
     * Read once at class initialization. It is only used as the prefix of the placeholder URL when
     * there is no conference.
     */
    private static final String BRAND_VANITY_URL = ConfigurationUtils.getVanityUrl();
    /**
     * May be null; populateInviteEmailDetails then fills in placeholder details.
     */
    private final Conference mConf;
    private final Locale mEmailLocale;

    public ConferenceInvitationEmail(Conference conference)
    {
        mConf = conference;
        // Fixed for this instance. A later change to the invite locale setting affects only emails
        // built afterwards.
        mEmailLocale = ConfigurationUtils.getEmailInviteLocale();
    }

    Locale getEmailLocale()
    {
        return mEmailLocale;
    }

    public String getInviteEmailSubject()
    {
        String subject = sConfigService.user().getString(CONFIG_EMAIL_SUBJECT);
        // Only a null result falls back to the resource default, so a configured empty subject
        // stays empty.
        return subject != null
                ? subject
                : getInviteEmailDefaultSubject();
    }

    String getInviteEmailDefaultSubject()
    {
        return sResources.getI18NString(RESOURCES_EMAIL_SUBJECT,
                mEmailLocale);
    }

    String getInviteEmailCustomizableMessage() {
        String message = sConfigService.user().getString(CONFIG_EMAIL_MESSAGE);
        return message != null
                ? message
                : getInviteEmailDefaultMessage();
    }

    String getInviteEmailDefaultMessage() {
        // The default message takes the user's global display name or number as its single
        // parameter (empty while no global display details service is registered).
        return sResources.getI18NString(RESOURCES_EMAIL_MESSAGE,
                new String[] {(sGlobalDisplayService == null)
                                  ? "" : sGlobalDisplayService.getGlobalDisplayNameOrNumber()},
                mEmailLocale);
    }

    /**
     * True if either override is present, even when only one is. It uses the same null tests as
     * the two getters above.
     */
    Boolean areStringsCustomized()
    {
        String subject = sConfigService.user().getString(CONFIG_EMAIL_SUBJECT);
        String message = sConfigService.user().getString(CONFIG_EMAIL_MESSAGE);
        return subject != null || message != null;
    }

    /**
     * Appends to the given builder and returns the same builder. The order is link, then dial-in,
     * then room IPs, and each paragraph comes from its own template.
     */
    private StringBuilder populateInviteEmailDetails(StringBuilder mailBody) {
        String formattedId;
        String confURL;
        ArrayList<String> roomConnectorIps = new ArrayList<>();

        if (mConf == null) {
            formattedId = sResources.getI18NString(PLACEHOLDER_ID, mEmailLocale);
            // The placeholder URL path is appended directly after the vanity URL, with no
            // separator added here.
            confURL = BRAND_VANITY_URL
                    + sResources.getI18NString(PLACEHOLDER_URL, mEmailLocale);
            roomConnectorIps.add(sResources.getI18NString(PLACEHOLDER_ROOM_IP, mEmailLocale));
        } else {
            formattedId = mConf.getFormattedConfId();
            confURL = mConf.getJoinConferenceUrl();
            // Used as returned. An empty list makes createRoomConnectorIpsText add nothing.
            roomConnectorIps = mConf.getRoomConnectorIPs();
        }

        mailBody.append(sResources.getI18NString(
                "service.gui.conf.INVITE_EMAIL_BODY_LINK",
                new String[] {confURL}, mEmailLocale));
        mailBody.append(createDialInText(formattedId));
        mailBody.append(createRoomConnectorIpsText(roomConnectorIps,
                formattedId));

        return mailBody;
    }

    /**
     * Reads two global dial-in keys and keeps only the non-null ones. If only the second key is
     * set, the list is [info2], its size is 1, and the one-location template is used with info2
     * and the ID. With neither key set, an empty string is returned and nothing is added to the
     * body.
     */
    private String createDialInText(String formattedId)
    {
        String paragraph;
        ArrayList<String> dialInInfo = new ArrayList<>();

        // Gather available dial ins lines.
        String dialInInfo1 = sConfigService.global().getString(
                "plugin.conference.accessionmeeting.DIAL_IN_INFO_1");
        if (dialInInfo1 != null)
        {
            dialInInfo.add(dialInInfo1);
        }

        String dialInInfo2 = sConfigService.global().getString(
                "plugin.conference.accessionmeeting.DIAL_IN_INFO_2");
        if (dialInInfo2 != null)
        {
            dialInInfo.add(dialInInfo2);
        }

        // No dial in info.
        if (dialInInfo.isEmpty())
        {
            paragraph = "";
        }
        // Dial in info line 1 (up to two locations possible).
        else if (dialInInfo.size() == 1)
        {
            paragraph = sResources.getI18NString(
                    "service.gui.conf.INVITE_EMAIL_BODY_DIAL_1",
                    new String[] {dialInInfo.get(0), formattedId}, mEmailLocale);
        }
        // Dial in info line 2 (up to two locations possible).
        else
        {
            paragraph = sResources.getI18NString(
                    "service.gui.conf.INVITE_EMAIL_BODY_DIAL_2",
                    new String[] {dialInInfo.get(0), dialInInfo.get(1), formattedId},
                    mEmailLocale);
        }

        return paragraph;
    }

    /**
     * Picks a template by list size. Only the first two IPs can appear: with three IPs, the else
     * branch fills the two-IP template from indices 0 and 1, and the third is dropped.
     */
    private String createRoomConnectorIpsText(
            ArrayList<String> roomConnectorIps, String formattedId)
    {
        String paragraph;

        // No Room Connector IPs.
        if (roomConnectorIps.isEmpty())
        {
            paragraph = "";
        }
        // Room Connectors line 1 (up to two room ips possible).
        else if (roomConnectorIps.size() == 1)
        {
            paragraph = sResources.getI18NString(
                    "service.gui.conf.INVITE_EMAIL_BODY_ROOM_1",
                    new String[] {roomConnectorIps.get(0), formattedId}, mEmailLocale);
        }
        // Room Connectors line 2 (up to two room ips possible).
        else
        {
            paragraph = sResources.getI18NString(
                    "service.gui.conf.INVITE_EMAIL_BODY_ROOM_2",
                    new String[] {roomConnectorIps.get(0), roomConnectorIps.get(1), formattedId},
                    mEmailLocale);
        }

        return paragraph;
    }

    /**
     * Uses the configured message if there is one, otherwise the localized default.
     */
    public String getInviteEmailBody() {
        return getInviteEmailBody(getInviteEmailCustomizableMessage());
    }

    String getInviteEmailBody(String message) {
        // The message starts the body. The details are appended straight after it, with no
        // separator added here.
        StringBuilder mailBody = new StringBuilder(message);
        mailBody = populateInviteEmailDetails(mailBody);

        return mailBody.toString();
    }
}
