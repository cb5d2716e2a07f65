/*
 * Starts the message history bundle against a mocked BundleContext and a real database in a temp
 * folder. It captures the MessageHistoryService the bundle registers, then drives that service
 * through the listeners it added to the mocked operation sets. The first test covers a one-to-one
 * chat. It checks that received, delivered and failed messages are stored and read back per
 * thread, that the read flag changes after marking, and that the history window renders both
 * sides. The second test covers a chat room. A room-created callback yields the room's message
 * listener, a group message and a local-user-left event are fed, and the stored event and
 * participants are checked. Each test gets its own folder, and tearDown deletes it after disposing
 * frames.
 */
package net.java.dalvinix.communicator.impl.msghistory;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.database.DatabaseServiceImpl;
import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatConversationPanel;
import net.java.dalvinix.communicator.impl.gui.main.chat.history.HistoryWindow;
import net.java.dalvinix.communicator.impl.gui.main.chat.history.HistoryWindowManager;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.database.DatabaseService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.*;

import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Jobs: a message exchanged with a contact is kept in the message history, which the chat list
 * (last messages of each chat, with read status) and the history window read; marking the chat
 * read clears its unread messages. A chat room keeps its members and whether the user left it.
 */
public class TestMessageHistoryJobs
{
    /**
     * The contact's address, also used as the thread key for the one-to-one chat.
     */
    private static final String BOB = "bob@xmpp.test";
    private static final String ROOM = "team@conference.xmpp.test";

    /**
     * JUnit 4 makes a new instance for each test, so these mocks and their stubs do not carry over
     * between tests.
     */
    private final BundleContext context = mock(BundleContext.class);
    private final ProtocolProviderService provider = mock(ProtocolProviderService.class);
    private final OperationSetBasicInstantMessaging im =
        mock(OperationSetBasicInstantMessaging.class);
    private final OperationSetMultiUserChat muc = mock(OperationSetMultiUserChat.class);
    private final OperationSetPresence presence = mock(OperationSetPresence.class);
    private final Contact bob = mock(Contact.class);
    private MessageHistoryService history;
    private File folder;

    @Before
    public void setUp() throws Exception
    {
        folder = Files.createTempDirectory("msghistory").toFile();
        // A real database is kept under the fresh temp folder, so each test starts with empty
        // history.
        service(DatabaseService.class, new DatabaseServiceImpl(new File(folder, "db")));
        service(ResourceManagementService.class, new ResourceManagementServiceImpl());
        ServiceReference<?> providerRef = mock(ServiceReference.class);
        doReturn(new ServiceReference<?>[] {providerRef}).when(context)
            .getServiceReferences(ProtocolProviderService.class.getName(), null);
        doReturn(provider).when(context).getService(providerRef);
        AccountID account = mock(AccountID.class);
        // This account address is what messages sent by the local user are expected to carry as
        // their contact address.
        when(account.getAccountAddress()).thenReturn("me@xmpp.test");
        when(provider.getAccountID()).thenReturn(account);
        when(provider.getOperationSet(OperationSetBasicInstantMessaging.class)).thenReturn(im);
        when(provider.getOperationSet(OperationSetMultiUserChat.class)).thenReturn(muc);
        when(provider.getOperationSet(OperationSetPresence.class)).thenReturn(presence);
        when(bob.getAddress()).thenReturn(BOB);
        when(bob.getProtocolProvider()).thenReturn(provider);
        // Lets a stored peer identifier be resolved back to the mock contact.
        when(presence.findContactByID(BOB)).thenReturn(bob);

        // The bundle starts only after every stub is in place, because the tests verify listener
        // registrations it makes on these mocks.
        new MessageHistoryActivator().start(context);
        ArgumentCaptor<Object> registered = ArgumentCaptor.forClass(Object.class);
        // This fails unless registerService was called exactly once with this name and a null
        // properties argument; the captured object is the service instance.
        verify(context).registerService(eq(MessageHistoryService.class.getName()),
                                        registered.capture(), isNull());
        history = (MessageHistoryService) registered.getValue();
        // The captured service is registered back into the context, so GUI code that looks it up
        // gets this same instance.
        service(MessageHistoryService.class, history);
        GuiActivator.bundleContext = context;
    }

    @After
    public void tearDown() throws Exception
    {
        // Disposing all frames on the Swing thread closes the HistoryWindow so it does not survive
        // into another test.
        SwingUtilities.invokeAndWait(() ->
        {
            for (Frame frame : Frame.getFrames())
                frame.dispose();
        });
        GuiActivator.bundleContext = null;
        // Deletion errors are ignored, so a locked file does not fail the test.
        org.apache.commons.io.FileUtils.deleteQuietly(folder);
    }

    @Test
    public void testChatWithContact() throws Exception
    {
        // Captures the listener the service added to the IM operation set when it started.
        ArgumentCaptor<MessageListener> listener = ArgumentCaptor.forClass(MessageListener.class);
        verify(im).addMessageListener(listener.capture());
        // Timestamps 1000, 2000 and 3000 ms fix the order x1, x2, x3 that the later assertions
        // rely on.
        listener.getValue().messageReceived(
            new MessageReceivedEvent(message("Are you there?", "x1"), bob, new Date(1000)));
        listener.getValue().messageDelivered(
            new MessageDeliveredEvent(message("Yes", "x2"), bob, new Date(2000)));

        // The chat list: one chat with Bob, oldest first, Bob's message unread, ours from us.
        List<List<MessageEvent>> chats = history.findLastForAllThreads(25);
        assertEquals(1, chats.size());
        List<MessageEvent> chat = chats.get(0);
        // Comparing the UIDs in list order checks that the thread is returned oldest first.
        assertEquals(List.of("x1", "x2"), List.of(chat.get(0).getUID(), chat.get(1).getUID()));
        assertEquals(BOB, chat.get(0).getPeerIdentifier());
        assertFalse(chat.get(0).isMessageRead());
        assertEquals("me@xmpp.test", chat.get(1).getContactAddress());
        // With a count of 1 the call returns the newest message, the delivered "Yes" at 2000 ms.
        assertEquals("Yes", history.findLastForThread(BOB, 1).get(0).getContent());

        // After marking, the earliest message in the thread, Bob's unread x1, must read as read.
        history.updateReadStatusToReadForAllUnread(BOB);
        assertTrue(history.findLastForThread(BOB, 25).get(0).isMessageRead());

        MetaContact metaContact = mock(MetaContact.class);
        when(metaContact.getIMContact()).thenReturn(bob);
        when(metaContact.getDisplayName()).thenReturn("Bob");
        SwingUtilities.invokeAndWait(() ->
        {
            // The window gets a mocked manager. The first child of its content pane is cast to
            // ChatConversationPanel, and a ClassCastException is thrown if it is anything else.
            HistoryWindow window = new HistoryWindow(metaContact, mock(HistoryWindowManager.class));
            String text = ((ChatConversationPanel) window.getContentPane().getComponent(0))
                .getContent();
            // (?s) lets .* span line breaks; the pattern checks the order: sender name, question,
            // "Me", then the reply. The text is passed as the failure message.
            assertTrue(text, text.matches("(?s).*Bob.*Are you there\\?.*Me.*Yes.*"));
        });

        // A message that failed to go is kept in the chat too.
        listener.getValue().messageDeliveryFailed(new MessageDeliveryFailedEvent(message("Hello?",
            "x3"), bob, MessageDeliveryFailedEvent.NETWORK_FAILURE, new Date(3000), null));
        // The failed message at 3000 ms becomes the newest in the thread.
        assertEquals("x3", history.findLastForThread(BOB, 1).get(0).getUID());
    }

    @Test
    public void testChatRoomMembersAndLeaving()
    {
        ChatRoom room = mock(ChatRoom.class);
        ChatRoomMember me = member(room, "me@xmpp.test", "me");
        ChatRoomMember bobInRoom = member(room, BOB, "bob");
        when(room.getIdentifier()).thenReturn(ROOM);
        // Both members are listed, so the participants read later include the local user as well
        // as the remote member.
        when(room.getMembers()).thenReturn(List.of(me, bobInRoom));
        when(muc.findRoom(ROOM)).thenReturn(room);
        ArgumentCaptor<ChatRoomCreatedListener> created =
            ArgumentCaptor.forClass(ChatRoomCreatedListener.class);
        // Captures the callback the service registered on the multi-user chat set when it started.
        verify(muc).addChatRoomCreatedListener(created.capture());
        // Firing the callback by hand makes the service attach a message listener to the room,
        // which is captured next.
        created.getValue().chatRoomCreated(room);
        ArgumentCaptor<ChatRoomMessageListener> listener =
            ArgumentCaptor.forClass(ChatRoomMessageListener.class);
        verify(room).addMessageListener(listener.capture());

        listener.getValue().messageReceived(new ChatRoomMessageReceivedEvent(
            message("Stand-up now", "r1"), room, ROOM, "Team", bobInRoom, new Date(), false,
            false, MessageEvent.GROUP_MESSAGE));
        ((LocalUserChatRoomPresenceListener) history).localUserPresenceChanged(
            new LocalUserChatRoomPresenceChangeEvent(muc, room,
                LocalUserChatRoomPresenceChangeEvent.LOCAL_USER_LEFT, null));

        // The service is cast to LocalUserChatRoomPresenceListener to deliver the leave event. The
        // room's thread is then the only one, and its first event is read back.
        ChatRoomMessageReceivedEvent stored =
            (ChatRoomMessageReceivedEvent) history.findLastForAllThreads(25).get(0).get(0);
        assertEquals(ROOM, stored.getPeerIdentifier());
        // The stored event's contact address is the sending member's address, while its peer
        // identifier is the room.
        assertEquals(BOB, stored.getContactAddress());
        // The local-user-left event marks the stored conversation as closed.
        assertTrue(stored.isConversationClosed());
        assertEquals(java.util.Set.of("me@xmpp.test", BOB), history.getRoomParticipants(ROOM));
    }

    /**
     * The type parameter ties the service object to the class whose name it is registered under.
     */
    private <T> void service(Class<T> type, T service)
    {
        ServiceReference<?> reference = mock(ServiceReference.class);
        doReturn(reference).when(context).getServiceReference(type.getName());
        doReturn(service).when(context).getService(reference);
    }

    /**
     * Builds a mock member tied to the room and answering only address and name.
     */
    private static ChatRoomMember member(ChatRoom room, String address, String name)
    {
        ChatRoomMember member = mock(ChatRoomMember.class);
        when(member.getChatRoom()).thenReturn(room);
        when(member.getContactAddressAsString()).thenReturn(address);
        when(member.getName()).thenReturn(name);
        return member;
    }

    private static ImMessage message(String content, String uid)
    {
        ImMessage message = mock(ImMessage.class);
        when(message.getContent()).thenReturn(content);
        when(message.getMessageUID()).thenReturn(uid);
        return message;
    }
}
