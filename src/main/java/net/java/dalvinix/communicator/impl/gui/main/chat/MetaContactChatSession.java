package net.java.dalvinix.communicator.impl.gui.main.chat;

import java.util.Collections;
import java.util.List;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.Contact;

/**
 * A chat with a meta contact, through its IM contact.
 */
public class MetaContactChatSession
    extends ChatSession
{
    /**
     * The meta contact the chat is with.
     */
    private final MetaContact metaContact;

    /**
     * @param metaContact the meta contact the chat is with
     */
    public MetaContactChatSession(MetaContact metaContact)
    {
        this.metaContact = metaContact;
        Contact imContact = metaContact.getIMContact();
        if (imContact != null)
        {
            currentChatTransport = new MetaContactChatTransport(imContact);
        }
    }

    @Override
    public MetaContact getDescriptor()
    {
        return metaContact;
    }

    @Override
    public String getChatName()
    {
        return metaContact.getDisplayName();
    }

    @Override
    public List<ChatContact<?>> getParticipants()
    {
        return Collections.singletonList(
            new ChatContact<>(metaContact, metaContact.getDisplayName()));
    }
}
