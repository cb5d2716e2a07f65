/*
 * Checks the static caps-to-DiscoverInfo registry of EntityCapsManager: distinct caps keep
 * separate entries, and a second caps with equal values replaces the first entry. setUp puts the
 * mocked configuration into a service map, lets JabberActivatorExpectations serve it, and has
 * config.user() return a mocked scoped configuration.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.caps;

import mockit.Expectations;
import mockit.Mocked;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.protocol.jabber.JabberActivatorExpectations;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public class TestEntityCapsManager
{
    @Mocked
    ConfigurationService config;

    @Mocked
    ScopedConfigurationService user;

    ServiceMap serviceMap;

    @Before
    public void setUp()
    {
        // The map must hold the mocked configuration before JabberActivatorExpectations receives
        // it.
        initDependencies();

        new JabberActivatorExpectations(serviceMap);

        new Expectations()
        {
            {
                // disable storing and reading past processed entityCaps
                config.user();
                result = user;
                minTimes = 0;
            }
        };

    }

    private void initDependencies()
    {
        serviceMap = new ServiceMap();

        serviceMap.put(config);
    }

    /**
     * Test a leaking Caps2DiscoverInfo mapping.
     */
    @Test
    public void testCaps2DiscoverInfoLeaking()
    {
        // Each DiscoverInfo is given its from value only after it is registered, and the lookups
        // still match it, so the registry is expected to return the object as later changed.
        final EntityCapsManager.Caps caps1
            = new EntityCapsManager.Caps("node1", "hash1", "ver1", "ext1");
        final DiscoverInfo discoverInfo1 = new DiscoverInfo();

        EntityCapsManager.addDiscoverInfoByCaps(caps1, discoverInfo1);
        // setFrom is a way to make discoverInfo1 different if it is compared
        // with some other
        discoverInfo1.setFrom("from1");
        Assert.assertEquals(discoverInfo1,
            EntityCapsManager.getDiscoverInfoByCaps(caps1));

        final EntityCapsManager.Caps caps2
            = new EntityCapsManager.Caps("node2", "hash2", "ver2", "ext2");
        final DiscoverInfo discoverInfo2 = new DiscoverInfo();

        EntityCapsManager.addDiscoverInfoByCaps(caps2, discoverInfo2);
        // setFrom is a way to make discoverInfo2 different if it is compared
        // with some other
        discoverInfo2.setFrom("from2");
        Assert.assertEquals(discoverInfo1,
            EntityCapsManager.getDiscoverInfoByCaps(caps1));
        Assert.assertEquals(discoverInfo2,
            EntityCapsManager.getDiscoverInfoByCaps(caps2));

        // now lets test a conflict
        final EntityCapsManager.Caps caps3
            = new EntityCapsManager.Caps("node2", "hash2", "ver2", "ext2");
        final DiscoverInfo discoverInfo3 = new DiscoverInfo();

        EntityCapsManager.addDiscoverInfoByCaps(caps3, discoverInfo3);
        discoverInfo3.setFrom("from3");
        Assert.assertEquals(discoverInfo1,
            EntityCapsManager.getDiscoverInfoByCaps(caps1));
        Assert.assertEquals(discoverInfo3,
            EntityCapsManager.getDiscoverInfoByCaps(caps2));
        Assert.assertEquals(discoverInfo3,
            EntityCapsManager.getDiscoverInfoByCaps(caps3));

        // Without these inequality checks, the equality assertions above would prove nothing if
        // every DiscoverInfo compared as equal.
        Assert.assertNotEquals(discoverInfo1, discoverInfo2);
        Assert.assertNotEquals(discoverInfo1, discoverInfo3);
        Assert.assertNotEquals(discoverInfo2, discoverInfo3);
    }
}
