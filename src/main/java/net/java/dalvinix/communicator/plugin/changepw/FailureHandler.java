package net.java.dalvinix.communicator.plugin.changepw;

import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Turns a CommPortal data error into a localized message for the user; errors with no case of
 * their own get the general message.
 */
class FailureHandler {

    private static final String MIN_CHARS = "plugin.changepassword.MINS_CHARS";

    private static final String MIN_DIGITS = "plugin.changepassword.MINS_DIGITS";

    /**
     * Appended to a requirement key when the count is not 1, so a count of 3 digits uses
     * "plugin.changepassword.MINS_DIGITS_PLURAL".
     */
    private static final String PLURAL_SUFFIX = "_PLURAL";

    private static final String MIN_LETTERS = "plugin.changepassword.MINS_LETTERS";

    private static Logger sLog = Logger.getLogger(FailureHandler.class);

    /**
     * Get the appropriate error string to show the user
     *
     * @param error
     *            the type of error that was received
     * @param cos
     *            Class of service data, already fetched (currently
     *            used to describe the password strength rules)
     *
     * @return The most appropriate error string to show to the user
     */
    public static String getBadRequestErrorString(CPDataError error, CPCos cos) {
        ResourceManagementService resourceService = ChangePasswordActivator
                .getResources();

        // Every branch assigns a message, so the result is null only if a resource lookup returns
        // null.
        String errorString = null;
        switch (error) {
            case inconsistentValueOldPassword:
                errorString = resourceService
                        .getI18NString("plugin.changepassword.INCONSISTENTOLD");
                break;
            case invalidValueNonAlpha:
                errorString = resourceService
                        .getI18NString("plugin.changepassword.NONALPHA");
                break;
            case invalidValueNonNumeric:
                errorString = resourceService
                        .getI18NString("plugin.changepassword.NONNUMERIC");
                break;
            case invalidValueOld:
                errorString = resourceService
                        .getI18NString("plugin.changepassword.INVALIDOLD");
                break;
            case invalidValuePINNumericSequence:
                errorString = resourceService
                        .getI18NString("plugin.changepassword.SEQUENCE");
                break;
            case invalidValuePINRepeatedDigit:
                errorString = resourceService
                        .getI18NString("plugin.changepassword.REPEATS");
                break;
            case invalidValuePasswordContainsTN:
                errorString = resourceService
                        .getI18NString("plugin.changepassword.TELNUM");
                break;
            // This is the only case that reads cos, so the other errors do not need class of
            // service data.
            case invalidValuePassword:
                errorString = formInvalidNewPasswordErrorString(cos);
                break;
            case invalidValueZeros:
                errorString = resourceService
                        .getI18NString("plugin.changepassword.ZEROES");
                break;
            // Any error value not listed above, including ones added later, falls back to the
            // general message.
            default:
                errorString = resourceService
                        .getI18NString("plugin.changepassword.GENERAL");
                break;
        }
        return errorString;
    }

    /**
     * Form the new password error message. The message is a list of the
     * requirements, as defined in the strength rules.
     *
     * @param cos
     *            Class of Service data (currently just used to retrieve the
     *            strength rules)
     *
     * @return The error string to present to the user for an invalid / weak new
     *         password
     */
    private static String formInvalidNewPasswordErrorString(CPCos cos) {

        ResourceManagementService resourceService = ChangePasswordActivator
                .getResources();

        int minLetters = cos.getPasswordStrengthMinLetters();
        int minDigits = cos.getPasswordStrengthMinDigits();
        int minSpecialChars = cos.getPasswordStrengthMinChars();

        StringBuilder errorMessage = new StringBuilder(resourceService
                .getI18NString("plugin.changepassword.MINS"));
        errorMessage.append("<br>");

        // only add the requirement to the message if it is required by the
        // strength rules.

        if (minLetters > 0) {
            sLog.debug("add letter requirement to error message");
            // A count of exactly 1 uses the singular key; the count is also passed in as the
            // message argument.
            String minLetterResource = (minLetters == 1) ? MIN_LETTERS
                    : MIN_LETTERS + PLURAL_SUFFIX;
            String minLettersString = resourceService.getI18NString(
                    minLetterResource, new String[] { String
                            .valueOf(minLetters) });
            errorMessage.append(minLettersString);
            errorMessage.append("<br>");
        }

        if (minDigits > 0) {
            sLog.debug("add number requirement to error message");
            String minDigitsResource = (minDigits == 1) ? MIN_DIGITS
                    : MIN_DIGITS + PLURAL_SUFFIX;
            String minDigitsString = resourceService.getI18NString(
                    minDigitsResource, new String[] { String
                            .valueOf(minDigits) });
            errorMessage.append(minDigitsString);
            errorMessage.append("<br>");
        }

        if (minSpecialChars > 0) {
            sLog.debug("add special character requirement to error message");
            String minCharsResource = (minSpecialChars == 1) ? MIN_CHARS
                    : MIN_CHARS + PLURAL_SUFFIX;
            String minSpecCharsString = resourceService.getI18NString(
                    minCharsResource, new String[] { String
                            .valueOf(minSpecialChars) });
            errorMessage.append(minSpecCharsString);
            errorMessage.append("<br>");
        }

        return errorMessage.toString();
    }
}
