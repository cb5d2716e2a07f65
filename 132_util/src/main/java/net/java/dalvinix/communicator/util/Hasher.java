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

public class Hasher
{
    private static final Logger logger = Logger.getLogger(Hasher.class);

    private static String sSalt;

    private static MessageDigest sDigest;
    private static final Object sDigestLock = new Object();

    private static DiagnosticsService sDiagsService;

    /**
     * Set the salt to be used when hashing for logging.
     * @param salt the salt
     */
    public static void setSalt(String salt)
    {
        sSalt = salt;
    }

    /**
     * Hash each string in the collection.
     * Each will be hashed and the result will be concatenated.
     * @param plainlist the list of plaintexts to be hashed
     * @return a string containing a comma-separated list of the hashed values
     */
    public static String logHasher(Collection<String> plainlist)
    {
        StringBuilder list = new StringBuilder();
        for (String plaintext : plainlist)
        {
            // Every value, including the last, is followed by a comma; an empty collection gives
            // "".
            list.append(logHasher(plaintext)).append(",");
        }
        return list.toString();
    }

    /**
     * This is the main method for hashing into anything that will be logged.
     * Null or empty strings and strings that are already hashed are returned
     * unchanged.
     * @param plaintext string to be hashed.
     * @return the hash
     */
    public static String logHasher(String plaintext)
    {

        try
        {
            if (StringUtils.isNullOrEmpty(plaintext))
            {
                return plaintext;
            }

            // hashPII marks its output with "(hash)", so a marked value is logged as an error and
            // returned as-is rather than hashed twice.
            if (plaintext.contains("(hash)"))
            {
                logger.error("oh-dear!  Rehashing error", new Exception());

                return plaintext;
            }

            // With no salt set, nothing is hashed; the value is replaced by a fixed marker.
            if (sSalt != null && !sSalt.isEmpty())
            {
                // The salt goes before the plaintext, so equal inputs only match when hashed with
                // the same salt.
                return hashPII(sSalt + plaintext);
            }

            Exception e = new Exception();
            logger.error("redacted_as_no_salt - we should never get here", e);
            displayErrorInQAMode("LogHasher hit uncaught exception:", e);
            return "redacted_as_no_salt";
        }
        catch (Exception e)
        {
            logger.error("redacted_due_to_exception - we should never get here", e);
            if (sDigest != null)
            {
                sDigest.reset();
            }
            displayErrorInQAMode("LogHasher hit uncaught exception:", e);
            return "redacted_due_to_exception";
        }
    }

    /**
     * Hash the plaintext to a short SHA-224 prefix, marked with "(hash)".
     * @param plaintext the value to hash
     * @return the marked hash
     */
    public static String hashPII(String plaintext)
    {
        return sha224(plaintext, 10) + "(hash)";
    }

    /**
     * Hash the plaintext with the sha224 algorithm.
     * This returns only the first part of the hash up to maxLength characters.
     * @param plaintext the value to hash
     * @param maxLength the maximum length of the hashed value
     * @return the hash
     */
    public static String sha224(String plaintext, final int maxLength)
    {
        // Clamps a negative length to zero so substring cannot throw.
        final int safeMaxLength = Math.max(maxLength, 0);
        final byte[] plaintextBytes = StringUtils.getUTF8Bytes(plaintext);
        final byte[] encodedHash;

        synchronized (sDigestLock)
        {
            if (sDigest == null)
            {
                try
                {
                    sDigest = MessageDigest.getInstance("SHA-224");
                }
                catch (NoSuchAlgorithmException e)
                {
                    logger.error("redacted_as_no_hash_algorithm - we should never get here");
                    return "redacted_as_no_hash_algorithm";
                }
            }
            // The shared digest is not thread-safe, so it is only used under the lock; digest()
            // also resets it, leaving it ready for the next caller.
            encodedHash = sDigest.digest(plaintextBytes);
        }

        String hex = Hex.encodeHexString(encodedHash);
        // SHA-224 gives 28 bytes, or 56 hex characters, so maxLength 10 keeps the first 10; a
        // negative maxLength yields an empty string.
        return hex.substring(0, Math.min(safeMaxLength, hex.length()));
    }

    private static void displayErrorInQAMode(String message, Exception e)
    {
        if (sDiagsService == null)
        {
            // Looked up lazily and retried on each call while still null.
            sDiagsService = UtilActivator.getDiagnosticsService();
        }

        if (sDiagsService != null)
        {
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            String errorText = message + "\n\n" + stringWriter.toString();
            sDiagsService.openErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION, errorText);
        }
    }
}
