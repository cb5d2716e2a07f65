/*
 * Receives one-to-one chat messages, group chat messages, the local user's group chat presence,
 * group chat property changes and file transfer events, and forwards each relevant one unchanged
 * through notifyChat to the WISPA service as a MESSAGING/DATA notification. The listener keeps no
 * state beyond the service it was given, so one instance can be registered with every source.
 * Events are dropped in three cases: messages from non-persistent contacts, property changes other
 * than a changed subject, and file transfer status events whose status did not change. A created
 * file transfer registers this same listener for its status changes, so its later status events
 * arrive through statusChanged.
 */
package net.java.dalvinix.communicator.plugin.wispa.listener;

import java.util.Objects;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveryFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageListener;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageReceivedEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomPropertyChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomPropertyChangeListener;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferCreatedEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferListener;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferRequestEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferStatusListener;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceListener;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveryFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageListener;
import net.java.dalvinix.communicator.service.protocol.event.MessageReceivedEvent;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Listens to chats, group chats and file transfers, and hands each event that changes a chat to
 * WISPA (MESSAGING/DATA with the event).
 */
public class WISPAChatListener
    implements MessageListener,
               ChatRoomMessageListener,
               LocalUserChatRoomPresenceListener,
               ChatRoomPropertyChangeListener,
               FileTransferListener,
               FileTransferStatusListener
{
    private static final Logger sLog = Logger.getLogger(WISPAChatListener.class);

    /**
     * The service told of the chats.
     */
    private final WISPAService mWISPAService;

    /**
     * @param wispaService the service to tell of the chats
     */
    public WISPAChatListener(WISPAService wispaService)
    {
        mWISPAService = wispaService;
    }

    @Override
    public void messageReceived(MessageReceivedEvent evt)
    {
        // Messages from contacts not in the contact list are not shown; an SMS has no contact.
        Contact contact = evt.getPeerContact();
        // The null check comes first, so a message without a peer contact still reaches
        // notifyChat; only a non-null contact that is not persistent stops here.
        if (contact != null && !contact.isPersistent())
        {
            sLog.debug("Ignoring message from a contact not in the list");
            return;
        }

        notifyChat(evt);
    }

    @Override
    public void messageDelivered(MessageDeliveredEvent evt)
    {
        notifyChat(evt);
    }

    @Override
    public void messageDeliveryFailed(MessageDeliveryFailedEvent evt)
    {
        notifyChat(evt);
    }

    /**
     * Both messageReceived overloads exist because the class implements MessageListener and
     * ChatRoomMessageListener; Java picks the overload from the event type, and both end in the
     * same notification.
     */
    @Override
    public void messageReceived(ChatRoomMessageReceivedEvent evt)
    {
        notifyChat(evt);
    }

    @Override
    public void messageDelivered(ChatRoomMessageDeliveredEvent evt)
    {
        notifyChat(evt);
    }

    @Override
    public void messageDeliveryFailed(ChatRoomMessageDeliveryFailedEvent evt)
    {
        notifyChat(evt);
    }

    @Override
    public void localUserPresenceChanged(LocalUserChatRoomPresenceChangeEvent evt)
    {
        notifyChat(evt);
    }

    /**
     * Objects.equals compares the values without failing on null, so a subject going from null to
     * a value counts as a change, while setting the same subject again sends nothing.
     */
    @Override
    public void chatRoomPropertyChanged(ChatRoomPropertyChangeEvent evt)
    {
        // Only a new subject changes what the chat shows.
        if (ChatRoomPropertyChangeEvent.CHAT_ROOM_SUBJECT.equals(evt.getPropertyName()) &&
            !Objects.equals(evt.getNewValue(), evt.getOldValue()))
        {
            notifyChat(evt);
        }
    }

    @Override
    public void fileTransferRequestReceived(FileTransferRequestEvent event)
    {
        notifyChat(event);
    }

    @Override
    public void fileTransferRequestThumbnailUpdate(FileTransferRequestEvent event)
    {
        notifyChat(event);
    }

    @Override
    public void fileTransferRequestCanceled(FileTransferRequestEvent event)
    {
        notifyChat(event);
    }

    @Override
    public void fileTransferRequestRejected(FileTransferRequestEvent event)
    {
        notifyChat(event);
    }

    @Override
    public void fileTransferCreated(FileTransferCreatedEvent event)
    {
        // Without this registration statusChanged would never hear from this transfer; each
        // created transfer registers the one shared listener.
        event.getFileTransfer().addStatusListener(this);
        notifyChat(event);
    }

    @Override
    public void statusChanged(FileTransferStatusChangeEvent event)
    {
        // An event whose old and new status are equal is dropped, so WISPA hears only real
        // transitions of a transfer.
        if (event.getOldStatus() != event.getNewStatus())
        {
            notifyChat(event);
        }
    }

    /**
     * Hands an event that changes a chat to WISPA.
     */
    private void notifyChat(Object event)
    {
        // The event itself is passed as the data, so every forwarded kind shares MESSAGING/DATA
        // and the receiving side has to tell them apart by the event's type.
        mWISPAService.notify(WISPANamespace.MESSAGING, WISPAAction.DATA, event);
    }
}
