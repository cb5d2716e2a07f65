/*
 * Checks DefaultContactListTreeCellRenderer.isContactAnonymous against JMockit mocks. setUp
 * registers mocked resource, image loader and threading services. It then records that the mocked
 * SourceUIContact resolves to a SourceContact, that this contact's source is a mocked
 * ContactSourceService, and that the callable phone number regex is "\\d.*". testAnonymity changes
 * only the source type and the contact details between calls, and asserts the result after each
 * change.
 */
package net.java.dalvinix.communicator.impl.gui.main.contactlist;

import java.util.ArrayList;
import java.util.List;

import mockit.Expectations;
import mockit.Mocked;

import net.java.dalvinix.communicator.impl.gui.main.contactlist.contactsource.SourceUIContact;
import net.java.dalvinix.communicator.impl.gui.main.presence.GlobalStatusServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.GuiActivatorExpectations;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.gui.UIContact;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestDefaultContactListTreeCellRenderer
{
    //FIELDS

    @Mocked
    UIContact uiContact;
    /**
     * Mocked, so the test decides what its descriptor is.
     */
    @Mocked
    SourceUIContact sourceUiContact;

    @Mocked
    SourceContact sourceContact;
    @Mocked
    ContactSourceService contactSource;
    /**
     * The two details form the contact's detail list in the type 2 case, and each step records
     * what text they return.
     */
    @Mocked
    ContactDetail contactDetail1;
    @Mocked
    ContactDetail contactDetail2;

    /**
     * Service map, used to register services mocking
     */
    ServiceMap mServiceMap = new ServiceMap();

    @Mocked
    ResourceManagementService mockResourceService;

    @Mocked
    ImageLoaderService mockImageLoader;

    @Mocked
    ThreadingService mockThreadingService;

    @Mocked
    GlobalStatusServiceImpl globalStatusServiceImpl;

    @Mocked
    ConfigurationUtils mockConfigurationUtils;

    /**
     * Setup actions:
     * <p>
     * Specify mock's behavior
     */
    @Before
    public void setUp()
    {
        initDependencies();
        // minTimes = 0 makes the descriptor and contact source lookups optional, so the test
        // passes whether or not the code under test makes these calls.
        new Expectations()
        {{
                sourceUiContact.getDescriptor();
                result = sourceContact;
                minTimes = 0;

                sourceContact.getContactSource();
                result = contactSource;
                minTimes = 0;

                // This is recorded without minTimes, so the test fails unless the static is called
                // at least once. "\\d.*" fully matches any string that starts with a digit, such
                // as "12345" but not "my address".
                ConfigurationUtils.getPhoneNumberCallableRegex();
                result = "\\d.*";
            }};
    }

    /**
     * Dependencies initialisation: registers the mocked services
     */
    private void initDependencies()
    {
        mServiceMap.put(mockResourceService);

        mServiceMap.put(mockImageLoader);

        mServiceMap.put(mockThreadingService);

        // It is built only after all three services are in the map, so the map it receives already
        // holds them.
        new GuiActivatorExpectations(mServiceMap);
    }

    /**
     * Test that anonymity methods work with accepted expectations
     */
    @Test
    public void testAnonymity()
    {
        // A UIContact that is not a SourceUIContact is expected to be reported as not anonymous.
        Assert.assertFalse(DefaultContactListTreeCellRenderer.isContactAnonymous(
            uiContact));
        // Each new Expectations block records getType again, so the next call sees the new source
        // type.
        new Expectations()
        {{
                contactSource.getType();
                result = 0;
            }};
        Assert.assertFalse(DefaultContactListTreeCellRenderer.isContactAnonymous(
            sourceUiContact));

        new Expectations()
        {{
                contactSource.getType();
                result = 1;
            }};
        Assert.assertFalse(DefaultContactListTreeCellRenderer.isContactAnonymous(
            sourceUiContact));
        new Expectations()
        {{
                contactSource.getType();
                result = 3;
            }};
        Assert.assertFalse(DefaultContactListTreeCellRenderer.isContactAnonymous(
            sourceUiContact));

        // Both details are needed for the type 2 case, because the result then depends on their
        // text rather than on the type alone.
        List<ContactDetail> details = new ArrayList<>();
        details.add(contactDetail1);
        details.add(contactDetail2);
        // These are recorded without minTimes, so the type 2 call must read both the source type
        // and the detail list.
        new Expectations()
        {{
                contactSource.getType();
                result = 2;
                sourceContact.getContactDetails();
                result = details;
            }};
        new Expectations()
        {{
                contactDetail1.getDetail();
                result = "my name";
                contactDetail2.getDetail();
                result = "12345";
            }};
        // One detail, "12345", matches "\\d.*", and the contact is expected not to be anonymous.
        Assert.assertFalse(DefaultContactListTreeCellRenderer.isContactAnonymous(
            sourceUiContact));
        new Expectations()
        {{
                contactDetail1.getDetail();
                result = "my name";
                contactDetail2.getDetail();
                result = "my address";
            }};
        // Neither "my name" nor "my address" matches "\\d.*", and the contact is expected to be
        // anonymous.
        Assert.assertTrue(DefaultContactListTreeCellRenderer.isContactAnonymous(
            sourceUiContact));
    }

}
