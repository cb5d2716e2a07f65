package net.java.dalvinix.communicator.service.phonenumberutils;

/**
 * Formats and checks phone numbers for the user's region.
 */
public interface PhoneNumberUtilsService
{
    /**
     * Formats a number to edit and store in a contact.
     *
     * @param phoneNumberString the number
     * @return the formatted number
     */
    String formatNumberToEditAndStore(String phoneNumberString);

    /**
     * Formats a number to send to CommPortal.
     *
     * @param phoneNumberString the number
     * @return the formatted number
     */
    String formatNumberToSendToCommPortal(String phoneNumberString);

    /**
     * Formats a number in E.164.
     *
     * @param phoneNumberString the number
     * @return the formatted number
     */
    String formatNumberToE164(String phoneNumberString);

    /**
     * Formats a number to dial.
     *
     * @param phoneNumberString the number
     * @return the formatted number
     */
    String formatNumberForDialing(String phoneNumberString);

    /**
     * Formats a number in national format.
     *
     * @param phoneNumberString the number
     * @return the formatted number
     */
    String formatNumberToNational(String phoneNumberString);

    /**
     * Formats a number to send in a REFER.
     *
     * @param phoneNumberString the number
     * @return the formatted number
     */
    String formatNumberForRefer(String phoneNumberString);

    /**
     * Formats a number to show.
     *
     * @param phoneNumberString the number
     * @return the formatted number
     */
    String formatNumberForDisplay(String phoneNumberString);

    /**
     * Formats a number in national format if it is local, else in E.164.
     *
     * @param number the number
     * @return the formatted number
     */
    String formatNumberToLocalOrE164(String number);

    /**
     * Mends a number whose international prefix was mangled.
     *
     * @param numberToCheck the number
     * @return the mended number, or the number as it was
     */
    String maybeFixBrokenInternationalisedNumber(String numberToCheck);

    /**
     * Strips the external line code from a number.
     *
     * @param phoneNumberString the number
     * @return the number without it
     */
    String stripELC(String phoneNumberString);

    /**
     * Whether a number is in the user's region.
     *
     * @param phoneNumberString the number
     * @return whether it is
     * @throws InvalidPhoneNumberException if the number cannot be parsed
     */
    boolean isLocal(String phoneNumberString)
        throws InvalidPhoneNumberException;

    /**
     * Whether a string is a valid phone number.
     *
     * @param number the string
     * @return whether it is
     */
    boolean isValidNumber(String number);

    /**
     * Whether SMS can be sent to a number.
     *
     * @param number the number
     * @return whether it can
     */
    boolean isValidSmsNumber(String number);

    /**
     * Returns the number if it matches a regular expression.
     *
     * @param number the number
     * @param regex the regular expression
     * @return the number, or null
     */
    String getValidNumber(String number, String regex);

    /**
     * Returns the user's region (ISO country code).
     *
     * @return the region
     */
    String getEASRegion();

    /**
     * Returns the plain number (digits) of an address such as a SIP URI.
     *
     * @param address the address
     * @return the number
     */
    String extractPlainDnFromAddress(String address);
}
