package net.java.dalvinix.communicator.impl.netaddr;

import java.net.InetAddress;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mocked;

import net.java.dalvinix.communicator.util.Hasher;

import org.jitsi.util.StringUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestNetworkAddressManagerServiceImpl
{
    /**
     * Mocking Hasher lets the static Hasher.logHasher call below be recorded, so hashing becomes
     * predictable for the expected strings.
     */
    @Mocked
    Hasher logHasher;

    /**
     * A mocked address lets toString return strings no real address would give, such as "a/b/c/d".
     */
    @Mocked
    InetAddress address;

    @Before
    public void setup()
    {
        // Set up the mock so to make it simply wrap the given string in "HA" and "SH" for testing.
        new Expectations()
        {{
            Hasher.logHasher(anyString);
            result = new Delegate()
            {
                String logHasher(String log)
                {
                    // Null and empty input pass through unchanged; wrapping them would put "HASH"
                    // into the expected results for the cases with empty parts.
                    if (StringUtils.isNullOrEmpty(log))
                    {
                        return log;
                    }
                    return "HA" + log + "SH";
                }
            };
        }};
    }

    @Test
    public void testGetLoggableAddress()
    {
        // Hostname and IP address are hashed separately
        testAddressHashedTo("hostname/1.2.3.4", "HAhostnameSH/HA1.2.3.4SH");

        // With no hostname part, we get a leading slash but no hash
        testAddressHashedTo("/1.2.3.4", "/HA1.2.3.4SH");

        // With no IP part, we get no trailing slash
        testAddressHashedTo("hostname/", "HAhostnameSH");

        // With neither we get the empty string
        testAddressHashedTo("/", "");
        // No slash at all, unlike "/" above.
        testAddressHashedTo("", "");

        // If there's a strange number of slashes, we'll hash each part.
        testAddressHashedTo("a/b/c/d", "HAaSH/HAbSH/HAcSH/HAdSH");

        // A null address should return the empty string
        Assert.assertEquals("", NetworkAddressManagerServiceImpl.getLoggableAddress(null));
    }

    /**
     * Configure the {@code #address} mock to return a given {@link String} value when
     * {@code toString()} is called on it, and verify that this is hashed correctly.
     *
     * @param stringReturnedByMock the {@link String} to set the {@code #address} mock to
     * return.
     * @param expectedHash what we expect the given string to be hashed to.
     */
    private void testAddressHashedTo(final String stringReturnedByMock, String expectedHash)
    {
        // Set up the mock address to return a particular string in its toString()
        new Expectations()
        {{
            address.toString();
            result = stringReturnedByMock;
        }};

        // And test that we get that string hashed.
        Assert.assertEquals(expectedHash,
                NetworkAddressManagerServiceImpl.getLoggableAddress(address));
    }
}
