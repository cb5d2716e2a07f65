package net.java.dalvinix.communicator.service.commportal;

/**
 * The errors CommPortal reports for a request, named as the server names them (the "type" of an
 * error, followed by its subtype or field where that makes a more precise error).
 */
public enum CPDataError
{
    internalError,
    serviceUnavailable,
    noSuchObject,
    badRequest,
    unknownDataType,
    invalidValue,
    invalidValueNonAlpha,
    invalidValueNonNumeric,
    invalidValueOld,
    invalidValuePINNumericSequence,
    invalidValuePINRepeatedDigit,
    invalidValuePassword,
    invalidValuePasswordContainsTN,
    invalidValueZeros,
    inconsistentValueOldPassword,
    accountBlocked,
    retryLimitExceeded,
    sessionExpired,
    authenticationFailed,
    skipped;

    /**
     * Turns an error as the server reports it into a CPDataError: the type joined with the
     * subtype, else with the field, else the type alone.
     *
     * @param type the error type
     * @param subtype the error subtype, may be null
     * @param field the field in error, may be null
     * @return the error, or null if the type is null or unknown
     */
    public static CPDataError generateCPDataError(String type, String subtype, String field)
    {
        if (type == null)
        {
            return null;
        }

        String[] names = {subtype == null ? null : type + subtype,
                          field == null ? null : type + field,
                          type};
        for (String name : names)
        {
            if (name != null)
            {
                for (CPDataError error : values())
                {
                    if (error.name().equals(name))
                    {
                        return error;
                    }
                }
            }
        }
        return null;
    }
}
