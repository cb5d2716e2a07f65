package net.java.dalvinix.communicator.impl.phonenumberutils;

/**
 * Splits a dialled string into its network portion (what is dialled to set up
 * the call) and its post-dial portion (the DTMF digits sent once the call is
 * answered, after a ',' pause or a ';' wait).
 */
public final class PhoneNumberUtils
{
    /** A pause in the dialled string: the post-dial portion starts here. */
    private static final char PAUSE = ',';

    /** A wait in the dialled string: the post-dial portion starts here. */
    private static final char WAIT = ';';

    /** The wild character, kept as it is. */
    private static final char WILD = 'N';

    private PhoneNumberUtils()
    {
    }

    /**
     * Returns the network portion of a dialled string: its digits, '*', '#'
     * and 'N', and its first '+', up to the first pause or wait. Separators
     * (spaces, brackets, dots, dashes, ...) are dropped.
     *
     * @param phoneNumber the dialled string
     * @return the network portion ("" if there is none), or null for null
     */
    public static String extractNetworkPortionAlt(String phoneNumber)
    {
        if (phoneNumber == null)
        {
            return null;
        }

        StringBuilder result = new StringBuilder(phoneNumber.length());
        boolean havePlus = false;

        for (char c : phoneNumber.toCharArray())
        {
            if (c == PAUSE || c == WAIT)
            {
                break;
            }

            if (c == '+')
            {
                if (!havePlus)
                {
                    result.append(c);
                    havePlus = true;
                }
            }
            else if (isDialable(c))
            {
                result.append(c);
            }
        }

        return result.toString();
    }

    /**
     * Returns the post-dial portion of a dialled string: from its first pause
     * or wait on, the pauses, waits, digits, '*', '#' and 'N'.
     *
     * @param phoneNumber the dialled string
     * @return the post-dial portion ("" if there is none), or null for null
     */
    public static String extractPostDialPortion(String phoneNumber)
    {
        if (phoneNumber == null)
        {
            return null;
        }

        int start = indexOfPauseOrWait(phoneNumber);
        StringBuilder result = new StringBuilder();

        if (start >= 0)
        {
            for (char c : phoneNumber.substring(start).toCharArray())
            {
                if (c == PAUSE || c == WAIT || isDialable(c))
                {
                    result.append(c);
                }
            }
        }

        return result.toString();
    }

    /**
     * @return the index of the first pause or wait, or -1
     */
    private static int indexOfPauseOrWait(String phoneNumber)
    {
        for (int i = 0; i < phoneNumber.length(); i++)
        {
            char c = phoneNumber.charAt(i);
            if (c == PAUSE || c == WAIT)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return whether the character is dialled: a digit, '*', '#' or 'N'
     */
    private static boolean isDialable(char c)
    {
        return (c >= '0' && c <= '9') || c == '*' || c == '#' || c == WILD;
    }
}
