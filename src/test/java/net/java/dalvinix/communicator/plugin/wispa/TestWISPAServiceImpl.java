/*
 * Checks that WISPAServiceImpl.notify sends each namespace and action pair to the expected
 * namespace handler method, with the payload passed through unchanged. JMockit mocks the
 * activator, the API connector and every handler. Before each test, setUp records that the
 * connector's getHandler returns the matching handler mock for each namespace, then builds a fresh
 * service around that connector. Each test makes one notify call and then uses a Verifications
 * block to require exactly one call to the expected handler method with the same argument.
 */
package net.java.dalvinix.communicator.plugin.wispa;

import java.util.ArrayList;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.plugin.eula.LegalDocumentType;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.processing.BrandingNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.ContactsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.CoreNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.MeetingsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.MessagingNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.SettingsNamespaceHandler;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageReceivedEvent;
import net.java.dalvinix.communicator.service.update.UpdateDownloadState;
import net.java.dalvinix.communicator.service.update.UpdateInfo;
import net.java.dalvinix.communicator.service.update.UpdateProgressInformation;
import net.java.dalvinix.communicator.service.update.UpdateState;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestWISPAServiceImpl {

    /**
     * Static, but setUp reassigns it before every test, so no service state carries from one test
     * to the next.
     */
    private static WISPAServiceImpl sWISPAService;

    /**
     * Mocking the activator replaces its static getters with JMockit's, so the service can run
     * with no real bundle context or registered services.
     */
    @Mocked
    WISPAActivator mActivator;

    /**
     * getHandler calls on this connector are answered by the expectations recorded in setUp.
     */
    @Mocked
    AbstractAPIConnector mConnector;

    // WISPANamespace.CONTACTS
    @Mocked
    MetaContact mContact;
    /**
     * Handler mocks like this one are returned by the connector and are then the target of each
     * test's verification.
     */
    @Mocked
    ContactsNamespaceHandler mContactsHandler;

    // WISPANamespace.MEETINGS
    @Mocked
    MeetingsNamespaceHandler mMeetingsHandler;

    // WISPANamespace.MESSAGING
    @Mocked
    MessagingNamespaceHandler mMessagingHandler;
    /**
     * Used only as a payload. The verification compares it against what the handler received.
     */
    @Mocked
    MessageReceivedEvent mChatReceived;
    @Mocked
    MessageDeliveredEvent mChatDelivered;

    // WISPANamespace.CORE
    @Mocked
    CoreNamespaceHandler mCoreHandler;

    // WISPANamespace.SETTINGS
    @Mocked
    SettingsNamespaceHandler mSettingsHandler;
    /**
     * Declared as a mock, but no test in this class passes it to notify.
     */
    @Mocked
    MessageDeliveredEvent mSettingsDelivered;

    // WISPANamespace.BRANDING
    @Mocked
    BrandingNamespaceHandler mBrandingHandler;

    @Before
    public void setUp() {
        // Recorded before the service is constructed, so getHandler calls made in the
        // WISPAServiceImpl constructor or later both receive the handler mocks.
        new Expectations() {
            {
                mConnector.getHandler(WISPANamespace.CONTACTS);
                result = mContactsHandler;
                // minTimes = 0 makes each lookup optional. A test that touches one namespace does
                // not fail just because the other namespaces' handlers were never requested.
                minTimes = 0;

                mConnector.getHandler(WISPANamespace.MEETINGS);
                result = mMeetingsHandler;
                minTimes = 0;

                mConnector.getHandler(WISPANamespace.MESSAGING);
                result = mMessagingHandler;
                minTimes = 0;

                mConnector.getHandler(WISPANamespace.CORE);
                result = mCoreHandler;
                minTimes = 0;

                mConnector.getHandler(WISPANamespace.SETTINGS);
                result = mSettingsHandler;
                minTimes = 0;

                mConnector.getHandler(WISPANamespace.BRANDING);
                result = mBrandingHandler;
                minTimes = 0;
            }
        };
        sWISPAService = new WISPAServiceImpl(mConnector);
    }

    @Test
    public void testNullData() {
        // The MockUp makes notifyCreateContact fail the test if it is reached, so DATA with a null
        // payload passes only if no contact creation happens.
        new MockUp<ContactsNamespaceHandler>() {
            @Mock
            public void notifyCreateContact(MetaContact contact) {
                Assert.fail();
            }
        };
        sWISPAService.notify(WISPANamespace.CONTACTS, WISPAAction.DATA, null);
    }

    @Test
    public void testCreateContact() {
        // A contact sent with DATA is expected to reach notifyUpdateContact.
        sWISPAService.notify(WISPANamespace.CONTACTS, WISPAAction.DATA, mContact);
        new Verifications() {
            {
                mContactsHandler.notifyUpdateContact(mContact);
                // times = 1 requires exactly one call with this mock contact. Zero calls or two
                // calls both fail the test.
                times = 1;
            }
        };
    }

    @Test
    public void testDeleteContact() {
        sWISPAService.notify(WISPANamespace.CONTACTS, WISPAAction.DELETED, mContact);
        new Verifications() {
            {
                mContactsHandler.notifyDeleteContact(mContact);
                times = 1;
            }
        };
    }

    @Test
    public void testModifyContact() {
        // Same namespace, action and payload as testCreateContact, so both tests expect
        // notifyUpdateContact.
        sWISPAService.notify(WISPANamespace.CONTACTS, WISPAAction.DATA, mContact);
        new Verifications() {
            {
                mContactsHandler.notifyUpdateContact(mContact);
                times = 1;
            }
        };
    }

    @Test
    public void testDisplayContact() {
        // In the contacts namespace, MOTION is expected to route to notifyDisplayContact rather
        // than to the update or delete methods.
        sWISPAService.notify(WISPANamespace.CONTACTS, WISPAAction.MOTION, mContact);
        new Verifications() {
            {
                mContactsHandler.notifyDisplayContact(mContact);
                times = 1;
            }
        };
    }

    @Test
    public void testChatReceived() {
        // MESSAGING with DATA is expected to reach notifyUpdateChat with the received event
        // itself.
        sWISPAService.notify(WISPANamespace.MESSAGING, WISPAAction.DATA, mChatReceived);
        new Verifications() {
            {
                mMessagingHandler.notifyUpdateChat(mChatReceived);
                times = 1;
            }
        };
    }

    @Test
    public void testChatDelivered() {
        // A delivered event goes through the same DATA route and reaches the same notifyUpdateChat
        // method as a received one.
        sWISPAService.notify(WISPANamespace.MESSAGING, WISPAAction.DATA, mChatDelivered);
        new Verifications() {
            {
                mMessagingHandler.notifyUpdateChat(mChatDelivered);
                times = 1;
            }
        };
    }

    @Test
    public void testSendShutdownRequest() {
        WISPAMotion shutdownRequest = new WISPAMotion(WISPAMotionType.SHUTDOWN);
        // The core handler is expected to get the same WISPAMotion object that was passed in, with
        // nothing unwrapped or rebuilt.
        sWISPAService.notify(WISPANamespace.CORE, WISPAAction.MOTION, shutdownRequest);
        new Verifications() {
            {
                mCoreHandler.notifyCoreMotion(shutdownRequest);
                times = 1;
            }
        };
    }

    @Test
    public void testSendUpdateInfo() {
        WISPAMotion wispaMotion = new WISPAMotion(WISPAMotionType.UPDATE_INFO,
                new UpdateInfo("", "", UpdateState.UPDATE_OPTIONAL));
        sWISPAService.notify(WISPANamespace.CORE, WISPAAction.MOTION, wispaMotion);
        new Verifications() {
            {
                mCoreHandler.notifyCoreMotion(wispaMotion);
                times = 1;
            }
        };
    }

    @Test
    public void testSendUpdateProgressInfo() {
        // The motion type is UPDATE_INFO while the payload is UpdateProgressInformation, and the
        // core handler is still expected to get the motion as passed.
        WISPAMotion wispaMotion = new WISPAMotion(WISPAMotionType.UPDATE_INFO,
                new UpdateProgressInformation(
                        0, 0,
                        UpdateDownloadState.UPDATE_DOWNLOAD_IN_PROGRESS,
                        UpdateState.UPDATE_OPTIONAL)
        );
        sWISPAService.notify(WISPANamespace.CORE, WISPAAction.MOTION, wispaMotion);
        new Verifications() {
            {
                mCoreHandler.notifyCoreMotion(wispaMotion);
                times = 1;
            }
        };
    }

    @Test
    public void testUpdateSettingsDND() {
        // The Boolean payload reaches notifyUpdateSettings, and verification matches it against an
        // equal Boolean value.
        sWISPAService.notify(WISPANamespace.SETTINGS, WISPAAction.UPDATE, Boolean.valueOf(true));
        new Verifications() {
            {
                mSettingsHandler.notifyUpdateSettings(Boolean.valueOf(true));
                times = 1;
            }
        };
    }

    @Test
    public void testUpdateSettingsNODND() {
        sWISPAService.notify(WISPANamespace.SETTINGS, WISPAAction.UPDATE, Boolean.valueOf(false));
        new Verifications() {
            {
                mSettingsHandler.notifyUpdateSettings(Boolean.valueOf(false));
                times = 1;
            }
        };
    }

    @Test
    public void testDataBrandingNoDataPassed() {
        // Calling notify with no payload argument is expected to select the no-argument
        // notifyUpdateServiceProvider overload.
        sWISPAService.notify(WISPANamespace.BRANDING, WISPAAction.DATA);
        new Verifications() {
            {
                mBrandingHandler.notifyUpdateServiceProvider();
                times = 1;
            }
        };
    }

    @Test
    public void testDataBrandingBooleanDataPassed() {
        // The boolean is autoboxed into the payload, and the handler's boolean overload is
        // expected to receive it.
        sWISPAService.notify(WISPANamespace.BRANDING, WISPAAction.DATA, true);
        new Verifications() {
            {
                mBrandingHandler.notifyUpdateServiceProvider(true);
                times = 1;
            }
        };
    }

    @Test
    public void testDataBrandingLegalDocumentsDataPassed() {
        ArrayList<LegalDocumentType> legalDocumentTypes = new ArrayList<>();
        // An empty list still selects the list overload, so the choice of handler method depends
        // on the payload's type and not on its contents.
        sWISPAService.notify(WISPANamespace.BRANDING, WISPAAction.DATA, legalDocumentTypes);
        new Verifications() {
            {
                mBrandingHandler.notifyUpdateServiceProvider(legalDocumentTypes);
                times = 1;
            }
        };
    }
}
