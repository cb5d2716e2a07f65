package net.java.dalvinix.communicator.service.protocol;

/**
 * A protocol provider: one account of one protocol, offering its features as operation sets.
 */
public interface ProtocolProviderService
{
    /**
     * Returns the operation set of the given class, if the provider offers it.
     *
     * @param opsetClass the class of the operation set
     * @return the operation set, or null if the provider does not offer it
     */
    <T extends OperationSet> T getOperationSet(Class<T> opsetClass);
}
