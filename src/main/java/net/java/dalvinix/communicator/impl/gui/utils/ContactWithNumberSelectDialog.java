package net.java.dalvinix.communicator.impl.gui.utils;

import java.awt.Window;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import net.java.dalvinix.communicator.impl.gui.main.contactlist.contactsource.SourceUIContact;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.GenericSourceContact;
import net.java.dalvinix.communicator.service.gui.UIContact;
import net.java.dalvinix.communicator.service.gui.UIContactDetail;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The user picks a contact and, where it has several, one of its numbers (or
 * types a number); OK hands the choice to the callback as a contact with
 * that one phone number.
 */
public class ContactWithNumberSelectDialog
    extends AbstractCallContactInviteDialog
{
    private static final long serialVersionUID = 0L;

    private static final Logger sLog = Logger.getLogger(ContactWithNumberSelectDialog.class);

    private final Consumer<UIContact> mCallback;

    /**
     * @param parent the parent window; may be null
     * @param title the title
     * @param callback given the contact chosen, with the number chosen
     */
    public ContactWithNumberSelectDialog(Window parent,
                                         String title,
                                         Consumer<UIContact> callback)
    {
        super(parent, title, sResources.getI18NString("service.gui.OK"));
        mCallback = callback;
        setLocationRelativeTo(parent);
    }

    @Override
    protected void okPressed(UIContact uiContact, String enteredText, String phoneNumber)
    {
        String name = enteredText;
        String number = phoneNumber;
        if (uiContact != null)
        {
            name = uiContact.getDisplayName();
            number = chooseNumber(uiContact);
            if (number == null)
                return;
        }
        else if (number == null)
        {
            showError("service.gui.ERROR", "service.gui.ERROR_INVALID_NUMBER");
            return;
        }

        sLog.user("Contact with number chosen");
        dispose();
        mCallback.accept(new SourceUIContact(new GenericSourceContact(null, name,
            Collections.singletonList(new ContactDetail(number, ContactDetail.Category.Phone)))));
    }

    /**
     * @return the contact's number, the one the user picks where it has
     * several, or null if the user cancelled
     */
    private String chooseNumber(UIContact uiContact)
    {
        List<UIContactDetail> details = getContactDetails(uiContact);
        if (details.size() == 1)
            return details.get(0).getAddress();

        Object[] numbers = details.stream().map(UIContactDetail::getAddress).toArray();
        return (String) JOptionPane.showInputDialog(this, uiContact.getDisplayName(), getTitle(),
            JOptionPane.QUESTION_MESSAGE, null, numbers, numbers[0]);
    }
}
