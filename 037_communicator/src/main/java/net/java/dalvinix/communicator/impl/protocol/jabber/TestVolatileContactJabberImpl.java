/*
 * Tests the construction of VolatileContactJabberImpl in isolation. Class-level MockUps turn the
 * constructors of ContactLogger, AbstractResourcesService and ResourceManagementServiceImpl into
 * no-ops and make getI18NString return its key. ProtocolProviderActivator then hands out one such
 * resource service, so no running framework is needed. Each test records the callback, provider
 * and status-enum chain, builds a contact, and checks its address and display name.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.jabberconstants.JabberStatusEnum;
import net.java.dalvinix.communicator.service.resources.AbstractResourcesService;
import net.java.dalvinix.communicator.util.ContactLogger;

import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;

public class TestVolatileContactJabberImpl {
    private final String mId = "test@test.com";
    private final String mDisplayName = "Test Jabber";
    @Mocked
    ServerStoredContactListJabberImpl mSSSCLCallback;
    @Mocked
    ProtocolProviderServiceJabberImpl mJabberProvider;
    @Mocked
    JabberStatusEnum mStatusEnum;

    @BeforeClass
    public static void setUp() {
        // The logger constructor does nothing, and getLogger returns the mocked instance itself,
        // so logging calls during construction go nowhere.
        new MockUp<ContactLogger>(){
            @Mock
            public void $init() {
            }

            @Mock
            ContactLogger getLogger() {
                return (ContactLogger) getMockInstance();
            }
        };

        new MockUp<AbstractResourcesService>() {
            @Mock
            public void $init(BundleContext bundleContext) {
            }

            // Returning the key unchanged means any localized text looked up during construction
            // is just the key string.
            @Mock
            public String getI18NString(String key) {
                return key;
            }
        };

        new MockUp<ResourceManagementServiceImpl>() {
            @Mock
            public void $init() {
            }
        };
        // Created only after the constructor MockUp is installed, so it is built through the no-op
        // constructor.
        ResourceManagementService fakeRMS = new ResourceManagementServiceImpl();
        new MockUp<ProtocolProviderActivator>() {
            @Mock
            public ResourceManagementService getResourceService() {
                return fakeRMS;
            }
        };
    }
    @Test
    public void testAddVolatileContact() {
        // Strict block: the contact must ask the callback for its provider, then the status enum,
        // and then a status for any int, which returns null.
        new Expectations() {{
            mSSSCLCallback.getParentProvider();

            result = mJabberProvider;
            mJabberProvider.getJabberStatusEnum();
            result = mStatusEnum;
            mStatusEnum.getStatus(anyInt);
            result = null;
        }};
        ContactJabberImpl testContact = new VolatileContactJabberImpl(mId, mSSSCLCallback, mDisplayName);

        Assert.assertEquals(mId, testContact.getAddress());
        Assert.assertEquals(mDisplayName, testContact.getDisplayName());

    }

    @Test
    public void testAddVolatileContactNullDisplayName() {
        new Expectations() {{
            mSSSCLCallback.getParentProvider();
            result = mJabberProvider;
            mJabberProvider.getJabberStatusEnum();
            result = mStatusEnum;
            mStatusEnum.getStatus(anyInt);
            result = null;
        }};
        ContactJabberImpl testContact = new VolatileContactJabberImpl(mId, mSSSCLCallback, null);
        Assert.assertEquals(mId, testContact.getAddress());
        Assert.assertEquals(mId, testContact.getDisplayName());
    }
}
