package net.java.dalvinix.communicator.service.protocol;

import java.util.Map;

import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;

/**
 * A provider of one account of a protocol: it registers with the server and
 * offers its features as operation sets. Registered as an OSGi service when
 * its account is loaded.
 */
public interface ProtocolProviderService
{
    /**
     * Starts registering with the server.
     *
     * @param authority supplies credentials when they are needed
     * @throws OperationFailedException if registering fails
     */
    void register(SecurityAuthority authority)
        throws OperationFailedException;

    /**
     * Unregisters from the server.
     *
     * @throws OperationFailedException if unregistering fails
     */
    void unregister()
        throws OperationFailedException;

    /**
     * Whether the provider is registered.
     *
     * @return whether the state is REGISTERED
     */
    boolean isRegistered();

    /**
     * Returns the registration state.
     *
     * @return the state
     */
    RegistrationState getRegistrationState();

    /**
     * Returns the protocol name, e.g. "SIP".
     *
     * @return the protocol name
     */
    String getProtocolName();

    /**
     * Returns the protocol name to show to the user.
     *
     * @return the protocol name
     */
    String getProtocolDisplayName();

    /**
     * Returns the protocol icon.
     *
     * @return the icon
     */
    ProtocolIcon getProtocolIcon();

    /**
     * Adds a listener for registration state changes.
     *
     * @param listener the listener
     */
    void addRegistrationStateChangeListener(RegistrationStateChangeListener listener);

    /**
     * Removes a listener for registration state changes.
     *
     * @param listener the listener
     */
    void removeRegistrationStateChangeListener(RegistrationStateChangeListener listener);

    /**
     * Returns the operation sets the provider offers, by the name of their
     * interface.
     *
     * @return the operation sets
     */
    Map<String, OperationSet> getSupportedOperationSets();

    /**
     * Returns the operation set of a class.
     *
     * @param opsetClass the interface of the operation set
     * @param <T> the type of the operation set
     * @return the operation set, or null if it is not offered
     */
    <T extends OperationSet> T getOperationSet(Class<T> opsetClass);

    /**
     * Shuts the provider down, freeing its resources.
     */
    void shutdown();

    /**
     * Returns the account of this provider.
     *
     * @return the account ID
     */
    AccountID getAccountID();

    /**
     * Whether the signalling transport is secure.
     *
     * @return whether it is
     */
    boolean isSignalingTransportSecure();

    /**
     * Returns the signalling transport.
     *
     * @return the transport
     */
    TransportProtocol getTransportProtocol();

    /**
     * Whether the provider has a presence status.
     *
     * @return whether it has
     */
    boolean supportsStatus();

    /**
     * Whether the presence status follows the registration state.
     *
     * @return whether it does
     */
    boolean useRegistrationForStatus();

    /**
     * Whether the provider reconnects by itself.
     *
     * @return whether it does
     */
    boolean supportsReconnection();
}
