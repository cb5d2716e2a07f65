/*
 * Drives a ChatWindowManager through a full one-to-one chat against mocked OSGi services. The
 * mocked BundleContext serves one registered protocol provider, which has IM and typing operation
 * sets, and a contact list that maps the mock contact `bob` to a meta contact. The test first
 * checks that constructing the manager subscribes it to both operation sets. It then feeds an
 * incoming message event, sends a reply from the chat panel, and feeds the delivery event,
 * checking the conversation panel after each step. After each step that touches Swing, an empty
 * invokeAndWait lets the Swing thread finish queued work before the test asserts.
 */
package net.java.dalvinix.communicator.impl.gui.main.chat;

import static org.mockito.Mockito.*;

import java.util.Date;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ImMessage;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetTypingNotifications;
import net.java.dalvinix.communicator.service.protocol.OperationSetTypingNotifications.TypingState;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageReceivedEvent;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Job: a message received opens the chat with its sender and shows there; a
 * message typed in the chat goes out through the contact's IM provider (the
 * other side told of the typing), and shows once delivered.
 */
public class TestChatWindowManagerJob
{
    @After
    public void tearDown()
    {
        // Clearing the static context keeps this test's mocked BundleContext from leaking into
        // later tests in the same JVM.
        GuiActivator.bundleContext = null;
    }

    @Test
    public void testChatThroughIMProvider() throws Exception
    {
        BundleContext context = mock(BundleContext.class);
        ServiceReference<?> providerReference = mock(ServiceReference.class);
        ServiceReference<?> contactListReference = mock(ServiceReference.class);
        ProtocolProviderService provider = mock(ProtocolProviderService.class);
        OperationSetBasicInstantMessaging im = mock(OperationSetBasicInstantMessaging.class);
        OperationSetTypingNotifications typing = mock(OperationSetTypingNotifications.class);
        MetaContactListService contactList = mock(MetaContactListService.class);
        MetaContact metaContact = mock(MetaContact.class);
        Contact bob = mock(Contact.class);
        // doReturn is used because thenReturn does not type-check against ServiceReference<?>
        // wildcards. The stub matches only this class name with a null filter; any other filter
        // gets Mockito's default null.
        doReturn(new ServiceReference<?>[] {providerReference}).when(context)
            .getServiceReferences(ProtocolProviderService.class.getName(), null);
        doReturn(contactListReference).when(context)
            .getServiceReference(MetaContactListService.class.getName());
        doReturn(provider).when(context).getService(providerReference);
        doReturn(contactList).when(context).getService(contactListReference);
        when(provider.getOperationSet(OperationSetBasicInstantMessaging.class)).thenReturn(im);
        when(provider.getOperationSet(OperationSetTypingNotifications.class)).thenReturn(typing);
        when(provider.isRegistered()).thenReturn(true);
        when(bob.getProtocolProvider()).thenReturn(provider);
        when(bob.getDisplayName()).thenReturn("Bob");
        when(metaContact.getDisplayName()).thenReturn("Bob");
        when(metaContact.getIMContact()).thenReturn(bob);
        when(contactList.findMetaContactByContact(bob)).thenReturn(metaContact);
        // Must be set before the manager is constructed, because its constructor-time
        // subscriptions are verified right after.
        GuiActivator.bundleContext = context;

        // Construction alone must register the manager as listener on both the IM and typing
        // operation sets.
        ChatWindowManager chatWindowManager = new ChatWindowManager();
        verify(im).addMessageListener(chatWindowManager);
        verify(typing).addTypingNotificationsListener(chatWindowManager);

        ImMessage hello = message("Hello Alice", "m1");
        chatWindowManager.messageReceived(new MessageReceivedEvent(hello, bob, new Date()));
        // An empty task on the Swing thread returns only after every task queued before it has
        // run, so the chat opened by the event exists before it is looked up.
        SwingUtilities.invokeAndWait(() -> { });
        ChatPanel chatPanel = chatWindowManager.getContactChat(metaContact, false);
        Assert.assertEquals("Hello Alice",
            chatPanel.getChatConversationPanel().getMessageContents("m1"));

        ImMessage reply = message("Hi Bob", "m2");
        // Stubbed before the send, so the message that goes out is `reply` with UID m2; the later
        // delivery event passes this same object back.
        when(im.createMessage("Hi Bob")).thenReturn(reply);
        // Setting the text and clicking run together on the Swing thread, where the panel's
        // components must be touched.
        SwingUtilities.invokeAndWait(() ->
        {
            chatPanel.setMessage("Hi Bob");
            chatPanel.sendButtonDoClick();
        });
        // These plain verifications each check that one call happened, not the order of the three
        // calls.
        verify(typing).sendTypingNotification(bob, TypingState.TYPING);
        verify(im).sendInstantMessage(bob, null, reply, true);
        verify(typing).sendTypingNotification(bob, TypingState.NOT_TYPING);

        // Reports the sent reply as delivered; only after this does the test expect its text under
        // UID m2.
        chatWindowManager.messageDelivered(new MessageDeliveredEvent(reply, bob, new Date()));
        SwingUtilities.invokeAndWait(() -> { });
        Assert.assertEquals("Hi Bob", chatPanel.getChatConversationPanel().getMessageContents("m2"));

        // After dispose runs on the Swing thread, the manager must report no open chats.
        SwingUtilities.invokeAndWait(chatWindowManager::dispose);
        Assert.assertTrue(chatWindowManager.getAllChats().isEmpty());
    }

    /**
     * Builds a mock message that answers only content and UID; every other getter returns Mockito
     * defaults.
     */
    private static ImMessage message(String content, String uid)
    {
        ImMessage message = mock(ImMessage.class);
        when(message.getContent()).thenReturn(content);
        when(message.getMessageUID()).thenReturn(uid);
        return message;
    }
}
