/*
 * Button showing a publish icon in two states. When clicked, and only if the user is registered,
 * it opens PublishDialog for the given message ID and contact. After a successful publish the
 * button hides itself and the message is marked as published in the meta history service. The
 * string constructor resolves the contact by name first.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.chat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.jalletec.PublishDialog;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecButton;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.impl.protocol.sip.ContactSipImpl;
import net.java.dalvinix.communicator.service.protocol.Contact;

public class PublishButton extends JalletecButton {
	String id;

	public PublishButton(final String uid, final Contact c) {
		super(new ImageIcon(ImageLoader.getImage(ImageLoader.SOCIAL_PUBLISH_OFF)),
				new ImageIcon(ImageLoader.getImage(ImageLoader.SOCIAL_PUBLISH_ON)));
		id = uid;
		setToolTipText(GuiActivator.getResources().getI18NString("jalletec.social.publish.tooltip"));
		
		addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Aborts when the registration check returns false.
				if(!JalletecUtils.showErrorIfNotRegisteredForSendMessage(null)) return;
				PublishDialog pd = new PublishDialog(c, id);
				pd.setVisible(true);
				// The result is read as soon as setVisible returns.
				if (pd.isPublished()) {
					setVisible(false);
					// The contact must be a ContactSipImpl, or this cast throws
					// ClassCastException.
					GuiActivator.getMetaHistoryService().setPublishedMessage((ContactSipImpl) c, id,
							true);
				}
			}			
		});
	}
	
	public PublishButton(final String uid, final String c){
		this(uid, GuiActivator.getContactListService().findContactByString(c));
	}
}
