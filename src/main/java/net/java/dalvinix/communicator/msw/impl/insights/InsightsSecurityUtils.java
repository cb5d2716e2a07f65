/*
 * Encrypts and decrypts strings with AES in CBC mode, under a 256-bit key that getSecretKey
 * derives with PBKDF2 from a password and salt, and generates random alphanumeric passwords.
 * encrypt turns the text into bytes, encrypts them and returns Base64, and decrypt undoes those
 * steps in reverse order. Both methods derive the key anew on each call from their password and
 * salt arguments, so a caller must keep both to recover a value. In encrypt and decrypt, each
 * checked crypto exception is rethrown as a RuntimeException whose message names the stage that
 * failed.
 */
package net.java.dalvinix.communicator.msw.impl.insights;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Provides simple encryption and decryption algorithms
 */
public class InsightsSecurityUtils
{
    /**
     * PBKDF2 with HMAC-SHA256 turns the password and salt into key bytes; changing it changes
     * every derived key, and earlier cipher texts would no longer decrypt.
     */
    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final String SECRET_KEY_ALGORITHM = "AES";
    /**
     * PKCS5 padding lets input of any length be encrypted, rounding it up to the next multiple of
     * 16 bytes: 5 bytes become 16, and 16 bytes become 32.
     */
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final IvParameterSpec IV_PARAMETER_SPEC;
    static {
        // Sixteen bytes, one AES block, as CBC requires of its IV; encrypt and decrypt both use
        // this one spec, so decrypt recovers only text produced with it.
        byte[] iv = new byte[]{0, 5, 0, 2, 20, 24, 18, 55, 105, 110, 115, 105, 99, 100, 116, 115};
        IV_PARAMETER_SPEC = new IvParameterSpec(iv);
    }

    /**
     * Returns null if the JVM lacks the PBKDF2 algorithm or rejects the key spec, and encrypt and
     * decrypt then pass that null on to cipher.init.
     */
    private static SecretKey getSecretKey(byte[] password, byte[] salt)
    {
        SecretKey secretKey;
        byte[] encoded;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
            // The last argument is the key length in bits, giving a 32-byte AES key; the same
            // password and salt always yield the same key.
            KeySpec keySpec = new PBEKeySpec(Arrays.toString(password).toCharArray(), salt, 128, 256);
            encoded = factory.generateSecret(keySpec).getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException invalidKeySpecException) {
            return null;
        }

        secretKey = new SecretKeySpec(encoded, SECRET_KEY_ALGORITHM);

        return secretKey;
    }

    /**
     * Encrypts the input using the supplied password and salt
     * @param input the sensitive plain text input
     * @param password the password used to encrypt the plain text
     * @return a base64 encoded cipher text
     */
    public static String encrypt(String input, byte[] password, byte[] salt)
            throws RuntimeException
    {
        byte[] cipherText;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            SecretKey key = getSecretKey(password, salt);

            cipher.init(Cipher.ENCRYPT_MODE, key, IV_PARAMETER_SPEC);

            // getBytes uses the platform default charset, and decrypt rebuilds the string with
            // that same default, so text round-trips only while both sides share it.
            cipherText = cipher.doFinal(input.getBytes());
        } catch (NoSuchAlgorithmException | NoSuchPaddingException getInstanceException) {
            throw new RuntimeException("Cipher transformation mismatch - " + getInstanceException);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException initFailure) {
            throw new RuntimeException("Could not init cipher, most likely faulty key - " + initFailure);
        } catch (IllegalBlockSizeException | BadPaddingException faultyInputException) {
            throw new RuntimeException("Faulty input - " + faultyInputException);
        }

        // Base64 makes the binary cipher text storable as a string; for example, 16 cipher bytes
        // become 24 characters.
        return Base64.getEncoder().encodeToString(cipherText);
    }

    /**
     * Decrypts the supplied input using the given password and salt
     * @param input the base64 encoded cipher text that holds encrypted sensitive info
     * @param password the password used to decrypt the cipher text
     * @return the original plain text
     */
    public static String decrypt(String input, byte[] password, byte[] salt)
            throws RuntimeException
    {
        byte[] plainText;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            SecretKey key = getSecretKey(password, salt);

            cipher.init(Cipher.DECRYPT_MODE, key, IV_PARAMETER_SPEC);

            // Base64 decoding runs before doFinal, and malformed Base64 raises
            // IllegalArgumentException, which no catch clause here handles, so it reaches the
            // caller unwrapped.
            plainText = cipher.doFinal(Base64.getDecoder().decode(input));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException getInstanceException) {
            throw new RuntimeException("Cipher transformation mismatch - " + getInstanceException);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException initFailure) {
            throw new RuntimeException("Could not init cipher, most likely faulty key - " + initFailure);
        } catch (IllegalBlockSizeException | BadPaddingException faultyInputException) {
            // For example, decoded input whose length is not a multiple of 16 ends here as
            // IllegalBlockSizeException.
            throw new RuntimeException("Faulty input - " + faultyInputException);
        }

        return new String(plainText);
    }

    /**
     * Generates a random alphanumeric password
     * @return a random password with alphanumeric characters
     * @throws NoSuchAlgorithmException
     */
    public static byte[] generateRandomPassword(int length) throws NoSuchAlgorithmException {
        // With start and end both 0 and letters and numbers true, RandomStringUtils draws only
        // ASCII letters and digits from the SecureRandom. Each such character is one byte in an
        // ASCII-compatible charset, so a length of 12 yields 12 bytes.
        return RandomStringUtils.random(length, 0, 0, true, true,
                null, new SecureRandom()).getBytes();
    }
}
