/*
 * Tests StandardUIServiceImpl's group chat and chat history windows without a running OSGi
 * framework. setUp points the static GuiActivator.bundleContext at a Mockito BundleContext whose
 * lookups return the provider, the message history and a real resource service. The provider
 * yields IM and multi-user chat operation sets, and ROOM resolves to a joined room titled Team
 * with one member. Tests act on the Swing thread and use empty invokeAndWait calls to let queued
 * UI work finish before asserting. tearDown disposes every frame and clears the static context.
 */
package net.java.dalvinix.communicator.impl.gui;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.awt.Frame;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.main.chat.ChatConversationPanel;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatPanel;
import net.java.dalvinix.communicator.impl.gui.main.chat.conference.ConferenceChatManager;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.*;

import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Jobs: a group chat asked for by room ID (as group contacts do) opens the
 * room's chat with its members, shows their messages and sends to the room;
 * the chat history asked for a contact or a room shows what the message
 * history holds for it.
 */
public class TestGroupChatAndHistoryJobs
{
    private static final String ROOM = "team@conference.xmpp.test";

    /**
     * The UI classes obtain services through this context, so every service they need must be
     * stubbed with service before a test runs.
     */
    private final BundleContext context = mock(BundleContext.class);
    private final ProtocolProviderService provider = mock(ProtocolProviderService.class);
    private final OperationSetBasicInstantMessaging im = mock(OperationSetBasicInstantMessaging.class);
    private final OperationSetMultiUserChat muc = mock(OperationSetMultiUserChat.class);
    private final MessageHistoryService history = mock(MessageHistoryService.class);
    private final ChatRoom room = mock(ChatRoom.class);
    private final ChatRoomMember bobInRoom = mock(ChatRoomMember.class);

    @Before
    public void setUp() throws Exception
    {
        service(ProtocolProviderService.class, provider);
        // The argument is the reference stubbed on the previous line, so a lookup of all providers
        // returns exactly that one provider; the order of these two statements matters.
        doReturn(new ServiceReference<?>[] {context.getServiceReference(
            ProtocolProviderService.class.getName())}).when(context)
            .getServiceReferences(ProtocolProviderService.class.getName(), null);
        service(MessageHistoryService.class, history);
        service(ResourceManagementService.class, new ResourceManagementServiceImpl());
        when(provider.getOperationSet(OperationSetBasicInstantMessaging.class)).thenReturn(im);
        when(provider.getOperationSet(OperationSetMultiUserChat.class)).thenReturn(muc);
        when(muc.findRoom(ROOM)).thenReturn(room);
        when(room.getIdentifier()).thenReturn(ROOM);
        when(room.getSubject()).thenReturn("Team");
        when(room.getParentProvider()).thenReturn(provider);
        when(room.isJoined()).thenReturn(true);
        when(room.getMembers()).thenReturn(List.of(bobInRoom));
        when(bobInRoom.getName()).thenReturn("bob");
        // Set after all stubbing is in place, since the UI reads this static field to reach its
        // services.
        GuiActivator.bundleContext = context;
    }

    @After
    public void tearDown() throws Exception
    {
        // Frames are disposed on the Event Dispatch Thread. Without this, windows from one test
        // would still be visible and could be matched by conversation in the next.
        SwingUtilities.invokeAndWait(() ->
        {
            for (Frame frame : Frame.getFrames())
                frame.dispose();
        });
        GuiActivator.bundleContext = null;
    }

    @Test
    public void testGroupChat() throws Exception
    {
        StandardUIServiceImpl uiService = new StandardUIServiceImpl();
        // The room is looked up through muc.findRoom(ROOM), so the stubs in setUp decide which
        // room this opens.
        uiService.startGroupChat(ROOM, false, "Team");
        ConferenceChatManager conferenceChatManager = uiService.getConferenceChatManager();
        // The manager must be registered as the room's message listener; the test then calls its
        // callbacks directly instead of going through the room.
        verify(room).addMessageListener(conferenceChatManager);
        ChatPanel chat = conferenceChatManager.getMultiChat(room, false);
        // An empty task run by invokeAndWait returns only after earlier queued Swing work has run,
        // so the window is shown by the next assertion.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(chat.getConversationContainerWindow().isVisible());
        assertEquals("Team", ((Frame) chat.getConversationContainerWindow()).getTitle());
        assertEquals("bob", chat.getChatSession().getParticipants().get(0).getName());

        conferenceChatManager.messageReceived(new ChatRoomMessageReceivedEvent(
            message("Hello all", "m1"), room, "bob@xmpp.test", "Team", bobInRoom, new Date(),
            false, false, MessageEvent.GROUP_MESSAGE));
        ImMessage reply = message("Hi Bob", "m2");
        // Stubbed before sending, so the send path receives this exact message object from
        // createMessage, which verify then expects on the room with true.
        when(im.createMessage("Hi Bob")).thenReturn(reply);
        // Setting the text and clicking Send happen on the Swing thread, as Swing components
        // require.
        SwingUtilities.invokeAndWait(() ->
        {
            chat.setMessage("Hi Bob");
            chat.sendButtonDoClick();
        });
        assertEquals("Hello all", chat.getChatConversationPanel().getMessageContents("m1"));
        verify(room).sendMessage(reply, true);

        // The test feeds this delivery event and waits on the Swing queue before expecting the
        // sent text under its UID m2.
        conferenceChatManager.messageDelivered(new ChatRoomMessageDeliveredEvent(
            reply, room, ROOM, "Team", new Date(), false, MessageEvent.GROUP_MESSAGE));
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("Hi Bob", chat.getChatConversationPanel().getMessageContents("m2"));
    }

    @Test
    public void testHistory() throws Exception
    {
        Contact bob = mock(Contact.class);
        MetaContact metaContact = mock(MetaContact.class);
        when(bob.getAddress()).thenReturn("bob@xmpp.test");
        when(metaContact.getIMContact()).thenReturn(bob);
        when(metaContact.getDisplayName()).thenReturn("Bob");
        List<MessageEvent> withBob = List.of(
            new MessageReceivedEvent(message("Are you there?", "h1"), bob, new Date()),
            new MessageDeliveredEvent(message("Yes", "h2"), bob, new Date()));
        List<MessageEvent> inRoom = List.of(
            new ChatRoomMessageReceivedEvent(message("Stand-up now", "h3"), room,
                "bob@xmpp.test", "Team", bobInRoom, new Date(), true, false,
                MessageEvent.GROUP_MESSAGE));
        // Both lookups accept any count, so the assertions do not depend on how many entries the
        // history windows request.
        when(history.findLastForThread(eq("bob@xmpp.test"), anyInt())).thenReturn(withBob);
        when(history.findLastForThread(eq(ROOM), anyInt())).thenReturn(inRoom);

        StandardUIServiceImpl uiService = new StandardUIServiceImpl();
        uiService.showChatHistory(metaContact);
        uiService.showGroupChatHistory(room);
        SwingUtilities.invokeAndWait(() -> { });

        String bobHistory = conversation("History - Bob");
        // (?s) lets . match line breaks. The pattern requires the contact's name, the question,
        // "Me" and the reply to appear in that order.
        assertTrue(bobHistory, bobHistory.matches("(?s).*Bob.*Are you there\\?.*Me.*Yes.*"));
        String roomHistory = conversation("History - Team");
        assertTrue(roomHistory, roomHistory.matches("(?s).*bob.*Stand-up now.*"));
    }

    /**
     * @return the text of the conversation in the shown window of that title
     */
    private static String conversation(String title)
    {
        // Only visible frames count. The content pane's first component is taken to be the
        // conversation panel, and the cast fails if it is not.
        for (Frame frame : Frame.getFrames())
        {
            if (frame.isVisible() && title.equals(frame.getTitle()))
            {
                return ((ChatConversationPanel) ((javax.swing.JFrame) frame)
                    .getContentPane().getComponent(0)).getContent();
            }
        }
        // fail throws AssertionError, so the null return is never reached; Java only requires a
        // return on this path.
        fail("No window " + title);
        return null;
    }

    /**
     * Stubs both steps of an OSGi lookup: getServiceReference by class name gives a new reference,
     * and getService on that reference gives the object. A second call for the same type replaces
     * the earlier stub.
     */
    private <T> void service(Class<T> type, T service)
    {
        ServiceReference<?> reference = mock(ServiceReference.class);
        doReturn(reference).when(context).getServiceReference(type.getName());
        doReturn(service).when(context).getService(reference);
    }

    /**
     * Only content and UID are stubbed; other ImMessage getters return Mockito defaults such as
     * null or false.
     */
    private static ImMessage message(String content, String uid)
    {
        ImMessage message = mock(ImMessage.class);
        when(message.getContent()).thenReturn(content);
        when(message.getMessageUID()).thenReturn(uid);
        return message;
    }
}
