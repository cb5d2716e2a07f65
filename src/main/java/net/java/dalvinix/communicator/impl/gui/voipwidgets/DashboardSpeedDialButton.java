/*
 * Builds a fixed-size speed-dial button for one meta contact, showing its display name above the
 * number it will dial, both stacked vertically in the foreground colour. The constructor works out
 * the number and name once, stores them in the public fields, and captures the number in the click
 * listener. Each click wraps the meta contact as a UI contact and places the call through
 * CallManager.
 */
package net.java.dalvinix.communicator.impl.gui.voipwidgets;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;

import net.java.dalvinix.communicator.impl.gui.main.call.CallManager;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.UIContactImpl;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.contactsource.MetaContactListSource;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.Contact;

public class DashboardSpeedDialButton extends JButton {

    public static final int HEIGHT = 75;
    public static final int WIDTH = 200;
    
    public String numberToDial = "";
    public String name = "";
    public MetaContact contact;
    
    public DashboardSpeedDialButton(final MetaContact metaContact) {

        contact = metaContact;
        Iterator< Contact > contactIterator = metaContact.getContacts();

        String numbert = "";
        
        // Each contact overwrites numbert, so the last contact's address wins; only the text
        // before the first "@" is kept, e.g. "1234@host" gives "1234", and an address without "@"
        // is kept whole. With no contacts the number stays "".
        while( contactIterator.hasNext() ) {
                Contact c = contactIterator.next();
                String address = c.getAddress();

                String[] parts = address.split("@");
                numbert = parts[0];  
                
        }
        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        
        // Exactly one "number1" detail overrides the address-derived number; zero or several such
        // details leave it unchanged.
        List<String> list = metaContact.getDetails("number1");
        if(list.size() == 1) {
            numbert = list.get(0);
        }
        
        // A final copy is needed so the anonymous listener below can capture the number.
        final String number = numbert;
        
        String displayName = metaContact.getDisplayName();
        // Likewise, exactly one "vip.voip.contact.name" detail replaces the meta contact's display
        // name.
        list = metaContact.getDetails("vip.voip.contact.name");
        if(list.size() == 1) {
            displayName = list.get(0);
        }
        this.name = displayName;
        
        JLabel label = new JLabel( displayName );
        label.setForeground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
        label.setFont(new Font("Segoe UI Semibold", Font.PLAIN, 18));
        add(label);
        this.numberToDial = number;
        JLabel numberLabel = new JLabel( number );
        numberLabel.setForeground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
        numberLabel.setFont(new Font("Segoe UI Semibold", Font.PLAIN, 16));
        add(numberLabel);
        
        // Preferred, minimum and maximum are all 200x75, so BoxLayout containers cannot stretch or
        // shrink the button.
        Dimension size = new Dimension(WIDTH, HEIGHT);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        
        final DashboardSpeedDialButton self = this;
        addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                UIContactImpl contact = MetaContactListSource.getUIContact(metaContact);
                // The stored number is trimmed of surrounding whitespace only at dial time; the
                // label still shows it untrimmed.
                CallManager.call(number.trim(), contact, false, false, false);
            }

        });
        
        setBackground(UIUtils.VIP_VOIP_BACKGROUND_COLOR);
        setContentAreaFilled(false);
        setOpaque(true);
        setBorderPainted(false);
    }

}
