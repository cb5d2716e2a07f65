package net.java.dalvinix.communicator.service.protocol;

/**
 * Creates files with thumbnails for transfer.
 */
public interface OperationSetThumbnailedFileFactory
    extends OperationSet
{
}
