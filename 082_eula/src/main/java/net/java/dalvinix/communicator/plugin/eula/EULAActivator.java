package net.java.dalvinix.communicator.plugin.eula;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The EULA activator creates the gui window that will notify the user
 * about the EULA and will allow him/her to accept it in order to continue
 * using Jitsi
 */
public class EULAActivator  implements BundleActivator, PropertyChangeListener
{
    /**
     * The <tt>ConfigurationService</tt> used to access the configuration
     */
    private static ConfigurationService mConfigService = null;

    /**
     * The <tt>ResourceManagementService</tt> used to access the resources.
     */
    private static ResourceManagementService mResourceService = null;

    /**
     * Property holding the current version of the EULA.
     */
    public static final String EULA_VER_PROP =
        "net.java.dalvinix.communicator.plugin.eula.EULA_VERSION";

    /**
     * The last version of the EULA that was accepted. If this property differs
     * from the current EULA version then the EULA must be shown to the user.
     */
    public static final String EULA_ACCEPTED_VER_PROP =
        "net.java.dalvinix.communicator.plugin.eula.EULA_ACCEPTED_VER";

    /**
     * String defines the extra EULA version property.
     */
    public static final String EXTRA_EULA_VERSION_PROP =
        "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER";

    /**
     * String defines the extra EULA accepted version property.
     */
    public static final String EXTRA_EULA_ACCEPTED_VER_PROP =
        "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_ACCEPTED_VER";

    /**
     * Indicates if the latest EULAs are accepted.
     */
    public static final String LATEST_EULA_ACCEPTED =
        "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";

    /**
     * The Logger used by the EULAActivator class and its instances for
     * logging output.
     */
    private static final Logger logger =
        Logger.getLogger(EULAActivator.class);

    /**
     * A reference to the BundleContext instance which was passed here when the
     * OSGi framework started this instance.
     */
    private static BundleContext mBundleContext = null;

    /**
     * Starts the activator.
     *
     * @param context the <tt>BundleContext</tt>, as provided by the OSGi
     * framework.
     */
    public void start(BundleContext context)
    {
        // The context must be stored first because getConfigService() looks the service up through
        // it.
        mBundleContext = context;
        // This call also fills mConfigService through getConfigService(), which the next line
        // reads directly, so the two calls must stay in this order.
        handleEulaAcceptanceState(false);
        mConfigService.global().addPropertyChangeListener(
            EULAActivator.EXTRA_EULA_VERSION_PROP, this);
    }

    /**
     * Builds the EULA frame on the Swing event thread. A call from any other thread reposts itself
     * with the same update flag and returns at once, so the caller does not wait for the user's
     * answer.
     */
    private void showEULAWindow(final boolean update)
    {
        if(!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    showEULAWindow(update);
                }
            });
            return;
        }

        // The second argument true selects the frame that asks for acceptance rather than the
        // read-only view.
        EULAFrame eulaFrame = new EULAFrame(update, true);
        // If the user declined, every bundle is shut down.
        if (eulaFrame.shouldShutdownClient())
            closeApp();
    }

    /**
     * Stops the activator.
     *
     * @param bc the <tt>BundleContext</tt> in which the bundle is executing.
     */
    public void stop(BundleContext bc)
    {
        // This reads the field directly, so it depends on start() having filled it.
        mConfigService.global().removePropertyChangeListener(this);
    }

    /**
     * Looks the service up once through the stored bundle context and keeps it in a static field.
     * A null result is not kept, so the next call looks it up again.
     */
    public static ConfigurationService getConfigService()
    {
        if (mConfigService == null)
            mConfigService =
                ServiceUtils.getService(  mBundleContext,
                                        ConfigurationService.class);
        return mConfigService;
    }

    public static ResourceManagementService getResourceService()
    {
        if (mResourceService == null)
            mResourceService =
                ServiceUtils.getService(mBundleContext,
                                        ResourceManagementService.class);
        return mResourceService;
    }

    /**
     * Returns the service corresponding to the given service reference.
     *
     * @param serviceRef reference to the service
     * @return the service for the given service reference
     */
    public static Object getService(ServiceReference<?> serviceRef)
    {
        return mBundleContext.getService(serviceRef);
    }

    /**
     * Returns the <tt>BundleContext</tt> that we received when the bundle was
     * started.
     *
     * @return the <tt>BundleContext</tt> that we received when the bundle was
     * started.
     */
    static BundleContext getBundleContext()
    {
        return mBundleContext;
    }

    /**
     * Exits the application.
     */
    private void closeApp()
    {
        logger.warn("User did not accept EULA, closing the client");
        ServiceUtils.shutdownAll(mBundleContext);
    }

    /**
     * Checks if the current versions of the EULA and the extra EULA have
     * been accepted.
     *
     * @return true if both EULAs are accepted.
     */
    private boolean areEULAsAccepted()
    {
        // Both scopes default to -1, so an unset current version and an unset accepted version
        // compare equal and count as accepted. Versions are compared for equality, not order: with
        // global 123 and user 124 the EULA is still shown.
        int eulaVer
            = getConfigService().global().getInt(EULA_VER_PROP, -1);
        int acceptedEula
            = getConfigService().user().getInt(EULA_ACCEPTED_VER_PROP, -1);
        int acceptedExtraEula
            = getConfigService().user().getInt(
                    EXTRA_EULA_ACCEPTED_VER_PROP, -1);
        int extraEulaVer
            = getConfigService().global().getInt(EXTRA_EULA_VERSION_PROP, -1);

        // Both the main and the extra EULA must match. A change to either one alone asks for
        // acceptance again.
        return (eulaVer == acceptedEula) && (extraEulaVer == acceptedExtraEula);
    }

    /**
     * Check if the EULA was changed and new acceptance is needed.
     *
     * @param update <code>true</code> if the check is caused by an update of
     * the extra EULA, <code>false</code> otherwise.
     */
    private void handleEulaAcceptanceState(boolean update)
    {
        // The flag is written on every check so it always reflects the latest comparison.
        if (areEULAsAccepted())
            getConfigService().user().setProperty(
                LATEST_EULA_ACCEPTED, true);
        else
        {
            // The flag is cleared before the window is shown, because the window may only be
            // queued and the user's answer comes later.
            getConfigService().user().setProperty(
                LATEST_EULA_ACCEPTED, false);
            showEULAWindow(update);
        }
    }

    /**
     * Accepts the EULA (writes the proper versions).
     */
    public static void acceptEULA()
    {
        // Copies the current global versions into user scope. After this, areEULAsAccepted()
        // returns true until a global version changes.
        int eulaVer = getConfigService().global()
            .getInt(EULA_VER_PROP, -1);
        int extraEulaVer = getConfigService().global()
            .getInt(EXTRA_EULA_VERSION_PROP, -1);
        getConfigService().user()
            .setProperty(EULA_ACCEPTED_VER_PROP, eulaVer);
        getConfigService().user()
            .setProperty(EXTRA_EULA_ACCEPTED_VER_PROP, extraEulaVer);
        getConfigService().user()
            .setProperty(LATEST_EULA_ACCEPTED, true);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Only a change of the extra EULA version triggers a new check. It passes update=true so
        // the frame is built in update mode.
        if(EXTRA_EULA_VERSION_PROP.equals(evt.getPropertyName()))
        {
            logger.info("Received new extra EULA");
            handleEulaAcceptanceState(true);
        }
    }
}
