package net.java.dalvinix.communicator.impl.protocol.commportal;

import net.java.dalvinix.communicator.impl.protocol.commportal.contacts.CommPortalContactGroup;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.protocol.SecurityAuthority;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Base of the CommPortal providers that keep a contact list (personal
 * contacts and business group contacts). The contacts are kept by a data
 * handler, which is also the provider's presence and contact info operation
 * sets; all of them are in one root group.
 * <p>
 * The provider registers (starts its data handler, which gets the contacts
 * from the server and follows their changes) when it is asked to and once the
 * contacts persisted by the contact list have been loaded, so that the
 * server's contacts are compared with them; not after it has been shut down.
 */
public abstract class AbstractCPContactProtocolProviderService
    extends AbstractCPProtocolProviderService
{
    private static final Logger sLog
        = Logger.getLogger(AbstractCPContactProtocolProviderService.class);

    /**
     * The data handler: the contacts and the operation sets.
     */
    private final AbstractCommPortalContactDataHandler mDataHandler;

    /**
     * The root (and only) group of the contacts.
     */
    private final CommPortalContactGroup mGroup;

    /**
     * Whether the persisted contacts have been loaded.
     */
    private boolean mUnresolvedContactsLoaded;

    /**
     * Whether the provider has been shut down.
     */
    private boolean mShutdown;

    /**
     * Creates the provider of an account, with its data handler and group.
     *
     * @param accountID the account
     */
    protected AbstractCPContactProtocolProviderService(AccountID accountID)
    {
        super(accountID);
        mGroup = new CommPortalContactGroup(this);
        mDataHandler = createDataHandler();
        mDataHandler.registerOperationSets();
    }

    /**
     * Creates the data handler of this provider.
     *
     * @return the data handler
     */
    protected abstract AbstractCommPortalContactDataHandler createDataHandler();

    @Override
    public abstract String getProtocolName();

    /**
     * @return the root group of the contacts
     */
    public CommPortalContactGroup getGroup()
    {
        return mGroup;
    }

    /**
     * @return the data handler, which keeps the contacts
     */
    public AbstractCommPortalContactDataHandler getDataHandler()
    {
        return mDataHandler;
    }

    /**
     * Registers the provider: starts the data handler. The authority is not
     * used, the CommPortal service holds the session.
     */
    @Override
    public void register(SecurityAuthority authority)
    {
        sLog.info("Register " + getProtocolName() + " provider");
        startDataHandler();
    }

    /**
     * Called when the persisted contacts have been loaded (as unresolved
     * contacts): the provider registers, unless it has been shut down.
     */
    public void onAllUnresovledContactsLoaded()
    {
        synchronized (this)
        {
            mUnresolvedContactsLoaded = true;
        }
        sLog.info("Persisted contacts loaded for " + getProtocolName());
        startDataHandler();
    }

    /**
     * Starts the data handler, once, unless shut down.
     */
    private void startDataHandler()
    {
        synchronized (this)
        {
            if (mShutdown)
            {
                sLog.info("Not registering " + getProtocolName() + ": shut down");
                return;
            }
            if (mDataHandler.isRegistered())
            {
                return;
            }
            if (!mUnresolvedContactsLoaded)
            {
                sLog.info("Not registering " + getProtocolName() + " until persisted contacts loaded");
                return;
            }
            mDataHandler.init();
        }
        fireRegistrationStateChanged(RegistrationState.UNREGISTERED,
                                     RegistrationState.REGISTERED,
                                     RegistrationStateChangeEvent.REASON_USER_REQUEST,
                                     null);
    }

    @Override
    public void unregister()
    {
        boolean wasRegistered;
        synchronized (this)
        {
            wasRegistered = mDataHandler.isRegistered();
            if (wasRegistered)
            {
                mDataHandler.stop();
            }
        }
        if (wasRegistered)
        {
            sLog.info("Unregistered " + getProtocolName() + " provider");
            fireRegistrationStateChanged(RegistrationState.REGISTERED,
                                         RegistrationState.UNREGISTERED,
                                         RegistrationStateChangeEvent.REASON_USER_REQUEST,
                                         null);
        }
    }

    @Override
    public RegistrationState getRegistrationState()
    {
        return mDataHandler.isRegistered() ? RegistrationState.REGISTERED
                                           : RegistrationState.UNREGISTERED;
    }

    /**
     * Shuts the provider down: it unregisters and does not register again.
     */
    @Override
    public void shutdown()
    {
        sLog.info("Shutting down " + getProtocolName() + " provider");
        synchronized (this)
        {
            mShutdown = true;
        }
        unregister();
    }
}
