package net.java.dalvinix.communicator.service.phonenumberutils;

/**
 * Formats and checks phone numbers. Its members are added as their callers
 * come into the build.
 */
public interface PhoneNumberUtilsService
{
}
