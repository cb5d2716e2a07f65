/*
 * Maps hint names to the InsightsEventHandler registered for each, and lets callers fetch a
 * handler by name. Keys are the name() strings of two enums, InsightsEventHint and
 * ElectronHandlerHint, so both enums share one string key space and a caller may pass a name from
 * either. The table is built once when the class initialises and is only read afterwards.
 */
package net.java.dalvinix.communicator.msw.impl.insights;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.handlers.AppTerminatedHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.CallConnectedHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.CallEndedHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.CallReceiveVideoHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.ContactJabberInsertHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.ContactSyncToNativeHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.ContactsDeleteLocalRemovedFromSourceHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.EmergencyCallHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.EmergencyCallRetryHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.ErrorReportHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.IMLoginEventHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.InsightsEventHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.OutgoingCallFailedHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.RateAppHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.ReportMessageReceivedHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserAddContactHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserCallAddHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserCallCRMHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserCallEndHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserCallHoldHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserCallKeypadHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserCallMergeHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserCallMuteHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserCallPullHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserCallPushHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserCallSendImHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserCallSendVideoHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserCallTransferHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserCdapConfirmProviderHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserCdapSearchHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserChangeSettingAnalyticsEnabledHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserChangeSettingCallRingtoneHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserChangeSettingEnableCallRatingHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserChangeSettingOutgoingCTDWithHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserChangeSettingOutgoingCallWithHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserChangeSettingOutgoingCallerIdHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserChangeSettingUseDistinctiveRingtoneForInternalCallersHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserComposeImHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserComposeSmsHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserContactsInfoHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserContactsSearchHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserContactsViewHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserDeleteContactHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserEmailHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserFileTransferHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserIMExportHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserImAddParticipantsHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserImDeleteRosterEntryHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserImLeaveRoomHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserImRemoveParticipantHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserImSendMessageHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserImUpdateSubjectHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserImWindowLaunchHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserIncomingCallHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserLogInHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserPermissionHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserSSOAuthenticationHandler;
import net.java.dalvinix.communicator.msw.impl.insights.handlers.UserViewLegalDocumentHandler;
import net.java.dalvinix.communicator.service.insights.InsightsEventHint;

/**
 * Provides mapping of hint strings to implementation of handled events
 */
public class InsightsHandlerMap
{
    /**
     * Map.ofEntries builds an unmodifiable map during class initialisation. A duplicate key, such
     * as one constant name present in both enums, or a null key or value, throws there and makes
     * class initialisation fail. Each entry holds one handler instance created at that point, so
     * every lookup of a hint returns that same object. CONTACT_SEARCH and EVENT_CONTACT_SEARCH
     * each get their own UserContactsSearchHandler. Every ElectronHandlerHint constant has an
     * entry, and a constant added to either enum needs a new entry here or lookups for it return
     * null.
     */
    private static final Map<String, InsightsEventHandler> eventHandlerMap =
            Map.ofEntries(
                    Map.entry(InsightsEventHint.COMMON_HINT_CONTACT_DELETED.name(),
                        new ContactsDeleteLocalRemovedFromSourceHandler()),
                    Map.entry(InsightsEventHint.SIP_MESSAGE_WAITING.name(),
                            new ReportMessageReceivedHandler()),
                    Map.entry(InsightsEventHint.SIP_INCOMING_CALL.name(),
                            new UserIncomingCallHandler()),
                    Map.entry(InsightsEventHint.SIP_CALL_ENDED.name(),
                            new UserCallEndHandler()),
                    Map.entry(InsightsEventHint.JABBER_IM_DELETE_ROSTER_ENTRY.name(),
                            new UserImDeleteRosterEntryHandler()),
                    Map.entry(InsightsEventHint.JABBER_IM_SEND_MESSAGE.name(),
                            new UserImSendMessageHandler()),
                    Map.entry(InsightsEventHint.JABBER_FILE_TRANSFER.name(),
                            new UserFileTransferHandler()),
                    Map.entry(InsightsEventHint.JABBER_IM_LOG_IN.name(),
                        new IMLoginEventHandler()),
                    Map.entry(InsightsEventHint.CONTACT_IM_INSERT.name(),
                        new ContactJabberInsertHandler()),
                    Map.entry(InsightsEventHint.DESKTOP_UTIL_EMAIL_COMPOSE.name(),
                        new UserEmailHandler()),
                    Map.entry(InsightsEventHint.GUI_CALL_PULL.name(),
                        new UserCallPullHandler()),
                    Map.entry(InsightsEventHint.GUI_CALL_PUSH.name(),
                        new UserCallPushHandler()),
                    Map.entry(InsightsEventHint.GUI_CALL_ADD.name(),
                        new UserCallAddHandler()),
                    Map.entry(InsightsEventHint.GUI_CALL_CRM.name(),
                        new UserCallCRMHandler()),
                    Map.entry(InsightsEventHint.GUI_CALL_MERGE.name(),
                        new UserCallMergeHandler()),
                    Map.entry(InsightsEventHint.GUI_CALL_KEYPAD.name(),
                            new UserCallKeypadHandler()),
                    Map.entry(InsightsEventHint.GUI_CALL_SEND_IM.name(),
                            new UserCallSendImHandler()),
                    Map.entry(InsightsEventHint.GUI_CALL_HOLD.name(),
                            new UserCallHoldHandler()),
                    Map.entry(InsightsEventHint.GUI_CALL_RECEIVE_VIDEO.name(),
                            new CallReceiveVideoHandler()),
                    Map.entry(InsightsEventHint.GUI_CALL_TRANSFER.name(),
                            new UserCallTransferHandler()),
                    Map.entry(InsightsEventHint.GUI_IM_EXPORT.name(),
                            new UserIMExportHandler()),
                    Map.entry(InsightsEventHint.GUI_ENABLE_VIDEO.name(),
                            new UserCallSendVideoHandler()),
                    Map.entry(InsightsEventHint.GUI_IM_LEAVE_ROOM.name(),
                            new UserImLeaveRoomHandler()),
                    Map.entry(InsightsEventHint.GUI_IM_UPDATE_SUBJECT.name(),
                            new UserImUpdateSubjectHandler()),
                    Map.entry(InsightsEventHint.GUI_IM_ADD_PARTICIPANTS.name(),
                            new UserImAddParticipantsHandler()),
                    Map.entry(InsightsEventHint.GUI_EMERGENCY_CALL_RETRY.name(),
                            new EmergencyCallRetryHandler()),
                    Map.entry(InsightsEventHint.GUI_USER_PERMISSION.name(),
                            new UserPermissionHandler()),
                    Map.entry(InsightsEventHint.CONTACT_LIST_ADD_CONTACT.name(),
                            new UserAddContactHandler()),
                    Map.entry(InsightsEventHint.CONTACT_LIST_DELETE_CONTACT.name(),
                            new UserDeleteContactHandler()),
                    Map.entry(InsightsEventHint.CONTACT_SYNC_TO_NATIVE.name(),
                            new ContactSyncToNativeHandler()),
                    Map.entry(InsightsEventHint.CONTACT_SEARCH.name(),
                            new UserContactsSearchHandler()),
                    Map.entry(InsightsEventHint.DESKTOP_UTIL_SSO_TOKEN.name(),
                            new UserSSOAuthenticationHandler()),
                    Map.entry(InsightsEventHint.GENERAL_CONFIG_PLUGIN_CALLER_ID_SETTING.name(),
                            new UserChangeSettingOutgoingCallerIdHandler()),
                    Map.entry(InsightsEventHint.GENERAL_CONFIG_PLUGIN_RINGTONE_SETTING.name(),
                            new UserChangeSettingCallRingtoneHandler()),
                    Map.entry(InsightsEventHint.GENERAL_CONFIG_PLUGIN_RINGTONE_IS_DISTINCTIVE.name(),
                            new UserChangeSettingUseDistinctiveRingtoneForInternalCallersHandler()),
                    Map.entry(InsightsEventHint.GENERAL_CONFIG_PLUGIN_ENABLE_CALL_RATING.name(),
                            new UserChangeSettingEnableCallRatingHandler()),
                    Map.entry(InsightsEventHint.GENERAL_CONFIG_PLUGIN_ANALYTICS_ENABLED.name(),
                            new UserChangeSettingAnalyticsEnabledHandler()),
                    Map.entry(InsightsEventHint.GENERAL_CONFIG_PLUGIN_OUTGOING_CALL_WITH.name(),
                            new UserChangeSettingOutgoingCallWithHandler()),
                    Map.entry(InsightsEventHint.GENERAL_CONFIG_PLUGIN_OUTGOING_CTD_WITH.name(),
                            new UserChangeSettingOutgoingCTDWithHandler()),
                    Map.entry(InsightsEventHint.PROVISIONING_LOG_IN.name(),
                            new UserLogInHandler()),
                    Map.entry(InsightsEventHint.PROTOCOL_MEDIA_CALL_MUTE.name(),
                            new UserCallMuteHandler()),
                    Map.entry(InsightsEventHint.PROTOCOL_MEDIA_CALL_ENDED.name(),
                            new CallEndedHandler()),
                    Map.entry(InsightsEventHint.PROTOCOL_MEDIA_CALL_CONNECTED.name(),
                            new CallConnectedHandler()),
                    Map.entry(InsightsEventHint.EMERGENCY_CALL_HANDLED_BY_CLIENT.name(),
                            new EmergencyCallHandler()),
                    Map.entry(InsightsEventHint.APP_TERMINATED.name(),
                            new AppTerminatedHandler()),
                    Map.entry(InsightsEventHint.USER_CDAP_CONFIRM_PROVIDER.name(),
                            new UserCdapConfirmProviderHandler()),
                    Map.entry(InsightsEventHint.EVENT_CRASH_REPORT.name(),
                            new ErrorReportHandler()),
                    Map.entry(InsightsEventHint.COMMON_OUTGOING_CALL_FAILED.name(),
                            new OutgoingCallFailedHandler()),
                    Map.entry(InsightsEventHint.IM_REMOVE_PARTICIPANT.name(),
                            new UserImRemoveParticipantHandler()),
                    Map.entry(ElectronHandlerHint.EVENT_RATE_APP.name(),
                            new RateAppHandler()),
                    Map.entry(ElectronHandlerHint.EVENT_IM_WINDOW_LAUNCH.name(),
                            new UserImWindowLaunchHandler()),
                    Map.entry(ElectronHandlerHint.EVENT_IM_COMPOSE.name(),
                            new UserComposeImHandler()),
                    Map.entry(ElectronHandlerHint.EVENT_SMS_COMPOSE.name(),
                            new UserComposeSmsHandler()),
                    Map.entry(ElectronHandlerHint.EVENT_USER_VIEW_LEGAL_DOCUMENT.name(),
                            new UserViewLegalDocumentHandler()),
                    Map.entry(ElectronHandlerHint.EVENT_USER_CDAP_SEARCH.name(),
                            new UserCdapSearchHandler()),
                    Map.entry(ElectronHandlerHint.EVENT_CONTACT_VIEW.name(),
                            new UserContactsViewHandler()),
                    Map.entry(ElectronHandlerHint.EVENT_CONTACT_SEARCH.name(),
                            new UserContactsSearchHandler()),
                    Map.entry(ElectronHandlerHint.EVENT_CONTACT_INFO_COPIED.name(),
                            new UserContactsInfoHandler()));
    /**
     * Gets a handler for a specified event hint
     * @param eventHint the event hint to use as key
     * @return the associated handler
     */
    public static InsightsEventHandler getInsightsEventHandler(String eventHint)
    {
        // Returns null for a name with no entry, such as a hint constant never added above. A null
        // eventHint throws NullPointerException, because maps built by Map.ofEntries reject null
        // lookups. Names must match exactly, including case.
        return eventHandlerMap.get(eventHint);
    }
}
