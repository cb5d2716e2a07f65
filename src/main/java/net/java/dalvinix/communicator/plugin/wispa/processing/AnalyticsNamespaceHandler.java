/*
 * Routes analytics actions from the UI socket connection to the app's analytics and insights
 * services. The constructor waits for the analytics service to be registered, then stores it in a
 * static field that canRunActions checks, and processes actions held back until then.
 * handleAnalyticsAction acknowledges each message at once, then builds a worker that parses the
 * protobuf payload and picks a route from the event type name. A known enum value whose name
 * contains "EVENT_" goes to insights as a metrics and properties event. Other known values go to
 * the analytics service, and unknown "EVENT_" names go to insights as a hint.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

public class AnalyticsNamespaceHandler extends NamespaceHandler {

    private static final Logger sLog = Logger.getLogger(AnalyticsNamespaceHandler.class);
    private static final WISPANamespace NAMESPACE = WISPANamespace.ANALYTICS;

    /**
     * Static, so one registration serves every handler instance; it stays null until the service
     * callback fires, and while it is null canRunActions returns false.
     */
    private static AnalyticsService sAnalyticsService;

    /**
     * Matched with contains, not as a prefix, so a name such as "X_EVENT_Y" also counts as
     * telemetry.
     */
    private static final String EVENT_PREFIX = "EVENT_";

    public AnalyticsNamespaceHandler(AbstractAPIConnector connector) {
        super(connector);

        // Analytics service is needed for this namespace handler to run, so wait for it
        // to be registered before processing any queued actions
        ServiceUtils.ServiceCallback<AnalyticsService> listener = new ServiceUtils.ServiceCallback<AnalyticsService>() {
            @Override
            public void onServiceRegistered(AnalyticsService service) {
                // The field is set before processQueuedActions because canRunActions depends on it
                // being non-null.
                sAnalyticsService = WISPAActivator.getAnalyticsService();
                processQueuedActions();
            }
        };
        ServiceUtils.getService(WISPAActivator.getBundleContext(), AnalyticsService.class, listener);
    }

    @Override
    protected boolean canRunActions() {
        return sAnalyticsService != null;
    }

    @Override
    public WISPANamespace getNamespace() {
        return NAMESPACE;
    }

    @Override
    public void addWispaEventListeners() {
        super.addWispaEventListeners();

        // Analytics action messages from MAX
        mConnector.addEventListener(NAMESPACE, WISPAAction.ACTION, this::handleAnalyticsAction);

        sLog.debug("Event listeners added");
    }

    public void handleAnalyticsAction(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender) {
        sLog.entry();
        // Argument 1 is the message correlator, used here only in logs; argument 0 carries the
        // serialized Analytic bytes.
        sLog.wispa("Handle analytics action in message, correlator: " + args.get(1));
        // The ack goes out before parsing, so the sender is acknowledged even when the payload
        // later fails to parse or names no known event.
        ackSender.sendAckData();

        WISPAProcessThread processThread = new WISPAProcessThread(() -> {
            sLog.entry();

            // Get parameters from the analytics action
            Analytics.Analytic analyticAction;
            try {
                analyticAction = Analytics.Analytic.parseFrom((byte[]) args.getArgs().get(0));
                sLog.wispa("Process analytics action: ", analyticAction.getEventType(), " ", analyticAction.getAdditionalDataList(),
                        " in message, correlator: ", args.get(1));
            } catch (InvalidProtocolBufferException e) {
                // A malformed payload ends this action with only a log entry; nothing is sent to
                // either service.
                sLog.error("Error parsing analytics action data: " + e);
                sLog.exit();
                return;
            }
            String eventType = analyticAction.getEventType();
            AnalyticsEventType event = findAnalyticEvent(eventType);

            // If an enum represents this event, send it on: telemetry events go to the
            // insight service, the rest to the analytics service
            if (event != null) {
                // Known events whose name contains the prefix take the insights route even when
                // they carry no additional data.
                if (eventType.contains(EVENT_PREFIX)) {
                	parseAnalyticAndSendTelemetry(event, analyticAction);
                } else if (analyticAction.getAdditionalDataCount() == 0) {
                    sLog.info("Send analytics event: " + eventType);
                    sAnalyticsService.onEvent(event);
                } else {
                    List<Analytics.AdditionalData> additionalDataList = analyticAction.getAdditionalDataList();

                    sLog.info("Send analytics event: " + eventType + " with additional data: " + additionalDataList);

                    ArrayList<String> additionalParameterList = new ArrayList<>();

                    // Flattens the pairs into one alternating key, value array: pairs (a,"1") and
                    // (b,"x") give onEvent ["a","1","b","x"], so the array length is always even.
                    for (Analytics.AdditionalData additionalData : additionalDataList) {
                        additionalParameterList.add(additionalData.getKey());
                        additionalParameterList.add(additionalData.getValue());
                    }

                    sAnalyticsService.onEvent(event, additionalParameterList.toArray(new String[0]));
                }
            } else if (eventType.contains(EVENT_PREFIX)) {
                // A telemetry event the analytics service has no type for is a hint for the
                // insights service, which turns it into its named event.
                sendInsightsHint(analyticAction);
            }

            // An unknown name without the prefix reaches this point having sent nothing; only the
            // info log in findAnalyticEvent records it.
            sLog.exit();
        });

        // Parsing and routing happen in processThread, which is handed to ensureActionRuns rather
        // than run on this socket callback.
        ensureActionRuns("handleAction", processThread);
        sLog.exit();
    }

    /**
     * Exact, case-sensitive match against the enum constant names. An unknown name
     * (IllegalArgumentException) or a null name (NullPointerException) is caught and gives null,
     * so callers must null-check the result.
     */
    public AnalyticsEventType findAnalyticEvent(String event) {
        try {
            return AnalyticsEventType.valueOf(event);
        } catch (Exception e) {
            sLog.info("Was not able to find an analytic event named " + event);
            return null;
        }
    }

    @Override
    public void logMessage(WISPAAction event, MessageLite data) {
        // Only logs an error; messages on this namespace are not logged.
        sLog.error("Analytics namespace hasn't implemented logging for messages to Electron");
    }
    
    /**
     * Splits additional data by whether the value parses as a double: ("count","3") becomes metric
     * 3.0, and ("screen","home") becomes a property. Values such as "NaN" or " 2 " also parse and
     * become metrics. A key repeated with the same kind of value keeps the last one. The event
     * name comes from the enum's toString.
     */
    private void parseAnalyticAndSendTelemetry(AnalyticsEventType event, Analytics.Analytic analytic) {
		Map<String, String> properties = new HashMap<String, String>();
		Map<String, Double> metrics = new HashMap<String, Double>();
		
		List<Analytics.AdditionalData> additionalDataList = analytic.getAdditionalDataList();
		
		// Numeric values are metrics, anything else is a property
		for (Analytics.AdditionalData pair : additionalDataList) {
			try {
				metrics.put(pair.getKey(), Double.parseDouble(pair.getValue()));
			} catch (NumberFormatException ignore) {
				properties.put(pair.getKey(), pair.getValue());
			}
		}
		
		WISPAActivator.getInsightService().logEvent(new InsightsEvent(event.toString(), properties, metrics));
    }

    /**
     * Hands a telemetry event from the UI to the insights service as a hint, with its additional
     * data as the hint's parameters.
     */
    private void sendInsightsHint(Analytics.Analytic analytic) {
        // Unlike the telemetry path, values stay strings here, so "3" is not turned into a number;
        // for a repeated key the last value wins.
        Map<String, Object> parameters = new HashMap<>();
        for (Analytics.AdditionalData pair : analytic.getAdditionalDataList()) {
            parameters.put(pair.getKey(), pair.getValue());
        }

        sLog.info("Send insights hint: " + analytic.getEventType());
        // The raw event type string serves as the event name, since no enum constant exists for
        // it.
        WISPAActivator.getInsightService().logEvent(analytic.getEventType(), parameters);
    }
}
