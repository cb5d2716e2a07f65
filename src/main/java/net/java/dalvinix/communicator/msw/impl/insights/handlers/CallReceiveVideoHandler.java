/*
 * Forwards whether video was received on a call, read as a boolean from the parameter map, to the
 * analytics library's receive-video report.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.CallKt;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.GuiParameterInfo;

public class CallReceiveVideoHandler implements InsightsEventHandler {
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        // A missing key unboxes null and throws.
        boolean isVideoReceived = (boolean) parameterInfoObjectsMap.get(GuiParameterInfo.GUI_RECEIVE_VIDEO.name());
        CallKt.callReceiveVideo(insightsService, isVideoReceived);
    }
}
