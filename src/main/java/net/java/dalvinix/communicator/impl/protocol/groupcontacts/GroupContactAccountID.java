package net.java.dalvinix.communicator.impl.protocol.groupcontacts;

import java.util.Map;

import net.java.dalvinix.communicator.service.protocol.AccountID;

/**
 * Account ID type for the group contacts account. It adds nothing to AccountID beyond giving this
 * protocol its own class.
 */
class GroupContactAccountID extends AccountID
{
    /**
     * Create Account including the protocol properties.
     * @param userID user id
     * @param accountProperties the protocol properties
     * @param providerName provider name
     * @param serviceName service name
     */
    protected GroupContactAccountID( String userID,
                                     Map<String, String> accountProperties,
                                     String providerName,
                                     String serviceName)
    {
        super(userID, accountProperties, providerName, serviceName);
    }
}
