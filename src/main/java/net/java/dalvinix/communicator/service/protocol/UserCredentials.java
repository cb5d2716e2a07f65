package net.java.dalvinix.communicator.service.protocol;

/**
 * A user name and password handed to a provider by a
 * {@link SecurityAuthority}.
 */
public class UserCredentials
{
    private String userName;

    private char[] password;

    private boolean storePassword;

    /**
     * Returns the user name.
     *
     * @return the user name
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * Sets the user name.
     *
     * @param userName the user name
     */
    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * Returns the password.
     *
     * @return the password, may be null
     */
    public char[] getPassword()
    {
        return password;
    }

    /**
     * Returns the password as a string.
     *
     * @return the password, may be null
     */
    public String getPasswordAsString()
    {
        return password == null ? null : new String(password);
    }

    /**
     * Sets the password.
     *
     * @param password the password
     */
    public void setPassword(char[] password)
    {
        this.password = password;
    }

    /**
     * Whether the password is to be stored.
     *
     * @return whether it is
     */
    public boolean isPasswordPersistent()
    {
        return storePassword;
    }

    /**
     * Sets whether the password is to be stored.
     *
     * @param storePassword whether it is
     */
    public void setPasswordPersistent(boolean storePassword)
    {
        this.storePassword = storePassword;
    }
}
