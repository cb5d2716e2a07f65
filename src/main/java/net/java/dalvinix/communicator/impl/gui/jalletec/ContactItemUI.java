/*
 * Represents one contact row: editable label and number fields, a prefix combo box, a type code,
 * an avatar and a status icon, from which getComponent builds a panel. An item comes either from
 * plain values or from a SIP contact whose label packs all four values. toString writes them back
 * in the same "label_|_type_|_prefix_|_number" form.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.impl.protocol.sip.ContactSipImpl;
import net.java.dalvinix.communicator.util.ImageUtils;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import jalletec.JalletecConstants;
import jalletec.JalletecType;

/**
 * class to represent an entry of the contacts list
 * @param label label to represent the contact (can be a name or a nickname..)
 * @param type type of the contact (Wiphone, cell, landline, etc..)
 * @param prefix
 * @param number number you want to call (without the prefix)
 */
@SuppressWarnings("hiding")
public class ContactItemUI
{
	public EditInPlaceRemove label;
	public int type; // (Wiphone, cell, landline, etc..)
	public PrefixesComboBox prefix;
	public EditInPlaceRemove number;	
	public String screenName=null;
	
	public JLabel avatar = new JLabel(new ImageIcon(ImageLoader.getImage(
            ImageLoader.DEFAULT_USER_PHOTO_30x30)));
	
	public JLabel icon= new JLabel(GuiActivator.getResources().getImage("service.gui.statusicons.USER_UNKNOWN"));

	public ContactItemUI(String label, Integer type,String prefix, String number)
	{
		init(label,type,prefix,number,null);
	}
	
	public ContactItemUI(String label, Integer type, String number)
	{
		init(label,type,"",number,null);
	}
	
	/**
	 * Only a contact with a screen name gets the bordered avatar, with its picture scaled to fit
	 * 30 by 30 when one exists.
	 */
	public ContactItemUI(ContactSipImpl contact)
	{
		screenName=contact.getScreenName();
	
		if (screenName!=null){
			avatar.setBorder(BorderFactory.createLineBorder(new Color(0xCCCCCC)));
		
			byte[] img = contact.getImage();
	        if (img != null) 
	        {
	            avatar.setIcon(ImageUtils.scaleImageWithinBounds(img,30,30));
	        }        
		}
		
		// label format: label_|_type_|_prefix_|_number
		String[] slices = contact.getLabel().split("_\\|_",4);
		
		// A label that splits into fewer than four slices keeps type 2, an empty prefix and the
		// display name as the number, so "Anna" alone gives the label "Anna" and type 2. With four
		// slices, a non-numeric type makes parseInt throw.
		String l= slices[0];
		int t=2;
		String p="";
		String n=contact.getDisplayName();
		if (slices.length==4)
		{
			t=Integer.parseInt(slices[1]);
			p=slices[2];
			n=PrefixesComboBox.removePrefix(slices[3]);
		}
		ImageIcon ico;
		// Wiphone contacts show their presence status; other types show the icon for their type.
		if(contact.getJalletecType() == JalletecType.JALLETEC_WIPHONE_TYPE)
	        ico = JalletecConstants.getSipPresenceIcon(contact.getPresenceStatus().getStatus());
		else
			ico = JalletecConstants.getTypeIcon(contact.getJalletecType());
		init(l,t,p,n,ico);
		
	}
	
	private void init(String label, Integer type,String prefix, String number,ImageIcon icon)
	{
		this.label = new EditInPlaceRemove(label,new Color(0x999999));		
		this.type=type;
		this.prefix=new PrefixesComboBox(prefix);
		this.number = new EditInPlaceRemove(number);
		
		if (icon!=null)
			this.icon.setIcon(icon);
	}
	
	/**
	 * When no icon matches the status, the current icon is kept.
	 */
	public void changeIconStatus(int status)
	{
		ImageIcon ico=JalletecConstants.getSipPresenceIcon(status);
		if (ico!=null)
		icon.setIcon(ico);
	}
	
	@Override
	public String toString()
	{
		return label.getText()+"_|_"+type+"_|_"+prefix.getText()+"_|_"+number.getText();
	}
	
	/**
	 * get the number to call (with the prefix for type 1)
	 */
	public String getNumber()
	{
		String str=number.getText();
		// Only type 1 prepends the prefix, with its parentheses removed: prefix "(+39)" and number
		// "3331234567" give "+393331234567" before normalizing.
		if (type==1)
		{
			str=prefix.getText().replace("(", "").replace(")", "")+str;
			str=JalletecUtils.normalizeNumber(str);
		}
		return str;
	}
	
	public String getPrefix()
	{
		return prefix.getText();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Equal only when the prefix, number, type and label texts all match.
		if (!(obj instanceof ContactItemUI))
		{
			return false;
		}
		
		ContactItemUI c = (ContactItemUI) obj;
		if (prefix.getText().equals(c.prefix.getText()))
		{
			if (number.getText().equals(c.number.getText()))
			{
				if (type==c.type)
				{
					if (label.getText().equals(c.label.getText()))
						return true;
				}
			}
		}
		return false;
	}
	
	public Component getComponent()
	{
		TransparentPanel edit =new TransparentPanel(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
        c.anchor=GridBagConstraints.LINE_START;
        c.gridy=0; 
        c.gridx=0; 
        c.fill=GridBagConstraints.HORIZONTAL;
        c.weightx=0;
        c.gridwidth=1;
       
		// The avatar takes column 0 only when there is a screen name, and the prefix is added only
		// for type 1. gridx still advances without a prefix, so the number always lands last and
		// takes all spare width.
		if (screenName!=null)
		{
			c.insets = new Insets(0,0,0,3);
			edit.add(avatar,c); 
			c.gridx++; 
			c.insets = new Insets(0,0,0,0);
		}
		 if (type==1)
		{
			 edit.add(prefix,c);
		}
         	 
         c.gridx++; 
         c.weightx=1;
         edit.add(number,c);

         return edit;
	}
}
