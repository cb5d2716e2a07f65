package net.java.dalvinix.communicator.impl.gui.main.chat.conference;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.java.dalvinix.communicator.impl.gui.main.chat.AbstractSelectMultiIMContactsDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.UIContact;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.OperationSetMultiUserChat;

/**
 * The window in which the user ticks IM contacts for a group chat. With no
 * room it makes a new group chat: it creates a room with the subject typed
 * in and invites the contacts; with a room it invites them to it.
 */
public class GroupChatContactsDialog
    extends AbstractSelectMultiIMContactsDialog
{
    private static final long serialVersionUID = 0L;

    /**
     * The room the contacts are invited to; null for a new group chat.
     */
    private final ChatRoom mChatRoom;

    /**
     * The subject of a new group chat.
     */
    private final JTextField mSubjectField = new JTextField();

    /**
     * @param chatRoom the room to invite the contacts to, or null to make a
     * new group chat
     */
    public GroupChatContactsDialog(ChatRoom chatRoom)
    {
        super(null, sResources.getI18NString(chatRoom == null ?
            "service.gui.chat.NEW_GROUP_CHAT" : "service.gui.chat.ADD_PARTICIPANTS"), null, false);
        mChatRoom = chatRoom;
        setInfoText(sResources.getI18NString("service.gui.chat.SELECT_PARTICIPANTS"));
        if (chatRoom == null)
        {
            JPanel subjectPanel = new TransparentPanel(new BorderLayout(5, 5));
            subjectPanel.add(new JLabel(
                sResources.getI18NString("service.gui.chat.SUBJECT")), BorderLayout.WEST);
            subjectPanel.add(mSubjectField, BorderLayout.CENTER);
            mNorthPanel.add(subjectPanel, BorderLayout.SOUTH);
        }
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Makes the room if there is none and invites the ticked contacts, away
     * from the event thread; nothing is done while none is ticked or with no
     * multi-user chat to make a room in.
     */
    @Override
    protected void okPressed(UIContact uiContact, String enteredText, String phoneNumber)
    {
        final List<String> addresses = new ArrayList<>();
        for (MetaContact contact : mSelectedContacts)
        {
            addresses.add(contact.getIMContact().getAddress());
        }
        final OperationSetMultiUserChat muc = (mImProvider == null) ? null :
            mImProvider.getOperationSet(OperationSetMultiUserChat.class);
        if (addresses.isEmpty() || (mChatRoom == null && muc == null))
        {
            return;
        }

        final String subject = mSubjectField.getText().trim();
        dispose();
        ConferenceChatManager.runInBackground("GroupChatInvite", () ->
        {
            ChatRoom chatRoom = mChatRoom;
            if (chatRoom == null)
            {
                chatRoom = muc.createChatRoom(null, null);
                if (!subject.isEmpty())
                {
                    chatRoom.setSubject(subject);
                }
            }
            for (String address : addresses)
            {
                chatRoom.invite(address, null);
            }
        });
    }
}
