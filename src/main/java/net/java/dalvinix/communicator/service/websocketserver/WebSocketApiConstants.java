package net.java.dalvinix.communicator.service.websocketserver;

import java.util.List;

/**
 * Constants of the local WebSocket API through which CRM applications and
 * the program talk: JSON messages of four fields (type, id, message, data).
 */
public class WebSocketApiConstants
{
    /**
     * The fields of a message, and of the data of each kind of message, by
     * their JSON names.
     */
    public enum WebSocketApiMessageField
    {
        TYPE_KEY("type"),
        ID_KEY("id"),
        MESSAGE_KEY("message"),
        DATA_KEY("data"),
        RESPONSE_SUCCESS("success"),
        ERROR_REASON("reason"),
        CONFIG_INIT_APPLICATION_ID("applicationId"),
        CONFIG_INIT_APPLICATION_NAME("applicationName"),
        CONFIG_INIT_USER_ID("userId"),
        CONFIG_INIT_API_VERSIONS("apiVersions"),
        CONFIG_INIT_API_VERSION("apiVersion"),
        CONFIG_INIT_SUPPORTED_OPERATIONS("supportedOperations"),
        START_CALL_TO_NUMBER("number"),
        DN_LOOKUP_NUMBER("number"),
        DN_LOOKUP_DISPLAY_NAME("displayName"),
        LAUNCH_CRM_INTEGRATION_NUMBER("number");

        private final String mJsonName;

        WebSocketApiMessageField(String jsonName)
        {
            mJsonName = jsonName;
        }

        /**
         * @return the field's name in the JSON message
         */
        @Override
        public String toString()
        {
            return mJsonName;
        }
    }

    /**
     * The kinds of message (the value of the "message" field).
     */
    public static final List<String> WebSocketApiMessageVariants =
        List.of("request", "requestResponse", "event", "error");

    /**
     * The requests a connected application may send the program.
     */
    public static final List<String> WS_API_INBOUND_REQUESTS =
        List.of("configInit", "startCall");

    /**
     * The API versions the program speaks, oldest first.
     */
    public static final List<String> SUPPORTED_API_VERSIONS = List.of("1.0");

    /**
     * The operations an application must support to connect: the requests
     * the program sends it.
     */
    public static final List<String> MINIMUM_REQUIRED_API_OPERATIONS =
        List.of("dnLookup");

    /**
     * The operations the program supports, as it tells a connecting
     * application.
     */
    public static final List<String> ACCESSION_SUPPORTED_API_OPERATIONS =
        List.of("configInit", "startCall", "dnLookup", "launchCrmIntegration", "integrationDisabled");

    /**
     * The ids of the applications allowed to connect (not checked in a QA
     * build).
     */
    public static final List<String> WEBSOCKET_TRUSTED_APPLICATIONS =
        List.of("crm-connector");
}
