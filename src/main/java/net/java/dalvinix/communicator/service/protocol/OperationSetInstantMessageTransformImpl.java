package net.java.dalvinix.communicator.service.protocol;

/**
 * Keeps the instant message transform layers of a provider.
 */
public class OperationSetInstantMessageTransformImpl
    implements OperationSetInstantMessageTransform
{
}
