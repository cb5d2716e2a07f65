/*
 * Reports the user's answer to the rate-the-app prompt, using a parameter map keyed by plain
 * strings. The "Submitted" value picks the path. "Yes" together with other entries sends a
 * submitted rating with five scores and a comment. Any other non-null value sends a declined
 * rating with a reason, and a missing value only writes a debug line.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.RateAppKt;
import com.metaswitch.maxanalytics.event.RatingDeclinedOption;
import com.metaswitch.maxanalytics.event.RatingValue;

import java.util.Map;
import java.util.Objects;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.util.Logger;

public class RateAppHandler implements InsightsEventHandler {

    /**
     * Logs under the insights service class rather than this handler's own class.
     */
    private static final Logger sLog = Logger.getLogger(InsightsServiceImpl.class);

    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        // These keys are literal strings, unlike the parameter enum names read by the other
        // handlers.
        String PARAM_SUBMITTED = "Submitted";
        String PARAM_OVERALL = "Overall";
        String PARAM_RATE_APP_CALLS = "Calls";
        String PARAM_RATE_APP_CHAT = "Chat";
        String PARAM_RATE_APP_CONTACTS = "Contacts";
        String PARAM_RATE_APP_MEETINGS = "Meetings";
        String PARAM_RATE_APP_COMMENT = "Comment";

        var submittedValue = (String) parameterInfoObjectsMap.get(PARAM_SUBMITTED);
        // The size check requires at least one entry besides "Submitted". "Yes" with nothing else
        // falls through to the declined branch.
        if (submittedValue != null && submittedValue.equals("Yes") && parameterInfoObjectsMap.size() > 1) {
            var paramScoreOverall = (String) parameterInfoObjectsMap.get(PARAM_OVERALL);
            var paramScoreCalls = (String) parameterInfoObjectsMap.get(PARAM_RATE_APP_CALLS);
            var paramScoreChat = (String) parameterInfoObjectsMap.get(PARAM_RATE_APP_CHAT);
            var paramScoreContacts = (String) parameterInfoObjectsMap.get(PARAM_RATE_APP_CONTACTS);
            var paramScoreMeetings = (String) parameterInfoObjectsMap.get(PARAM_RATE_APP_MEETINGS);

            // An absent or "Unset" score becomes 0, and any other text must parse as an int or
            // NumberFormatException is thrown. For example, "4" gives 4 and "Unset" gives 0.
            var scoreOverall = Integer.parseInt(paramScoreOverall != null && !Objects.equals(paramScoreOverall, "Unset") ? paramScoreOverall : "0");
            var scoreCalls = Integer.parseInt(paramScoreCalls != null && !Objects.equals(paramScoreCalls, "Unset") ? paramScoreCalls : "0");
            var scoreChat = Integer.parseInt(paramScoreChat != null && !Objects.equals(paramScoreChat, "Unset") ? paramScoreChat : "0");
            var scoreContacts = Integer.parseInt(paramScoreContacts != null && !Objects.equals(paramScoreContacts, "Unset") ? paramScoreContacts : "0");
            var scoreMeetings = Integer.parseInt(paramScoreMeetings != null && !Objects.equals(paramScoreMeetings, "Unset") ? paramScoreMeetings : "0");

            var comment = (String) parameterInfoObjectsMap.get(PARAM_RATE_APP_COMMENT);

            // Scores are passed in the order overall, chat, calls, meetings, contacts, which
            // differs from the order they were read. The comment is passed as read, possibly null.
            RateAppKt.userSubmittedAppRating(insightsService,
                new RatingValue.Score(scoreOverall),
                new RatingValue.Score(scoreChat),
                new RatingValue.Score(scoreCalls),
                new RatingValue.Score(scoreMeetings),
                new RatingValue.Score(scoreContacts),
                comment);
        } else if (submittedValue != null) {
            RatingDeclinedOption reason = null;
            // "Later" and "Never" get their own options. Every other value, including a bare
            // "Yes", counts as dismissed.
            switch (submittedValue) {
                case "Later" -> reason = RatingDeclinedOption.LATER;
                case "Never" -> reason = RatingDeclinedOption.NEVER;
                default -> reason = RatingDeclinedOption.DISMISSED;
            }
            RateAppKt.userDeclinedAppRating(insightsService, reason);
        } else {
            sLog.debug("Faulty submitted parameter - should not be null");
        }
    }
}
