package net.java.dalvinix.communicator.service.cdap;

/**
 * Access to service provider branding from the CDAP service. Its members are
 * added as their callers come into the build.
 */
public interface CDAPService
{
}
