package net.java.dalvinix.communicator.service.credentialsstorage;

/**
 * Allow account access.
 */
public interface ScopedCredentialsStorageService
{
    public static String ACCOUNT_ENCRYPTED_PASSWORD
            = "ENCRYPTED_PASSWORD";

    /**
     * Store a given password to the credentials storage. The identifier is
     * the account prefix (i.e. net.java.dalvinix.communicator.impl.protocol.sip.12).
     *
     * @param accountPrefix the account uuid for which we store the password
     * @param password the password to store
     */
    public boolean storePassword(String accountPrefix, String password);

    /**
     * Loads the stored password for the Account
     * specified.
     *
     * @param accountPrefix the account to identify the entry
     * @return the decoded password.
     */
    public String loadPassword(String accountPrefix);

    /**
     * Removes the password for the specified <tt>AccountID</tt> from the
     * configuration service.
     *
     * @param accountPrefix the {@link AccountID} whose password we'd like to
     * remove.
     */
    public boolean removePassword(String accountPrefix);


    /**
     * Indicates if we are using or not a master password to encrypt the
     * contained credentials.
     *
     * @return true if we are using a password to encrypt the contained
     * credentials and false otherwise.
     */
    public boolean isUsingMasterPassword();

    /**
     * Updates the master password used to encrypt the contained credentials.
     *
     * @param oldPassword the password to change.
     * @param newPassword the password to be used for the encryption.
     * @return true if the password was successfully changed and false
     * otherwise.
     */
    public boolean changeMasterPassword( String oldPassword,
                                         String newPassword);

    /**
     * Verifies the given password.
     *
     * @param master the password to verify
     * @return <tt>true</tt> if user the password matches, <tt>false</tt> otherwise.
     */
    public boolean verifyMasterPassword(String master);

    /**
     * Replaces the master password with a new one and encrypts the stored
     * passwords again with it.
     */
    public void rotateMasterPassword();


    /**
     * Were we able to store the password for the specified <tt>AccountID</tt>
     * encrypted.
     *
     * @param accountPrefix the ID of the account that we're curious about.
     * @return <tt>true</tt> if we managed to store the password for
     * the specified <tt>AccountID</tt> NOT in plain text and <tt>false</tt>
     * otherwise (i.e. if no encrypted password was saved or if we were unable
     * to encrypt it).
     */
    public boolean isStoredEncrypted(String accountPrefix);
}
