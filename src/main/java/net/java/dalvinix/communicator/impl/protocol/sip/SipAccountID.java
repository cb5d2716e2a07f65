package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.Map;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolNames;

/**
 * The account ID of a SIP account: the user ID (user@domain) on its registrar.
 */
public class SipAccountID
    extends AccountID
{
    /**
     * @param userID the user ID
     * @param accountProperties the account's properties
     * @param serverName the registrar's name
     */
    protected SipAccountID(String userID, Map<String, String> accountProperties, String serverName)
    {
        super(userID, accountProperties, ProtocolNames.SIP, serverName);
    }

    /**
     * @return the user part of the user ID
     */
    public String getUserPart()
    {
        String user = getUserID();
        if (user.startsWith("sip:"))
            user = user.substring(4);
        int at = user.indexOf('@');
        return at < 0 ? user : user.substring(0, at);
    }
}
