package net.java.dalvinix.communicator.service.insights.parameters;

/**
 * Names of the parameters that hints from the GUI (calls, chats, permissions, the app) carry to the insights service:
 * the keys of the hint's parameter map are their {@link #name()}s.
 */
public enum GuiParameterInfo
{
    APP_SECONDS_RUNNING,
    EMERGENCY_CALL_FIRST_ATTEMPT_RESULT,
    EMERGENCY_CALL_LOCATION_SENT,
    GUI_CALL_ATTENDED,
    GUI_CALL_CRM_RESULT,
    GUI_CALL_EXCEPTION,
    GUI_CALL_HOLD_SELECTED,
    GUI_CALL_KEYPAD_SELECTED,
    GUI_CALL_TYPE,
    GUI_PERMISSION_NAME,
    GUI_PERMISSION_RESULT,
    GUI_RECEIVE_VIDEO,
    GUI_VIDEO_ENABLED
}
