package net.java.dalvinix.communicator.plugin.callmanager;

import javax.swing.JMenu;

import net.java.dalvinix.communicator.service.commportal.CPCallManagerService;

/**
 * Implementation of register call manager service
 */
public class CallManagerServiceImpl implements CPCallManagerService
{
    private AbstractCallManagerStatusBar mStatusBar;
    private final CallManagerActivator mActivator;
    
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
        mStatusBar = statusBar;
        if (mStatusBar != null)
            mStatusBar.start();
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
