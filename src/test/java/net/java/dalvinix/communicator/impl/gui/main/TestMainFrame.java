/*
 * Tests that MainFrame registers a protocol provider and later removes it by account ID, with its
 * collaborators replaced by JMockit mocks. Before each test, setUp fills a ServiceMap with mocked
 * services and passes it to the activator expectation helpers. It then stubs the native theme
 * check, the confirm dialog constructor and the bundle context lookup, and only then builds a
 * MainFrame. The test adds one provider, checks that it reaches the global status service and is
 * listed, then removes it and checks the reverse.
 */
package net.java.dalvinix.communicator.impl.gui.main;

import java.util.Iterator;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.StandardUIServiceImpl;
import net.java.dalvinix.communicator.impl.gui.main.presence.GlobalStatusServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.GuiActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.plugin.conference.impls.DesktopUtilActivatorExpectations;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.plugin.desktoputil.ComponentUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommConfirmDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.WindowUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.lookandfeel.LookAndFeelManager;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.AccountManager;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class TestMainFrame
{
    /**
     * These classes are mocked, so using them needs no real configuration or resources.
     */
    @Mocked
    GlobalStatusServiceImpl globalStatusServiceImpl;

    @Mocked
    ConfigurationUtils configurationUtils;

    @Mocked
    LookAndFeelManager lookAndFeelManager;

    @Mocked
    WindowUtils windowUtils;

    @Mocked
    ComponentUtils componentUtils;

    @Mocked
    AccountUtils accountUtils;

    @Mocked
    StandardUIServiceImpl standardUIServiceImpl;

    @Mocked
    AccountManager accountManager;

    @Mocked
    NotificationService notificationService;

    @Mocked
    GlobalDisplayDetailsService globalDisplayDetails;

    @Mocked
    ResourceManagementService resourceManagementService;

    @Mocked
    ConfigurationService configurationService;

    @Mocked
    ImageLoaderService imageLoaderService;

    @Mocked
    PhoneNumberUtilsService phoneNumberUtilsService;

    @Mocked
    ConferenceService conferenceService;

    @Mocked
    ClassOfServiceService cosService;

    @Mocked
    MetaContactListService metaContactListService;

    @Mocked
    CallHistoryService callHistoryService;

    @Mocked
    MessageHistoryService messageHistoryService;

    @Mocked
    BundleContext bundleContext;

    @Mocked
    ServiceReference<?> serviceReference;

    @Mocked
    ProtocolProviderService protocolProviderService;

    @Mocked
    AccountID accountID;

    /**
     * Holds the mocked service instances that initDependencies registers; the activator
     * expectation helpers in setUp receive it.
     */
    private ServiceMap serviceMap;

    /**
     * Rebuilt in every setUp, after all mocks and expectations are recorded, so each test starts
     * with a frame that holds no providers.
     */
    private MainFrame mainFrame;

    @Before
    public void setUp()
    {
        // Must run first: the expectation helpers below take serviceMap, which is still null until
        // this call creates it.
        initDependencies();

        new GuiActivatorExpectations(serviceMap);
        new DesktopUtilActivatorExpectations(serviceMap);
        new UtilActivatorExpectations(serviceMap);
        new ProtocolProviderActivatorExpectations(serviceMap);

        // Because minTimes is 0, this stub is optional: it returns true whenever useNativeTheme is
        // asked, and the test does not fail if it is never asked.
        new Expectations()
        {{
            ConfigurationUtils.useNativeTheme();
            result = true;
            minTimes = 0;
        }};

        // Swaps the SIPCommConfirmDialog constructor ($init) for an empty body, so any such dialog
        // built during the test skips its real constructor work.
        new MockUp<SIPCommConfirmDialog>()
        {
            @Mock
            public void $init(String titleRes, String messageRes,
                              String confirmButtonRes, String cancelButtonRes,
                              String cfgDontAskAgain)
            {
            }
        };

        // A static field, so this mocked context stays in place for any code that reads
        // GuiActivator.bundleContext during the test.
        GuiActivator.bundleContext = bundleContext;
        new Expectations()
        {{
            // getServiceReferences declares the checked InvalidSyntaxException, so the recording
            // call has to handle it for the code to compile.
            try
            {
                bundleContext.getServiceReferences(anyString, anyString);
            }
            catch (InvalidSyntaxException ignore)
            {
            }
            // Any service reference lookup on the mocked context returns null, meaning no
            // references are found.
            result = null;
        }};

        // Built last so that its constructor runs against every mock and expectation recorded
        // above.
        mainFrame = new MainFrame();
    }

    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(conferenceService);
        serviceMap.put(configurationService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(imageLoaderService);
        serviceMap.put(notificationService);
        serviceMap.put(accountManager);
        serviceMap.put(standardUIServiceImpl);
        serviceMap.put(cosService);
        serviceMap.put(metaContactListService);
        serviceMap.put(callHistoryService);
        serviceMap.put(messageHistoryService);
        serviceMap.put(globalStatusServiceImpl);
        serviceMap.put(globalDisplayDetails);
        serviceMap.put(phoneNumberUtilsService);
    }

    @Test
    public void testRemoveProviderByAccountID()
    {
        new Expectations()
        {{
            // Makes the provider report the mocked accountID, the same value that
            // removeProtocolProvider is given later in this test.
            protocolProviderService.getAccountID();
            result = accountID;
        }};

        mainFrame.addProtocolProvider(protocolProviderService);

        // Checks after the fact that the global status service was told of the new provider
        // exactly once.
        new Verifications()
        {{
            globalStatusServiceImpl.addProvider
                (protocolProviderService); times = 1;
        }};

        // With one provider added, the iterator must yield exactly that provider: next returns it
        // and hasNext is then false.
        Iterator<ProtocolProviderService> providers
             = mainFrame.getProtocolProviders();

        Assert.assertEquals(protocolProviderService, providers.next());
        Assert.assertFalse(providers.hasNext());

        // Removal is keyed by account ID rather than by the provider object, so it depends on
        // getAccountID returning the same mocked accountID.
        mainFrame.removeProtocolProvider(accountID);

        new Verifications()
        {{
            globalStatusServiceImpl.removeProvider
                    (protocolProviderService); times = 1;
        }};

        // A new iterator is fetched after the removal, and it must be empty.
        providers = mainFrame.getProtocolProviders();
        Assert.assertFalse(providers.hasNext());
    }
}
