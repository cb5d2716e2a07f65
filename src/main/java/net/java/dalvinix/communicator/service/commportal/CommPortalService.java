package net.java.dalvinix.communicator.service.commportal;

/**
 * Access to the CommPortal server. Its members are added as their callers
 * come into the build.
 */
public interface CommPortalService
{
}
