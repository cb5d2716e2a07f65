/*
 * Reports an IM history export, always as a success. The conversation type comes from the GUI
 * value stored under the TYPE parameter.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.ImKt;
import com.metaswitch.maxanalytics.event.ImType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.CommonParameterInfo;
import net.java.dalvinix.communicator.service.insights.values.GuiValueInfo;

public class UserIMExportHandler implements InsightsEventHandler {
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        GuiValueInfo value = (GuiValueInfo) parameterInfoObjectsMap.get(CommonParameterInfo.TYPE.name());

        ImType imType = getImType(value);
        ImKt.userImExport(insightsService, imType, AnalyticsResult.Success.INSTANCE);
    }

    /**
     * IM, SMS and GROUP_CHAT map to CHAT, SMS and GROUP_CHAT. Any other GuiValueInfo throws
     * IncompatibleClassChangeError, so that export is not reported, and a null value throws
     * NullPointerException.
     */
    private ImType getImType(GuiValueInfo value) {
        switch (value) {
            case IM:
                return ImType.CHAT;
            case SMS:
                return ImType.SMS;
            case GROUP_CHAT:
                return ImType.GROUP_CHAT;
            default:
                throw new IncompatibleClassChangeError();
        }
    }
}
