package net.java.dalvinix.communicator.impl.gui.main.chat;

import java.util.Collections;
import java.util.List;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.Contact;

/**
 * A chat with an SMS number. Messages go through the contact that serves the
 * number, where the contact list has one.
 */
public class SMSChatSession
    extends ChatSession
{
    /**
     * The SMS number the chat is with.
     */
    private final String smsNumber;

    /**
     * @param smsNumber the SMS number the chat is with
     */
    public SMSChatSession(String smsNumber)
    {
        this.smsNumber = smsNumber;
        MetaContactListService contactList = GuiActivator.getContactListService();
        MetaContact metaContact =
            contactList == null ? null : contactList.findMetaContactForSmsNumber(smsNumber);
        Contact contact =
            metaContact == null ? null : metaContact.getContactForSmsNumber(smsNumber);
        if (contact != null)
        {
            currentChatTransport = new MetaContactChatTransport(contact);
        }
    }

    @Override
    public String getDescriptor()
    {
        return smsNumber;
    }

    @Override
    public String getChatName()
    {
        return smsNumber;
    }

    @Override
    public List<ChatContact<?>> getParticipants()
    {
        return Collections.singletonList(new ChatContact<>(smsNumber, smsNumber));
    }
}
