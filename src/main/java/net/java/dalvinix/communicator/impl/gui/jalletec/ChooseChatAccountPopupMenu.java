/*
 * Builds a pop-up chooser, based on ChooseDialog, that shows a bold title, a separator and then
 * one menu item for each Contact in the given list. Choosing a contact item opens a chat with that
 * exact contact through the UI service's chat window manager and then hides the pop-up.
 * Chat-transport items instead start an audio call, a video call or desktop sharing, chosen by the
 * operation-set class they were given. loadSkin walks the direct children and asks each Skinnable
 * one to reload its icon.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicMenuItemUI;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.call.CallManager;
import net.java.dalvinix.communicator.impl.gui.main.call.ChooseDialog;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatTransport;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.impl.protocol.sip.ContactSipImpl;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSet;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.OperationSetDesktopSharingServer;
import net.java.dalvinix.communicator.service.protocol.OperationSetVideoTelephony;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolIcon;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.ImageUtils;
import net.java.dalvinix.communicator.util.skin.Skinnable;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import jalletec.JalletecAuthenticationClient;
import jalletec.JalletecConstants;

/**
 * The <tt>ChooseChatAccountPopupMenu</tt> is a pop up menu listing the
 * contacts of a meta contact. Selecting one of them starts a chat with
 * that contact.
 *
 */
public class ChooseChatAccountPopupMenu extends ChooseDialog implements Skinnable {

    private static final long serialVersionUID = 0L;

    /**
     * Set by the constructor and then handed to setInvoker in init, so it must be assigned before
     * init runs.
     */
    private final JComponent invoker;

    public ChooseChatAccountPopupMenu( JComponent invoker,
                                       MetaContact metacontact,
                                       List<?> messagingObjects)
    {
        // Defaults the operation-set class to basic instant messaging.
        this(invoker, metacontact, messagingObjects, OperationSetBasicInstantMessaging.class);
    }

    public ChooseChatAccountPopupMenu( JComponent invoker,
                                       MetaContact metacontact,
                                       List<?> messagingObjects,
                                       Class<? extends OperationSet> opSetClass)
    {
        // This assignment must come before init, because init reads the field; if the order were
        // swapped, setInvoker would receive null.
        this.invoker = invoker;
        // The title and separator are added first, so every contact item appears below them in the
        // order of the list.
        init(GuiActivator.getResources().getI18NString("service.gui.CHOOSE_CONTACT"));
        // Entries that are not Contact instances are skipped without notice, so an empty or
        // all-foreign list leaves only the title and the separator.
        for (Object o : messagingObjects) {
            if (o instanceof Contact)
                addMessagingContactItem(metacontact, (Contact) o, opSetClass);
        }
    }

    private void init(String infoString)
    {
        setInvoker(invoker);

        setFocusable(true);
        setBorderPainted(true);

        add(createInfoLabel(infoString));
        addSeparator();
    }

    private void addMessagingContactItem(
        final MetaContact metacontact,
        final Contact contact,
        final Class<? extends OperationSet> opSetClass)
    {
        ContactMenuItem contactItem = new ContactMenuItem(metacontact, contact);

        contactItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Passes both the meta contact and the chosen contact, so the chat opens with that
                // specific protocol contact.
                GuiActivator.getUIService().getChatWindowManager()
                               .startChat(metacontact, contact);

                // Hides the pop-up once the chat has been started.
                ChooseChatAccountPopupMenu.this.setVisible(false);
             }
        });

        add(contactItem);
    }

    private void addTelephonyChatTransportItem(
    		final ChatTransport telTransport,
    		final Class<? extends OperationSet> opSetClass)
    {
        ChatTransportMenuItem transportItem =
        		new ChatTransportMenuItem(telTransport);

        transportItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The class is matched with equals, so at most one branch runs; an unmatched class
                // creates nothing, but the pop-up is still hidden below.
                if (opSetClass.equals(OperationSetBasicTelephony.class)) {
                    CallManager.createCall(
                        telTransport.getProtocolProvider(),
                        telTransport.getName());
                }
                else if (opSetClass.equals(OperationSetVideoTelephony.class)) {
                    CallManager.createVideoCall(
                        telTransport.getProtocolProvider(),
                        telTransport.getName());
                }
                else if (opSetClass.equals(OperationSetDesktopSharingServer.class)) {
                    CallManager.createDesktopSharing(
                        telTransport.getProtocolProvider(),
                        telTransport.getName());
                }
                ChooseChatAccountPopupMenu.this.setVisible(false);
            }
        });

        add(transportItem);
    }

    private Component createInfoLabel(String infoString)
    {
        TransparentPanel p = new TransparentPanel(new BorderLayout());
        // Adds 5 pixels of padding on the left and 20 on the right around the title.
        p.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 20));

        // The title is wrapped in HTML bold tags, and the font is also derived as bold.
        JLabel titleLabel
            = new JLabel("<html><b>" + infoString + "</b></html>");

        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        // A preferred size of 90 by 20 fixes the label's height at 20 pixels.
        titleLabel.setPreferredSize(new Dimension(90, 20));
        // Because the label is not opaque, the red background set next is not painted.
        titleLabel.setOpaque(false);
        titleLabel.setBackground(Color.red);

        titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        titleLabel.setAlignmentX(0);

        p.add(titleLabel, BorderLayout.CENTER);

        return p;
    }

    private class ProviderMenuItem
        extends JMenuItem
        implements Skinnable
    {
        private static final long serialVersionUID = 0L;

        private final ProtocolProviderService protocolProvider;

        public ProviderMenuItem(ProtocolProviderService protocolProvider)
        {
            this.protocolProvider = protocolProvider;

            // The item text is the account address of the provider's account ID.
            setText(protocolProvider.getAccountID().getAccountAddress());

            loadSkin();
        }

        public ProtocolProviderService getProtocolProvider()
        {
            return protocolProvider;
        }

        public void loadSkin()
        {
            // Requests the 16x16 protocol icon bytes; when they are null, the item keeps whatever
            // icon it already has.
            byte[] protocolIcon = protocolProvider
                .getProtocolIcon().getIcon(ProtocolIcon.ICON_SIZE_16x16);

            if (protocolIcon != null)
                setIcon(new ImageIcon(protocolIcon));
        }
    }

    private class ContactMenuItem
        extends JMenuItem
        implements Skinnable
    {
        private static final long serialVersionUID = 0L;

        private final Contact contact;
        private final MetaContact metacontact;

        public ContactMenuItem(MetaContact metacontact, Contact contact)
        {
            this.contact = contact;
            this.metacontact = metacontact;
            
            // The display name comes from the authentication client's cleanup of the contact
            // address, and the surrounding html tags make the item render it as HTML.
            String itemName = "<html>";
            itemName += JalletecAuthenticationClient.getInstance().cleanDisplayNamePlus(contact.getAddress());
            itemName += "</html>";

            setText(itemName);
            loadSkin();
        }

        public void loadSkin()
        {
            // For a ContactSipImpl, the mini type icon is tried first; if that gives null, or the
            // contact is not SIP, the presence-status icon is used instead.
            ImageIcon ico = null;
            if (contact instanceof ContactSipImpl)
            	ico = JalletecConstants.getMiniTypeIcon((ContactSipImpl)contact);
            if (ico == null) {
            	PresenceStatus status = contact.getPresenceStatus();
            	BufferedImage statusIcon = null;
            	// A null status or a null status image leaves ico null, so setIcon is skipped and
            	// any earlier icon stays.
            	if (status != null) {
            		statusIcon = Constants.getStatusIcon(status);
            	}
            	if (statusIcon != null) {
            		ico = new ImageIcon(statusIcon);
            	}
            }

            if (ico != null)
                setIcon(ico);
        }
    }

    private class ChatTransportMenuItem
    	extends JMenuItem
        implements Skinnable
    {
		private static final long serialVersionUID = 0L;
		private final ChatTransport chatTransport;

		public ChatTransportMenuItem(ChatTransport chatTransport)
        {
            this.chatTransport = chatTransport;

            // The item text is the transport's display name.
            setText(chatTransport.getDisplayName());

            loadSkin();
        }

        public void loadSkin()
        {
        	PresenceStatus status = chatTransport.getStatus();

            ImageIcon statusIcon = null;

			// The status image is turned into bytes and passed with the transport's provider to
			// ImageLoader, which returns an indexed protocol icon; a null result leaves the icon
			// unchanged.
			statusIcon = ImageLoader.getIndexedProtocolIcon(
					ImageUtils.getBytesInImage(status.getStatusIcon()),
					chatTransport.getProtocolProvider());

            if (statusIcon != null)
                setIcon(statusIcon);
        }
    }

    public void loadSkin()
    {
        // Only direct children are visited; the title panel and the separator are skipped unless
        // they are Skinnable, while contact and transport items reload their icons.
        Component[] components = getComponents();

        for (Component component : components) {
            if (component instanceof Skinnable) {
                Skinnable skinnableComponent = (Skinnable) component;
                skinnableComponent.loadSkin();
            }
        }
    }
    
    private class NoHoverMenuItemUI extends BasicMenuItemUI {
    	public NoHoverMenuItemUI(Color c) {
    		// selectionBackground is the color BasicMenuItemUI uses to paint an armed or selected
    		// item, so here it takes the given color.
    		this.selectionBackground = c;
    	}
    }
}
