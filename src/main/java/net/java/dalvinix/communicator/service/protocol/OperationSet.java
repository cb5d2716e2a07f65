package net.java.dalvinix.communicator.service.protocol;

/**
 * Marker of the operation sets (groups of features) that a protocol provider
 * offers; see {@link ProtocolProviderService#getOperationSet(Class)}.
 */
public interface OperationSet
{
}
