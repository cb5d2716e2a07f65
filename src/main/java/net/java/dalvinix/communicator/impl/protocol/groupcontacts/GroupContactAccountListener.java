package net.java.dalvinix.communicator.impl.protocol.groupcontacts;

import java.util.HashMap;
import java.util.Map;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.AccountManager;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.service.protocol.event.AccountManagerEvent;
import net.java.dalvinix.communicator.service.protocol.event.AccountManagerListener;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.AccountUtils;

/**
 * Listener for changes in accounts to manage loading/unloading of the group contacts protocol.
 *
 */
public class GroupContactAccountListener implements AccountManagerListener
{
    private static final Logger sLog =
                                   Logger.getLogger( GroupContactAccountListener.class );

    /** The factory creating the accounts */
    private final ProtocolProviderFactory mFactory;

    /** The account we create */
    private AccountID mAccountID;

    /** Lock to allow thread-safe manipulation of the account */
    private final Object mAccountLock = new Object();


    /**
     * Create the listener.
     */
    public GroupContactAccountListener( ProtocolProviderFactory factory )
    {
        mFactory = factory;
    }


    /**
     * Start listening for changes.
     */
    public void start()
    {
        GroupContactsProtocolActivator.getAccountManager().addListener( this );
    }


    /**
     * Stop listening for changes.
     */
    public void stop()
    {
        GroupContactsProtocolActivator.getAccountManager().removeListener( this );
    }


    @Override
    public void handleAccountManagerEvent(AccountManagerEvent event)
    {
        int type = event.getType();

        // This is checked before the event type, so any event while IM is disabled unloads group
        // contacts, including an account load event.
        if (!ConfigurationUtils.isImEnabled())
        {
            sLog.info( "IM not allowed, removing any group contacts" );
            unloadGroupContacts();
        }
        else if (type == AccountManagerEvent.STORED_ACCOUNTS_LOADED)
        {
            sLog.info( "All stored accounts loaded" );
            AccountID accountID = AccountUtils.getImAccount();
            if (accountID != null && accountID.isEnabled())
            {
                sLog.info( "Jabber account loaded from store " + accountID );
                loadGroupContacts( accountID );
            }
        }
        else
        {
            AccountID accountID = event.getAccountID();
            String name = accountID.getProtocolName();
            // Only Jabber account events drive loading and unloading. Events for other protocols
            // are only logged.
            boolean isJabber = name.equals( "Jabber" );
            if (isJabber)
            {
                switch (type)
                {
                // Account removed
                case 2:
                    sLog.info( "Jabber account has been removed " + accountID );
                    unloadGroupContacts();
                    break;
                // Account loaded
                case 3:
                    sLog.info( "Jabber account has been loaded " + accountID );
                    loadGroupContacts( accountID );
                    break;
                // Other event types for a Jabber account are logged and otherwise ignored.
                default:
                    sLog.warn( "Unknown event type " + type );
                    break;
                }
            }
            else
            {
                sLog.debug( "Ignoring protocol " + name );
            }
        }
    }


    /**
     * Load a group contacts account in addition to an existing account ID.
     * The group contacts account is needed otherwise the contact list UI
     * won't pick up the existence of group contacts.
     * @param jabberAccountID the account ID of the jabber account previously loaded
     */
    private void loadGroupContacts( AccountID jabberAccountID )
    {
        AccountID accountID;
        // The check and the assignment happen together under the lock, so concurrent loads create
        // at most one account. loadAccount itself runs outside the lock.
        synchronized (mAccountLock)
        {
            if (mAccountID != null)
            {
                sLog.info( "Account ID already exists " + mAccountID );
                return;
            }
            // Only one group contacts account exists at a time. A later Jabber load is ignored
            // until unloadGroupContacts clears the field.
            mAccountID = createGroupContactsAccountID( jabberAccountID );
            accountID = mAccountID;
            sLog.info( "Created account ID " + mAccountID );
        }

        try
        {
            GroupContactsProtocolActivator.getAccountManager().loadAccount( accountID );
        } catch (OperationFailedException e)
        {
            // On failure the field stays set, so later loads return early until an unload happens.
            sLog.error( "Unable to load group contacts account " + accountID, e );
        }
    }


    /**
     * Remove a group contacts account after the associated Jabber account has been
     * removed.
     */
    private void unloadGroupContacts()
    {
        AccountID accountID;
        synchronized (mAccountLock)
        {
            if (mAccountID == null)
            {
                sLog.info( "Account ID is already null - nothing to do" );
                return;
            }
            // The field is cleared under the lock before unloading, so a concurrent second unload
            // finds null and does nothing.
            accountID = mAccountID;
            mAccountID = null;
            sLog.info( "Removed account ID " + accountID );
        }

        try
        {
            AccountManager am = GroupContactsProtocolActivator.getAccountManager();
            am.unloadAccount( accountID );
            // The account is also removed from storage, so it is created afresh by the next load.
            am.removeStoredAccount( mFactory, accountID );
        } catch (OperationFailedException e)
        {
            sLog.error( "Unable to unload group contacts account " + accountID, e );
        }
    }


    /**
     * Create the group contacts account id for the given Jabber account.
     * @return the account id
     */
    private AccountID createGroupContactsAccountID(AccountID jabberAccountID)
    {
        // Set the additional fields.
        String userName = "grp" + jabberAccountID.getAccountAddress();
        String protocolName = "GroupContacts";
        Map<String, String> accountProperties = new HashMap<>();
        accountProperties.put( ProtocolProviderFactory.ACCOUNT_UID, userName );
        // Hidden flag for the protocol.
        accountProperties.put( ProtocolProviderFactory.IS_PROTOCOL_HIDDEN, "true" );
        accountProperties.put( "PROTOCOL_NAME", protocolName );
        accountProperties.put( ProtocolProviderFactory.USER_ID, userName );

        return new GroupContactAccountID( userName,
                                          accountProperties,
                                          protocolName,
                                          null );
    }

}
