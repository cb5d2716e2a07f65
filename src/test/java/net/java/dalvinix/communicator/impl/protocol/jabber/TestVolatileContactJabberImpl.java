package net.java.dalvinix.communicator.impl.protocol.jabber;

import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Expectations;

import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.jabberconstants.JabberStatusEnum;

import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests that VolatileContactJabberImpl keeps the given address and display name, and falls back to
 * the address when the name is null.
 */
public class TestVolatileContactJabberImpl
{
    /**
     * The contact address
     */
    private final String mId = "test@test.com";
    /**
     * The Contact name
     */
    private final String mDisplayName = "Test Jabber";

    /**
     * The mock of the ServerStoredContactListJabberImpl
     */
    @Mocked
    ServerStoredContactListJabberImpl mSSSCLCallback;

    /**
     * The mock of the ProtocolProviderServiceJabberImpl
     */
    @Mocked
    ProtocolProviderServiceJabberImpl mJabberProvider;

    /**
     * The mock of the JabberStatusEnum
     */
    @Mocked
    JabberStatusEnum mStatusEnum;

    /**
     * Static mocks are set up once and apply to every test in this class.
     */
    @BeforeClass
    public static void setUp()
    {
        new MockUp<ResourceManagementServiceImpl>()
        {
            @Mock
            public void $init() {}
        };

        // Built after the constructor mock above, so creating it does not need a BundleContext.
        final ResourceManagementService fakeRMS =
                new ResourceManagementServiceImpl();

        new MockUp<ProtocolProviderActivator>()
        {
            @Mock
            public ResourceManagementService getResourceService()
            {
                return fakeRMS;
            }
        };
    }

    @Test
    public void testAddVolatileContact()
    {
        new Expectations()
        {{
            // ContactJabberImpl reports the provider source
            mSSSCLCallback.getParentProvider();
            result = mJabberProvider;

            // ContactJabberImpl updates the status on constructor
            mJabberProvider.getJabberStatusEnum();
            result = mStatusEnum;

            // ContactJabberImpl case default
            mStatusEnum.getStatus(anyInt);
            // A null status exercises the constructor's default case.
            result = null;
        }};
        // The Jabber Contact is created
        final ContactJabberImpl testContact =
                new VolatileContactJabberImpl(mId,
                                              mSSSCLCallback,
                                              mDisplayName);
        Assert.assertEquals(mId, testContact.getAddress());
        Assert.assertEquals(mDisplayName, testContact.getDisplayName());
    }

    @Test
    public void testAddVolatileContactNullDisplayName()
    {
        new Expectations()
        {{
            // ContactJabberImpl reports the provider source
            mSSSCLCallback.getParentProvider();
            result = mJabberProvider;

            // ContactJabberImpl updates the status on constructor
            mJabberProvider.getJabberStatusEnum();
            result = mStatusEnum;

            // ContactJabberImpl case default
            mStatusEnum.getStatus(anyInt);
            result = null;
        }};
        // The Jabber Contact is created
        final ContactJabberImpl testContact =
                new VolatileContactJabberImpl(mId,
                                              mSSSCLCallback,
                                              null);
        Assert.assertEquals(mId, testContact.getAddress());
        // The display name will be the contact address
        Assert.assertEquals(mId, testContact.getDisplayName());
    }
}
