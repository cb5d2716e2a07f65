/*
 * Account identifier for the CommPortal protocol; it adds no state or behaviour of its own and
 * passes all four constructor arguments unchanged to AccountID.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal;

import java.util.Map;

import net.java.dalvinix.communicator.service.protocol.AccountID;

/**
 * The AccountID for commportal
 *
 */
class CommPortalAccountID extends AccountID
{
    protected CommPortalAccountID(String userID, Map<String, String> accountProperties,
                                  String providerName, String serviceName)
    {
        super(userID, accountProperties, providerName, serviceName);
    }
}
