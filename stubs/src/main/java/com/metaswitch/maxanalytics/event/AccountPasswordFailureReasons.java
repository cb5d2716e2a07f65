// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a value sent with its analytics events.
package com.metaswitch.maxanalytics.event;

/**
 * Why an account password change failed.
 */
public enum AccountPasswordFailureReasons implements FailureReason
{
    PASSWORDS_DO_NOT_MATCH("Passwords do not match"),
    NOT_LONG_ENOUGH("Not long enough"),
    TOO_LONG("Too long"),
    NON_ALPHA("Non-alpha"),
    NON_NUMERIC("Non-numeric"),
    INCORRECT_OLD_PASSWORD("Incorrect old password"),
    ZEROES("Zeroes"),
    CONTAINS_NUM_SEQUENCE("Contains number sequence"),
    REPEATS_CHARACTER_OR_DIGIT("Repeats character or digit"),
    CONTAINS_PHONE_NUM_OR_EMAIL("Contains phone number or email"),
    TOO_WEAK("Too weak"),
    INCONSISTENT_OLD_PASSWORD("Inconsistent old password");

    private final String value;

    AccountPasswordFailureReasons(String value)
    {
        this.value = value;
    }

    /**
     * @return the text sent in analytics events
     */
    @Override
    public String getValue$maxanalytics()
    {
        return value;
    }
}
