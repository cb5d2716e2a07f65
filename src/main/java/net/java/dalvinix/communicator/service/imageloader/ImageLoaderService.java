package net.java.dalvinix.communicator.service.imageloader;

/**
 * Loads the images of the user interface. Its members are added as their
 * callers come into the build.
 */
public interface ImageLoaderService
{
}
