package net.java.dalvinix.communicator.impl.gui.main.menus;

import javax.swing.JMenuBar;

/**
 * The menu bar of the main window: File, Tools and Help.
 */
public class MainMenu
    extends JMenuBar
{
    private static final long serialVersionUID = 0L;

    private final FileMenu fileMenu = new FileMenu();

    private final ToolsMenu toolsMenu = new ToolsMenu();

    private final HelpMenu helpMenu = new HelpMenu();

    public MainMenu()
    {
        add(fileMenu);
        add(toolsMenu);
        add(helpMenu);
    }

    /**
     * Stops hosting the plugins' items.
     */
    public void dispose()
    {
        fileMenu.dispose();
        toolsMenu.dispose();
        helpMenu.dispose();
    }
}
