package net.java.dalvinix.communicator.impl.phonenumberutils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.service.phonenumberutils.InvalidPhoneNumberException;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.ContactLogger;
import net.java.dalvinix.communicator.util.Logger;

import org.apache.commons.lang3.StringUtils;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.Hasher;

public class CommPortalPhoneNumberUtil implements PhoneNumberUtilsService {

    /**
     * The <tt>Logger</tt> used by this class for logging output.
     */
    private static final Logger sLog = Logger.getLogger(CommPortalPhoneNumberUtil.class);

    /**
     * ContactLogger instance used for contact related logging.
     */
    private static final ContactLogger sContactLogger = ContactLogger.getLogger();

    /**
     * Numbers starting with these bypass libphonenumber formatting, which would drop the symbol.
     */
    private static final String[] ADDITIONAL_PREFIXES = new String[]{
            "#", "*"
    };

    /** Instance of Phonenumber API. */
    private static final PhoneNumberUtil sUtil = PhoneNumberUtil.getInstance();

    /** Instance of config service. */
    private static final ConfigurationService sConfig = PhoneNumberUtilsActivator.getConfigService();

    private static final String PHONE_NUMBER_IGNORE_REGEX = ConfigurationUtils.getPhoneNumberIgnoreRegex();

    private static final String phonePattern =
            sConfig.global().getString("net.java.dalvinix.communicator.plugin.contactdetails.PHONE_NUMBER_REGEX");

    private static final boolean dialAsE164 = sConfig.global().getBoolean("net.java.dalvinix.communicator.plugin.contactdetails.DIAL_AS_E164", true);
    private static final String PROPERTY_ACTIVE_USER = "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";
    /**
     * Patterns are built once when the class loads, so regex changes in config take effect only
     * after a restart. A missing property makes Pattern.compile throw and class initialisation
     * fail.
     */
    private static final Pattern PHONE_NUMBER_VALIDATER = Pattern.compile(phonePattern);

    private static final String smsPattern = sConfig.global().getString("net.java.dalvinix.communicator.plugin.contactdetails.SMS_NUMBER_REGEX");
    private static final Pattern SMS_NUMBER_VALIDATER = Pattern.compile(smsPattern);

    @Override
    public String formatNumberToEditAndStore(String phoneNumberString) {
        return formatPhoneNumberString(phoneNumberString, NumberFormats.EDIT_AND_STORE);
    }

    @Override
    public String formatNumberToSendToCommPortal(String phoneNumberString) {
        return formatPhoneNumberString(phoneNumberString, NumberFormats.COMMPORTAL_CONTACT);
    }

    @Override
    public String formatNumberToE164(String phoneNumberString) {
        return NumberFormats.E164.formatPhoneNumber(phoneNumberString, getEASRegion());
    }

    @Override
    public String formatNumberForDialing(String phoneNumberString) {
        String newNumber;
        // DIAL_AS_E164 defaults to true. Otherwise numbers already starting with '+' pass through
        // and all others get REFER formatting with the ELC.
        if (dialAsE164) {
            sLog.debug("Formatting as E164");
            newNumber = formatNumberToE164(phoneNumberString);
        } else {
            if (phoneNumberString.startsWith("+")) {
                sLog.debug("Not formatting E.164 number");
                newNumber = phoneNumberString;
            } else {
                sLog.debug("Formatting with ELC");
                newNumber = formatNumberForRefer(phoneNumberString);
            }
        }
        return newNumber;
    }

    @Override
    public String formatNumberToNational(String phoneNumberString) {
        return NumberFormats.NATIONAL.formatPhoneNumber(phoneNumberString, getEASRegion());
    }

    @Override
    public String formatNumberForRefer(String phoneNumberString) {
        return NumberFormats.REFER.formatPhoneNumber(phoneNumberString, getEASRegion());
    }

    @Override
    public String formatNumberForDisplay(String phoneNumberString) {
        return NumberFormats.DISPLAY.formatPhoneNumber(phoneNumberString, getEASRegion());
    }

    @Override
    public String formatNumberToLocalOrE164(String number) {
        // Long-distance numbers are kept as dialled rather than converted to E.164.
        if (isLongDistanceNumber(number, getEASRegion())) {
            return number;
        }

        number = formatNumberToE164(number);
        String formattedNumber;
        try {
            // If the E.164 result cannot be parsed, it is returned as it stands.
            formattedNumber = isLocal(number) ? formatNumberToNational(number) : number;
        } catch (InvalidPhoneNumberException e) {
            formattedNumber = number;
        }
        return formattedNumber;
    }

    @Override
    public String maybeFixBrokenInternationalisedNumber(String numberToCheck) {
        // Don't attempt to fix short numbers.
        if (numberToCheck.length() <= 7) return numberToCheck;

        String mEasRegion = getEASRegion();
        try {
            PhoneNumber phoneNumber = sUtil.parse(numberToCheck, mEasRegion);

            if (!sUtil.isValidNumber(phoneNumber)) {
                // At this point we have a phone number that is invalid, but if we prepend '+'
                // it may be valid.

                // Prepend '+' and try it.
                String e164NumberToTry = "+" + numberToCheck;

                PhoneNumber e164PhoneNumber = sUtil.parse(e164NumberToTry, mEasRegion);
                if (sUtil.isValidNumber(e164PhoneNumber)) {
                    // The modified number is valid in our region: we have a match.
                    // Return it in E.164 format.

                    sLog.debug("Fixed broken international number " + Hasher.logHasher(numberToCheck) + " with " + Hasher.logHasher(e164NumberToTry));
                    return sUtil.format(e164PhoneNumber, PhoneNumberFormat.E164);
                }
            }
        } catch (NumberParseException numParseEx) {
            // If we threw here, fall through to the normal formatting below.
            sLog.warn("Unable to parse number " + Hasher.logHasher(numberToCheck) + " for region " + mEasRegion);
        }

        // if we get here, we've probably got a correctly formed phone number, but it could be non local
        String formattedNumber = formatNumberToLocalOrE164(numberToCheck);
        if (!numberToCheck.equals(formattedNumber)) {
            sLog.debug("Received number " + Hasher.logHasher(numberToCheck) + " formatted to " + Hasher.logHasher(formattedNumber));
        }
        return formattedNumber;
    }

    private static boolean isInternationalNumber(PhoneNumber phoneNumber, String easRegion) {
        // Country codes are compared, so regions sharing a code, such as "US" and "CA", count
        // each other's numbers as local. An unknown region gives 0, which matches no number.
        return phoneNumber.getCountryCode() != sUtil.getCountryCodeForRegion(easRegion);
    }

    private String formatPhoneNumberString(String num, NumberFormats format) {
        String formattedNumber = num;
        String easRegion = getEASRegion();
        // Empty input, an unknown region and long-distance numbers are returned exactly as given.
        if (StringUtils.isEmpty(num) || StringUtils.isEmpty(easRegion) || isLongDistanceNumber(num, easRegion)) {
            // Don't want to touch that number
        } else if (beginsWithAdditionalCharacters(num)) {
            // Do format this highly unusual case

            // Strip any DTMF portion temporarily.
            String postDial = PhoneNumberUtils.extractPostDialPortion(num);
            num = PhoneNumberUtils.extractNetworkPortionAlt(num);

            char additionalChar = num.charAt(0);
            // Keeps the leading '#' or '*' and drops every non-digit after it, e.g. "*67 555-1234"
            // becomes "*675551234".
            formattedNumber = additionalChar + formatDigitsOnly(num.substring(1));

            // Re-add any DTMF portion.
            if (postDial.length() != 0) {
                // The post-dial portion is appended back unformatted.
                formattedNumber = formattedNumber + postDial;
            }
        } else {
            // this is the typical case!
            formattedNumber = format.formatPhoneNumber(num, easRegion);
        }

        return formattedNumber;
    }

    private boolean beginsWithAdditionalCharacters(String phoneNumberString) {
        boolean begins = false;
        for (String addChar : ADDITIONAL_PREFIXES) {
            if (phoneNumberString.startsWith(addChar)) {
                begins = true;
                break;
            }
        }
        return begins;
    }

    private static String formatDigitsOnly(String phoneNumberString) {
        return phoneNumberString.replaceAll("[^0-9]+","");
    }

    @Override
    public String stripELC(String phoneNumberString) {
        String elc = PhoneNumberUtilsActivator.getELC();
        if (phoneNumberString.startsWith(elc)) {
            phoneNumberString = phoneNumberString.replaceFirst(elc, "");
        }
        return phoneNumberString;
    }

    @Override
    public boolean isLocal(String phoneNumberString) throws InvalidPhoneNumberException {
        String easRegion = getEASRegion();
        PhoneNumber phoneNumber;
        try {
            phoneNumber = sUtil.parse(phoneNumberString, easRegion);
        } catch (NumberParseException e) {
            throw new InvalidPhoneNumberException(e);
        }
        // Local means the number's country code is the EAS region's.
        return !isInternationalNumber(phoneNumber, easRegion);
    }

    @Override
    public boolean isValidNumber(String number) {
        return isValidPhoneNumber(number);
    }

    @Override
    public String getEASRegion() {
        return PhoneNumberUtilsActivator.getEASRegion();
    }

    public static boolean isLongDistanceNumber(String phoneNumberString, String easRegion) {
        // Only 11-character strings starting with "1" qualify, e.g. "16135551234". Long distance
        // means both the active user and the number are in US/CA with different area codes. Any
        // parse failure means not long distance.
        if ((phoneNumberString.length() == 11) && (phoneNumberString.startsWith("1"))) {
            try {
                PhoneNumber userNumber =
                        sUtil.parse(sConfig.global().getString(PROPERTY_ACTIVE_USER), easRegion);
                String userNumberRegion =
                        sUtil.getRegionCodeForCountryCode(userNumber.getCountryCode());

                if (!(userNumberRegion.equals("US") || userNumberRegion.equals("CA"))) {
                    return false;
                }

                PhoneNumber phoneNumber = sUtil.parse(phoneNumberString, easRegion);
                String phoneNumberRegion =
                        sUtil.getRegionCodeForCountryCode(phoneNumber.getCountryCode());

                if (!(phoneNumberRegion.equals("US") || phoneNumberRegion.equals("CA"))) {
                    return false;
                }

                String userNumberAreaCode = getAreaCode(userNumber);
                String phoneNumberAreaCode = getAreaCode(phoneNumber);
                return !(userNumberAreaCode.equals(phoneNumberAreaCode));
            } catch (NumberParseException e) {
                return false;
            }
        }
        return false;
    }

    private static String getAreaCode(PhoneNumber phoneNumber) {
        // For a US/CA number the national significant number is 10 digits, e.g. +16135551234 gives
        // "6135551234", so the area code is "613".
        String nationalNumber = sUtil.getNationalSignificantNumber(phoneNumber);
        return nationalNumber.substring(0, 3);
    }


    /**
     * Checks if provided number is a valid phone number.
     * If the <code>number</code> is null it is considered as a valid
     * number.
     *
     * @param number
     *            Phone number
     * @return true if the <code>number</code> is a number.
     */
    private static boolean isValidPhoneNumber(String number) {
        // Null counts as valid here, while isValidSmsNumber treats null as invalid.
        if (number == null)
            return true;

        final String phoneNumber = number.replaceAll(PHONE_NUMBER_IGNORE_REGEX, "");

        final Matcher m = PHONE_NUMBER_VALIDATER.matcher(phoneNumber);
        // find() accepts a match anywhere in the string unless the configured pattern is anchored.
        // getValidNumber uses matches(), which needs the whole string.
        return m.find();
    }

    /**
     * Check whether the specified number is a valid SMS phone number.
     *
     * @param number
     *            a phone number.
     * @return false if the number is not matching the pattern, or is null
     */
    @Override
    public boolean isValidSmsNumber(String number) {
        if (number == null) {
            return false;
        }

        final String phoneNumber = number.replaceAll(PHONE_NUMBER_IGNORE_REGEX, "");
        final Matcher m = SMS_NUMBER_VALIDATER.matcher(phoneNumber);
        return m.find();
    }

    @Override
    public String getValidNumber(String number, String regex) {
        // The regex is compiled on every call, even when number is null.
        final Pattern pattern = Pattern.compile(regex);
        if (number != null) {
            // The callable regex is applied only after ignored characters are removed, and must
            // match the whole remainder.
            number = number.replaceAll(PHONE_NUMBER_IGNORE_REGEX, "");
            Matcher m = pattern.matcher(number);
            if (!m.matches()) {
                number = null;
            }
        }

        return number;
    }

    @Override
    public String extractPlainDnFromAddress(String address) {
        sLog.entry(new Object[] { "Extract plain number from ", address });
        if (address != null) {
            // Remove < and > chars
            address = address.replace("<", "").replace(">", "");
            // Remove the sip: prefix
            address = address.startsWith("sip:") ? address.substring(4) : address;

            // Remove the part after @
            address = (address.contains("@")) ? address.substring(0, address.indexOf('@'))
                    : address;

            // Remove the part after .
            address = (address.contains("."))
                    ? address.substring(0, address.indexOf('.'))
                    : address;
        }

        address = getValidNumber(address, ConfigurationUtils.getPhoneNumberCallableRegex());

        // An empty result, possible only if the regex accepts "", is reported as no DN.
        if ("".equals(address)) {
            sLog.debug("Empty string is not a valid DN - set as null.\"");
            address = null;
        }

        return address;
    }

    private enum NumberFormats {
        /**
         * Formats the number to E.164 format. Falls back to the original number if we're unable to format
         * the number.
         */
        E164 {
            protected String doFormatPhoneNumber(String number, String easRegion) {
                String formattedNumber = number;
                try {
                    PhoneNumber phoneNumber = sUtil.parse(number, easRegion);
                    // If the number we attempt to parse is an invalid number let's
                    // throw the parse exception so we can use number as it is
                    if (!sUtil.isValidNumber(phoneNumber)) {
                        // Parseable but invalid numbers are sent into the same fallback as
                        // unparseable ones.
                        throw new NumberParseException(null, phoneNumber + " is not a valid number");
                    }
                    formattedNumber = sUtil.format(phoneNumber, PhoneNumberFormat.E164);

                } catch (NumberParseException e) {
                    sLog.debug("Number is not valid for outbound call E164 conversion - using " + Hasher.logHasher(number));

                    String elc = PhoneNumberUtilsActivator.getELC();
                    // The non-empty check keeps the retry below finite: startsWith("") is always
                    // true, so an empty ELC would recurse on the same string forever. Each retry
                    // is shorter by elc.length().
                    if (!elc.isEmpty() && number.startsWith(elc)) {
                        // fallback, try and format again but ignoring the elc
                        String secondEffortIn = number.substring(elc.length());
                        // Calls doFormatPhoneNumber directly, so the ELC-stripped form is neither
                        // looked up in nor stored in the cache.
                        String secondEffortOut = doFormatPhoneNumber(secondEffortIn, easRegion);
                        sLog.debug("Trying without ELC: " + Hasher.logHasher(secondEffortIn));

                        // Only a '+' result counts as success; otherwise the original number, ELC
                        // included, is returned.
                        if (secondEffortOut.startsWith("+")) {
                            formattedNumber = secondEffortOut;
                        } else {
                            // log and forget, there's nothing more we can do
                            sContactLogger.info("Number not in international E164 format: " + Hasher.logHasher(secondEffortOut));
                        }
                    }
                }

                return formattedNumber;
            }
        },

        /**
         * Formats the number to national format, digits only, without ELC. Returns number unformatted if it's
         * not valid.
         */
        NATIONAL {
            protected String doFormatPhoneNumber(String number, String easRegion) {
                String formattedNumber = number;
                try {
                    PhoneNumber phoneNumber = sUtil.parse(number, easRegion);
                    if (sUtil.isValidNumber(phoneNumber)) {
                        formattedNumber = sUtil.format(phoneNumber, PhoneNumberFormat.NATIONAL);
                        // remove any spaces or dashes
                        formattedNumber = PhoneNumberUtil.normalizeDigitsOnly(formattedNumber);
                    } else {
                        sContactLogger.debug("Unable to format number " + Hasher.logHasher(number));
                    }
                } catch (NumberParseException e) {
                    sLog.info("Error parsing number for national conversion - using " + Hasher.logHasher(number));
                }
                return formattedNumber;
            }
        },

        /**
         * Similar to national but prefixed with the ELC, and suitable for using with call transfer.
         */
        REFER {
            protected String doFormatPhoneNumber(String number, String easRegion) {
                String elc = PhoneNumberUtilsActivator.getELC();
                String formattedNumber = number;
                // '#' and '*' codes return before the digits-only step at the end would strip the
                // symbol.
                if (number.startsWith("#") || number.startsWith("*")) {
                    return number;
                }

                if (isLongDistanceNumber(number, easRegion)) {
                    return number;
                }

                try {
                    PhoneNumber phoneNumber = sUtil.parse(number, easRegion);
                    if (sUtil.isValidNumber(phoneNumber)) {
                        if (isInternationalNumber(phoneNumber, easRegion)) {
                            // International numbers get the out-of-country dialling prefix for the
                            // EAS region instead of '+'.
                            formattedNumber = sUtil.formatOutOfCountryCallingNumber(phoneNumber, easRegion);
                        } else {
                            formattedNumber = sUtil.format(phoneNumber, PhoneNumberFormat.NATIONAL);
                        }
                        if (!elc.isEmpty()) {
                            formattedNumber = elc + formattedNumber;
                        }
                    } else {
                        sLog.debug("Unable to format number " + Hasher.logHasher(number));
                    }
                } catch (NumberParseException e) {
                    sLog.warn("Error parsing number for call transfer - using " + Hasher.logHasher(number));
                }

                // Applied on every path, so even an unparsed or invalid number loses '+', spaces
                // and other non-digits.
                return CommPortalPhoneNumberUtil.formatDigitsOnly(formattedNumber);
            }
        },

        /**
         * Formats the number to send to CommPortal to match their contact lists.
         *
         * International numbers are formatted as dialled out of the region, local valid numbers in
         * national format, both as digits only.
         */
        COMMPORTAL_CONTACT {
            protected String doFormatPhoneNumber(String number, String easRegion) {
                String cpContactNumber;
                try {
                    PhoneNumber phoneNumber = sUtil.parse(number, easRegion);

                    // Remove extension for matching otherwise it wouldn't match on CP.
                    phoneNumber.clearExtension();

                    String formattedNum;
                    // International numbers are sent even if libphonenumber judges them invalid;
                    // only in-region ones must be valid.
                    if (isInternationalNumber(phoneNumber, easRegion)) {
                        formattedNum = sUtil.formatOutOfCountryCallingNumber(phoneNumber, easRegion);
                    } else {
                        // This is a number that can be called in our region.
                        // We only want to do this formatting if their number is definitely correctly formatted and in
                        // our region. If it's not, just send the number as is.
                        if (sUtil.isValidNumber(phoneNumber)) {
                            formattedNum = sUtil.format(phoneNumber, PhoneNumberFormat.NATIONAL);
                        } else {
                            // send the number as is.
                            return number;
                        }
                    }

                    // remove ()+, spaces etc etc
                    cpContactNumber = PhoneNumberUtil.normalizeDigitsOnly(formattedNum);
                } catch (NumberParseException e) {
                    // Unparseable input is still reduced to digits, but an in-region invalid
                    // number above is returned unchanged.
                    cpContactNumber = CommPortalPhoneNumberUtil.formatDigitsOnly(number);
                    sLog.info("Error parsing number to send to CommPortal - sending as " + Hasher.logHasher(cpContactNumber));
                }

                return cpContactNumber;
            }
        },

        /**
         * Formats a number to exactly what you should store in the EDIT_CONTACT screen.
         */
        EDIT_AND_STORE {
            protected String doFormatPhoneNumber(String number, String easRegion) {
                String numberToStore = number;
                try {
                    PhoneNumber phoneNumber = sUtil.parse(number, easRegion);
                    if (isInternationalNumber(phoneNumber, easRegion)) {
                        // International numbers are stored in E.164 and keep their '+'; in-region
                        // valid ones become national digits only.
                        numberToStore = sUtil.format(phoneNumber, PhoneNumberFormat.E164);
                    } else {
                        // This is a number that can be called in our region.
                        // We only want to do this formatting if their number is definitely correctly formatted and in
                        // our region. If it's not, just return the number as is.
                        if (sUtil.isValidNumber(phoneNumber)) {
                            numberToStore = sUtil.format(phoneNumber, PhoneNumberFormat.NATIONAL);
                            numberToStore = PhoneNumberUtil.normalizeDigitsOnly(numberToStore);
                        }
                    }
                } catch (NumberParseException e) {
                    numberToStore = CommPortalPhoneNumberUtil.formatDigitsOnly(number);
                    sLog.info("Error parsing number to edit or store - using " + Hasher.logHasher(numberToStore));
                }
                return numberToStore;
            }
        },

        /**
         *  Formats a number for the detail/call screen. International format for international numbers,
         *  national otherwise.
         */
        DISPLAY {
            protected String doFormatPhoneNumber(String number, String easRegion) {
                String elc = PhoneNumberUtilsActivator.getELC();
                // The ELC is removed before parsing so it is not read as part of the number.
                boolean hasElc = (elc != null && number != null && number.startsWith(elc));
                if (hasElc) {
                    number = number.substring(elc.length());
                }

                if (number != null && CommPortalPhoneNumberUtil.isValidPhoneNumber(number)) {

                    try {
                        PhoneNumber phoneNumber = sUtil.parse(number, easRegion);
                        PhoneNumberFormat numberFormat = null;

                        // If the number is an international number or it is in International format just put it in International format
                        if (isInternationalNumber(phoneNumber, easRegion) || number.startsWith("+") || number.startsWith(PhoneNumberUtilsActivator.getIntDialPrefix())) {
                            numberFormat = PhoneNumberFormat.INTERNATIONAL;
                        } else {
                            // This is a number that can be called in our region.
                            // We only want to do this formatting if their number is definitely correctly formatted and in
                            // our region. If it's not, just return the number as is.
                            if (sUtil.isValidNumber(phoneNumber)) {
                                numberFormat = PhoneNumberFormat.NATIONAL;
                            }
                        }

                        // Null means an in-region number that failed validation; it is shown as
                        // typed.
                        if (numberFormat != null) {
                            number = sUtil.format(phoneNumber, numberFormat);
                        }

                    } catch (NumberParseException e) {
                        // cope and just use the original number.
                        // We dont want to proclaim how many errors might occur if we happen to
                        // be using a weird number. i.e. SIP addresses and what not.
                    }
                }

                // The ELC is restored whether or not the number passed isValidPhoneNumber.
                if (hasElc) {
                    number = elc + number;
                }
                return number;
            }
        };

        /** A concurrent hash map for the cache*/
        private final Map<String, String> mCache = new ConcurrentHashMap<>();

        /**
         * Region the cached entries were computed for; starts null, so the first non-null region
         * clears the empty cache.
         */
        private String mEasRegion = null;

        protected abstract String doFormatPhoneNumber(String number, String easRegion);

        /**
         * Passes off the phone number formatting to one of the lower level doFormatPhoneNumber methods
         * and then adds it to the cache
         *
         * @param number the phone number to parse
         * @param easRegion the current region used when formatting a phone number
         * @return String the formatted number
         */
        public synchronized String formatPhoneNumber(String number, String easRegion) {
            // Every caller shares one cache per format, keyed by the number alone, so entries are
            // valid only for the region they were built with. Only a region change empties it; a
            // null region equals a null mEasRegion.
            if (!StringUtils.equals(easRegion, mEasRegion)) {
                sLog.info("Emptying cache, EAS region changed " + easRegion);
                mCache.clear();
                mEasRegion = easRegion;
            }

            String value = null;
            if (number != null) {
                value = mCache.get(number);
                if (value == null) {
                    value = doFormatPhoneNumber(number, easRegion);
                    // Unchanged fallbacks are cached too, so a failed number is not retried until
                    // the region changes.
                    mCache.put(number, value);
                }
            }

            return value;

        }
    }
}
