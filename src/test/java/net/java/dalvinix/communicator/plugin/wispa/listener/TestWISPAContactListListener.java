/*
 * Checks that each contact list callback on WISPAContactListListener sends exactly one
 * notification on the CONTACTS namespace. JMockit mocks the WISPA service, the contact list
 * service and every event type. setUp redirects WISPAActivator to the mocked contact list service
 * and builds a new listener before each test. Each test calls one callback, then verifies the
 * single expected notify call. Meta contact callbacks send the event's source meta contact, and
 * proto contact callbacks send the event's parent. Only metaContactRemoved uses DELETED rather
 * than DATA.
 */
package net.java.dalvinix.communicator.plugin.wispa.listener;

import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactAvatarUpdateEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactModifiedEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactMovedEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactRenamedEvent;
import net.java.dalvinix.communicator.service.contactlist.event.ProtoContactEvent;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;

import org.junit.Before;
import org.junit.Test;

public class TestWISPAContactListListener {

    /**
     * Static but replaced in every setUp, so no listener state carries over between tests.
     */
    private static WISPAContactListListener sListener;
    @Mocked
    WISPAService mWISPAService;
    @Mocked
    MetaContactListService mContactListService;
    @Mocked
    MetaContactEvent mMetaContactEvent;
    @Mocked
    MetaContactModifiedEvent mMetaContactModifiedEvent;
    @Mocked
    MetaContactMovedEvent mMetaContactMovedEvent;
    @Mocked
    MetaContactAvatarUpdateEvent mMetaContactAvatarUpdateEvent;
    @Mocked
    MetaContactRenamedEvent mMetaContactRenamedEvent;
    @Mocked
    ProtoContactEvent mProtoContactEvent;

    @Before
    public void setUp() {
        // The fake is installed before the listener is constructed. Any call the listener makes to
        // getMetaContactListService, including during construction, then returns the mocked
        // service.
        new MockUp<WISPAActivator>() {
            @Mock
            public MetaContactListService getMetaContactListService() {
                return mContactListService;
            }
        };

        sListener = new WISPAContactListListener(mWISPAService);
    }

    @Test
    public void testMetaContactAdded() {
        sListener.metaContactAdded(mMetaContactEvent);

        new Verifications() {{
            // Inside Verifications, this call is an expectation, not an invocation. It matches a
            // notify with the same namespace and action, and with the object the mocked getter
            // returns.
            mWISPAService.notify(WISPANamespace.CONTACTS,
                    WISPAAction.DATA,
                    mMetaContactEvent.getSourceMetaContact());
            // times = 1 fails the test if notify was not called or was called more than once with
            // these arguments.
            times = 1;
        }};
    }

    @Test
    public void testMetaContactDeleted() {
        sListener.metaContactRemoved(mMetaContactEvent);

        new Verifications() {{
            // Removal is the one meta contact case expected to send DELETED; the other meta
            // contact changes resend the contact as DATA.
            mWISPAService.notify(WISPANamespace.CONTACTS,
                    WISPAAction.DELETED,
                    mMetaContactEvent.getSourceMetaContact());
            times = 1;
        }};
    }

    @Test
    public void testMetaContactUpdated() {
        sListener.metaContactModified(mMetaContactModifiedEvent);

        new Verifications() {{
            mWISPAService.notify(WISPANamespace.CONTACTS,
                    WISPAAction.DATA,
                    mMetaContactModifiedEvent.getSourceMetaContact());
            times = 1;
        }};
    }

    @Test
    public void testMetaContactRenamed() {
        sListener.metaContactRenamed(mMetaContactRenamedEvent);

        new Verifications() {{
            mWISPAService.notify(WISPANamespace.CONTACTS,
                    WISPAAction.DATA,
                    mMetaContactRenamedEvent.getSourceMetaContact());
            times = 1;
        }};
    }

    @Test
    public void testMetaContactMoved() {
        sListener.metaContactMoved(mMetaContactMovedEvent);

        new Verifications() {{
            mWISPAService.notify(WISPANamespace.CONTACTS,
                    WISPAAction.DATA,
                    mMetaContactMovedEvent.getSourceMetaContact());
            times = 1;
        }};
    }

    @Test
    public void testMetaContactAvatarUpdated() {
        sListener.metaContactAvatarUpdated(mMetaContactAvatarUpdateEvent);

        new Verifications() {{
            mWISPAService.notify(WISPANamespace.CONTACTS,
                    WISPAAction.DATA,
                    mMetaContactAvatarUpdateEvent.getSourceMetaContact());
            times = 1;
        }};
    }

    @Test
    public void testProtoContactRemoved() {
        // Removing a proto contact is expected to send DATA for its parent, not DELETED.
        sListener.protoContactRemoved(mProtoContactEvent);

        new Verifications() {{
            mWISPAService.notify(WISPANamespace.CONTACTS,
                    WISPAAction.DATA,
                    mProtoContactEvent.getParent());
            times = 1;
        }};
    }

    @Test
    public void testProtoContactMoved() {
        sListener.protoContactMoved(mProtoContactEvent);

        new Verifications() {{
            mWISPAService.notify(WISPANamespace.CONTACTS,
                    WISPAAction.DATA,
                    mProtoContactEvent.getParent());
            times = 1;
        }};
    }

    @Test
    public void testProtoContactAdded() {
        sListener.protoContactAdded(mProtoContactEvent);

        new Verifications() {{
            mWISPAService.notify(WISPANamespace.CONTACTS,
                    WISPAAction.DATA,
                    mProtoContactEvent.getParent());
            times = 1;
        }};
    }

    @Test
    public void testProtoContactModified() {
        // Like the other proto callbacks, a modification is reported through the parent returned
        // by getParent, with action DATA.
        sListener.protoContactModified(mProtoContactEvent);

        new Verifications() {{
            mWISPAService.notify(WISPANamespace.CONTACTS,
                    WISPAAction.DATA,
                    mProtoContactEvent.getParent());
            times = 1;
        }};
    }
}
