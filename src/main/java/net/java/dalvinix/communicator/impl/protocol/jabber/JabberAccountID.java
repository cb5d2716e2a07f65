package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.Map;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolNames;

/**
 * The ID of a Jabber account: its user ID is the bare JID (user@domain).
 */
public class JabberAccountID
    extends AccountID
{
    /**
     * Creates the account ID.
     *
     * @param userID the bare JID
     * @param accountProperties the account's properties
     */
    public JabberAccountID(String userID, Map<String, String> accountProperties)
    {
        super(userID, accountProperties, ProtocolNames.JABBER, getServiceName(userID));
    }

    /**
     * @param userID the bare JID
     * @return its domain part
     */
    private static String getServiceName(String userID)
    {
        int at = userID.indexOf('@');
        return at < 0 ? userID : userID.substring(at + 1);
    }
}
