/*
 * Shows a dialog for creating a new address-book contact or editing an existing one, built from a
 * name, a surname, an avatar, a "preferred" flag and a list of phone and e-mail entries. Either
 * constructor runs init to build the widgets. The editing constructor or one of the
 * setContactAddress overloads then fills the fields and contactList. actionPerformed handles every
 * button, combo and text-field command, and updateContactItems redraws the entry rows from
 * contactList after each change. On OK the entries are validated and doAddContact packs them into
 * a WiphoneVCard. The card goes to CABS as an add when metaContact is null, or as a modify
 * otherwise. The hash snapshot taken while editing lets an unchanged contact close without being
 * saved.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import com.explodingpixels.macwidgets.MacUtils;
import com.explodingpixels.macwidgets.UnifiedToolBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.customcontrols.ChatToolbarButton;
import net.java.dalvinix.communicator.impl.gui.customcontrols.ErrorDialog;
import net.java.dalvinix.communicator.impl.gui.customcontrols.SIPCommMsgTextArea;
import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.impl.gui.jalletec.vcard.WiphoneVCard;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.impl.protocol.sip.ContactSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.OperationSetPresenceSipImpl;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListException;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.gui.ExportedWindow;
import net.java.dalvinix.communicator.service.gui.WindowID;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSet;
import net.java.dalvinix.communicator.service.protocol.OperationSetPresence;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.ContactPresenceStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.ContactPresenceStatusListener;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.ImageUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.OSUtils;
import net.java.dalvinix.communicator.util.skin.Skinnable;
import net.java.dalvinix.communicator.util.swing.FramedImageWithMenu;
import net.java.dalvinix.communicator.util.swing.SIPCommDialog;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import jalletec.CABS;
import jalletec.JalletecAuthenticationClient;
import jalletec.JalletecType;

/**
 * The <tt>JalletecAddContactDialog</tt> is an <tt>SIPCommDialog</tt>
 * implementation used to add a new contact or to modify an existing one.
 */
public class JalletecAddContactDialog
    extends SIPCommDialog
  implements
    ExportedWindow, ActionListener, WindowFocusListener, Skinnable, ContactPresenceStatusListener
{
    /**
     * Used only by showError to log failures from the contact list service.
     */
    private static final Logger logger =
        Logger.getLogger(JalletecAddContactDialog.class.getName());

    /**
     * Shared resource service that supplies every string, image, colour and mnemonic in this
     * dialog.
     */
    private static final ResourceManagementService res_ =
        GuiActivator.getResources();

    /**
     * Colour of the one-pixel frame drawn around the avatar, read once when the class loads.
     */
    private static Color coloreBordo_ =
            new Color(res_.getColor("jalletec.gui.CONTORNO_AVATAR"));

    /**
     * initAccountCombo fills this with a prompt string followed by providers. Any selection change
     * re-runs updateAddButtonState.
     */
    private final JComboBox accountCombo = new JComboBox();
    /**
     * Holds only the contact-list root. The editing constructor selects the contact's parent group
     * and then disables the combo.
     */
    private final JComboBox groupCombo = new JComboBox();

    /**
     * The OK button, with action "addClick". It is the root pane's default button and stays
     * disabled until contactList holds at least one entry.
     */
    private final JButton addButton = new JButton("OK");
    private final JButton cancelButton =
        new JButton(res_.getI18NString("service.gui.CANCEL"));

    /**
     * Parent for the avatar frame and the error dialogs, and the source of the account list.
     */
    private final MainFrame mainFrame;

    /**
     * Null while a new contact is being created. When non-null, doAddContact modifies this contact
     * through its meta UID. It is also handed to the factory in dispose.
     */
    private MetaContact metaContact = null;
    /**
     * Set by setContactAddress(MetaContact). After a successful save this contact is removed from
     * the contact list service.
     */
    private MetaContact metaContactVolatileToRemove_;
    /**
     * Address of the first detail of a loaded source contact. dispose passes it to the factory
     * together with metaContact.
     */
    private String initContactAdd = null;
    /**
     * Singleton that validates e-mails and numbers, strips proxies from addresses and supplies the
     * country code.
     */
    private JalletecAuthenticationClient tAuth = JalletecAuthenticationClient.getInstance();

    /**
     * Receives an icon only in loadSkin.
     */
    private JLabel imageLabel =
        new JLabel();

    /**
     * Created in init, so neither constructor may touch it before init has run.
     */
    private FramedImageWithMenu avatar;
    /**
     * Taken from the edited contact's first "avatarURL" detail. doAddContact falls back to it when
     * no new avatar was chosen.
     */
    private String avatarURL;

    DefaultEdit nameText = new DefaultEdit();
    DefaultEdit surnameText = new DefaultEdit();
    /**
     * Caption shown left of the entry type combo.
     */
    WiphoneLabel addPhoneMail = new WiphoneLabel(res_.getI18NString("jalletec.addAccount.aggiungi"));
    JLabel addEmail;
    JComboBox emailTypeCombo;
    DefaultEdit emailText = new DefaultEdit();
    /**
     * Action "addContact". actionPerformed turns it into "enterPhone" or "enterMail" according to
     * the selected entry type.
     */
    JalletecButton addContactButton = new JalletecButton(res_.getImage("jalletec.addcontact.AGGIUNGI"));
    /**
     * Built in init from WiphoneVCard.phoneTypes. Indices 0 and 1 are treated as phone types and
     * index 2 and above as e-mail. Items 1 and 2 are used as default labels when addresses are
     * loaded.
     */
    private JComboBox phoneTypeCombo;
    /**
     * Starts with the account's country code in parentheses. cleanNumber splits an address into a
     * prefix and a number.
     */
    private PrefixesComboBox prefixesCombo = new PrefixesComboBox("("+tAuth.getCountryCode()+")");
    private DefaultEdit phoneNumberText = new DefaultEdit();
    /**
     * Starting minimum size. updateContactItems later raises its height to whatever pack produces.
     */
    private final Dimension dimensioniMinime = new Dimension(480, 330);
    private final int AVATAR_ICON_WIDTH = 100;
    private final int AVATAR_ICON_HEIGHT = 100;
    private TransparentPanel dataPanel;
    private TransparentPanel contactsContainer;
    private TransparentPanel panelEditPhone = new TransparentPanel(new BorderLayout());
    private TransparentPanel panelEditEmail = new TransparentPanel(new BorderLayout());
    private TransparentPanel editPanels = new TransparentPanel(new BorderLayout());
    /**
     * The entries currently shown and saved, in display order. Each entry's position becomes the
     * index in its "removeContact_" command.
     */
    private ArrayList<ContactItemUI> contactList = new ArrayList<ContactItemUI>(5);
    /**
     * The editing constructor fills this with separate ContactItemUI objects built from the same
     * contacts. It is cleared together with contactList when a source contact is loaded.
     */
    private ArrayList<ContactItemUI> storedContactList = new ArrayList<ContactItemUI>(5);
    /**
     * Snapshot from calculateHash, taken in the editing constructor. For a new contact it stays
     * empty, and calculateHash always contains '|', so a new contact never compares as unchanged.
     */
    private String hash = "";
    static final ImageIcon preferitiOn = res_.getImage("jalletec.addcontact.PREFERITI_ON");
    static final ImageIcon preferitiOff = res_.getImage("jalletec.addcontact.PREFERITI_OFF");
    static final ImageIcon sfondoSpam = res_.getImage("jalletec.addcontact.INVITA_BUTTON");
    private TransparentPanel preferredPanel = new TransparentPanel();
    private WiphoneLabel preferredLabel;
    private ChatToolbarButton preferredButton = new ChatToolbarButton(preferitiOff.getImage(), 10);
    /**
     * Hidden by init and shown by the editing constructor only for contacts that are not of the
     * wiphone type. Its action opens ConsigliaWiphoneDialog.
     */
    private BackgroundButton spamButton = new BackgroundButton(sfondoSpam.getImage(), res_.getI18NString("jalletec.addcontact.invitaamici"));
    /**
     * isPreferred follows the toggle. initialIsPreferred keeps the loaded value so doAddContact
     * can tell an off-to-on change apart.
     */
    private boolean isPreferred = false, initialIsPreferred = false;

    /**
     * Constructs a <tt>JalletecAddContactDialog</tt>, given by the parent window.
     *
     * @param mainFrame The parent main frame.
     */
    public JalletecAddContactDialog(MainFrame mainFrame)
    {
        super(mainFrame);

        this.mainFrame = mainFrame;
        // The window close button does nothing by itself. close(boolean) routes closing through
        // the cancel button and so through dispose.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // Builds every widget. The editing constructor and the setContactAddress overloads depend
        // on the avatar, preferredLabel and phoneTypeCombo that it creates.
        init();
    }

    /**
     * Opens the dialog on an existing meta contact. It loads the preferred state, avatar, name and
     * entries, then records the hash that marks the unchanged state.
     */
    public JalletecAddContactDialog(MainFrame parentWindow, MetaContact metaContact)
    {
        this(parentWindow);
        setTitle(res_.getI18NString("service.gui.MODIFY_CONTACT"));
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // Listens to presence changes so that entry status icons can refresh while the dialog is
        // open.
        OperationSetPresenceSipImpl os = (OperationSetPresenceSipImpl)WiphoneVCard.getWiphoneProvider().
                                                                     getOperationSet(OperationSetPresence.class);
        if (os != null)
        {
            os.addContactPresenceStatusListener(this);
        }

        byte[] icon = metaContact.getAvatar();

        // Switches the toggle, tooltip and label to the "remove" wording and records the loaded
        // state in both flags.
        if (JalletecUtils.isPreferred(metaContact))
        {
            preferredButton.setImage(preferitiOn.getImage());
            preferredButton.setToolTipText(res_.getI18NString("jalletec.addcontact.removepreferred"));
            preferredLabel.setText(res_.getI18NString("jalletec.addcontact.removepreferred"));
            isPreferred = true;
            initialIsPreferred = true;
        }


        spamButton.setFont(Constants.FONT.deriveFont(Font.BOLD, 14f));
        spamButton.setForeground(Color.white);
        preferredPanel.setVisible(true);

        if (metaContact.getMetaContactType() != JalletecType.JALLETEC_WIPHONE_TYPE)
        {
            spamButton.setVisible(true);
        }

        // An avatar is loaded only when the contact has image bytes. It stays editable only if the
        // contact allows avatar changes.
        if (icon != null)
        {
            avatar.setImageIcon(new ImageIcon(icon));

            if (metaContact.canChangeAvatar())
            {
                avatar.setEnabled(true);
            }
            else
            {
                avatar.setEnabled(false);
            }

            List<String> d = metaContact.getDetails("avatarURL");
            if (d.size() > 0)
            {
                avatarURL = d.get(0);
            }
        }

        this.metaContact = metaContact;

        setSelectedGroup(metaContact.getParentMetaContactGroup());
        groupCombo.setEnabled(false);
        // Named details win. Otherwise the display name is split at the first space, so "A B C"
        // gives the name "A" and the surname "B C".
        if (metaContact.getDetails("name").size() > 0)
        {
            nameText.setText(metaContact.getDetails("name").get(0));
            surnameText.setText(metaContact.getDetails("surname").get(0));
        }
        else
        {
            String[] slices = metaContact.getDisplayName().split(" ", 2);
            nameText.setText(slices[0]);
            if (slices.length == 2)
            {
                surnameText.setText(slices[1]);
            }
        }

        // Each contact is cast to ContactSipImpl. Two separate items are built per contact so that
        // editing contactList leaves storedContactList untouched.
        Iterator<Contact> contacts = metaContact.getContacts();
        while (contacts.hasNext())
        {
            ContactSipImpl contact = (ContactSipImpl) contacts.next();
            storedContactList.add(new ContactItemUI(contact));
            contactList.add(new ContactItemUI(contact));
        }

        // Must run last, after every field the hash reads has been filled. Otherwise opening and
        // closing without edits would look like a change.
        hash = calculateHash();
    }

    /**
     * Selects the account that will be used by default.
     *
     * @param protocolProvider the protocol provider that'd be selected.
     */
    public void setSelectedAccount(ProtocolProviderService protocolProvider)
    {
        accountCombo.setSelectedItem(protocolProvider);
    }

    /**
     * Selects the contact group that will be selected by default.
     *
     * @param group The contact group that will be selected by default.
     */
    public void setSelectedGroup(MetaContactGroup group)
    {
        groupCombo.setSelectedItem(group);
    }

    /**
     * Adds a contact item for the given address: an e-mail item if the
     * address is a valid e-mail, a phone number item otherwise.
     * @param contactAddress the address of the contact to add.
     */
    public void setContactAddress(String contactAddress)
    {
        ContactItemUI item;
        // The proxy part is stripped before formatting. An address that passes the e-mail check
        // becomes a type 2 entry labelled with combo item 2. Anything else becomes a type 1 entry
        // whose prefix and number come from cleanNumber.
        contactAddress = JalletecUtils.formatHeaderNumber(tAuth.removeProxy(contactAddress));
        if (tAuth.isValidEmail(contactAddress))
        {
            String label = (String)phoneTypeCombo.getItemAt(2);
            item = new ContactItemUI(label, 2, contactAddress);
        } else {
            String label = (String)phoneTypeCombo.getItemAt(1);
            String[] n = prefixesCombo.cleanNumber(contactAddress);
            item = new ContactItemUI(label, 1, n[0], n[1]);
        }

        // Appends without redrawing. The row appears when setVisible(true) or a later change calls
        // updateContactItems.
        contactList.add(item);
    }

    /**
     * Initialize the contact to add
     * @param metacontact the MetaContact
     */
    public void setContactAddress(MetaContact metacontact)
    {
        // The display name is used as the address. The meta contact is remembered so it can be
        // removed once the new contact is saved.
        setContactAddress(metacontact.getDisplayName());
        metaContactVolatileToRemove_ = metacontact;
    }

    /**
     * Initializes the dialog with the name, the addresses and the image of
     * the given source contact.
     *
     * @param contactDetail the source contact to add
     */
    public void setContactAddress(SourceContact contactDetail)
    {
        // Resets the dialog to a new contact, so doAddContact will add rather than modify.
        contactList.clear();
        storedContactList.clear();
        metaContact = null;
        surnameText.setText("");

        String displayName = JalletecUtils.formatHeaderNumber(contactDetail.getDisplayName());


        String[] names = displayName.split(" ", 2);

        // With order "ns" the first word is the name and the rest the surname. Any other order
        // swaps them, so "A B C" gives surname "A" and name "B C".
        String order = JalletecUtils.getContactListOrder();
        if (order != null && order.equals("ns"))
        {
            nameText.setText(names[0]);
            if (names.length == 2)
            {
                surnameText.setText(names[1]);
            }
        }
        else
        {
            surnameText.setText(names[0]);
            if (names.length == 2)
            {
                nameText.setText(names[1]);
            }
        }

        // A detail with a null category marks the source as a history contact. Its image is then
        // not used as the avatar.
        boolean isNotHistoryContact = true;
        List<ContactDetail> details = contactDetail.getContactDetails();

        for (int i = 0; i < details.size(); i++)
        {

            ContactDetail cd = details.get(i);

            // Only the first detail's raw address is kept as the factory key.
            if (i == 0)
            {
                this.initContactAdd = cd.getContactAddress();
            }

            if (cd.getCategory() == null)
            {
                isNotHistoryContact = false;
            }
            ContactItemUI item;
            String number = JalletecUtils.formatHeaderNumber(tAuth.removeProxy(cd.getContactAddress()));
            // The label is the detail's first label if it has one, and otherwise the default combo
            // item for that kind of entry.
            if (tAuth.isValidEmail(number))
            {
                Collection<String> labels = cd.getLabels();
                String label = (String)phoneTypeCombo.getItemAt(2);
                if (!labels.isEmpty())
                {
                    label = labels.iterator().next();
                }
                item = new ContactItemUI(label, 2, number);
            } else {
                Collection<String> labels = cd.getLabels();
                String label = (String)phoneTypeCombo.getItemAt(1);
                if (!labels.isEmpty())
                {
                    label = labels.iterator().next();
                }
                String[] n = prefixesCombo.cleanNumber(number);
                item = new ContactItemUI(label, 1, n[0], n[1]);
            }

            contactList.add(item);
        }

        // Marks the avatar as chosen so that it counts as a selected avatar when saving.
        if (contactDetail.getImage() != null &&
                                        isNotHistoryContact)
        {
            avatar.setImageIcon(new ImageIcon(contactDetail.getImage()));
            avatar.avatarSelected = true;
        }
    }

    /**
     * Initializes the dialog.
     */
    private void init()
    {
        // The combos are filled before any layout work. createTopComponent must add its Mac
        // toolbar to NORTH before the main container takes CENTER.
        initAccountCombo();

        initGroupCombo();

        this.setMinimumSize(dimensioniMinime);
        this.setLayout(new BorderLayout());
        this.setBackground(Color.white);

        this.setTitle(res_.getI18NString("service.gui.ADD_CONTACT"));

        createTopComponent();

        JPanel northPanel = new TransparentPanel(new BorderLayout(5,5));
        northPanel.setBorder(BorderFactory.createEmptyBorder(0,0,15,0));
        northPanel.setBackground(Color.white);

        TransparentPanel avatarWrap = new TransparentPanel();
        // Fixed 100x100 frame whose popup menu lets the user pick a new avatar.
        avatar = new FramedImageWithMenu(mainFrame, res_.getImage("service.gui.DEFAULT_USER_PHOTO"), AVATAR_ICON_WIDTH, AVATAR_ICON_HEIGHT);
        avatar.setPopupMenu(new JalletecSelectAvatarMenu(avatar));
        avatar.setMaximumSize(new Dimension(AVATAR_ICON_WIDTH,AVATAR_ICON_HEIGHT));
        avatar.setMinimumSize(new Dimension(AVATAR_ICON_WIDTH,AVATAR_ICON_HEIGHT));
        avatar.setSize(new Dimension(AVATAR_ICON_WIDTH,AVATAR_ICON_HEIGHT));
        avatar.setBorder(BorderFactory.createLineBorder(coloreBordo_,1));
        avatarWrap.add(avatar);
        northPanel.add(avatarWrap, BorderLayout.WEST);


        // Grid layout: row 0 holds the name, row 1 the surname, and row 2 the right-aligned spam
        // button under the text fields.
        TransparentPanel nomeCognomePanel = new TransparentPanel(new GridBagLayout());
        WiphoneLabel nameLabel = new WiphoneLabel(res_.getI18NString("jalletec.addAccount.nome"));
        WiphoneLabel surnameLabel = new WiphoneLabel(res_.getI18NString("jalletec.addAccount.cognome"));
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(0,0,10,10);
        c.fill = GridBagConstraints.HORIZONTAL;

        c.gridy = 0;
        c.gridx = 0;
        c.weightx = 0;
        nomeCognomePanel.add(nameLabel, c);

        c.gridy = 0;
        c.gridx = 1;
        c.weightx = 1;
        nomeCognomePanel.add(nameText, c);

        c.gridy = 1;
        c.gridx = 0;
        c.weightx = 0;
        nomeCognomePanel.add(surnameLabel, c);

        c.gridy = 1;
        c.gridx = 1;
        c.weightx = 1;
        nomeCognomePanel.add(surnameText, c);

        c.gridy = 2;
        c.gridx = 1;
        c.weightx = 0;
        TransparentPanel tp = new TransparentPanel(new BorderLayout());
        tp.add(spamButton, BorderLayout.EAST);
        nomeCognomePanel.add(tp, c);
        spamButton.setVisible(false);
        spamButton.addActionListener(this);
        spamButton.setActionCommand("spam_button");

        TransparentPanel p = new TransparentPanel(new BorderLayout(5, 0));
        p.add(nomeCognomePanel, BorderLayout.NORTH);

        northPanel.add(p, BorderLayout.CENTER);

        // The toggle starts in the "add" state. The editing constructor flips it for contacts that
        // are already preferred.
        preferredButton.setToolTipText(res_.getI18NString("jalletec.addcontact.addpreferred"));
        preferredButton.addActionListener(this);
        preferredButton.setActionCommand("preferred_add");

        preferredLabel = new WiphoneLabel(res_.getI18NString("jalletec.addcontact.addpreferred"));
        preferredLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

        preferredPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        preferredPanel.setLayout(new BoxLayout(preferredPanel, BoxLayout.LINE_AXIS));
        preferredPanel.add(preferredButton);
        preferredPanel.add(preferredLabel);
        preferredPanel.add(Box.createHorizontalGlue());

        preferredPanel.setVisible(true);

        preferredPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        northPanel.add(preferredPanel, BorderLayout.SOUTH);


        // The phone and e-mail editors are built once, and only one sits in editPanels at a time.
        // Pressing Enter in either field adds the typed entry.
        panelEditPhone.add(prefixesCombo, BorderLayout.WEST);
        panelEditPhone.add(phoneNumberText, BorderLayout.CENTER);
        phoneNumberText.addActionListener(this);
        phoneNumberText.setActionCommand("enterPhone");

        panelEditEmail.add(emailText, BorderLayout.CENTER);
        emailText.addActionListener(this);
        emailText.setActionCommand("enterMail");

        // The phone editor is shown first because combo index 0 is a phone type.
        editPanels.add(panelEditPhone, BorderLayout.CENTER);
        editPanels.setBorder(BorderFactory.createEmptyBorder(0,10,0,10));
        TransparentPanel southPanel = new TransparentPanel(new BorderLayout());
        southPanel.setBorder(BorderFactory.createEmptyBorder(30,0,0,0));


        // phoneTypeCombo exists only from here on, which is why the setContactAddress overloads
        // can be called only after construction.
        String[] phoneTypes = WiphoneVCard.phoneTypes;

        phoneTypeCombo = new JComboBox(phoneTypes);
        phoneTypeCombo.setActionCommand("phoneTypeChange");
        phoneTypeCombo.addActionListener(this);
        phoneTypeCombo.setFont(Constants.FONT);

        TransparentPanel px = new TransparentPanel(new BorderLayout());
        addPhoneMail.setBorder(BorderFactory.createEmptyBorder(0,0,0,10));
        px.add(addPhoneMail, BorderLayout.WEST);

        px.add(phoneTypeCombo, BorderLayout.EAST);

        southPanel.add(px, BorderLayout.WEST);
        southPanel.add(editPanels, BorderLayout.CENTER);
        southPanel.add(addContactButton, BorderLayout.EAST);
        addContactButton.setActionCommand("addContact");
        addContactButton.addActionListener(this);

        southPanel.add(createButtonsPanel(), BorderLayout.SOUTH);

        // Rows are rebuilt by updateContactItems. Placing dataPanel NORTH keeps the rows packed at
        // the top of the free space.
        dataPanel = new TransparentPanel(new GridBagLayout());
        contactsContainer = new TransparentPanel(new BorderLayout());
        contactsContainer.add(dataPanel, BorderLayout.NORTH);

        JPanel container = new JPanel( new BorderLayout());
        container.setBackground( new Color(res_.getColor("service.gui.MAIN_BACKGROUND")));
        container.setBorder( BorderFactory.createEmptyBorder( 20, 20, 10, 20));
        container.add(northPanel, BorderLayout.NORTH);
        container.add(contactsContainer, BorderLayout.CENTER);
        container.add(southPanel, BorderLayout.SOUTH);

        add(container, BorderLayout.CENTER);
        // On Mac a 16-pixel strip in the status bar colour closes the bottom of the window.
        if (OSUtils.IS_MAC)
        {
            JPanel statusBarPanel = new JPanel();
            statusBarPanel.setPreferredSize(new Dimension(16, 16));
            statusBarPanel.setBackground(new Color( GuiActivator.getResources().getColor("jalletec.statusbar.color")));
            add(statusBarPanel, BorderLayout.SOUTH);
        }
    }

    /**
     * Only on Mac, installs a unified toolbar as a draggable 10-pixel strip at the top. On other
     * systems nothing is added.
     */
    private void createTopComponent()
    {
        JComponent topComponent = null;
        if(OSUtils.IS_MAC)
        {
            UnifiedToolBar macToolbarPanel = new UnifiedToolBar();
            MacUtils.makeWindowLeopardStyle(this.getRootPane());
            macToolbarPanel.disableBackgroundPainter();

            macToolbarPanel.installWindowDraggerOnWindow(this);

            topComponent = macToolbarPanel.getComponent();
            topComponent.setLayout(new BorderLayout(0, 0));
            topComponent.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            topComponent.setPreferredSize(new Dimension(100, 10));

            this.add(topComponent, BorderLayout.NORTH);
        }
    }

    /**
     * Concatenates the trimmed name, '|', the trimmed surname, the avatar hash, the preferred flag
     * and every entry's string form. For example, name "Ann" with no surname gives "Ann|" + avatar
     * hash + "false" + entries. Trimming means a change in whitespace alone never counts as an
     * edit.
     */
    private String calculateHash()
    {
        String ret = nameText.getText().trim() + '|' + surnameText.getText().trim() +
                                avatar.avatarHash() + isPreferred;
        for (ContactItemUI cui : contactList)
        {
            ret += cui;
        }
        return ret;
    }

    /**
     * Builds the right-aligned Cancel and OK row, with a 20-pixel spacer between the two buttons.
     */
    private Container createButtonsPanel()
    {
        TransparentPanel buttonsPanel =
            new TransparentPanel(new FlowLayout(FlowLayout.RIGHT));


        buttonsPanel.setBorder(
                BorderFactory.createEmptyBorder(30, 0, 0, 0));

        this.getRootPane().setDefaultButton(addButton);

        addButton.setMnemonic(res_.getI18nMnemonic("service.gui.ADD"));
        cancelButton.setMnemonic(res_.getI18nMnemonic("service.gui.CANCEL"));

        addButton.addActionListener(this);
        cancelButton.addActionListener(this);

        addButton.setActionCommand("addClick");
        cancelButton.setActionCommand("cancelClick");

        TransparentPanel vuoto = new TransparentPanel();
        vuoto.setPreferredSize(new Dimension(20, 20));

        buttonsPanel.add(cancelButton);
        buttonsPanel.add(vuoto);
        buttonsPanel.add(addButton);
        // Disabled until updateAddButtonState sees at least one entry.
        addButton.setEnabled(false);

        return buttonsPanel;
    }

    /**
     * Initialize the accounts combo box.
     */
    private void initAccountCombo()
    {
        // The first item is a prompt string. Accounts carrying the IS_PROTOCOL_HIDDEN property,
        // and accounts without presence support, are skipped.
        Iterator<ProtocolProviderService> providers =
                                        mainFrame.getProtocolProviders();

        accountCombo.addItem(res_.getI18NString("service.gui.SELECT_ACCOUNT"));
        // The listener re-evaluates the OK button, but that state depends only on contactList, not
        // on the selection.
        accountCombo.addItemListener(new ItemListener(){
                public void itemStateChanged(ItemEvent e) {
                    updateAddButtonState();
                }
            });
        ProtocolProviderService jalletecProvider = null;
        while (providers.hasNext())
        {
            ProtocolProviderService provider = providers.next();

            boolean isHidden =
                provider.getAccountID().getAccountProperty(
                    "IS_PROTOCOL_HIDDEN")
                        != null;

            if(isHidden)
                continue;

            OperationSet opSet =
                provider.getOperationSet(OperationSetPresence.class);

            if (opSet == null)
                continue;

            // An account whose protocol display name is "IMS" becomes the default selection. If
            // there are several, the last one listed wins.
            if (provider.getAccountID().getProtocolDisplayName().equals("IMS"))
            {
                jalletecProvider = provider;
            }
            accountCombo.addItem(provider);
        }

        if (jalletecProvider != null)
        {
            this.setSelectedAccount(jalletecProvider);
        }

    }

    /**
     * The root group is the only choice offered.
     */
    private void initGroupCombo()
    {
        groupCombo.addItem(
            GuiActivator.getContactListService().getRoot());
    }

    /**
     * Handles buttons actions.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Dispatches on the action command strings set on the buttons, text fields and combo in
        // init, createButtonsPanel and updateContactItems.
        String action = e.getActionCommand();

        // The add button is rewritten to the same command that Enter sends from the matching text
        // field, so both paths share one branch.
        if(action.equals("addContact"))
        {
            if (phoneTypeCombo.getSelectedIndex() >= 2)
            {
                action = "enterMail";
            } else
            {
                action = "enterPhone";
            }
        }

        // Swaps the editor to match the new type and clears the editor being hidden. Text left
        // there would otherwise trigger the discard question on OK.
        if(action.equals("phoneTypeChange"))
        {
            editPanels.removeAll();
            if (phoneTypeCombo.getSelectedIndex() >= 2)
            {
                phoneNumberText.setText("");
                editPanels.add(panelEditEmail, BorderLayout.CENTER);
            } else
            {
                emailText.setText("");
                editPanels.add(panelEditPhone, BorderLayout.CENTER);
            }
            validate();
            repaint();
        } else if (action.equals("enterPhone"))
        {

            String str = phoneNumberText.getText();
            if (str != null && str.length() > 0) {
                // The prefix is cut from "(+" onward, so a combo text of "X (+44)" stores "(+44)".
                String prefix = prefixesCombo.getText();
                ContactItemUI item = new ContactItemUI(phoneTypeCombo.getSelectedItem().toString(), 1, prefix.substring(prefix.indexOf("(+")), str);
                contactList.add(item);
                updateContactItems();
                phoneNumberText.setText("");
            }
        } else if (action.equals("enterMail"))
        {
            String str = emailText.getText();
            if (str != null && str.length() > 0)
            {
                ContactItemUI item = new ContactItemUI(phoneTypeCombo.getSelectedItem().toString(), 2, str);
                contactList.add(item);
                updateContactItems();
                emailText.setText("");
            }
        } else if (action.startsWith("removeContact_"))
        {
            // The index follows the last underscore-free prefix: "removeContact_3" removes
            // position 3. updateContactItems renumbers every button, so the indices stay in step
            // with the list.
            int idx = Integer.valueOf(action.substring(action.indexOf('_') + 1));
            contactList.remove(idx);
            updateContactItems();
        } else if (action.equals("cancelClick"))
        {
            dispose();
        } else if (action.equals("addClick"))
        {
            // If either editor still holds text that was never added, the user must confirm before
            // saving. Cancelling stops here.
            boolean ok = false;
            if (emailText.getText().equals("") &&
                    phoneNumberText.getText().equals(""))
            {
                ok = true;
            } else
            {
                SIPCommMsgTextArea msgText = new SIPCommMsgTextArea(
                        GuiActivator.getResources().getI18NString(
                        "service.gui.NON_EMPTY_ADD_NEW_CONTACT"));

                int answer = JOptionPane.showConfirmDialog(null, msgText,
                        GuiActivator.getResources().getI18NString(
                        "service.gui.WARNING"),
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE);

                if (answer == JOptionPane.OK_OPTION)
                {
                    ok = true;
                }
            }

            if (!ok)
            {
                return;
            }

            // Stops at the first invalid entry, shows a warning and focuses that entry.
            // Backgrounds are reset first.
            for (ContactItemUI item : contactList)
            {
                item.number.setBackground(Color.white);
                // Phone entries fail if the number is shorter than 3 characters or the visible
                // text contains any non-digit. When both hold, the non-digit message replaces the
                // length message. For example, "12" is too short and "+44 12" has non-digits.
                if (item.type < 2)
                {
                    Pattern pat = Pattern.compile("\\D");
                    Matcher m = pat.matcher(item.number.getText());
                    String number = item.getNumber();
                    String msg = "";
                    boolean showError = false;
                    if (number.length() < 3)
                    {
                        msg = res_.getI18NString("jalletec.customprotocol.error.invalid", new String[] {item.number.getText()});
                        showError = true;
                    }

                    if(m.find())
                    {
                        msg = res_.getI18NString("jalletec.addcontact.solonumeri", new String[] {item.label.getText()});
                        showError = true;
                    }
                    if (showError)
                    {
                        new ErrorDialog(mainFrame,
                                res_.getI18NString("service.gui.WARNING"),
                                msg).showDialog();
                        item.number.setFocus();
                        return;
                    }
                }
                // E-mail entries must pass the same e-mail check used when loading addresses.
                if (item.type == 2 && !tAuth.isValidEmail(item.number.getText()))
                {
                    new ErrorDialog(mainFrame,
                            res_.getI18NString("service.gui.WARNING"),
                            res_.getI18NString("jalletec.addcontact.mailnonvalida", new String[] {item.label.getText()})).showDialog();
                    item.number.setFocus();
                    return;

                }
            }
            doAddContact();

        } else if (action.equals("preferred_add"))
        {
            // Only flips the flag and the visuals. The value reaches the card only when
            // doAddContact runs.
            if (isPreferred)
            {
                preferredButton.setImage(preferitiOff.getImage());
                preferredButton.setToolTipText(res_.getI18NString("jalletec.addcontact.addpreferred"));
                preferredLabel.setText(res_.getI18NString("jalletec.addcontact.addpreferred"));
            }
            else
            {
                preferredButton.setImage(preferitiOn.getImage());
                preferredButton.setToolTipText(res_.getI18NString("jalletec.addcontact.removepreferred"));
                preferredLabel.setText(res_.getI18NString("jalletec.addcontact.removepreferred"));
            }
            isPreferred = !isPreferred;
            preferredPanel.validate();
        } else if (action.equals("spam_button"))
        {
            // Picks the last entry that is a valid e-mail. The invite dialog is created on the
            // first click and reused, so later clicks keep the first e-mail.
            String email = "";
            if (!contactList.isEmpty())
            {
                for(ContactItemUI c : contactList)
                {
                    if (c.type == 2 && tAuth.isValidEmail(c.getNumber()))
                    {
                        email = c.getNumber();
                    }
                }
            }
            if (consigliaDialog == null)
            {
                consigliaDialog = new ConsigliaWiphoneDialog(mainFrame.getMyDisplayName(), email);
            }
            consigliaDialog.setVisible(true);
        }
    }

    /**
     * Do Add contact.
     *
     */
    public boolean doAddContact()
    {
        // Returns false and leaves the dialog open when there are no entries, or when no account
        // is registered. An unchanged contact is simply closed.
        if (contactList.size() < 1)
        {
            return false;
        }

        if (hash.equals(calculateHash()))
        {
            // nessuna modifica
            dispose();
            return false;
        }

        if (JalletecUtils.showErrorIfNoRegistered() == false)
        {
            return false;
        }

        String name = nameText.getText();
        String surname = surnameText.getText();
        // With both name fields empty, the first entry's number becomes the name. It is first
        // cleaned by cleanDisplayNamePlus when it could be a valid number.
        if (name.length() == 0 && surname.length() == 0)
        {
            String str = contactList.get(0).getNumber();
            if (tAuth.canBeAValidNumber(str))
            {
                str = JalletecUtils.cleanDisplayNamePlus(str);
            }
            name = str;
        }
        // Used only as the contact name inside error messages.
        String displayName = (name + " " + surname).trim();

        try
        {
            WiphoneVCard card = new WiphoneVCard();

            card.setName(name);
            card.setSurname(surname);
            // A newly selected avatar is used first, otherwise the stored URL. If there is no URL
            // and the shown image is not the default, the displayed image is re-encoded and
            // overwrites card.avatar.
            card.avatar = avatar.getSelectedAvatar();
            if (card.avatar == null)
            {
                card.setAvatarURL(avatarURL);
            }

            if (avatarURL == null && !avatar.isDefaultImage())
            {
                card.avatar = ImageUtils.toByteArray(ImageUtils.getBufferedImage(avatar.getAvatar()));
            }
            // Entry types are collapsed onto the card's two kinds: 1 for phone and 2 for anything
            // above 1.
            for(int i = 0; i < contactList.size(); i++)
            {
                ContactItemUI item = contactList.get(i);
                int type = 1;
                if (item.type > 1)
                    type = 2;

                card.addContact(item.getNumber(), item.label.getText(), type);
            }

            card.setPreferred(isPreferred);

            // The preferred blink runs only on an off-to-on change, not for contacts that were
            // already preferred.
            if (!initialIsPreferred && isPreferred)
            {
                GuiActivator.getUIService().getMainFrame().preferredBlinks();
            }

            // A null metaContact means a new card for CABS. Otherwise the existing meta UID makes
            // the call a modification.
            if (metaContact == null)    // nuovo
            {
                CABS.getInstance().add(card);
            } else
            {
                card.setUID(metaContact.getMetaUID());
                CABS.getInstance().modify(card);

            }

            // Drops the temporary meta contact passed to setContactAddress(MetaContact) once its
            // replacement is saved.
            if (metaContactVolatileToRemove_ != null)
            {
                GuiActivator.getContactListService().removeMetaContact(metaContactVolatileToRemove_);
            }
        }
        catch (MetaContactListException ex)
        {
            // After an error the dialog is still disposed, and the method still returns true.
            showError(ex, displayName);
        }

        dispose();

        return true;
    }

    /**
     * Logs the exception and shows an error dialog. Code 3 uses the "already exists" message, code
     * 2 the network message, and any other code the generic one, each with the contact's name
     * filled in.
     */
    public static void showError(MetaContactListException ex, String contactName)
    {
        logger.error(ex);
        ex.printStackTrace();

        int errorCode = ex.getErrorCode();

        String title = "";
        String message = "";

        if (errorCode == 3)
        {
            title = res_.getI18NString("service.gui.ADD_CONTACT_ERROR_TITLE");
            message = res_.getI18NString(
                    "service.gui.ADD_CONTACT_EXIST_ERROR",
                    new String[]{contactName});
        }
        else if (errorCode == 2)
        {
            title = res_.getI18NString("service.gui.ADD_CONTACT_ERROR_TITLE");
            message = res_.getI18NString(
                    "service.gui.ADD_CONTACT_NETWORK_ERROR",
                    new String[]{contactName});
        }
        else
        {
            title = res_.getI18NString("service.gui.ADD_CONTACT_ERROR_TITLE");
            message = res_.getI18NString("service.gui.ADD_CONTACT_ERROR",
                    new String[]{contactName});
        }

        // Every branch sets a title, so the dialog appears whenever the resource lookup returns
        // non-empty text.
        if(title.length() > 0)
            new ErrorDialog(GuiActivator.getUIService().getMainFrame(),
                        title, message, ex).showDialog();
    }

    /**
     * When the dialog gets closed.
     */
    @Override
    protected void close(boolean isEscaped)
    {
        // Escape and the window close button both act like Cancel, so every close ends in dispose.
        cancelButton.doClick();
    }


    /**
     * Currently not used.
     */
    public void windowGainedFocus(WindowEvent e) {}

    /**
     * Currently not used.
     */
    public void windowLostFocus(WindowEvent e) {}

    /**
     * Builds a temporary entry from the changed SIP contact and finds the first equal entry in
     * contactList. That entry's status icon is updated and the rows are redrawn. Non-SIP contacts
     * are ignored.
     */
    public void contactPresenceStatusChanged(ContactPresenceStatusChangeEvent evt)
    {
        Contact c = evt.getSourceContact();
        if (!(c instanceof ContactSipImpl))
        {
            return;
        }
        ContactSipImpl csip = (ContactSipImpl)c;
        ContactItemUI cui = new ContactItemUI(csip);

        for (ContactItemUI item : contactList)
        {
            if (item.equals(cui))
            {
                item.changeIconStatus(csip.getPresenceStatus().getStatus());
                updateContactItems();
                break;
            }
        }
    }

    /**
     * Renders an account with its protocol icon and display name.
     */
    private static class AccountComboRenderer
        extends DefaultListCellRenderer
    {
        /**
         * A String value, such as the prompt, is drawn as plain text with no icon. A provider is
         * drawn with its 16x16 protocol icon, when one exists, and its account display name.
         * Selection colours come from the list.
         */
        @Override
		public Component getListCellRendererComponent(
            JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus)
        {
            if (value instanceof String)
            {
                setIcon(null);
                setText((String) value);
            }
            else if (value instanceof ProtocolProviderService)
            {
                ProtocolProviderService provider =
                    (ProtocolProviderService) value;

                if (provider != null)
                {
                    Image protocolImg = ImageUtils.getBytesInImage(
                        provider.getProtocolIcon()
                            .getIcon("IconSize16x16"));

                    if(protocolImg != null)
                        setIcon(new ImageIcon(protocolImg));

                    setText(provider.getAccountID().getDisplayName());
                }
            }

            if (isSelected)
            {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            else
            {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            return this;
        }
    }

    public void bringToFront()
    {
        toFront();
    }

    public WindowID getIdentifier()
    {
        // Identifies this dialog as the add-contact window for the exported window service.
        return ExportedWindow.ADD_CONTACT_WINDOW;
    }

    public Object getSource()
    {
        return this;
    }

    public void maximize()
    {
        // A dialog can be neither maximized nor minimized, so this does nothing.
    }

    public void minimize()
    {
        // A dialog can be neither maximized nor minimized, so this does nothing.
    }

    /**
     * Window parameters are ignored.
     */
    public void setParams(Object[] windowParams)
    {
    }

    /**
     * Updates enable/disable state of add button.
     */
    private void updateAddButtonState()
    {
        // OK is enabled exactly when at least one entry exists.
        if(contactList.size() > 0)
            addButton.setEnabled(true);
        else
            addButton.setEnabled(false);
    }

    /**
     * Loads skin.
     */
    public void loadSkin()
    {
        // Sets the dialog icon image, aligned to the top.
        imageLabel.setIcon(
                res_.getImage("service.gui.icons.ADD_CONTACT_DIALOG_ICON"));
        imageLabel.setVerticalAlignment(SwingConstants.TOP);
    }

    private void updateContactItems()
    {
        dataPanel.removeAll();

        for (int i = 0; i < contactList.size(); i++)
        {
            ContactItemUI item = contactList.get(i);
            // A fresh remove button is made on every rebuild so that its command carries the
            // entry's current index.
            JalletecButton b = new JalletecButton(res_.getImage("jalletec.addcontact.TRASPARENTE"),
                                                res_.getImage("jalletec.addcontact.ELIMINA"));
            b.setActionCommand("removeContact_" + i);
            b.addActionListener(this);
            item.number.setRemoveButton(b);

            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.LINE_START;
            c.insets = new Insets(8, 0, 3, 10);

            c.gridy = i * 2;
            c.gridx = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 0;
            c.gridwidth = 1;
            dataPanel.add(item.label, c);

            c.gridx++;
            c.insets = new Insets(8, 0, 3, 10);
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            dataPanel.add(item.getComponent(), c);

            c.weightx = 0;

            if (item.screenName != null)
            {
                c.gridx++;
                dataPanel.add(new JLabel("@"+item.screenName), c);
            }

            c.gridx = 3;
            if (item.icon != null)
            {
                c.insets = new Insets(5, 0, 3, 10);
                c.gridwidth = 1;
                dataPanel.add(item.icon, c);
            }

            JLabel line = new JLabel("");
            line.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.gray));
            c.insets = new Insets(0, 0, 0, 0);
            c.gridy = i * 2 + 1;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.gridx = 0;
            c.weightx = 1;
            dataPanel.add(line, c);
        }

        // The old minimum size is copied before pack. After packing, only the height is raised to
        // the packed height, so the dialog cannot shrink over its rows while keeping its earlier
        // minimum width.
        Dimension minsize = new Dimension(this.getMinimumSize());
        pack();

        minsize.height = this.getHeight();
        setMinimumSize(minsize);

        repaint();
        validate();
        // Runs last so the OK button reflects the list that was just drawn.
        updateAddButtonState();
    }

    @Override
    public void setVisible(boolean b)
    {
        super.setVisible(b);

        // Draws the entries that were loaded before the dialog became visible.
        if (b)
            updateContactItems();
    }

    /**
     * Created on the first invite click and reused after that.
     */
    ConsigliaWiphoneDialog consigliaDialog = null;


    @Override
    public void dispose()
    {
        // Unregisters from the factory under the same metaContact and initContactAdd values,
        // either of which may be null.
        JalletecAddContactDialogFactory.removeAddContactDialog(metaContact, initContactAdd);
        super.dispose();
    }

}
