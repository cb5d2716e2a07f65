package net.java.dalvinix.communicator.impl.gui.main.chat;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.UIContact;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * A dialog in which the user ticks any number of IM contacts (of the IM
 * account), found by a search field, and presses OK. Subclasses say what OK
 * does and may put more in the main panel (the contact list is its centre).
 */
public abstract class AbstractSelectMultiIMContactsDialog
    extends SIPCommDialog
{
    private static final long serialVersionUID = 0L;

    private static final Logger sLog =
        Logger.getLogger(AbstractSelectMultiIMContactsDialog.class);

    protected static final ResourceManagementService sResources =
        DesktopUtilActivator.getResources();

    /**
     * The IM provider whose contacts are listed; null if there is none.
     */
    protected final ProtocolProviderService mImProvider;

    /**
     * The contacts the user has ticked.
     */
    protected final Set<MetaContact> mSelectedContacts = new HashSet<>();

    /**
     * Holds the info text and the search field; subclasses may add below
     * them (BorderLayout.SOUTH).
     */
    protected final JPanel mNorthPanel = new TransparentPanel(new BorderLayout());

    /**
     * The dialog's centre; holds {@link #mListPanel} at its centre.
     */
    protected final JPanel mMainPanel = new TransparentPanel(new BorderLayout());

    /**
     * The search field and the contact list.
     */
    protected final JPanel mListPanel = new TransparentPanel(new BorderLayout());

    protected final JTextField mSearchField = new JTextField();

    protected final JButton mOkButton;

    protected final JButton mCancelButton;

    private final JLabel mInfoLabel = new JLabel();

    private final DefaultListModel<MetaContact> mListModel = new DefaultListModel<>();

    private final JList<MetaContact> mContactList = new JList<>(mListModel);

    private final List<MetaContact> mAllContacts = new ArrayList<>();

    /**
     * @param owner the parent window; may be null
     * @param title the title; may be null
     * @param preSelectedContacts contacts ticked to start with; may be null
     * @param modal whether the dialog is modal
     */
    public AbstractSelectMultiIMContactsDialog(Window owner,
                                               String title,
                                               Set<MetaContact> preSelectedContacts,
                                               boolean modal)
    {
        super(owner, false);
        setModal(modal);
        if (title != null)
        {
            setTitle(title);
        }

        mImProvider = AccountUtils.getImProvider();
        loadContacts();
        if (preSelectedContacts != null)
        {
            mSelectedContacts.addAll(preSelectedContacts);
        }

        mOkButton = new JButton(sResources.getI18NString("service.gui.OK"));
        mCancelButton = new JButton(sResources.getI18NString("service.gui.CANCEL"));
        mOkButton.addActionListener(e -> okPressed(null, mSearchField.getText(), null));
        mCancelButton.addActionListener(e -> dispose());

        initComponents();
        filterContacts();
    }

    private void initComponents()
    {
        mNorthPanel.add(mInfoLabel, BorderLayout.NORTH);

        mContactList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mContactList.setCellRenderer(new DefaultListCellRenderer()
        {
            private static final long serialVersionUID = 0L;

            @Override
            public Component getListCellRendererComponent(JList<?> list,
                                                          Object value,
                                                          int index,
                                                          boolean isSelected,
                                                          boolean cellHasFocus)
            {
                MetaContact contact = (MetaContact) value;
                JCheckBox box = new JCheckBox(contact.getDisplayName(),
                                              mSelectedContacts.contains(contact));
                box.setOpaque(isSelected);
                return box;
            }
        });
        mContactList.addListSelectionListener(e ->
        {
            MetaContact contact = mContactList.getSelectedValue();
            if (!e.getValueIsAdjusting() && contact != null)
            {
                if (!mSelectedContacts.remove(contact))
                {
                    mSelectedContacts.add(contact);
                }
                mContactList.clearSelection();
                refreshUI();
            }
        });

        mSearchField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                filterContacts();
            }

            public void removeUpdate(DocumentEvent e)
            {
                filterContacts();
            }

            public void changedUpdate(DocumentEvent e)
            {
                filterContacts();
            }
        });

        KeyAdapter enterListener = new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    enterKeyTyped(e);
                }
            }
        };
        mSearchField.addKeyListener(enterListener);
        mContactList.addKeyListener(enterListener);

        mListPanel.add(mSearchField, BorderLayout.NORTH);
        mListPanel.add(new JScrollPane(mContactList), BorderLayout.CENTER);
        mMainPanel.add(mListPanel, BorderLayout.CENTER);

        JPanel buttonsPanel = new TransparentPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.add(mOkButton);
        buttonsPanel.add(mCancelButton);

        JPanel contentPanel = new TransparentPanel(new BorderLayout(5, 5));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        contentPanel.add(mNorthPanel, BorderLayout.NORTH);
        contentPanel.add(mMainPanel, BorderLayout.CENTER);
        contentPanel.add(buttonsPanel, BorderLayout.SOUTH);
        getContentPane().add(contentPanel);
    }

    /**
     * Lists the IM-capable contacts of the IM account.
     */
    private void loadContacts()
    {
        MetaContactListService contactListService = ServiceUtils.getService(
            DesktopUtilActivator.bundleContext, MetaContactListService.class);
        if (contactListService == null || mImProvider == null)
        {
            sLog.info("No contact list or IM provider, so no contacts to show");
            return;
        }

        Iterator<MetaContact> contacts =
            contactListService.findAllMetaContactsForProvider(mImProvider);
        while (contacts.hasNext())
        {
            MetaContact contact = contacts.next();
            Contact imContact = contact.getIMContact();
            if (imContact != null)
            {
                mAllContacts.add(contact);
            }
        }
        mAllContacts.sort(Comparator.comparing(MetaContact::getDisplayName,
                                               String.CASE_INSENSITIVE_ORDER));
    }

    private void filterContacts()
    {
        String query = mSearchField.getText().trim().toLowerCase();
        mListModel.clear();
        for (MetaContact contact : mAllContacts)
        {
            if (query.isEmpty() || contact.getDisplayName().toLowerCase().contains(query))
            {
                mListModel.addElement(contact);
            }
        }
    }

    /**
     * @param text the text shown above the search field
     */
    protected void setInfoText(String text)
    {
        mInfoLabel.setText(text);
    }

    /**
     * @param text the OK button's text
     */
    protected void setOkButtonText(String text)
    {
        mOkButton.setText(text);
    }

    /**
     * @param listener also told when the user presses Cancel
     */
    protected void addCancelButtonListener(ActionListener listener)
    {
        mCancelButton.addActionListener(listener);
    }

    /**
     * Brings the dialog up to date with the ticked contacts.
     */
    protected void refreshUI()
    {
        mContactList.repaint();
    }

    /**
     * Enter in the search field or the list presses OK.
     *
     * @param evt the key event
     */
    public void enterKeyTyped(KeyEvent evt)
    {
        mOkButton.doClick();
    }

    /**
     * The user pressed OK.
     *
     * @param uiContact the contact chosen, or null
     * @param enteredText the text in the search field
     * @param phoneNumber the number the text stands for, or null
     */
    protected abstract void okPressed(UIContact uiContact,
                                      String enteredText,
                                      String phoneNumber);
}
