package net.java.dalvinix.communicator.service.certificate;

/**
 * A client certificate the user configured for TLS client authentication.
 */
public class CertificateConfigEntry
{
    private final String mId;

    /**
     * @param id the ID of the entry
     */
    public CertificateConfigEntry(String id)
    {
        mId = id;
    }

    /**
     * @return the ID of the entry
     */
    public String getId()
    {
        return mId;
    }
}
