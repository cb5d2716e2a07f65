package net.java.dalvinix.communicator.msw.impl.insights;

/**
 * Hints to look for while handling the messaging from electron util
 */
public enum ElectronHandlerHint
{
    EVENT_RATE_APP, EVENT_IM_WINDOW_LAUNCH, EVENT_USER_VIEW_LEGAL_DOCUMENT,
    EVENT_USER_CDAP_SEARCH, EVENT_IM_COMPOSE, EVENT_SMS_COMPOSE,
    EVENT_CONTACT_VIEW, EVENT_CONTACT_SEARCH, EVENT_CONTACT_INFO_COPIED
}
