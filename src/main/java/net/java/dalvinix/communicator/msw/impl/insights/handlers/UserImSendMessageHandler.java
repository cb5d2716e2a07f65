/*
 * Reports an outgoing message with its size, delivery outcome and conversation type, all read from
 * the parameter map.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.ImKt;
import com.metaswitch.maxanalytics.event.ImType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.JabberParameterInfo;
import net.java.dalvinix.communicator.service.protocol.ImMessage;

public class UserImSendMessageHandler implements InsightsEventHandler {
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        ImMessage message = (ImMessage) parameterInfoObjectsMap.get(JabberParameterInfo.MESSAGE.name());
        // The message entry must be present. A null entry throws NullPointerException here, before
        // the type filter below can skip the event.
        int contentLength = message.getSize();
        boolean delivered = (boolean) parameterInfoObjectsMap.get(JabberParameterInfo.MESSAGE_DELIVERED.name());
        int messageEventCode = (int) parameterInfoObjectsMap.get(JabberParameterInfo.MESSAGE_TYPE.name());

        // Only chat, SMS and group chat messages are reported
        final ImType messageType;
        // Codes 1, 3 and 5 map to CHAT, SMS and GROUP_CHAT. Any other code, such as 2, returns
        // without logging anything.
        switch (messageEventCode) {
            case 1:
                messageType = ImType.CHAT;
                break;
            case 3:
                messageType = ImType.SMS;
                break;
            case 5:
                messageType = ImType.GROUP_CHAT;
                break;
            default:
                return;
        }

        // A delivered flag gives Success and an undelivered one gives FailureUnknown. The size
        // from getSize is passed through unchanged as the content length.
        ImKt.userImSendMessage(insightsService, messageType, contentLength, delivered ? AnalyticsResult.Success.INSTANCE : AnalyticsResult.FailureUnknown.INSTANCE);
    }
}
