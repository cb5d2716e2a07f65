/*
 * Reports that a legal document was shown to the user by translating the map's "Reason" string
 * into the analytics reason enum. A missing or unrecognised reason is logged as a warning and
 * nothing is sent.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.LegalDocumentKt;
import com.metaswitch.maxanalytics.event.ShowOrAcceptReason;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.util.Logger;

public class UserViewLegalDocumentHandler implements InsightsEventHandler
{
    private static final Logger sLog = Logger.getLogger(UserViewLegalDocumentHandler.class);

    @Override
    public void handleEvent(final InsightsServiceImpl insightsService, final Map<String, Object> parameterInfoObjectsMap)
    {
        String reason = (String) parameterInfoObjectsMap.get("Reason");

        // This check comes first because a switch on a null string would throw.
        if (reason == null) {
            sLog.warn("Reason for sending legal document analytic is missing!");
            return;
        }

        ShowOrAcceptReason showOrAcceptReason;
        // Matching is exact and case-sensitive: only "Update", "Settings" and "Onboarding" are
        // accepted. For example, "update" falls to the default case and is dropped.
        switch (reason) {
            case "Update" :
                showOrAcceptReason = ShowOrAcceptReason.UPDATE;
                break;
            case "Settings" :
                showOrAcceptReason = ShowOrAcceptReason.SETTINGS;
                break;
            case "Onboarding" :
                showOrAcceptReason = ShowOrAcceptReason.ONBOARDING;
                break;
            default:
                sLog.warn("Unexpected reason value on sending legal document analytic: " + reason);
                return;
        }

        LegalDocumentKt.legalDocumentShownToUser(insightsService, showOrAcceptReason);
    }
}
