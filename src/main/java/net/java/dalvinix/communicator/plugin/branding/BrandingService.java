package net.java.dalvinix.communicator.plugin.branding;

/**
 * The branding of the program. Its members are added as their callers come
 * into the build; the front-end API waits for it to be registered.
 */
public interface BrandingService
{
}
