/*
 * Stores each account's password in one configuration scope under accountPrefix plus "." plus
 * ACCOUNT_ENCRYPTED_PASSWORD. The stored value is the Base64 of salt, IV and AES-GCM cipher text,
 * with a 256-bit key derived by PBKDF2-HMAC-SHA256 from the master password in
 * MASTER_PASSWORD_PROP. storePassword makes a random master password the first time it needs one.
 * loadPassword and changeMasterPassword decrypt with the stored master; changeMasterPassword
 * re-encrypts every matching property before swapping the master, and rotateMasterPassword calls
 * it with a fresh random one. Every encryption draws a new salt and IV, so storing the same
 * password twice gives different text.
 */
package net.java.dalvinix.communicator.impl.credentialsstorage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.java.dalvinix.communicator.service.credentialsstorage.ScopedCredentialsStorageService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ScopedConfigurationService;

/**
 * Keeps passwords in one configuration scope, each as the property
 * {@code <accountPrefix>.ENCRYPTED_PASSWORD}, encrypted (AES-GCM) with a key
 * derived from the scope's master password. The master password is made at
 * random when the first password is stored and kept in the same scope.
 */
public class ScopedCredentialsStorageServiceImpl
    implements ScopedCredentialsStorageService
{
    private static final Logger logger =
        Logger.getLogger(ScopedCredentialsStorageServiceImpl.class);

    /**
     * The master password sits in the same scope as the encrypted passwords it protects.
     */
    static final String MASTER_PASSWORD_PROP =
        "net.java.dalvinix.communicator.impl.credentialsstorage.MASTER_PASSWORD";

    private static final int SALT_LENGTH = 16;

    /**
     * 12 bytes gives the 96-bit IV commonly used with GCM.
     */
    private static final int IV_LENGTH = 12;

    /**
     * Each encrypt and each decrypt runs a full key derivation, so changing the master over N
     * passwords runs 2N derivations.
     */
    private static final int KEY_ITERATIONS = 10000;

    private static final SecureRandom random = new SecureRandom();

    private final ScopedConfigurationService config;

    public ScopedCredentialsStorageServiceImpl(ScopedConfigurationService config)
    {
        this.config = config;
    }

    @Override
    public synchronized boolean storePassword(String accountPrefix, String password)
    {
        // A null password means removal; that path always returns true.
        if (password == null)
            return removePassword(accountPrefix);

        String master = config.getString(MASTER_PASSWORD_PROP);
        // The master is made and saved before encrypting, so even a failed encryption leaves
        // isUsingMasterPassword true.
        if (master == null)
        {
            master = newMasterPassword();
            config.setProperty(MASTER_PASSWORD_PROP, master);
        }

        try
        {
            // On failure the property keeps its previous value and false is returned.
            config.setProperty(passwordProperty(accountPrefix), encrypt(password, master));
            return true;
        }
        catch (GeneralSecurityException e)
        {
            logger.error("Failed to encrypt the password for " + accountPrefix, e);
            return false;
        }
    }

    @Override
    public synchronized String loadPassword(String accountPrefix)
    {
        String encrypted = config.getString(passwordProperty(accountPrefix));
        String master = config.getString(MASTER_PASSWORD_PROP);
        // A null return therefore means the password or the master is absent, or decryption failed
        // below.
        if (encrypted == null || master == null)
            return null;

        try
        {
            return decrypt(encrypted, master);
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            logger.error("Failed to decrypt the password for " + accountPrefix, e);
            return null;
        }
    }

    @Override
    public synchronized boolean removePassword(String accountPrefix)
    {
        // Returns true whether or not the property existed.
        config.removeProperty(passwordProperty(accountPrefix));
        return true;
    }

    @Override
    public boolean isUsingMasterPassword()
    {
        return config.getString(MASTER_PASSWORD_PROP) != null;
    }

    /**
     * Encrypts every stored password of this scope again with the new master
     * password, if the old one is right (or there is none yet).
     */
    @Override
    public synchronized boolean changeMasterPassword(String oldPassword,
                                                     String newPassword)
    {
        String master = config.getString(MASTER_PASSWORD_PROP);
        // With no master stored yet, any oldPassword is accepted; a null newPassword is always
        // rejected.
        if ((master != null && !master.equals(oldPassword)) || newPassword == null)
            return false;

        Map<String, String> reencrypted = new HashMap<>();
        try
        {
            // Scans every property of the scope with the password suffix. If no master is stored
            // but such properties exist, key() throws NullPointerException on the null master,
            // which the catch turns into false.
            for (String name : config.getAllPropertyNames())
            {
                if (!name.endsWith("." + ACCOUNT_ENCRYPTED_PASSWORD))
                    continue;
                String password = decrypt(config.getString(name), master);
                reencrypted.put(name, encrypt(password, newPassword));
            }
        }
        catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e)
        {
            logger.error("Failed to change the master password", e);
            return false;
        }

        // Nothing is written until every entry has been decrypted and re-encrypted, so a failure
        // leaves the scope unchanged. The master is written last.
        for (Map.Entry<String, String> entry : reencrypted.entrySet())
            config.setProperty(entry.getKey(), entry.getValue());
        config.setProperty(MASTER_PASSWORD_PROP, newPassword);
        return true;
    }

    @Override
    public boolean verifyMasterPassword(String master)
    {
        // False for a null argument and also when no master is stored.
        return master != null && master.equals(config.getString(MASTER_PASSWORD_PROP));
    }

    @Override
    public synchronized void rotateMasterPassword()
    {
        // Passes the current master as the old one, so the check in changeMasterPassword passes.
        // With no master stored, a new one is set even if no passwords exist.
        if (!changeMasterPassword(config.getString(MASTER_PASSWORD_PROP),
                                  newMasterPassword()))
        {
            // The caller is not told of the failure; it is only logged.
            logger.error("Master password not rotated");
        }
    }

    @Override
    public boolean isStoredEncrypted(String accountPrefix)
    {
        // Checks only that the property exists, not that it decrypts.
        return config.getString(passwordProperty(accountPrefix)) != null;
    }

    private static String passwordProperty(String accountPrefix)
    {
        return accountPrefix + "." + ACCOUNT_ENCRYPTED_PASSWORD;
    }

    private static String newMasterPassword()
    {
        // 32 random bytes encode to 44 Base64 characters: 11 groups of four, the last padded with
        // one "=".
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * @return Base64 of salt, IV and the AES-GCM cipher text.
     */
    private static String encrypt(String password, String master)
        throws GeneralSecurityException
    {
        // The output layout is 16-byte salt, 12-byte IV, then cipher text, which is the plain text
        // plus a 16-byte tag. For example, an 8-byte UTF-8 password gives 16+12+8+16 = 52 bytes,
        // which is 72 Base64 characters.
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the GCM tag length in bits, which adds 16 bytes to the cipher text.
        cipher.init(Cipher.ENCRYPT_MODE, key(master, salt), new GCMParameterSpec(128, iv));
        byte[] cipherText = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));

        return Base64.getEncoder().encodeToString(ByteBuffer
            .allocate(salt.length + iv.length + cipherText.length)
            .put(salt).put(iv).put(cipherText).array());
    }

    private static String decrypt(String encrypted, String master)
        throws GeneralSecurityException
    {
        // Reads the same layout as encrypt writes: the first 28 bytes are salt and IV, and
        // everything after them is cipher text with its tag.
        ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(encrypted));
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        buffer.get(salt).get(iv);
        byte[] cipherText = new byte[buffer.remaining()];
        buffer.get(cipherText);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(master, salt), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String master, byte[] salt)
        throws GeneralSecurityException
    {
        // The per-value salt makes the key differ for each stored value, even under the same
        // master.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(new PBEKeySpec(master.toCharArray(), salt, KEY_ITERATIONS, 256))
            .getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
