package net.java.dalvinix.communicator.impl.protocol.commportal.ctd;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.emergencylocation.EmergencyCallContext;
import net.java.dalvinix.communicator.service.protocol.event.CallListener;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PrivacyUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.Recorder;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Hasher;

/**
 * CTD implementation of Operation Set Basic Telephony
 */
public class ClickToDialDataHandler
    implements OperationSetBasicTelephony<ProtocolProviderServiceCtdImpl>,
               CPCosGetterCallback
{
    /**
     * Logger for this class
     */
    private static final Logger sLog =
        Logger.getLogger(ClickToDialDataHandler.class);

    /**
     * Provisioning stub for the preferred number to use for CTD calls.
     */
    private static final String PREFRERRED_PHONE_CONFIG_STUB =
        "net.java.dalvinix.communicator.impl.protocol.commportal.ctd.preferredPhone.";

    /**
     * Configuration service instance
     */
    private final ConfigurationService mCfgService =
        CommPortalProtocolActivator.getConfigService();

    /**
     * Resource service instance
     */
    private final ResourceManagementService mResources =
        CommPortalProtocolActivator.getResourceService();

    /**
     * ctdProvider
     */
    private final ProtocolProviderServiceCtdImpl mProvider;

    /**
     * CommPortal service instance
     */
    private final CommPortalService mCommPortalService;

    /**
     * Callback containing the current CTD call.
     */
    private ClickToDialActionCallback mCallback;

    /**
     * Whether remote CTD is allowed.
     */
    private boolean mCtdRemoteAllowed;

    /**
     * Constructor
     * @param provider The CTD protocol provider that owns this handler
     */
    public ClickToDialDataHandler(ProtocolProviderServiceCtdImpl provider)
    {
        sLog.info("Creating CTD provider " + this);
        mProvider = provider;
        mCommPortalService =
            CommPortalProtocolActivator.getCommPortalService();

        // Get our COS so we know whether we can use remote click to dial.
        CommPortalProtocolActivator.getCosService().getClassOfService(this);
    }

    /**
     * Create a call to the given target phone number.
     *
     * @param targetNumber The phone number to make a call to
     */
    @Override
    public synchronized Call createCall(String targetNumber)
    {
        // Regardless of the outcome of this call, flag it in analytics so
        // that we know who is using CTD.
        AnalyticsService analytics =
            CommPortalProtocolActivator.getAnalyticsService();
        // Counted for every attempt, including ones rejected below because a call is already in
        // progress; not counted where the analytics service isn't running.
        if (analytics != null)
        {
            analytics.onEventWithIncrementingCount(AnalyticsEventType.CLICK_TO_DIAL,
                                                  new ArrayList<>());

            if (!ConfigurationUtils.isVoIPEnabledByUser())
            {
                analytics.onEventWithIncrementingCount(AnalyticsEventType.CALL_WITH_DIRECT_CALLING_DISABLED,
                        new ArrayList<>());
            }
        }

        sLog.info("Creating CTD call to " + PrivacyUtils.sanitiseDirectoryNumber(targetNumber));

        // mCallback is non-null while a CTD call is outstanding, so only one runs at a time. It is
        // cleared by clearCurrentCall() or unregister(), and until then every new attempt shows
        // this error.
        if (mCallback != null)
        {
            sLog.error("Attempting to make CTD call while one already in progress");
            // Show an error dialog.
            String title = mResources.getI18NString("service.gui.ERROR");
            String text = mResources.getI18NString("impl.protocol.commportal.CTD_IN_PROGRESS");
            new ErrorDialog(title, text).showDialog();
            return null;
        }

        // Get any preferred number configured previously.
        String preferredNumberCfg = PREFRERRED_PHONE_CONFIG_STUB + "value";

        // Reading of the phone number is indirect: the user config holds the
        // name of the property that contains the preferred number.
        String prefNumLocation = mCfgService.user().getString(preferredNumberCfg);
        String prefNum;

        // No stored location means no preferred number, which later leads to the number chooser
        // when remote CTD is allowed.
        if (prefNumLocation == null)
        {
           prefNum = null;
        }
        else if (prefNumLocation.equals("net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME"))
        {
            // Our preferred number is set to our local number, which is held
            // in the global config.
            prefNum = mCfgService.global().getString(prefNumLocation);
        }
        else
        {
            // Any other location is read from user config; only the local-number property lives in
            // global config.
            prefNum = mCfgService.user().getString(prefNumLocation);
        }

        createUIForCtdCall(targetNumber, prefNum);

        // Always null: a CTD call is driven through a CommPortal action, not a local Call object.
        // Any UI is created asynchronously on the EDT.
        return null;
    }

    /**
     * Use Swing invoke later to ensure we're on the EDT, then we can create the
     * best UI for CTD. This will either be a number chooser dialog or the UI to
     * hook to the call object once it's been created.
     *
     * @param targetNumber The number to ring
     * @param prefNum The preferred original number for our CTD call, or null if
     *                no number is currently stored / not yet known.
     */
    private void createUIForCtdCall(final String targetNumber, String prefNum)
    {
        // When called off the EDT, this re-posts itself and returns. The dialog or the call is
        // then created after createCall() has already returned.
        if (!SwingUtilities.isEventDispatchThread())
        {
            // Run the function again on the EDT
            SwingUtilities.invokeLater(() ->
              createUIForCtdCall(targetNumber, prefNum));
            return;
        }

        // This stays false until onCosReceived() runs. Calls placed before the COS arrives
        // therefore always ring the local number.
        if (mCtdRemoteAllowed)
        {
            // COS allows remote CTD calls.
            if (prefNum == null)
            {
                // Don't already have a preferred number, so show the number chooser
                // that will also hook in when the call is initiated.
                sLog.info("No preferred number");
                new ClickToDialNumberChooser(this, targetNumber);
            }
            else
            {
                // We have the number, so make the call directly - the call object UI
                // is hooked up within the call object itself.
                sLog.info("Using preconfigured preferred number");
                // The name uses the same indirection as the number: user config holds the name of
                // the property with the value. myPhoneName is null if no location is stored.
                String myPhoneNameCfg =
                    PREFRERRED_PHONE_CONFIG_STUB + "name";
                String myPhoneNameLocation = mCfgService.user().getString(myPhoneNameCfg);
                String myPhoneName = (myPhoneNameLocation == null) ? null :
                                   mCfgService.user().getString(myPhoneNameLocation);
                makeCtdCall(prefNum, myPhoneName, targetNumber);
            }
        }
        else
        {
            // COS only allows local clicks, so automatically call the local number.
            String sourceNumber = mCfgService.global().getString(
                                "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME");
            String name = mResources.getI18NString("impl.protocol.commportal.MY_PHONE");
            makeCtdCall(sourceNumber, name, targetNumber);
        }
    }

    /**
     * Create a new click-to-dial call.
     *
     * @param sourceNumber The source number to ring
     * @param sourceName   A friendly name for the source number
     * @param targetNumber The target number
     */
    public synchronized void makeCtdCall(String sourceNumber,
                                         String sourceName,
                                         String targetNumber)
    {
        sLog.info("Making call from " + Hasher.logHasher(sourceNumber) + ", " +
                  Hasher.logHasher(sourceName) + " to " + Hasher.logHasher(targetNumber));
        if (mCallback != null)
        {
            sLog.error("Attempting to make CTD call while one already in progress");
            String title = mResources.getI18NString("service.gui.ERROR");
            String text = mResources.getI18NString("impl.protocol.commportal.CTD_IN_PROGRESS");
            new ErrorDialog(title, text).showDialog();
            return;
        }

        ClickToDialStatusDisplayer statusDisplayer =
            new ClickToDialStatusDisplayerImpl(sourceNumber, sourceName, targetNumber, this);

        // mCallback is set before the action starts, so any createCall() from now on is refused
        // until the call is cleared. The same callback object is passed as both arguments to
        // performAction.
        mCallback = new ClickToDialActionCallback(sourceNumber,
                                                    targetNumber,
                                                    getAutoOriginateSetting(),
                                                    this,
                                                    statusDisplayer,
                                                    mCommPortalService);
        mCommPortalService.performAction(mCallback, mCallback);
    }

    /**
     * Stores the phone chosen in the number chooser as the preferred phone of
     * later calls: the names of the properties holding its number and name.
     *
     * @param numberLocation the property holding the number
     * @param nameLocation the property holding the name, or null for none
     */
    public void setPreferredPhone(String numberLocation, String nameLocation)
    {
        sLog.info("Storing preferred phone " + numberLocation);
        mCfgService.user().setProperty(PREFRERRED_PHONE_CONFIG_STUB + "value", numberLocation);
        mCfgService.user().setProperty(PREFRERRED_PHONE_CONFIG_STUB + "name", nameLocation);
    }

    /**
     * Called when our class of service is received - used to determine
     * whether to allow remote CTD calls.
     *
     * @param classOfService
     */
    @Override
    public synchronized void onCosReceived(CPCos classOfService)
    {
        // Read from COS requested in the constructor; may arrive after the first createCall().
        mCtdRemoteAllowed = classOfService.getClickToDialRemoteEnabled();
    }

    /**
     * All createCall overloads delegate to createCall(String). Display name, conference and
     * emergency context are ignored.
     */
    @Override
    public Call createCall(String uri, String displayName)
    {
        return createCall(uri);
    }

    @Override
    public Call createCall(Contact callee)
    {
        // The contact's address is used as the target number.
        return createCall(callee.getAddress());
    }

    @Override
    public Call createCall(String uri,
                           CallConference conference,
                           EmergencyCallContext context)
    {
        return createCall(uri);
    }

    @Override
    public Call createCall(String uri,
                           String displayName,
                           CallConference conference,
                           EmergencyCallContext context)
    {
        return createCall(uri);
    }

    @Override
    public Call createCall(Contact callee,
                           CallConference conference,
                           EmergencyCallContext context)
    {
        return createCall(callee);
    }

    /**
     * Get the Parent provider
     *
     * @return the parent provider for this instance
     */
    @Override
    public ProtocolProviderServiceCtdImpl getProtocolProvider()
    {
        return mProvider;
    }

    /**
     * Unregister from the operation set
     */
    public synchronized void unregister()
    {
        // Stop the outstanding action before dropping it, so a later createCall() can start a new
        // one.
        if (mCallback != null)
        {
            mCallback.stop();
            mCallback = null;
        }
    }

    /**
     * Clear the current call object, as it has now been completed.
     */
    public synchronized void clearCurrentCall()
    {
        // Called once a call completes; afterwards createCall() accepts a new call.
        mCallback = null;
    }

    /*
     * Below not relevant to CTD
     */
    @Override
    public void addCallListener(CallListener listener) { }

    @Override
    public void removeCallListener(CallListener listener) { }

    @Override
    public void answerCallPeer(CallPeer peer) { }

    @Override
    public void putOnHold(CallPeer peer) { }

    @Override
    public void putOffHold(CallPeer peer) { }

    @Override
    public void hangupCallPeer(CallPeer peer) { }

    @Override
    public void hangupCallPeer(CallPeer peer, int reasonCode, String reason) { }

    /**
     * Returns null rather than an empty iterator; callers must handle null.
     */
    @Override
    public Iterator<? extends Call> getActiveCalls()
    {
        return null;
    }

    @Override
    public void setMute(Call call, boolean mute) { }

    @Override
    public Recorder createRecorder(Call call)
    {
        return null;
    }

    @Override
    public boolean requiresLocalMedia()
    {
        return false;
    }

    @Override
    public boolean usesLocationInformation()
    {
        return false;
    }

    @Override
    public Call getCall(String callID)
    {
        return null;
    }

    private boolean getAutoOriginateSetting()
    {
        // Defaults to true when unset; passed to the callback as its auto-originate flag.
        return mCfgService.user().getBoolean(
                        "net.java.dalvinix.communicator.impl.protocol.commportal.ctd.AUTO_ANSWER", true);
    }
}
