/*
 * Gives every phone number operation a neutral answer, either the input as given or a fixed value,
 * so a subclass overrides only the methods its test exercises and inherits harmless results for
 * the rest.
 */
package net.java.dalvinix.communicator.service.phonenumberutils;

/**
 * A phone number service that changes nothing: each format method returns
 * the number as given, each check returns false. Tests extend it to make
 * services with only the behaviour they need.
 */
public class PhoneNumberUtilsSkeleton
    implements PhoneNumberUtilsService
{
    @Override
    public String formatNumberToEditAndStore(String phoneNumberString)
    {
        return phoneNumberString;
    }

    @Override
    public String formatNumberToSendToCommPortal(String phoneNumberString)
    {
        return phoneNumberString;
    }

    @Override
    public String formatNumberToE164(String phoneNumberString)
    {
        return phoneNumberString;
    }

    @Override
    public String formatNumberForDialing(String phoneNumberString)
    {
        return phoneNumberString;
    }

    @Override
    public String formatNumberToNational(String phoneNumberString)
    {
        return phoneNumberString;
    }

    @Override
    public String formatNumberForRefer(String phoneNumberString)
    {
        return phoneNumberString;
    }

    @Override
    public String formatNumberForDisplay(String phoneNumberString)
    {
        return phoneNumberString;
    }

    @Override
    public String formatNumberToLocalOrE164(String number)
    {
        return number;
    }

    @Override
    public String maybeFixBrokenInternationalisedNumber(String numberToCheck)
    {
        return numberToCheck;
    }

    @Override
    public String stripELC(String phoneNumberString)
    {
        return phoneNumberString;
    }

    @Override
    public boolean isLocal(String phoneNumberString)
        throws InvalidPhoneNumberException
    {
        // Never throws, even for input that cannot be parsed; the throws clause keeps the
        // interface's signature so overriding subclasses may throw.
        return false;
    }

    @Override
    public boolean isValidNumber(String number)
    {
        // Any input, null included, is treated as invalid.
        return false;
    }

    @Override
    public boolean isValidSmsNumber(String number)
    {
        // SMS checks likewise reject every number unless a subclass overrides this.
        return false;
    }

    @Override
    public String getValidNumber(String number, String regex)
    {
        // The regex is ignored: the number comes back unchanged whether or not it matches.
        return number;
    }

    @Override
    public String getEASRegion()
    {
        // No region is known here, so callers get null rather than a country code.
        return null;
    }

    @Override
    public String extractPlainDnFromAddress(String address)
    {
        return address;
    }
}
