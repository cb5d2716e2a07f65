package net.java.dalvinix.communicator.service.protocol;

/**
 * Transforms instant messages as they are sent and received.
 */
public interface OperationSetInstantMessageTransform
    extends OperationSet
{
}
