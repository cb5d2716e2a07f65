/*
 * Checks that InsightsSecurityUtils round-trips connection strings with a fixed 32-byte key and
 * 8-byte salt. decrypt must turn each stored ciphertext back into its plain string, and encrypt
 * must reproduce those exact ciphertexts. It also pins the message raised on malformed input and
 * checks that generateRandomPassword returns the requested number of bytes.
 */
package net.java.dalvinix.communicator.msw.impl.insights;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestInsightsSecurityUtils {

    /**
     * Plain and encrypted constants come in pairs: each ciphertext must decrypt to its partner, so
     * changing either side means regenerating the other with encrypt.
     */
    private static final String CONNECTION_STRING_DEV =
            "Ingestion:test.point.dev;//";
    private static final String CONNECTION_STRING_PROD =
            "Ingestion:test.point.prod;//";
    private static final String ENCRYPTED_CONNECTION_STRING_DEV =
            "b2l/5hII2aGXZOO1R8NK6OXWc5Q84sgsU6VJ7i+wuNA=";
    private static final String ENCRYPTED_CONNECTION_STRING_PROD =
            "b2l/5hII2aGXZOO1R8NK6GP9ADeHb/Eq+d3DkdnZC3c=";

    private static final byte[] INSIGHTS_KEY = {0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private static final byte[] INSIGHTS_SALT = {0, 0, 0, 0, 0, 0, 0,
            0};

    @Test
    public void testDecrypt() {
        String decryptedConnStringDev =
                InsightsSecurityUtils.decrypt(ENCRYPTED_CONNECTION_STRING_DEV,
                        INSIGHTS_KEY,
                        INSIGHTS_SALT);
        Assert.assertEquals(CONNECTION_STRING_DEV, decryptedConnStringDev);
        String decryptedConnStringProd =
                InsightsSecurityUtils.decrypt(ENCRYPTED_CONNECTION_STRING_PROD,
                        INSIGHTS_KEY,
                        INSIGHTS_SALT);
        Assert.assertEquals(CONNECTION_STRING_PROD, decryptedConnStringProd);
    }

    @Test
    public void testDecryptNoiseFailure() {

        RuntimeException exception = null;

        // decrypt reports failure as an unchecked RuntimeException whose message is "Faulty input
        // - " followed by the cause; here the cipher rejects the input because its length is not a
        // multiple of the 16-byte block.
        try {
            InsightsSecurityUtils.decrypt("randomInput", INSIGHTS_KEY,
                    INSIGHTS_SALT);
        } catch (RuntimeException exc) {
            exception = exc;
        }

        assert exception != null;
        Assert.assertEquals(
                "Faulty input - javax.crypto.IllegalBlockSizeException: Input "
                        + "length must be multiple of 16 when decrypting with "
                        + "padded cipher", exception.getMessage());

        // This input has the same 44-character length as the PROD ciphertext and differs only in
        // its first five characters, so decrypt returns a string instead of throwing; the test
        // only requires it to match neither plaintext.
        String decryptedNoise =
                InsightsSecurityUtils.decrypt("12345hII2aGXZOO1R8NK6GP9ADeHb/Eq+d3DkdnZC3c=",
                        INSIGHTS_KEY,
                        INSIGHTS_SALT);

        Assert.assertNotEquals(CONNECTION_STRING_DEV, decryptedNoise);
        Assert.assertNotEquals(CONNECTION_STRING_PROD, decryptedNoise);

    }

    @Test
    public void testEncrypt() {
        // Exact equality with the stored constants means encrypt gives the same output every time
        // for a given input, key and salt.
        String encryptedConnStringDev =
                InsightsSecurityUtils.encrypt(CONNECTION_STRING_DEV,
                        INSIGHTS_KEY,
                        INSIGHTS_SALT);
        Assert.assertEquals(ENCRYPTED_CONNECTION_STRING_DEV,
                encryptedConnStringDev);
        String encryptedConnStringProd =
                InsightsSecurityUtils.encrypt(CONNECTION_STRING_PROD,
                        INSIGHTS_KEY,
                        INSIGHTS_SALT);
        Assert.assertEquals(ENCRYPTED_CONNECTION_STRING_PROD,
                encryptedConnStringProd);
    }

    /**
     * The throws clause is needed because generateRandomPassword declares
     * NoSuchAlgorithmException; each call returns exactly the requested number of bytes.
     */
    @Test
    public void testGenerateRandom() throws NoSuchAlgorithmException {
        byte[] password = InsightsSecurityUtils.generateRandomPassword(32);
        byte[] salt = InsightsSecurityUtils.generateRandomPassword(8);
        System.out.println(Arrays.toString(password));
        System.out.println(Arrays.toString(salt));
        for (byte b : salt) {
            // %02X on a negative byte prints its unsigned low eight bits, so -1 prints as FF.
            String st = String.format("%02X", b);
            System.out.println(st);
        }
        Assert.assertEquals(32, password.length);
        Assert.assertEquals(8, salt.length);
        Assert.assertFalse(Arrays.equals(
                InsightsSecurityUtils.generateRandomPassword(32),
                password));
        Assert.assertFalse(Arrays.equals(InsightsSecurityUtils.generateRandomPassword(8),
                salt));
    }

}
