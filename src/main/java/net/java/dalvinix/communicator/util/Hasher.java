package net.java.dalvinix.communicator.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;

import org.apache.commons.codec.binary.Hex;
import org.jitsi.util.StringUtils;

/**
 * Hashes data to be used in logs or crash dumps.
 */
public class Hasher
{
    /**
     * The <tt>Logger</tt> used by the <tt>Hasher</tt> class and its instances
     */
    private static final Logger logger = Logger.getLogger(Hasher.class);

    /**
     * App salt value
     */
    private static String sSalt;

    /**
     * Digest used to create hash values
     */
    private static MessageDigest sDigest;

    /**
     * Object used to prevent concurrent use of <tt>sDigest</tt>
     */
    private static final Object sDigestLock = new Object();

    /**
     * The <tt>DiagnosticsService</tt> implementation.  Note due to
     * dependencies on logging, the diags service cannot be injected and a
     * locally-cached copy is used instead.
     */
    private static DiagnosticsService sDiagsService = null;

    /**
     * Sets the value to be used for salting of PII before use in various
     * logs and statistics
     * <p>
     * @param salt the salt value
     */
    public static void setSalt(final String salt)
    {
        // Hashes depend on the salt, so values hashed before and after a change of salt cannot be
        // correlated.
        sSalt = salt;
    }

    /**
     * Hashes a whole list of plaintext data with a salt value
     * @param plainlist a list of any plaintext data
     * @return: returns list of plaintexts with each entry being <n>(hash),
     * each of which has been hashed for privacy with a session-dependent
     * salt value and truncated to 10 characters
     */
    public static String logHasher(Collection<String> plainlist)
    {
        // Every entry is followed by a comma, including the last: ["a","b"] gives
        // "h1(hash),h2(hash),". An empty collection gives "".
        StringBuilder list = new StringBuilder();
        for (String plaintext : plainlist)
        {
            list.append(logHasher(plaintext));
            list.append(",");
        }
        return list.toString();
    }

    /**
     * Hashes a plaintext with a salt value so as to protect data whilst
     * correlating multiple records from a single session together
     * @param plaintext: any plaintext data
     * @return: returns <n>(hash) where (hash) has been hashed for privacy
     * with a session-dependent salt value and truncated to 10 characters
     */
    public static String logHasher(final String plaintext)
    {
        try
        {
            String result = null;

            // Null or empty input is returned as it is, so null stays null.
            if (StringUtils.isNullOrEmpty(plaintext))
            {
                return plaintext;
            }

            // Don't rehash.
            if (plaintext.contains("(hash)"))
            {
                // Output of hashPII already contains "(hash)", so passing it in again returns it
                // unchanged instead of hashing twice. The new Exception is logged only to record
                // the caller's stack.
                logger.error("oh-dear!  Rehashing error", new Exception());
                return plaintext;
            }

            // With no salt, every input maps to the same constant, so values cannot be correlated
            // at all.
            if ((sSalt == null) || sSalt.isEmpty())
            {
                // No salt, no hash.
                logger.warn("redacted_as_no_salt");
                result = "redacted_as_no_salt";
            }
            else
            {
                // The salt is prepended, so equal plaintexts give equal hashes only while the salt
                // stays the same.
                result = hashPII(sSalt + plaintext);
            }

            return result;
        }
        catch (Exception exc)
        {
            // We really shouldn't ever get here as all code is inline,
            // but we don't want to break logging functionality if there is
            // a bug
            logger.error("redacted_due_to_exception - we should never get here", exc);
            if (sDigest != null)
            {
                // Reset the digest in case we triggered the error by
                // failing to reset the digest
                sDigest.reset();
            }
            displayErrorInQAMode("LogHasher hit uncaught exception:", exc);
        }

        return "redacted_due_to_exception";
    }

    /**
     * Hashes a plaintext value for logging and collection into call quality
     * summaries
     * The idea is that we need the data for correlation but not for the
     * data itself.
     * @param plaintext: any plaintext data
     * @return: returns <n>(hash) where (hash) has been hashed for privacy
     * and truncated to 10 characters.
     * This allows us to distinguish identical plaintext data in multiple
     * messages but not to understand the plaintext
     */
    public static String hashPII(final String plaintext)
    {
        // 10 hex digits are 40 bits of the digest, so the result is always 16 characters, such as
        // "0123456789(hash)".
        return Hasher.sha224(plaintext, 10)+ "(hash)";
    }
    /*
     * Returns the hex-encoded SHA-224 hash of a plaintext
     * There is no requirement here for a cryptographically secure algorithm:
     * the hash is only used to correlate values, not to protect secrets.
     * @param plaintext: any plaintext data
     * @param maxLength: maximum length of string to be returned (after hex encode)
     * @return: returns hex-encoded SHA-224 hash of plaintext, truncated to maxLength digits
     */
    public static String sha224(final String plaintext, final int maxLength)
    {
        // A negative length is clamped to 0, which gives an empty string.
        final int safeMaxLength = Math.max(maxLength, 0);
        final byte[] plaintextBytes = StringUtils.getUTF8Bytes(plaintext);
        byte[] encodedHash;

        // A MessageDigest keeps internal state, so the lock serialises both the lazy creation and
        // each digest call.
        synchronized (sDigestLock)
        {
            // Obtain an instance of SHA-224 if not already initialised.
            if (sDigest == null)
            {
                try
                {
                    sDigest = MessageDigest.getInstance("SHA-224");
                }
                catch (NoSuchAlgorithmException exc)
                {
                    logger.error("redacted_as_no_hash_algorithm - we should never get here");
                    // sDigest stays null here, so the next call tries getInstance again.
                    return "redacted_as_no_hash_algorithm";
                }
            }

            // digest() resets the instance once it finishes, so the next call starts clean.
            encodedHash = sDigest.digest(plaintextBytes);
        }

        String hexHash = Hex.encodeHexString(encodedHash);
        // SHA-224 gives 28 bytes, which is 56 hex digits, so any maxLength above 56 returns the
        // whole hash.
        return hexHash.substring(0, Math.min(safeMaxLength, hexHash.length()));
    }

    /**
     * Displays an error to the user in QA mode using the diagnostics service.
     * This is to help spot errors earlier.  The root of this is that we
     * cannot get the diagnostics service through OSGi as we are a logging
     * service.
     * @param context context information for the error
     * @param exc the exception to display
     */
    private static void displayErrorInQAMode(String context, Exception exc)
    {
        // Get the diagnostics service if necessary.
        if (sDiagsService == null)
        {
            // This is cached only once it is non-null; while it is null, the lookup is retried on
            // every call.
            sDiagsService = UtilActivator.getDiagnosticsService();
        }

        // Send an error report if we can.
        if (sDiagsService != null)
        {
            StringWriter stringWriter = new StringWriter();
            exc.printStackTrace(new PrintWriter(stringWriter));
            String errorText = context + "\n\n" + stringWriter.toString();

            // If no service is available, the error is only logged.
            sDiagsService.openErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION, errorText);
        }
    }
}
