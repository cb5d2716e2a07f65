package net.java.dalvinix.communicator.impl.gui.main.contactlist.contactsource;

import java.util.List;

import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.gui.UIContact;
import net.java.dalvinix.communicator.service.gui.UIContactDetail;
import net.java.dalvinix.communicator.service.protocol.OperationSet;

/**
 * A contact of an external contact source (e.g. a recent call) as the
 * contact list shows it.
 */
public class SourceUIContact
    implements UIContact
{
    /**
     * The contact of the source.
     */
    private final SourceContact sourceContact;

    /**
     * @param sourceContact the contact of the source
     */
    public SourceUIContact(SourceContact sourceContact)
    {
        this.sourceContact = sourceContact;
    }

    @Override
    public SourceContact getDescriptor()
    {
        return sourceContact;
    }

    @Override
    public String getDisplayName()
    {
        return sourceContact.getDisplayName();
    }

    /**
     * @return the first detail of the contact (the number or address it is
     * reached at), or null if it has none
     */
    @Override
    public UIContactDetail getDefaultContactDetail(Class<? extends OperationSet> opSetClass)
    {
        List<ContactDetail> details = sourceContact.getContactDetails();
        if (details == null || details.isEmpty())
            return null;

        String address = details.get(0).getDetail();
        return new UIContactDetail()
        {
            @Override
            public String getAddress()
            {
                return address;
            }

            @Override
            public String getDisplayName()
            {
                return sourceContact.getDisplayName();
            }
        };
    }
}
