package net.java.dalvinix.communicator.service.phonenumberutils;

/**
 * Formats and checks phone numbers. Its members are added as their callers
 * come into the build.
 */
public interface PhoneNumberUtilsService
{

    /**
     * @param number a number as the user gave it
     * @param regex the pattern of valid numbers
     * @return the number formatted for dialling, or null if it is not valid
     */
    String getValidNumber(String number, String regex);

    /**
     * @param address a SIP address or a number
     * @return the plain number (digits only) in it, or null if there is none
     */
    String extractPlainDnFromAddress(String address);
}
