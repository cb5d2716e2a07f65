/*
 * Shows a contact picker for starting a meeting, with two extra buttons that e-mail an invitation
 * or copy the join link to the clipboard. The OK button's label changes with how many contacts are
 * selected. Pressing OK passes the selected contacts to the callback and then closes the window.
 * When openOnUrlTab is true, the contact list is hidden, so only the link buttons and the OK
 * button are offered.
 */
package net.java.dalvinix.communicator.plugin.conference;

import java.awt.FlowLayout;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;

import net.java.dalvinix.communicator.impl.gui.main.chat.AbstractSelectMultiIMContactsDialog;
import net.java.dalvinix.communicator.plugin.conference.impls.Conference;
import net.java.dalvinix.communicator.plugin.conference.impls.ConferenceInvitationEmail;
import net.java.dalvinix.communicator.plugin.desktoputil.EmailUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.UIContact;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The window in which the user picks the IM contacts to invite to a Teams
 * meeting (none starts the meeting at once), or e-mails or copies the
 * meeting's link.
 */
public class InviteToConferenceDialog
    extends AbstractSelectMultiIMContactsDialog
{
    private static final long serialVersionUID = 0L;

    private static final Logger sLog = Logger.getLogger(InviteToConferenceDialog.class);

    private final UIService.ContactSelectorCallback mCallback;

    /**
     * @param conf the meeting
     * @param callback told of the contacts picked
     * @param contacts the contacts picked to start with
     * @param openOnUrlTab whether the contacts can't be invited (only the
     * link is offered)
     */
    public InviteToConferenceDialog(Conference conf,
                                    UIService.ContactSelectorCallback callback,
                                    Set<MetaContact> contacts,
                                    boolean openOnUrlTab)
    {
        super(null, sResources.getI18NString("service.gui.conf.CREATE_NEW_CONFERENCE_TITLE"),
              contacts, false);
        mCallback = callback;
        setAlwaysOnTop(true);
        setInfoText(sResources.getI18NString(openOnUrlTab
            ? "service.gui.conf.CREATE_CONFERENCE_DESCRIPTION_IM_HIDDEN"
            : "service.gui.conf.CREATE_CONFERENCE_DESCRIPTION"));
        mListPanel.setVisible(!openOnUrlTab);

        JButton emailButton =
            new JButton(sResources.getI18NString("service.gui.conf.INVITE_BY_EMAIL_TITLE"));
        emailButton.addActionListener(e ->
        {
            ConferenceInvitationEmail email = new ConferenceInvitationEmail();
            // Each click builds a fresh invitation, taking the subject and body from it.
            EmailUtils.createEmail(null, email.getInviteEmailSubject(), email.getInviteEmailBody());
        });
        JButton copyButton =
            new JButton(sResources.getI18NString("service.gui.conf.INVITE_BY_COPY_TITLE"));
        copyButton.addActionListener(e ->
        {
            String url = ConferenceActivator.getConferenceService().getJoinConferenceUrl();
            // When the service has no join link yet, the click does nothing and leaves the
            // clipboard unchanged.
            if (url != null)
            {
                java.awt.datatransfer.StringSelection text =
                    new java.awt.datatransfer.StringSelection(url);
                // The same StringSelection is passed as both the contents and the clipboard owner.
                getToolkit().getSystemClipboard().setContents(text, text);
            }
        });
        TransparentPanel linkPanel = new TransparentPanel(new FlowLayout(FlowLayout.LEFT));
        linkPanel.add(emailButton);
        linkPanel.add(copyButton);
        // The link buttons sit on the south edge of the north panel, above the contact list.
        mNorthPanel.add(linkPanel, java.awt.BorderLayout.SOUTH);

        // The OK button gets its label before pack() sizes the window.
        refreshUI();
        pack();
    }

    @Override
    protected void refreshUI()
    {
        super.refreshUI();
        // The count is passed as a parameter for both keys. For example, zero selected contacts
        // gives the start label, and three gives the invite-and-start label with "3".
        setOkButtonText(sResources.getI18NString(mSelectedContacts.isEmpty()
            ? "service.gui.conf.START_CONFERENCE"
            : "service.gui.conf.INVITE_AND_START_CONFERENCE",
            new String[] {String.valueOf(mSelectedContacts.size())}));
    }

    @Override
    protected void okPressed(UIContact uiContact, String enteredText, String phoneNumber)
    {
        Set<MetaContact> contacts = new HashSet<>();
        // Without a registered IM provider, the callback gets an empty set, so the meeting starts
        // with no invites even if contacts were ticked.
        if (mImProvider != null && mImProvider.isRegistered())
        {
            contacts.addAll(mSelectedContacts);
        }
        sLog.user("Contacts selected to invite to conference: " + contacts);
        mCallback.onContactsReceived(contacts);
        dispose();
    }
}
