package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * An event of the {@link AccountManager}: the stored accounts of a factory
 * have been loaded, or one account was loaded or removed.
 */
public class AccountManagerEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    /** The stored accounts of a factory have been loaded. */
    public static final int STORED_ACCOUNTS_LOADED = 1;

    /** An account was unloaded or removed. */
    public static final int ACCOUNT_REMOVED = 2;

    /** An account was loaded. */
    public static final int ACCOUNT_LOADED = 3;

    /** The type of the event. */
    private final int type;

    /** The factory whose accounts the event is about. */
    private final ProtocolProviderFactory factory;

    /** The account the event is about, null for STORED_ACCOUNTS_LOADED. */
    private final AccountID accountID;

    /**
     * Creates an event.
     *
     * @param accountManager the account manager
     * @param type one of the type constants
     * @param factory the factory the event is about
     * @param accountID the account the event is about, may be null
     */
    public AccountManagerEvent(AccountManager accountManager,
                               int type,
                               ProtocolProviderFactory factory,
                               AccountID accountID)
    {
        super(accountManager);
        this.type = type;
        this.factory = factory;
        this.accountID = accountID;
    }

    /**
     * Returns the type of the event.
     *
     * @return one of the type constants
     */
    public int getType()
    {
        return type;
    }

    /**
     * Returns the factory the event is about.
     *
     * @return the factory
     */
    public ProtocolProviderFactory getFactory()
    {
        return factory;
    }

    /**
     * Returns the account the event is about.
     *
     * @return the account, null for STORED_ACCOUNTS_LOADED
     */
    public AccountID getAccountID()
    {
        return accountID;
    }

    @Override
    public String toString()
    {
        return "AccountManagerEvent[type=" + type + ", protocol="
            + (factory == null ? null : factory.getProtocolName())
            + ", account=" + accountID + "]";
    }
}
