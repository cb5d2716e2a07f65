/*
 * Drives MessagingNamespaceHandler with JMockit mocks for the IM account, chat room, UI and
 * contact list. A received group message must reach the front end as a Chat whose other
 * participants leave out the user's own address, carrying the room's subject and joined state.
 * Next, a show-history action and a Chat update listing no participants must make the UI open the
 * history window and the remove dialog for the dropped member. Both front-end messages are passed
 * as protobuf bytes followed by a correlator.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.metaswitch.max.wispa.Messaging;

import java.util.Date;
import java.util.List;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.service.protocol.ImMessage;
import net.java.dalvinix.communicator.service.protocol.OperationSetMultiUserChat;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageReceivedEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageEvent;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.junit.Assert;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * A group chat message reaches the front end with the room's other members and state; the front
 * end's requests about the group chat open the windows for it: its history, and removing a
 * member it no longer lists.
 */
public class TestMessagingGroupChatJob
{
    /**
     * Serves as both the room's address and the chat uid, so the front end's messages find the
     * room through findRoom.
     */
    private static final String ROOM = "room@conference.example";

    @Mocked ElectronAPIConnector mConnector;
    @Mocked SocketIOClient mClient;
    @Mocked AckRequest mAck;
    @Mocked BundleContext mContext;
    @Mocked ProtocolProviderService mProvider;
    @Mocked AccountID mAccount;
    @Mocked OperationSetMultiUserChat mMuc;
    @Mocked ChatRoom mRoom;
    /**
     * Two member mocks: mMe shares the account's address and must be left out, while mBob is the
     * only other participant.
     */
    @Mocked ChatRoomMember mMe;
    @Mocked ChatRoomMember mBob;
    @Mocked ImMessage mMessage;
    @Mocked UIService mUIService;
    @Mocked MetaContactListService mContactList;
    @Mocked MetaContact mBobContact;

    @Test
    public void testGroupChatParticipantsAndWindows() throws Exception
    {
        new MockUp<WISPAActivator>()
        {
            @Mock ThreadingService getThreadingService() { return new MockThreadingService(); }
            @Mock UIService getUIService() { return mUIService; }
            @Mock MetaContactListService getMetaContactListService() { return mContactList; }
        };
        new MockUp<AccountUtils>()
        {
            @Mock ProtocolProviderService getImProvider() { return mProvider; }
            @Mock AccountID getImAccount() { return mAccount; }
        };
        new Expectations()
        {{
            mProvider.getOperationSet(OperationSetMultiUserChat.class); result = mMuc;
            mMuc.findRoom(ROOM); result = mRoom;
            // The room is joined, which the test expects to be sent with hasLeft false.
            mRoom.isJoined(); result = true;
            mRoom.getSubject(); result = "Plans";
            mRoom.getMembers(); result = List.of(mMe, mBob);
            mMe.getContactAddressAsString(); result = "me@example";
            mBob.getContactAddressAsString(); result = "bob@example";
            // Matches mMe's address; this is how the user's own member is told apart from the
            // others.
            mAccount.getAccountAddress(); result = "me@example";
            mAccount.getAccountUniqueID(); result = "me-account";
            mConnector.getClient(WISPANamespace.MESSAGING); result = mClient;
            mClient.isChannelOpen(); result = true;
            mMessage.getContent(); result = "hello";
            mMessage.getMessageUID(); result = "uid-1";
            // Neither the room nor any SMS number matches a contact, while bob resolves to
            // mBobContact, which the remove dialog then receives.
            mContactList.findMetaContactByContact(ROOM, "me-account"); result = null;
            mContactList.findMetaContactForSmsNumber(anyString); result = null;
            mContactList.findMetaContactByContact("bob@example", "me-account"); result = mBobContact;
        }};
        WISPAActivator.setBundleContext(mContext);
        MessagingNamespaceHandler handler = new MessagingNamespaceHandler(mConnector);

        // Bob is the sender, and MessageEvent.GROUP_MESSAGE marks the message as a group chat
        // message.
        handler.notifyUpdateChat(new ChatRoomMessageReceivedEvent(mMessage, mRoom, ROOM, "Plans",
            mBob, new Date(), false, false, MessageEvent.GROUP_MESSAGE));
        new Verifications()
        {{
            Messaging.Chat chat;
            // withCapture takes the Chat from the sendEvent call so that its fields can be checked
            // here.
            mConnector.sendEvent(WISPANamespace.MESSAGING, WISPAAction.DATA, chat = withCapture());
            Assert.assertEquals(List.of("bob@example"), chat.getOtherParticipants()
                .getParticipantList().stream().map(Messaging.ChatAddress::getValue).toList());
            Assert.assertFalse(chat.getGroupChatInfo().getHasLeft());
            Assert.assertEquals("Plans", chat.getGroupChatInfo().getSubject());
        }};

        // Asks for the history of ROOM, which the handler resolves through findRoom to mRoom.
        handler.handleAction(mClient, args(Messaging.MessagingAction.newBuilder()
            .setShowChatHistory(ROOM).build().toByteArray()), mAck);
        // An update for ROOM with an empty participant list, so bob, who is still a room member,
        // is no longer listed by the front end.
        handler.handleUpdate(mClient, args(Messaging.Chat.newBuilder().setUid(ROOM)
            .setOtherParticipants(Messaging.Participants.getDefaultInstance()).build()
            .toByteArray()), mAck);
        new Verifications()
        {{
            // Each window is opened exactly once; the remove dialog gets bob's contact and his
            // room member.
            mUIService.showGroupChatHistory(mRoom); times = 1;
            mUIService.showRemoveDialog(mBobContact, mBob); times = 1;
        }};
    }

    /**
     * Wraps a protobuf message with correlator 1, the form the handlers take.
     */
    private static MultiTypeArgs args(byte[] message)
    {
        return new MultiTypeArgs(List.of(message, 1));
    }
}
