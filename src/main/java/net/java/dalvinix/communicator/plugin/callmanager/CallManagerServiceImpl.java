package net.java.dalvinix.communicator.plugin.callmanager;

import java.util.Hashtable;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import net.java.dalvinix.communicator.service.commportal.CPCallManagerService;
import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Implementation of register call manager service. The menu is shown in the
 * main window, among the plugins' components, while it is there.
 */
public class CallManagerServiceImpl implements CPCallManagerService
{
    private AbstractCallManagerStatusBar mStatusBar;
    private final CallManagerActivator mActivator;

    /**
     * The menu's registration as a main window component, null while there is
     * no menu.
     */
    private ServiceRegistration<?> mMenuRegistration;
    
    public CallManagerServiceImpl(CallManagerActivator activator)
    {
        mActivator = activator;
    }
    
    public void stop()
    {
        if (mStatusBar != null)
            mStatusBar.stop();
    }
    
    /**
     * Sets the status bar
     * @param statusBar The status bar of the correct type
     */
    void setStatusBar(AbstractCallManagerStatusBar statusBar)
    {
        // The old bar is stopped first so its handler unregisters, then hidden, before the new one
        // replaces it.
        if (mStatusBar != null)
        {
            mStatusBar.stop();
            mStatusBar.setVisible(false);
        }
        if (mMenuRegistration != null)
        {
            mMenuRegistration.unregister();
            mMenuRegistration = null;
        }
        mStatusBar = statusBar;
        if (mStatusBar != null)
        {
            mStatusBar.start();
            showInMainWindow(mStatusBar);
        }
    }

    /**
     * Registers the menu, in a menu bar of its own, as a component of the
     * main window.
     */
    private void showInMainWindow(final JMenu menu)
    {
        BundleContext context = CallManagerActivator.getBundleContext();
        if (context == null)
            return;
        final JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        Hashtable<String, String> properties = new Hashtable<>();
        properties.put(Container.CONTAINER_ID, Container.CONTAINER_MAIN_WINDOW.getID());
        mMenuRegistration = context.registerService(PluginComponent.class.getName(),
            new AbstractPluginComponent(Container.CONTAINER_MAIN_WINDOW)
            {
                @Override
                public String getName()
                {
                    return "CallManagerMenu";
                }

                @Override
                public Object getComponent()
                {
                    return menuBar;
                }
            }, properties);
    }
    
    @Override
    public synchronized JMenu getCallManagerMenu()
    {
        return mStatusBar;
    }
    
    @Override
    public synchronized JMenu recreateCallManagerMenu()
    {
        CallManagerActivator.CallManagerType type = mActivator.getCallManagerType();
        // A null type leaves no menu, so getCallManagerMenu then returns null.
        setStatusBar(type == null ? null : type.createStatusBar());
        return mStatusBar;
    }
}
