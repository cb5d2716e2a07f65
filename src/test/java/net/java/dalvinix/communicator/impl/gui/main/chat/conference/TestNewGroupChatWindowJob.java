/*
 * Opens the new group chat window through StandardUIServiceImpl and drives its dialog the way a
 * user would, against mocked services. One BundleContext is shared by the static fields of three
 * activators. It serves a Jabber provider with a multi-user chat operation set, a contact list
 * holding one meta contact, and a real resource service. The test finds the visible
 * GroupChatContactsDialog, types a subject, selects the first contact row and clicks OK. It then
 * waits for the mock room to receive the invite and checks that the subject was set. Components
 * are found by a recursive walk of the component tree, so the test depends on their order, not
 * their names.
 */
package net.java.dalvinix.communicator.impl.gui.main.chat.conference;

import static org.mockito.Mockito.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.StandardUIServiceImpl;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Job: the new group chat window (asked for through the UI service) lists
 * the IM contacts; with one ticked and a subject typed, OK makes a room
 * through the IM provider's multi-user chat, sets its subject and invites
 * the contact.
 */
public class TestNewGroupChatWindowJob
{
    /**
     * Kept as a field so the service helper can stub lookups on the same context that the
     * activators get.
     */
    private final BundleContext context = mock(BundleContext.class);

    @After
    public void tearDown() throws Exception
    {
        // Every window, including the dialog, is disposed on the Swing thread so that none
        // outlives the test and is found by a later one.
        SwingUtilities.invokeAndWait(() ->
        {
            for (Window window : Window.getWindows())
                window.dispose();
        });
        // Each of the three activators keeps its own static context, so each is cleared
        // separately.
        GuiActivator.bundleContext = null;
        DesktopUtilActivator.bundleContext = null;
        UtilActivator.bundleContext = null;
    }

    @Test
    public void testNewGroupChat() throws Exception
    {
        ProtocolProviderService provider = mock(ProtocolProviderService.class);
        OperationSetMultiUserChat muc = mock(OperationSetMultiUserChat.class);
        MetaContactListService contactList = mock(MetaContactListService.class);
        MetaContact metaContact = mock(MetaContact.class);
        Contact bob = mock(Contact.class);
        ChatRoom room = mock(ChatRoom.class);
        // The service helper stubs the single-reference lookup; the provider is also listed
        // through getServiceReferences, which is why its reference is kept.
        ServiceReference<?> providerReference = service(ProtocolProviderService.class, provider);
        doReturn(new ServiceReference<?>[] {providerReference}).when(context)
            .getServiceReferences(ProtocolProviderService.class.getName(), null);
        service(MetaContactListService.class, contactList);
        service(ResourceManagementService.class, new ResourceManagementServiceImpl());
        when(provider.getProtocolName()).thenReturn(ProtocolNames.JABBER);
        when(provider.getOperationSet(OperationSetMultiUserChat.class)).thenReturn(muc);
        // thenReturn hands back this same iterator on every call, so a second lookup gets an
        // exhausted iterator.
        when(contactList.findAllMetaContactsForProvider(provider))
            .thenReturn(List.of(metaContact).iterator());
        when(metaContact.getDisplayName()).thenReturn("Bob");
        when(metaContact.getIMContact()).thenReturn(bob);
        when(bob.getAddress()).thenReturn("bob@xmpp.test");
        // Matches only a call with both arguments null; any other arguments get Mockito's default
        // null instead of `room`.
        when(muc.createChatRoom(null, null)).thenReturn(room);
        // All three contexts are set before the window is requested, so every lookup made while
        // building it reaches these stubs.
        GuiActivator.bundleContext = context;
        DesktopUtilActivator.bundleContext = context;
        UtilActivator.bundleContext = context;

        new StandardUIServiceImpl().showNewGroupChatWindow();
        // The first empty task lets work queued by showNewGroupChatWindow run before the dialog is
        // searched for.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() ->
        {
            // If no visible dialog is found, this stays null and the component search throws
            // NullPointerException.
            GroupChatContactsDialog dialog = null;
            for (Window window : Window.getWindows())
            {
                if (window instanceof GroupChatContactsDialog && window.isVisible())
                    dialog = (GroupChatContactsDialog) window;
            }
            // The first text field in depth-first order is taken as the subject field.
            List<Component> fields = components(dialog, JTextField.class);
            ((JTextField) fields.get(0)).setText("Plan");
            ((JList<?>) components(dialog, JList.class).get(0)).setSelectedIndex(0);
            // Every button whose label contains "OK" is clicked, not just the first.
            for (Component button : components(dialog, JButton.class))
            {
                if (((JButton) button).getText().contains("OK"))
                    ((JButton) button).doClick();
            }
        });

        // The invite is polled for up to 20 seconds, because it may be made on another thread
        // after doClick returns; once it is seen, the subject check runs without waiting.
        verify(room, timeout(20000)).invite("bob@xmpp.test", null);
        verify(room).setSubject("Plan");
    }

    /**
     * @return the components of that type in a container, in order
     */
    private static List<Component> components(Container container, Class<?> type)
    {
        // The search is depth-first and keeps tree order. A match that is also a Container is both
        // added and searched, and Swing components are Containers, so nested ones are found. For
        // example, dialog → panel → field yields [field].
        List<Component> found = new ArrayList<>();
        for (Component component : container.getComponents())
        {
            if (type.isInstance(component))
                found.add(component);
            if (component instanceof Container)
                found.addAll(components((Container) component, type));
        }
        return found;
    }

    /**
     * Stubs the context so that a lookup by the type's name yields a new mock reference, which
     * resolves to the given service object.
     */
    private ServiceReference<?> service(Class<?> type, Object service)
    {
        ServiceReference<?> reference = mock(ServiceReference.class);
        doReturn(reference).when(context).getServiceReference(type.getName());
        doReturn(service).when(context).getService(reference);
        return reference;
    }
}
