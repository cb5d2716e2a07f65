/*
 * Switches the contact list to the favourites filter when clicked, and can flash its own icon on
 * request. blink() starts a lazily created 150 ms Swing timer whose listener swaps the icon
 * between the normal imageIcon and the shared blinkIcon, then stops the timer and restores the
 * normal icon.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.filtertabs;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.Timer;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.TreeContactList;
import net.java.dalvinix.communicator.impl.gui.jalletec.ContactListTab;
import net.java.dalvinix.communicator.impl.gui.jalletec.ContactListTabButton;

/**
 * Bottone tab preferiti
 */
public class TabButtonPreferiti extends ContactListTabButton {

    Timer timer;

    private boolean blinkingOn = true;

    private static ImageIcon blinkIcon = GuiActivator.getResources().getImage(
            "jalletec.tab.PREFERITI_BLINK");

    public TabButtonPreferiti(ContactListTab t) {
        super(GuiActivator.getResources().getI18NString("jalletec.tab.preferiti"),
                GuiActivator.getResources().getImage("jalletec.tab.PREFERITI"),
                GuiActivator.getResources().getI18NString("jalletec.tab.preferiti_TIP"));
        this.tab = t;
        this.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
				GuiActivator.getContactList().applyFilter(TreeContactList.preferitiFilter);
				GuiActivator.getContactList().requestFocusInWindow();
                GuiActivator.getContactList().setDragEnabled(true);
				tab.addSouthPanel(null);
            }
        });

    }

    public void blink() {
        if (timer == null) {
            timer = new Timer(150, new TimerListener(this));
        }
        // A zero initial delay makes the first icon swap happen immediately instead of after 150
        // ms.
        timer.setInitialDelay(0);
        timer.start();
    }

    private class TimerListener implements ActionListener {

        private TabButtonPreferiti bl;

        private Color bg;

        private Color fg;

        private boolean isForeground = true;

        private int counter = 0;

        public TimerListener(TabButtonPreferiti bl) {
            this.bl = bl;
            fg = bl.getForeground();
            bg = bl.getBackground();
        }

        /**
         * Trace of one run: tick 1 shows imageIcon, tick 2 blinkIcon, and so on; tick 11 pushes
         * counter past 10, so a run lasts about 1.5 s.
         */
        public void actionPerformed(ActionEvent e) {
            if (isForeground) {
                
                bl.setIcon(imageIcon);
            }
            else {
                
                bl.setIcon(blinkIcon);
            }

            // isForeground is not reset when a run ends; after 11 toggles it is false, so the next
            // run starts with blinkIcon, while the restore below still ends every run on
            // imageIcon.
            isForeground = !isForeground;
            counter++;
            if (counter > 10) {
                timer.stop();
                bl.setIcon(imageIcon);
                counter = 0;
            }
        }

    }

}
