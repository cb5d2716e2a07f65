// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// call events, each handed to the program's logger.
package com.metaswitch.maxanalytics.event;

/**
 * Call events.
 */
public final class CallKt
{
    private CallKt()
    {
    }

    public static void callConnected(AnalyticsLogger logger,
                                     NetworkInfo networkInfo,
                                     CodecInfo codecInfo)
    {
        Events.log(logger, "Call - Connected",
            "Internet connected", Events.yesNo(networkInfo.getConnected() != 0),
            "Network type", networkInfo.getNetworkType(),
            "Network subtype", networkInfo.networkSubtype,
            "Carrier", networkInfo.carrier,
            "Roaming", (networkInfo.roaming == null) ? null
                : Events.yesNo(networkInfo.roaming),
            "Codec", codecInfo.getCodecName(),
            "Clock rate", String.valueOf(codecInfo.getClockRate()));
    }

    public static void callReceiveVideo(AnalyticsLogger logger,
                                        boolean receiving)
    {
        Events.log(logger, "Call - Receive video",
            "Video", Events.onOff(receiving));
    }

    public static void outgoingCallFailed(AnalyticsLogger logger,
                                          AnalyticsResult result)
    {
        Events.log(logger, "Call - Outgoing call failed",
            "Result", result.getValue());
    }

    public static void outgoingCallFailed(AnalyticsLogger logger,
                                          NetworkInfo networkInfo,
                                          AnalyticsResult.SipError result)
    {
        Events.log(logger, "Call - Outgoing call failed",
            "Result", result.getValue(),
            "Internet connected", Events.yesNo(networkInfo.getConnected() != 0),
            "Network type", networkInfo.getNetworkType());
    }

    public static void userCallAdd(AnalyticsLogger logger, CallType type)
    {
        Events.log(logger, "User - Call - Add",
            "Type", type.getValue$maxanalytics());
    }

    public static void userCallEnd(AnalyticsLogger logger, CallType type)
    {
        Events.log(logger, "User - Call - End",
            "Type", type.getValue$maxanalytics());
    }

    public static void userCallMerge(AnalyticsLogger logger, CallType type)
    {
        Events.log(logger, "User - Call - Merge",
            "Type", type.getValue$maxanalytics());
    }

    public static void userCallPush(AnalyticsLogger logger, CallType type)
    {
        Events.log(logger, "User - Call - Push",
            "Type", type.getValue$maxanalytics());
    }

    public static void userCallSendIm(AnalyticsLogger logger, CallType type)
    {
        Events.log(logger, "User - Call - Send IM",
            "Type", type.getValue$maxanalytics());
    }

    public static void userCallCRM(AnalyticsLogger logger,
                                   CallType type,
                                   AnalyticsResult result)
    {
        Events.log(logger, "User - Call - CRM",
            "Type", type.getValue$maxanalytics(),
            "Result", result.getValue());
    }

    public static void userCallHold(AnalyticsLogger logger,
                                    CallType type,
                                    boolean hold)
    {
        Events.log(logger, "User - Call - Hold",
            "Type", type.getValue$maxanalytics(),
            "Hold", Events.onOff(hold));
    }

    public static void userCallKeypad(AnalyticsLogger logger,
                                      CallType type,
                                      boolean keypad)
    {
        Events.log(logger, "User - Call - Keypad",
            "Type", type.getValue$maxanalytics(),
            "Keypad", Events.onOff(keypad));
    }

    public static void userCallMute(AnalyticsLogger logger,
                                    CallType type,
                                    boolean mute)
    {
        Events.log(logger, "User - Call - Mute",
            "Type", type.getValue$maxanalytics(),
            "Mute", Events.onOff(mute));
    }

    public static void userCallPull(AnalyticsLogger logger)
    {
        Events.log(logger, "User - Call - Pull");
    }

    public static void userCallSendVideo(AnalyticsLogger logger,
                                         boolean sending)
    {
        Events.log(logger, "User - Call - Send video",
            "Video", Events.onOff(sending));
    }

    public static void userCallTransfer(AnalyticsLogger logger,
                                        CallType type,
                                        CallTransferType transferType,
                                        AnalyticsResult result)
    {
        Events.log(logger, "User - Call - Transfer",
            "Type", type.getValue$maxanalytics(),
            "Transfer type", transferType.value(),
            "Result", result.getValue());
    }

    public static void userIncomingCall(AnalyticsLogger logger,
                                        CallAction action,
                                        boolean fromNotification)
    {
        Events.log(logger, "User - Call - Incoming call",
            "Action", action.value(),
            "From notification", Events.yesNo(fromNotification));
    }
}
