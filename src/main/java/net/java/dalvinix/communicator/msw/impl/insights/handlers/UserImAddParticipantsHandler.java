/*
 * Reports that the user added participants to a conversation. It is always tagged GROUP_CHAT, and
 * the parameter map is ignored.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.ImKt;
import com.metaswitch.maxanalytics.event.ImType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;

public class UserImAddParticipantsHandler implements InsightsEventHandler {
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        ImKt.userImAddParticipants(insightsService, ImType.GROUP_CHAT);
    }
}
