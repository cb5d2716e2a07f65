package net.java.dalvinix.communicator.plugin.callhistoryform;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.util.swing.SIPCommMenu;

/**
 * Menu bar of the call history frame. It holds only the Edit menu, which offers export.
 */
public class CallHistoryFrameMenuBar
    extends JMenuBar
{
    /**
     * Creates an instance of <tt>CallHistoryFrameMenuBar</tt>.
     */
    public CallHistoryFrameMenuBar()
    {
        // initialization of the menu colour
        this.setForeground(new Color(ExtendedCallHistorySearchActivator.getResources().getColor("service.gui.MAIN_MENU_FOREGROUND")));
        this.add(new EditMenu());
    }

    private class EditMenu
        extends CallHistoryFrameMenu
    {
        private JMenuItem exportFile;

        /**
         * Creates an instance of <tt>EditMenu</tt>.
         */
        public EditMenu()
        {
            super("service.gui.EDIT");
        }

        /**
         * Creates the menu items.
         */
        void registerMenuItems()
        {
            this.exportFile
                = createMenuItem("export", "gui.style.HISTORY_MENU_EXPORT",
                "plugin.callhistoryform.EXPORT_FILE");
            this.add(this.exportFile);
        }

        /**
         * Handles <tt>ActionEvent</tt>s occurring when user selects an item of
         * this menu.
         *
         * @param e The event to handle.
         */
        public void actionPerformed(ActionEvent e)
        {
            // Only items built by createMenuItem have this menu registered as their listener, so
            // the source is always one of this menu's own items.
            if (e.getSource().equals(this.exportFile))
            {
                ExportCallHistoryDialog.openDialog();
            }
        }
    }

    /**
     * Base for the frame's menus. Each menu listens to its own items, and subclasses add those
     * items in registerMenuItems during construction.
     */
    private abstract class CallHistoryFrameMenu
        extends SIPCommMenu
        implements ActionListener
    {
        /**
         * Creates an instance of <tt>CallHistoryFrameMenu</tt> by specifying
         * the menu string key.
         *
         * @param key String key.
         */
        public CallHistoryFrameMenu(String key)
        {
            super(ExtendedCallHistorySearchActivator.getString(key));
            this.setOpaque(false);

            this.setText(ExtendedCallHistorySearchActivator.getString(key));
            this.setMnemonic(ExtendedCallHistorySearchActivator.getResources()
                .getI18nMnemonic(key));
            this.setForeground
                (new Color(ExtendedCallHistorySearchActivator.getResources().
                    getColor("service.gui.MAIN_MENU_FOREGROUND")));

            this.setMnemonic(ExtendedCallHistorySearchActivator.getResources()
                .getI18nMnemonic(key));

            // Runs from the superclass constructor, before EditMenu's own field initializers and
            // constructor body. exportFile keeps the item assigned here only because it has no
            // initializer. Giving it one, even "= null", would overwrite the item after
            // registration.
            this.registerMenuItems();
        }

        /**
         * Registers all menu items contained in this menu.
         */
        abstract void registerMenuItems();

        /**
         * Creates a menu item, by specifying the name and the title of the item.
         *
         * @param name The name of the menu item to create.
         * @param titleTag The title tag of the menu item.
         *
         * @return the created menu item
         */
        protected JMenuItem createMenuItem(String name, String titleTag)
        {
            // Passing a null image tag gives a text-only item.
            return createMenuItem(name, null, titleTag);
        }

        /**
         * Creates a menu item, by specifying the name and the title of the
         * item.
         *
         * @param name The name of the menu item to create.
         * @param imgTag The image tag of the menu item.
         * @param titleTag The title tag of the menu item.
         *
         * @return the created menu item
         */
        protected JMenuItem createMenuItem(String name, String imgTag, String titleTag)
        {
            final ImageIcon icon;
            if (imgTag != null)
            {
                URL imgUrl = ExtendedCallHistorySearchActivator
                    .getResources().getGuiStyleImageURL(imgTag);
                // When no image URL is found for the tag, the icon stays null and the item is
                // created with text only.
                icon = (imgUrl != null
                    ? new ImageIcon(ExtendedCallHistorySearchDialog.get_imgdata(imgUrl)) : null);
            }
            else
            {
                icon = null;
            }

            JMenuItem item = (icon == null ? new JMenuItem(
                ExtendedCallHistorySearchActivator.getString(titleTag)) : new JMenuItem(
                ExtendedCallHistorySearchActivator.getString(titleTag), icon));

            item.setName(name);
            // The mnemonic is looked up with the same key as the title, so both come from one
            // resource entry.
            item.setMnemonic(ExtendedCallHistorySearchActivator.getResources()
                .getI18nMnemonic(titleTag));
            item.addActionListener(this);

            return item;
        }
    }
}
