/*
 * One job framework, started in setUp, serves both tests. It runs the CommPortal service and
 * accounts, the GUI and contact-details activators, a recording WISPA service and a mocked Jabber
 * provider whose single contact, Bob, starts offline. Tests get services through ServiceUtils on
 * the shared context. They drive Swing through components found by find's tree walk, which item,
 * text and button narrow by type and text. window picks a visible ContactDetailsWindow by its
 * localised title, serverContact reads the server's stored contacts through the framework's admin
 * call, and tearDown disposes every window on the event thread before stopping the framework.
 */
package net.java.dalvinix.communicator.plugin.contactdetails;

import static net.java.dalvinix.communicator.impl.unittest.JobFramework.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.*;
import java.util.function.Predicate;

import javax.swing.*;
import javax.swing.text.JTextComponent;

import net.java.dalvinix.communicator.impl.commportal.CommPortalActivator;
import net.java.dalvinix.communicator.impl.contactlist.ContactlistActivator;
import net.java.dalvinix.communicator.impl.credentialsstorage.CredentialsStorageActivator;
import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.ContactRightButtonMenu;
import net.java.dalvinix.communicator.impl.phonenumberutils.PhoneNumberUtilsActivator;
import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivator;
import net.java.dalvinix.communicator.impl.protocol.jabber.ProtocolProviderServiceJabberImpl;
import net.java.dalvinix.communicator.impl.threading.ThreadingActivator;
import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.plugin.contactstoreselection.ContactStoreSelectionActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.NotifyWhenAvailableService;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.managecontact.ManageContactService;
import net.java.dalvinix.communicator.service.managecontact.ManageContactWindow;
import net.java.dalvinix.communicator.service.managecontact.ViewContactService;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.ContactPresenceStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.ContactPresenceStatusListener;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.resources.BufferedImageFuture;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;

/**
 * The contact details jobs, with the CommPortal contacts of the stand-in: a
 * contact added through ManageContactService (as the chat authorisation
 * does) reaches the server; one is shown by ViewContactService; one edited
 * from its right-click menu is saved to the server, and a save with no name
 * is refused with the window's message. "Notify when available" ticked for
 * an offline chat contact raises the alert when the contact comes online.
 */
public class TestContactDetailsJobs
{
    /**
     * Static because setUp starts it once for the whole class and both tests share it.
     */
    private static JobFramework mJobs;

    /**
     * Shared by both tests. The invalid-name check reads errors().get(0), so it assumes nothing
     * was recorded as an error before that save.
     */
    private static final RecordingWispa mWispa = new RecordingWispa();

    /**
     * The context returned by start, used for every service lookup in the tests.
     */
    private static BundleContext mContext;

    /** The chat account (the XMPP server is not run here), with Bob, offline. */
    private static final ProtocolProviderServiceJabberImpl mJabber =
        mock(ProtocolProviderServiceJabberImpl.class);

    /**
     * Its listener registrations are captured in testNotifyWhenAvailable to deliver Bob's status
     * change.
     */
    private static final OperationSetPersistentPresence mPresence =
        mock(OperationSetPersistentPresence.class);

    private static final Contact mBob = mock(Contact.class);

    /**
     * Resolves to a blank 16x16 ARGB image, so code that draws Bob's status gets a real image.
     */
    private static final BufferedImageFuture mStatusIcon = mock(BufferedImageFuture.class);

    /**
     * Not final: getPresenceStatus answers with this field on each call, so reassigning it changes
     * what Bob reports. It starts at priority 0 and later becomes 65.
     */
    private static PresenceStatus mBobStatus = new PresenceStatus(0, "Offline", mStatusIcon);

    /**
     * One program for the jobs: the activators keep their services in
     * statics, so a second framework in this JVM would find the first one's.
     */
    @BeforeClass
    public static void setUp() throws Exception
    {
        ContactGroup chatRoot = mock(ContactGroup.class);
        // thenAnswer builds a new iterator on each call. One iterator returned every time would be
        // used up after the first walk.
        when(chatRoot.contacts()).thenAnswer(i -> List.of(mBob).iterator());
        when(mPresence.getServerStoredContactListRoot()).thenReturn(chatRoot);
        when(mJabber.getOperationSet(OperationSetPersistentPresence.class)).thenReturn(mPresence);
        when(mJabber.getProtocolName()).thenReturn(ProtocolNames.JABBER);
        when(mJabber.isRegistered()).thenReturn(true);
        when(mJabber.getAccountID()).thenReturn(mock(AccountID.class));
        when(mStatusIcon.resolve()).thenReturn(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        when(mBob.getProtocolProvider()).thenReturn(mJabber);
        when(mBob.getAddress()).thenReturn("bob@xmpp.test");
        when(mBob.getDisplayName()).thenReturn("Bob");
        when(mBob.getParentContactGroup()).thenReturn(chatRoot);
        // Read when called rather than fixed by thenReturn, so the later reassignment of
        // mBobStatus is seen.
        when(mBob.getPresenceStatus()).thenAnswer(i -> mBobStatus);

        mJobs = new JobFramework("contactdetails");
        // Both run before start, so the CommPortal setup and stored accounts exist when the
        // activators come up.
        mJobs.startCommPortal();
        mJobs.storeCommPortalAccounts();
        // The onboarding is done, so alerts may be shown.
        mJobs.config.user().setProperty(PREFIX + "plugin.eula.LATEST_EULA_ACCEPTED", true);
        mContext = mJobs.start(mJobs.core(), new UtilActivator(), new ThreadingActivator(),
            new CredentialsStorageActivator(),
            register(WISPAService.class, mWispa, AnalyticsService.class, mock(AnalyticsService.class)),
            new DesktopUtilActivator(), new CommPortalActivator(), new PhoneNumberUtilsActivator(),
            new ProtocolProviderActivator(), new ContactStoreSelectionActivator(),
            new ContactlistActivator(), new CommPortalProtocolActivator(), new GuiActivator(),
            new ContactDetailsActivator(), register(ProtocolProviderService.class, mJabber));
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        // invokeAndWait makes each dispose finish on the event thread before the framework is
        // stopped.
        for (Window window : Window.getWindows())
        {
            SwingUtilities.invokeAndWait(window::dispose);
        }
        mJobs.stop();
    }

    @Test
    public void testNotifyWhenAvailable() throws Exception
    {
        MetaContactListService contactList = ServiceUtils.getService(mContext, MetaContactListService.class);
        // The contact list fills asynchronously, so the test waits for Bob's meta contact before
        // building his menu.
        waitFor("chat contact listed", () -> contactList.findMetaContactByContact(mBob) != null);
        MetaContact bob = contactList.findMetaContactByContact(mBob);

        // Ticked in Bob's right-click menu while he is offline.
        SwingUtilities.invokeAndWait(() -> item(new ContactRightButtonMenu(bob),
            UtilActivator.getResources().getI18NString(
                "service.gui.contactavailable.NOTIFY_WHEN_AVAILABLE")).doClick());
        // After the click Bob must be watched, yet no alert window may be showing while he is
        // still offline.
        assertTrue(ServiceUtils.getService(mContext, NotifyWhenAvailableService.class)
            .isContactBeingWatched(mBob));
        assertNull(window("service.gui.contactavailable.TITLE"));

        // Bob comes online: the alert is raised.
        ArgumentCaptor<ContactPresenceStatusListener> listeners =
            ArgumentCaptor.forClass(ContactPresenceStatusListener.class);
        // atLeastOnce and getAllValues send the event to every listener added, since more than one
        // component may have registered.
        verify(mPresence, atLeastOnce()).addContactPresenceStatusListener(listeners.capture());
        // The old status is kept for the event's from-state. mBobStatus is replaced first so that
        // any getPresenceStatus call made while handling the event returns the new one.
        PresenceStatus offline = mBobStatus;
        mBobStatus = new PresenceStatus(65, "Available", mStatusIcon);
        for (ContactPresenceStatusListener listener : listeners.getAllValues())
        {
            listener.contactPresenceStatusChanged(new ContactPresenceStatusChangeEvent(
                mBob, mJabber, null, offline, mBobStatus));
        }
        waitFor("alert", () -> window("service.gui.contactavailable.TITLE") != null);
    }

    @Test
    public void testViewAddAndEditContacts() throws Exception
    {
        // Contacts come from the CommPortal server, so the test waits until Carol Jones appears
        // under that provider.
        ProtocolProviderService cp = signIn(mContext, "CommPortal");
        MetaContactListService contactList = ServiceUtils.getService(mContext, MetaContactListService.class);
        waitFor("contacts loaded", () -> metaContact(contactList, cp, "Carol Jones") != null);

        // Added as the chat authorisation does, with no window shown.
        SwingUtilities.invokeAndWait(() ->
        {
            // Built with no parent and no contact, filled in directly and saved with
            // saveAndDismiss. setVisible is never called.
            ManageContactWindow add = ServiceUtils.getService(mContext, ManageContactService.class)
                .createAddContactWindow(null, null);
            add.setContactExtraDetails(Map.of("firstName", "Erin", "lastName", "White"));
            add.setContactDetails(new ContactDetail[] {
                new ContactDetail("2345550150", ContactDetail.Category.Phone)});
            add.saveAndDismiss();
        });
        // The server is read by first name. The number must land in the WorkPhone field; until
        // then optString returns "" and polling continues.
        waitFor("added on the server", () -> "2345550150".equals(
            serverContact("Erin").optString("WorkPhone")));
        waitFor("added to the list", () -> metaContact(contactList, cp, "Erin White") != null);

        // Viewed: the window shows the contact's number.
        MetaContact carol = metaContact(contactList, cp, "Carol Jones");
        // Made visible on the event thread. window matches only visible windows, so the next wait
        // sees it once it is shown.
        SwingUtilities.invokeAndWait(() -> ServiceUtils.getService(mContext, ViewContactService.class)
            .createViewContactWindow(null, carol).setVisible(true));
        waitFor("view window", () -> window("plugin.contactdetails.VIEW_CONTACT") != null);
        // Looks for a button whose text contains the number fragment. String.valueOf turns a null
        // text into "null" instead of throwing.
        assertNotNull(find(window("plugin.contactdetails.VIEW_CONTACT"), c -> c instanceof AbstractButton
            && String.valueOf(((AbstractButton) c).getText()).contains("0111")));
        // Disposed so that only the edit window is left for the following steps.
        SwingUtilities.invokeAndWait(() -> window("plugin.contactdetails.VIEW_CONTACT").dispose());

        // Edited from the right-click menu; the edit window opens on the contact.
        SwingUtilities.invokeAndWait(() -> item(new ContactRightButtonMenu(carol),
            UtilActivator.getResources().getI18NString("plugin.contactdetails.EDIT_CONTACT")).doClick());
        waitFor("edit window", () -> window("plugin.contactdetails.EDIT_CONTACT") != null);
        Window edit = window("plugin.contactdetails.EDIT_CONTACT");
        // The surname field is located by its current text and kept, because after clearing it can
        // no longer be found by text.
        JTextComponent last = text(edit, "Jones");

        // No name: refused, as the window says.
        SwingUtilities.invokeAndWait(() ->
        {
            // All three steps run in one event-thread task. The first-name field is found by its
            // text "Carol" before it is emptied.
            text(edit, "Carol").setText("");
            last.setText("");
            button(edit, "service.gui.SAVE").doClick();
        });
        // The refusal surfaces as the first error WISPA records. The server must still hold
        // "Jones", showing nothing was saved.
        waitFor("refused", () -> !mWispa.errors().isEmpty());
        assertTrue(mWispa.errors().get(0).getMessage().contains(
            UtilActivator.getResources().getI18NString("plugin.contactdetails.ERROR_INVALID_NAME")));
        assertEquals("Jones", serverContact("Carol").optString("FamilyName"));

        // Named again: saved to the server.
        SwingUtilities.invokeAndWait(() ->
        {
            // text(edit, "") returns the first visible empty text component in tree order. This
            // step relies on that being the first-name field cleared above.
            text(edit, "").setText("Carol");
            last.setText("Smith");
            button(edit, "service.gui.SAVE").doClick();
        });
        // The save is confirmed first on the server and then by the renamed display name in the
        // list.
        waitFor("saved on the server", () -> "Smith".equals(serverContact("Carol").optString("FamilyName")));
        waitFor("renamed in the list", () -> metaContact(contactList, cp, "Carol Smith") != null);
    }

    /**
     * Scans the provider's meta contacts for an exact display-name match. It returns null when
     * there is none, which the waitFor callers poll on.
     */
    private static MetaContact metaContact(MetaContactListService contactList,
                                           ProtocolProviderService provider,
                                           String name)
    {
        for (Iterator<MetaContact> it = contactList.findAllMetaContactsForProvider(provider);
             it.hasNext(); )
        {
            MetaContact metaContact = it.next();
            if (name.equals(metaContact.getDisplayName()))
            {
                return metaContact;
            }
        }
        return null;
    }

    /** The server's contact with this first name, or an empty one. */
    private static JSONObject serverContact(String firstName)
    {
        try
        {
            // Reads the data.Meta_Subscriber_MetaSphere_Contacts.Contact array from the admin
            // state for DN. Any failure, including a missing key, is rethrown as
            // IllegalStateException, so the method can be called from lambdas.
            JSONArray contacts = new JSONObject(mJobs.admin("state?dn=" + DN, null))
                .getJSONObject("data").getJSONObject("Meta_Subscriber_MetaSphere_Contacts")
                .getJSONArray("Contact");
            for (int i = 0; i < contacts.length(); i++)
            {
                if (firstName.equals(contacts.getJSONObject(i).optString("GivenName")))
                {
                    return contacts.getJSONObject(i);
                }
            }
            // An empty object makes optString return "", so a polling wait simply continues when
            // the contact is absent.
            return new JSONObject();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Compares against the localised title and skips windows that are hidden or are not
     * ContactDetailsWindow. It returns null when none matches.
     */
    private static Window window(String titleKey)
    {
        String title = UtilActivator.getResources().getI18NString(titleKey);
        for (Window window : Window.getWindows())
        {
            if (window.isVisible() && window instanceof ContactDetailsWindow
                && title.equals(((ContactDetailsWindow) window).getTitle()))
            {
                return window;
            }
        }
        return null;
    }

    private static JMenuItem item(JPopupMenu menu, String text)
    {
        // Matches a menu item by its exact text, which callers pass already localised.
        return (JMenuItem) find(menu, c -> c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()));
    }

    /**
     * Only visible components match, so hidden fields with the same text are skipped.
     */
    private static JTextComponent text(Container container, String text)
    {
        return (JTextComponent) find(container, c -> c instanceof JTextComponent
            && c.isVisible() && text.equals(((JTextComponent) c).getText()));
    }

    /**
     * Resolves the resource key to its localised text and matches the button by exact text.
     */
    private static AbstractButton button(Container container, String key)
    {
        String text = UtilActivator.getResources().getI18NString(key);
        return (AbstractButton) find(container, c -> c instanceof AbstractButton
            && text.equals(((AbstractButton) c).getText()));
    }

    /**
     * Depth-first and pre-order: each component is tested before its children, and the first match
     * wins. A JMenu keeps its items in its popup, so getMenuComponents is used there instead of
     * getComponents.
     */
    private static Component find(Container container, Predicate<Component> test)
    {
        for (Component component : container instanceof JMenu
            ? ((JMenu) container).getMenuComponents() : container.getComponents())
        {
            if (test.test(component))
            {
                return component;
            }
            if (component instanceof Container)
            {
                Component found = find((Container) component, test);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
