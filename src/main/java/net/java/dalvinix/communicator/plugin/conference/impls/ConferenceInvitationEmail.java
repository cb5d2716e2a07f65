/*
 * Builds the subject and body text of an e-mail invite. The subject and opening message come from
 * the user's configuration when it is set, and otherwise from localized resource strings. The body
 * then adds the current meeting's join link, dial-in numbers and meeting ID, each only when the
 * meeting details supply it. All localized text uses the one locale read when the object is
 * constructed.
 */
package net.java.dalvinix.communicator.plugin.conference.impls;

import java.util.Locale;

import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;
import net.java.dalvinix.communicator.plugin.conference.GraphAPIUtils;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * The e-mail invite to the current Teams meeting: the user's own subject and
 * message (or the default ones, in the invite language), then the join link,
 * the dial-in numbers and the meeting ID (with its passcode) of the meeting
 * made through Microsoft Graph.
 */
public class ConferenceInvitationEmail
{
    /**
     * User-config key whose value, when non-null, replaces the default subject outright.
     */
    private static final String CONFIG_EMAIL_SUBJECT =
        "net.java.dalvinix.communicator.plugin.conference.impls.EMAIL_INVITE_SUBJECT";

    private static final String CONFIG_EMAIL_MESSAGE =
        "net.java.dalvinix.communicator.plugin.conference.impls.EMAIL_INVITE_MESSAGE";

    /**
     * Resource keys for the defaults, resolved in mEmailLocale rather than the UI locale.
     */
    private static final String RESOURCES_EMAIL_SUBJECT =
        "service.gui.conf.GENERIC_CONFERENCE_INVITE_HEADING";

    private static final String RESOURCES_EMAIL_MESSAGE =
        "service.gui.conf.GENERIC_INVITE_EMAIL_BODY_MESSAGE";

    /**
     * These services are looked up once, at construction, through the activator.
     */
    private final ResourceManagementService mResources = ConferenceActivator.getResources();

    private final ConfigurationService mConfigService = ConferenceActivator.getConfigService();

    private final GlobalDisplayDetailsService mDisplayDetails =
        ConferenceActivator.getGlobalDisplayDetailsService();

    /**
     * The language of the invite, fixed when the invite is made.
     */
    private final Locale mEmailLocale = ConfigurationUtils.getEmailInviteLocale();

    /**
     * @return the user's subject, or the default one
     */
    public String getInviteEmailSubject()
    {
        // Only a null value falls back to the resource string, so any stored value wins.
        String subject = mConfigService.user().getString(CONFIG_EMAIL_SUBJECT);
        return subject != null
            ? subject
            : mResources.getI18NString(RESOURCES_EMAIL_SUBJECT, mEmailLocale);
    }

    /**
     * @return the user's message, or the default one with the user's name
     */
    String getInviteEmailCustomizableMessage()
    {
        // The default body fills its single placeholder with the global display name or number.
        String message = mConfigService.user().getString(CONFIG_EMAIL_MESSAGE);
        return message != null
            ? message
            : mResources.getI18NString(
                RESOURCES_EMAIL_MESSAGE,
                new String[] {mDisplayDetails.getGlobalDisplayNameOrNumber()},
                mEmailLocale);
    }

    /**
     * @return the message followed by the meeting's details
     */
    public String getInviteEmailBody()
    {
        // The message starts the body, and the meeting details are appended straight after it with
        // no separator.
        StringBuilder body = new StringBuilder(getInviteEmailCustomizableMessage());
        GraphAPIUtils.MeetingDetails meeting = GraphAPIUtils.getCurrentMeetingDetails();
        // With no current meeting, the body is just the message and no link, numbers or ID are
        // added.
        if (meeting == null)
        {
            return body.toString();
        }

        body.append(mResources.getI18NString("service.gui.conf.INVITE_EMAIL_BODY_LINK",
                                             new String[] {meeting.getJoinUrl()},
                                             mEmailLocale));
        // Ends the link line so the dial-in text, if any, starts on a new line.
        body.append("\n");

        // A missing audio section behaves as if both numbers were absent.
        GraphAPIUtils.AudioConferencing audio = meeting.getAudioConferencing();
        String tollFree = audio == null ? null : audio.getTollFreeNumber();
        String toll = audio == null ? null : audio.getTollNumber();
        // With both numbers, the two-number template is used. With exactly one, the single-number
        // template takes whichever is present; for example, a null toll-free number and a set toll
        // number gives DIAL_NUMBER with the toll number. With neither, no dial-in text is added.
        if (tollFree != null && toll != null)
        {
            body.append(mResources.getI18NString(
                "service.gui.conf.INVITE_EMAIL_BODY_DIAL_NUMBERS",
                new String[] {tollFree, toll},
                mEmailLocale));
        }
        else if (tollFree != null || toll != null)
        {
            body.append(mResources.getI18NString(
                "service.gui.conf.INVITE_EMAIL_BODY_DIAL_NUMBER",
                new String[] {tollFree != null ? tollFree : toll},
                mEmailLocale));
        }

        GraphAPIUtils.JoinMeetingIdSettings joinSettings = meeting.getJoinMeetingIdSettings();
        // Without join settings, no meeting ID line is added.
        if (joinSettings != null)
        {
            String passcode = joinSettings.getPasscode();
            // The passcode picks the template: the ID-and-passcode form when a passcode exists,
            // and otherwise the ID-only form.
            body.append(passcode != null
                ? mResources.getI18NString(
                    "service.gui.conf.INVITE_EMAIL_BODY_MEETING_ID_PASSWORD",
                    new String[] {joinSettings.getJoinMeetingId(), passcode},
                    mEmailLocale)
                : mResources.getI18NString(
                    "service.gui.conf.INVITE_EMAIL_BODY_MEETING_ID",
                    new String[] {joinSettings.getJoinMeetingId()},
                    mEmailLocale));
        }

        return body.toString();
    }
}
