/*
 * Reports the user leaving a chat room. handleEvent reads an InsightsResultCode from the parameter
 * map, and getResultFromResultCode turns it into the AnalyticsResult that ImKt.userImLeave takes.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsImError;
import com.metaswitch.maxanalytics.event.AnalyticsImGroupFailure;
import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.ImKt;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.enums.InsightsResultCode;
import net.java.dalvinix.communicator.service.insights.parameters.CommonParameterInfo;

public class UserImLeaveRoomHandler implements InsightsEventHandler {
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        InsightsResultCode resultCode = (InsightsResultCode) parameterInfoObjectsMap.get(CommonParameterInfo.INSIGHTS_RESULT_CODE.name());
        ImKt.userImLeave(insightsService, getResultFromResultCode(resultCode));
    }

    /**
     * SUCCESS and USER_CANCELLED map to singleton results. ROOM_JID_NOT_VALID and NOT_IN_ROOM
     * become Failures with group reasons, and XMPP_ERROR becomes a Failure with an IM error
     * reason. Every other code falls back to FailureUnknown, and a null code throws
     * NullPointerException from the switch instead of reaching the default.
     */
    private AnalyticsResult getResultFromResultCode(InsightsResultCode resultCode) {
        switch (resultCode) {
            case SUCCESS:
                return AnalyticsResult.Success.INSTANCE;
            case USER_CANCELLED:
                return AnalyticsResult.UserCancelled.INSTANCE;
            case ROOM_JID_NOT_VALID:
                return new AnalyticsResult.Failure(AnalyticsImGroupFailure.ROOM_JID_NOT_VALID);
            case NOT_IN_ROOM:
                return new AnalyticsResult.Failure(AnalyticsImGroupFailure.NOT_IN_ROOM);
            case XMPP_ERROR:
                return new AnalyticsResult.Failure(AnalyticsImError.XMPP_ERROR);
            default:
                return AnalyticsResult.FailureUnknown.INSTANCE;
        }
    }
}
