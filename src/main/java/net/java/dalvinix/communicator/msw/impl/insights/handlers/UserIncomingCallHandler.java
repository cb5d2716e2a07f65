/*
 * Reports the user's answer to an incoming call, read from the response code in the parameter map.
 * It always passes false as the third argument.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.CallAction;
import com.metaswitch.maxanalytics.event.CallKt;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.SipParameterInfo;

public class UserIncomingCallHandler implements InsightsEventHandler {
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        // A missing response code throws NullPointerException on unboxing.
        int responseCode = (int) parameterInfoObjectsMap.get(SipParameterInfo.INCOMING_CALL_RESPONSE.name());

        final CallAction callAction;
        // 200 is reported as ACCEPTED and 603 as DECLINED. Every other code, such as 486, returns
        // without logging.
        switch (responseCode) {
            case 200:
                callAction = CallAction.ACCEPTED;
                break;
            case 603:
                callAction = CallAction.DECLINED;
                break;
            default:
                return;
        }

        CallKt.userIncomingCall(insightsService, callAction, false);
    }
}
