package net.java.dalvinix.communicator.service.protocol;

import java.util.List;
import java.util.Set;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.event.*;

/**
 * A multi-user chat room.
 */
public interface ChatRoom
{
    /**
     * Returns the ID of the room.
     *
     * @return the ID
     */
    String getIdentifier();

    /**
     * Returns the subject of the room.
     *
     * @return the subject
     */
    String getSubject();

    /**
     * Sets the subject of the room.
     *
     * @param subject the subject
     * @throws OperationFailedException if it fails
     */
    void setSubject(String subject)
        throws OperationFailedException;

    /**
     * Returns the members of the room.
     *
     * @return the members
     */
    List<ChatRoomMember> getMembers();

    /**
     * Returns the meta contacts of the members of the room.
     *
     * @return the meta contacts
     */
    Set<MetaContact> getMetaContactMembers();

    /**
     * Returns the provider of the room.
     *
     * @return the provider
     */
    ProtocolProviderService getParentProvider();

    /**
     * Invites a contact to the room.
     *
     * @param userAddress the contact's address
     * @param reason a message to go with the invitation, may be null
     */
    void invite(String userAddress, String reason);

    /**
     * Leaves the room.
     */
    void leave();

    /**
     * Removes a member from the room.
     *
     * @param member the member
     * @param reason the reason, may be null
     * @throws OperationFailedException if it fails (e.g. the user may not)
     */
    void kickParticipant(ChatRoomMember member, String reason)
        throws OperationFailedException;

    /**
     * Whether the user is in the room.
     *
     * @return whether it is
     */
    boolean isJoined();

    /**
     * Whether notifications of the room are muted.
     *
     * @return whether they are
     */
    boolean isMuted();

    /**
     * Mutes or unmutes notifications of the room.
     */
    void toggleMute();

    /**
     * Sends a message to the room.
     *
     * @param message the message
     * @param fireEvent whether to tell the listeners of the delivery
     * @throws OperationFailedException if it fails
     */
    void sendMessage(ImMessage message, boolean fireEvent)
        throws OperationFailedException;

    /**
     * Adds a listener for the messages of the room.
     *
     * @param listener the listener
     */
    void addMessageListener(ChatRoomMessageListener listener);

    /**
     * Removes a listener for the messages of the room.
     *
     * @param listener the listener
     */
    void removeMessageListener(ChatRoomMessageListener listener);

    /**
     * Adds a listener for the properties of the room.
     *
     * @param listener the listener
     */
    void addPropertyChangeListener(ChatRoomPropertyChangeListener listener);

    /**
     * Removes a listener for the properties of the room.
     *
     * @param listener the listener
     */
    void removePropertyChangeListener(ChatRoomPropertyChangeListener listener);
}
