/*
 * Menu item with a localized label and icon that, when chosen, calls showConsigliaTutti on the
 * MainFrame it was given at construction.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;

public class InvitaTuttiMenu extends JMenuItem implements ActionListener
{
    /**
     * Kept from the constructor; its showConsigliaTutti is called on every activation of the item.
     */
    private MainFrame main;
    private static ResourceManagementService res_ = GuiActivator.getResources();

    public InvitaTuttiMenu(MainFrame m)
    {
        this.main = m;
        setText(res_.getI18NString("jalletec.consiglia.invita_tutti_menu"));
        setIcon(res_.getImage("jalletec.invitatutti.icon_menu"));
        addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Mostra il dialog per invitare tutti i contatti
        main.showConsigliaTutti();
    }

}
