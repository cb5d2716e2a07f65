package net.java.dalvinix.communicator.impl.gui.utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.UIContact;
import net.java.dalvinix.communicator.service.gui.UIContactDetail;
import net.java.dalvinix.communicator.service.protocol.OperationSet;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * A dialog in which the user either picks one contact (by one of its
 * numbers) or types a number, and presses OK. Subclasses say what OK does and
 * which of a contact's numbers may be picked.
 */
public abstract class AbstractCallContactInviteDialog
    extends SIPCommDialog
{
    private static final long serialVersionUID = 0L;

    protected static final ResourceManagementService sResources =
        DesktopUtilActivator.getResources();

    private final JTextField mNumberField = new JTextField();

    private final DefaultListModel<UIContact> mListModel = new DefaultListModel<>();

    private final JList<UIContact> mContactList = new JList<>(mListModel);

    /**
     * @param parent the parent window; may be null
     * @param title the title
     * @param okButtonText the text of the OK button
     */
    public AbstractCallContactInviteDialog(Window parent,
                                           String title,
                                           String okButtonText)
    {
        super(parent, false);
        setTitle(title);

        mContactList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        loadContacts();

        JButton okButton = new JButton(okButtonText);
        okButton.addActionListener(e -> pressOk());
        JButton cancelButton = new JButton(sResources.getI18NString("service.gui.CANCEL"));
        cancelButton.addActionListener(e -> dispose());
        mNumberField.addActionListener(e -> pressOk());

        JPanel buttonsPanel = new TransparentPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.add(okButton);
        buttonsPanel.add(cancelButton);

        JPanel contentPanel = new TransparentPanel(new BorderLayout(5, 5));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        contentPanel.add(mNumberField, BorderLayout.NORTH);
        contentPanel.add(new JScrollPane(mContactList), BorderLayout.CENTER);
        contentPanel.add(buttonsPanel, BorderLayout.SOUTH);
        getContentPane().add(contentPanel);
        pack();
    }

    private void pressOk()
    {
        UIContact contact = mContactList.getSelectedValue();
        String enteredText = mNumberField.getText().trim();
        String phoneNumber = null;
        PhoneNumberUtilsService numberUtils = DesktopUtilActivator.getPhoneNumberUtils();
        if (contact == null && !enteredText.isEmpty() && numberUtils != null
            && numberUtils.isValidNumber(enteredText))
        {
            phoneNumber = numberUtils.formatNumberToE164(enteredText);
        }
        okPressed(contact, enteredText, phoneNumber);
    }

    /**
     * Lists the contacts that have a number that may be picked.
     */
    private void loadContacts()
    {
        MetaContactListService contactListService = ServiceUtils.getService(
            DesktopUtilActivator.bundleContext, MetaContactListService.class);
        if (contactListService == null)
        {
            return;
        }

        List<UIContact> contacts = new ArrayList<>();
        Iterator<MetaContact> metaContacts =
            contactListService.getRoot().getChildContacts();
        while (metaContacts.hasNext())
        {
            UIContact contact = new MetaUIContact(metaContacts.next());
            if (!getContactDetails(contact).isEmpty())
            {
                contacts.add(contact);
            }
        }
        contacts.sort(Comparator.comparing(UIContact::getDisplayName,
                                           String.CASE_INSENSITIVE_ORDER));
        contacts.forEach(mListModel::addElement);
    }

    /**
     * @param contact a contact of the list
     * @return the numbers of the contact that may be picked
     */
    protected List<UIContactDetail> getContactDetails(UIContact contact)
    {
        List<UIContactDetail> details = new ArrayList<>();
        if (contact.getDescriptor() instanceof MetaContact)
        {
            MetaContact metaContact = (MetaContact) contact.getDescriptor();
            for (GenericDetail detail : metaContact.getPhoneNumberDetails())
            {
                String number = String.valueOf(detail.getDetailValue());
                details.add(new NumberDetail(number, metaContact.getDisplayName()));
            }
        }
        return details;
    }

    /**
     * @param contact a contact of the list
     * @return the first number of the contact that may be picked, or null
     */
    protected String getNumberFromContact(UIContact contact)
    {
        List<UIContactDetail> details = getContactDetails(contact);
        return details.isEmpty() ? null : details.get(0).getAddress();
    }

    /**
     * Shows an error over the dialog.
     *
     * @param titleId the I18N string ID of the title
     * @param messageId the I18N string ID of the message
     */
    protected void showError(String titleId, String messageId)
    {
        new ErrorDialog(this,
                        sResources.getI18NString(titleId),
                        sResources.getI18NString(messageId)).showDialog();
    }

    /**
     * The user pressed OK.
     *
     * @param uiContact the contact picked, or null
     * @param enteredText the text typed
     * @param phoneNumber the number the text stands for, or null if it is
     * none
     */
    protected abstract void okPressed(UIContact uiContact,
                                      String enteredText,
                                      String phoneNumber);

    /**
     * A contact list entry for a meta contact.
     */
    private static class MetaUIContact implements UIContact
    {
        private final MetaContact mMetaContact;

        MetaUIContact(MetaContact metaContact)
        {
            mMetaContact = metaContact;
        }

        @Override
        public Object getDescriptor()
        {
            return mMetaContact;
        }

        @Override
        public String getDisplayName()
        {
            return mMetaContact.getDisplayName();
        }

        @Override
        public UIContactDetail getDefaultContactDetail(Class<? extends OperationSet> opSetClass)
        {
            String number = mMetaContact.getPreferredPhoneNumber();
            return number == null ? null : new NumberDetail(number, getDisplayName());
        }

        @Override
        public String toString()
        {
            return getDisplayName();
        }
    }

    /**
     * One number of a contact.
     */
    private static class NumberDetail implements UIContactDetail
    {
        private final String mNumber;

        private final String mDisplayName;

        NumberDetail(String number, String displayName)
        {
            mNumber = number;
            mDisplayName = displayName;
        }

        @Override
        public String getAddress()
        {
            return mNumber;
        }

        @Override
        public String getDisplayName()
        {
            return mDisplayName;
        }
    }
}
