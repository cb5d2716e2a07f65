/*
 * Serves as a protocol provider that has no network connection and exposes group contacts through
 * operation sets. The constructor looks up the IM provider's persistent presence operation set. It
 * builds this provider's own persistent presence operation set, then a group contacts operation
 * set that wraps both, and then the group object. It registers the two operation sets under their
 * interfaces. Registration does nothing and the state is reported as REGISTERED, while shutdown
 * stops the group contacts operation set once.
 */
package net.java.dalvinix.communicator.impl.protocol.groupcontacts;

import net.java.dalvinix.communicator.service.protocol.AbstractProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.OperationSetGroupContacts;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.ProtocolIcon;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.protocol.SecurityAuthority;
import net.java.dalvinix.communicator.service.protocol.TransportProtocol;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.AccountUtils;

public class ProtocolProviderServiceGroupContactsImpl extends
        AbstractProtocolProviderService {

    private static final Logger sLog = Logger
            .getLogger(ProtocolProviderServiceGroupContactsImpl.class);

    private OperationSetGroupContactsImpl mOpSet;
    private OperationSetPersistentPresenceGroupContactsImpl mPPOpSet;

    private final GroupContactGroup mGroup;
    private final AccountID mAccountID;
    private final ProtocolIcon mProtocolIcon = new GroupContactProtocolIcon();
    private final OperationSetPersistentPresence mImOpSet;

    public ProtocolProviderServiceGroupContactsImpl(AccountID accountId) {
        sLog.info("Created Group Contacts protocol provider " + accountId);

        mAccountID = accountId;

        ProtocolProviderService imProvider = AccountUtils.getImProvider();
        // This stays null when there is no IM provider or the provider lacks the operation set;
        // supportsStatus then returns false, and the null is still passed to the group contacts
        // operation set.
        mImOpSet = imProvider == null ? null
                : imProvider
                        .getOperationSet(OperationSetPersistentPresence.class);

        if (mImOpSet == null) {
            sLog.warn("No IM opset, imProvider is " + imProvider);
        }

        // This must be created before mOpSet and mGroup, because both of them are given this
        // instance.
        mPPOpSet = new OperationSetPersistentPresenceGroupContactsImpl(this);
        mOpSet = new OperationSetGroupContactsImpl(mPPOpSet, mImOpSet);

        mGroup = new GroupContactGroup(this, mPPOpSet);

        addSupportedOperationSet(OperationSetGroupContacts.class, mOpSet);
        addSupportedOperationSet(OperationSetPersistentPresence.class, mPPOpSet);
    }

    @Override
    public String getProtocolName() {
        return "GroupContacts";
    }

    @Override
    public ProtocolIcon getProtocolIcon() {
        return mProtocolIcon;
    }

    @Override
    public AccountID getAccountID() {
        return mAccountID;
    }

    @Override
    public boolean isSignalingTransportSecure() {
        return false;
    }

    @Override
    public TransportProtocol getTransportProtocol() {
        return TransportProtocol.UNKNOWN;
    }

    @Override
    public boolean supportsStatus() {
        // Status is only supported when there is an IM provider.
        return mImOpSet != null;
    }

    @Override
    public boolean useRegistrationForStatus() {
        return false;
    }

    @Override
    public boolean supportsReconnection() {
        return false;
    }

    /**
     * No connection is made, so the authority is ignored and getRegistrationState is unaffected.
     */
    @Override
    public void register(SecurityAuthority authority) {
        // nothing to do
    }

    @Override
    public void unregister() {
        // nothing to do
    }

    /**
     * This returns REGISTERED from construction onwards, because register and unregister never
     * change any state.
     */
    @Override
    public RegistrationState getRegistrationState() {
        return RegistrationState.REGISTERED;
    }

    /**
     * Only the group contacts operation set is stopped; the persistent presence operation set and
     * the group are left as they are.
     */
    @Override
    public void shutdown() {
        sLog.info("Shutting down");

        // The null check together with clearing the field makes a repeated shutdown a no-op
        // instead of stopping the operation set twice.
        if (mOpSet != null) {
            mOpSet.stop();
            mOpSet = null;
        }
    }

    public GroupContactGroup getGroup() {
        return mGroup;
    }
}
