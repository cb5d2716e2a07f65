package net.java.dalvinix.communicator.service.insights.values;

/**
 * Values of GUI hint parameters: kinds of conversation.
 */
public enum GuiValueInfo
{
    GROUP_CHAT,
    IM,
    SMS
}
