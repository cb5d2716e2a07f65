package net.java.dalvinix.communicator.plugin.callmanager;

import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithoutDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Handles call manager services data
 */
public abstract class AbstractCallManagerDataHandler implements CPDataGetterCallback
{
    /**
     * Named sLog rather than via the subclass, so every handler type logs under this class.
     */
    private static final Logger sLog = Logger.getLogger(AbstractCallManagerDataHandler.class);
    private final CommPortalService mCommPortalService;
    
    /**
     * Whether we are currently registered for notifications
     */
    protected boolean mRegistered;
    
    /**
     * Handles network error when trying to get the Service Indication
     */
    protected final CPOnNetworkErrorCallback mNetworkGetErrorCallback = new CPOnNetworkErrorCallback()
    {
        @Override
        public void onNetworkError(CPNetworkError error)
        {
            sLog.info("Failed to get data due to network issue");
            failedToGetData();
        }
    };
   
    /**
     * Handles a network error when trying to send an update
     */
    protected final CPOnNetworkErrorCallback mNetworkSendErrorCallback = new CPOnNetworkErrorCallback()
    {
        @Override
        public void onNetworkError(CPNetworkError error)
        {
            sLog.info("Failed to send data due to network issue");
            failedToSendData();
        }
    };
    
    /**
     * Handles Comet notifications
     */
    protected final CPDataRegistrationWithoutDataCallback mDataListener = new CPDataRegistrationWithoutDataCallback()
    {  
        @Override
        public void onDataError(CPDataError error)
        {
            sLog.info("Problem listening for Call Manager changes");
            // Order matters: the subclass hears of the failure first, the flag is cleared so
            // stop() does not unregister a dead listener, then a fresh fetch is tried.
            failedToGetData();
            mRegistered = false;
            handleNetworkError();
        }

        @Override
        public void onDataChanged()
        {
            sLog.info("Call Manager data changed");
            // We need to refresh data
            mCommPortalService.getServiceIndication(AbstractCallManagerDataHandler.this,
                    mNetworkGetErrorCallback, true);
        }

        @Override
        public String getSIName()
        {
            return getCometSIName();
        }
        
        @Override
        public String getUrlSpecifier()
        {
            // No URL specifier is added for these notifications.
            return null;
        }

        @Override
        public String getCommPortalVersion()
        {
            return AbstractCallManagerDataHandler.this.getCommPortalVersion();
        }
    };
    
    
    /**
     * This runs inside the superclass constructor, so a callback made during these calls reaches
     * getCometSIName, getCommPortalVersion or the failure methods before the subclass constructor
     * body has run.
     */
    public AbstractCallManagerDataHandler()
    {
        mCommPortalService = CallManagerActivator.getCommPortalService();
        // Set before the registration call, so a data error that clears the flag during the call
        // is never overwritten by this assignment.
        mRegistered = true;
    
        // Register for notifications, then request the current data
        mCommPortalService.registerForNotifications(mDataListener, mNetworkGetErrorCallback);
        // Force a refresh to start
        mCommPortalService.getServiceIndication(this, mNetworkGetErrorCallback, true);
    }
    
    /**
     * Called after onDataError has already reported the failure, so this refetch passes no network
     * error callback.
     */
    protected void handleNetworkError()
    {
        sLog.debug("Handling network error");
        mCommPortalService.getServiceIndication(this, null, true);
    }
    
    /**
     * Stops the handler
     */
    public void stop()
    {
        sLog.info("Stop service");
        // We should get rid of the event notifications now
        if (mRegistered)
        {
            mCommPortalService.unregisterForNotifications(mDataListener);
            mRegistered = false;
        }
    }
    
    /**
     * @return the name of the SI to listen for notifications on
     */
    public abstract String getCometSIName();
    
    /**
     * Called when attempt to send updates failed due to network error
     */
    public abstract void failedToSendData();
    
    /**
     * Called when attempt to get data from Comet failed due to network error
     */
    public abstract void failedToGetData();
}
