/*
 * Round-trip test of ScopedCredentialsStorageServiceImpl over a ScopedConfigurationServiceImpl
 * backed by a properties file in a JUnit temporary folder. It stores a password and checks that
 * the raw ENCRYPTED_PASSWORD property does not contain the plain text. It rebuilds both services
 * from the same file, as after a restart, and then rotates the master password twice, the second
 * time with an unreadable entry present. The original password must load after each step.
 */
package net.java.dalvinix.communicator.impl.credentialsstorage;

import java.io.File;
import java.io.IOException;

import org.jitsi.impl.configuration.ScopedConfigurationServiceImpl;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A password is kept encrypted in the scope's config file and loads back, also
 * after a restart and after the master password is rotated.
 */
public class TestScopedCredentialsStorageServiceImpl
{
    /**
     * Key prefix; storePassword writes under PREFIX + ".ENCRYPTED_PASSWORD", which is read back
     * raw below.
     */
    private static final String PREFIX = "net.java.dalvinix.communicator.plugin.provisioning.auth";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testStoreLoadRotate()
        throws IOException
    {
        File file = new File(folder.getRoot(), "sip-communicator.properties");
        ScopedConfigurationServiceImpl config =
            new ScopedConfigurationServiceImpl(folder.getRoot().getPath(), "home", file);
        ScopedCredentialsStorageServiceImpl creds = new ScopedCredentialsStorageServiceImpl(config);

        Assert.assertTrue(creds.storePassword(PREFIX, "secret"));
        String stored = config.getString(PREFIX + ".ENCRYPTED_PASSWORD");
        Assert.assertNotNull(stored);
        Assert.assertFalse(stored.contains("secret"));

        // Fresh instances over the same file, so loadPassword must read what the first instance
        // wrote to disk rather than anything held in memory.
        config = new ScopedConfigurationServiceImpl(folder.getRoot().getPath(), "home", file);
        creds = new ScopedCredentialsStorageServiceImpl(config);
        Assert.assertEquals("secret", creds.loadPassword(PREFIX));

        creds.rotateMasterPassword();
        Assert.assertEquals("secret", creds.loadPassword(PREFIX));
        // A prefix with nothing stored loads as null, not as an empty string.
        Assert.assertNull(creds.loadPassword("other"));

        // A broken entry stops a rotation, and the others still load.
        config.setProperty("broken.ENCRYPTED_PASSWORD", "A".repeat(64));
        // The unreadable value is written straight into config, bypassing storePassword; the
        // rotation still has to leave the valid entry loadable.
        creds.rotateMasterPassword();
        Assert.assertEquals("secret", creds.loadPassword(PREFIX));
    }
}
