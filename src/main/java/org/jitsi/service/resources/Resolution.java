package org.jitsi.service.resources;

/**
 * Told when a resource that was asked for asynchronously has been loaded.
 */
public interface Resolution<T>
{
    void onResolution(T resolved);
}
