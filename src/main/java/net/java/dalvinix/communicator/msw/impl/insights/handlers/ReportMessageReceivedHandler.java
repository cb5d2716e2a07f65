/*
 * Reports a received message to the analytics library only when its type is voicemail. Any other
 * type, or a missing one, is only logged at debug level.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.MessageType;
import com.metaswitch.maxanalytics.event.MessagesKt;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.SipParameterInfo;
import net.java.dalvinix.communicator.service.insights.values.SipValueInfo;
import net.java.dalvinix.communicator.util.Logger;

public class ReportMessageReceivedHandler implements InsightsEventHandler {

    /**
     * The logger is named after the insights service class.
     */
    private static final Logger sLog = Logger.getLogger(InsightsServiceImpl.class);

    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        // The comparison uses ==, so the map must hold that very value object. A missing key gives
        // null and takes the debug branch.
        if (parameterInfoObjectsMap.get(SipParameterInfo.MESSAGE_TYPE.name()) == SipValueInfo.VOICEMAIL) {
            MessagesKt.reportMessageReceived(insightsService, MessageType.VOICEMAIL);
        } else {
            sLog.debug("Faulty message type value.");
        }
    }
}
