package net.java.dalvinix.communicator.service.commportal;

/**
 * Which number the subscriber's outbound calls present as caller ID, as CommPortal names it in
 * CallerIDToUseOnOutboundCalls.
 */
public enum OutgoingCallerIDType
{
    SUBSCRIBER_DN("Subscriber DN"),
    CONFIGURED_CALLING_PARTY_NUMBER("Configured calling party number");

    private final String mValue;

    OutgoingCallerIDType(String value)
    {
        mValue = value;
    }

    /**
     * @return the value as CommPortal gives it
     */
    public String getValue()
    {
        return mValue;
    }

    /**
     * @param value a value as CommPortal gives it
     * @return the type with that value, or null if there is none
     */
    public static OutgoingCallerIDType findByValue(String value)
    {
        for (OutgoingCallerIDType type : values())
        {
            if (type.mValue.equalsIgnoreCase(value))
            {
                return type;
            }
        }
        return null;
    }
}
