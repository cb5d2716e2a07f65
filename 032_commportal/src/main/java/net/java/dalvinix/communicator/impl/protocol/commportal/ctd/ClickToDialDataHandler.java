/*
 * Handles click-to-dial requests. createCall records analytics, refuses to start while another
 * call is pending, then picks a source number and passes it to makeCtdCall. The source number
 * comes from a configured preferred phone, from a chooser dialog, or from the provisioned
 * username. makeCtdCall builds a status displayer and an action callback and hands them to the
 * CommPortal service. mCallback is the shared in-progress marker: makeCtdCall sets it, and
 * clearCurrentCall or unregister clears it. mCtdRemoteAllowed stays false until the
 * class-of-service lookup started in the constructor answers through onCosReceived.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.ctd;

import java.util.ArrayList;
import java.util.Iterator;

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
import net.java.dalvinix.communicator.service.protocol.EmergencyCallContext;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.event.CallListener;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.Recorder;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * Instances of this class are uesd to handle a user attempting to make a call
 * using CTD.
 */
public class ClickToDialDataHandler implements OperationSetBasicTelephony<ProtocolProviderServiceCtdImpl>,
                                               CPCosGetterCallback
{
    private static final Logger sLog = Logger.getLogger(ClickToDialDataHandler.class);

    /**
     * Prefix for the preferred-phone settings; ".value" and ".name" are appended. Each stored
     * setting is itself the name of another config key, which holds the actual number or name.
     */
    private static final String PREFRERRED_PHONE_CONFIG_STUB =
        "net.java.dalvinix.communicator.impl.protocol.commportal.ctd.preferredPhone.";

    private final ConfigurationService mCfgService =
        CommPortalProtocolActivator.getConfigService();
    private final ResourceManagementService mResources =
        CommPortalProtocolActivator.getResourceService();

    /** The provider that created this. */
    private final ProtocolProviderServiceCtdImpl mProvider;

    /** The service used for server communication. */
    private final CommPortalService mCommPortalService;

    /** The callback to notify the result of the call. */
    private ClickToDialActionCallback mCallback;

    /**
     * Whether or not the user is allowed to make a call to a remote phone
     * number.
     */
    private boolean mCtdRemoteAllowed;

    /**
     * Instantiates an instance with the given provider.
     *
     * @param provider the provider whose call this is handling
     */
    public ClickToDialDataHandler(ProtocolProviderServiceCtdImpl provider)
    {
        sLog.info("Creating CTD provider " + this);
        mProvider = provider;
        mCommPortalService = CommPortalProtocolActivator.getCommPortalService();

        // The result arrives later through onCosReceived, so calls made before it arrives use the
        // non-remote branch of createCall.
        CommPortalProtocolActivator.getCosService().getClassOfService(this);
    }

    /**
     * Creates a CTD call to the given number. Main entry point for making a
     * CTD call.
     *
     * @param targetNumber the number to be called
     *
     * @return always returns <tt>null</tt>.
     */
    public synchronized Call createCall(String targetNumber)
    {
        AnalyticsService analytics =
            CommPortalProtocolActivator.getAnalyticsService();
        analytics.onEventWithIncrementingCount(AnalyticsEventType.CLICK_TO_DIAL,
                                               new ArrayList<>());
        // Only affects analytics and never blocks the call. It defaults to true, so an unset value
        // counts as enabled.
        if (!mCfgService.user().getBoolean(
                "net.java.dalvinix.communicator.plugin.generalconfig.VOIP_ENABLED", true))
        {
            analytics.onEventWithIncrementingCount(
                AnalyticsEventType.CALL_WITH_DIRECT_CALLING_DISABLED,
                new ArrayList<>());
        }

        sLog.info("Creating CTD call to " + targetNumber);
        // A non-null callback means an earlier call has not yet been cleared, so the user sees an
        // error dialog and no new call is made.
        if (mCallback != null)
        {
            sLog.error("Attempting to make CTD call while one already in progress");
            String title = mResources.getI18NString("service.gui.ERROR");
            String text = mResources.getI18NString("impl.protocol.commportal.CTD_IN_PROGRESS");
            new ErrorDialog(null, title, text).setVisible(true);
            return null;
        }

        if (mCtdRemoteAllowed)
        {
            // Resolved in two steps: if this setting holds the key of the second stored phone's
            // value, the number is read from that key.
            String preferredNumberCfg = PREFRERRED_PHONE_CONFIG_STUB + "value";
            String prefNumLocation = mCfgService.user().getString(preferredNumberCfg);
            String prefNum;
            if (prefNumLocation == null)
            {
                prefNum = null;
            }
            else if (prefNumLocation.equals(
                "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME"))
            {
                // The provisioned username lives in global config rather than user config, so this
                // one key is read from the global scope.
                prefNum = mCfgService.global().getString(prefNumLocation);
            }
            else
            {
                prefNum = mCfgService.user().getString(prefNumLocation);
            }

            // With no preferred number, the chooser shows a modal dialog and itself calls
            // makeCtdCall with whatever number the user picks. If the user cancels, no call is
            // made.
            if (prefNum == null)
            {
                sLog.info("No preferred number");
                new ClickToDialNumberChooser(this, targetNumber);
            }
            else
            {
                sLog.info("Using preconfigured preferred number");
                String myPhoneNameCfg = PREFRERRED_PHONE_CONFIG_STUB + "name";
                // The display name is also indirect and may stay null, which the status displayer
                // and callback then receive as the source name.
                String myPhoneNameLocation = mCfgService.user().getString(myPhoneNameCfg);
                String myPhoneName;
                if (myPhoneNameLocation == null)
                {
                    myPhoneName = null;
                }
                else
                {
                    myPhoneName = mCfgService.user().getString(myPhoneNameLocation);
                }
                makeCtdCall(prefNum, myPhoneName, targetNumber);
            }
        }
        else
        {
            // Without remote permission the call always comes from the user's own provisioned
            // number, labelled with the localized "my phone" text.
            String sourceNumber = mCfgService.global().getString(
                "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME");
            String name = mResources.getI18NString("impl.protocol.commportal.MY_PHONE");
            makeCtdCall(sourceNumber, name, targetNumber);
        }

        // Every path returns null, because progress is tracked through mCallback and the status
        // displayer rather than a Call object.
        return null;
    }

    /**
     * Actually makes a CTD call, having figured out its source and target.
     *
     * @param sourceNumber the number to call from
     * @param sourceName the name of the number to call from
     * @param targetNumber the number to call to
     */
    public void makeCtdCall(String sourceNumber, String sourceName, String targetNumber)
    {
        sLog.info("Making call from " + sourceNumber + ", " + sourceName + " to " + targetNumber);

        ClickToDialStatusDisplayer statusDisplayer =
            new ClickToDialStatusDisplayerImpl(sourceNumber, sourceName, targetNumber, this);
        // Assigning mCallback marks a call as in progress and makes later createCall attempts fail
        // until clearCurrentCall or unregister runs. The callback is passed as both arguments to
        // performAction.
        mCallback = new ClickToDialActionCallback(sourceNumber,
                                                  targetNumber,
                                                  getAutoOriginateSetting(),
                                                  this,
                                                  statusDisplayer,
                                                  mCommPortalService);
        mCommPortalService.performAction(mCallback, mCallback);
    }

    @Override
    public synchronized void onCosReceived(CPCos classOfService)
    {
        // Only changes how later createCall invocations choose the source number; it shares this
        // object's lock with createCall.
        mCtdRemoteAllowed = classOfService.getClickToDialRemoteEnabled();
    }

    /**
     * All of these overloads discard the display name, conference and emergency context and route
     * to createCall with the bare address.
     */
    public Call createCall(String uri, String displayName)
    {
        return createCall(uri);
    }

    public Call createCall(Contact callee)
    {
        return createCall(callee.getAddress());
    }

    public Call createCall(String uri, CallConference conference, EmergencyCallContext emergency)
    {
        return createCall(uri);
    }

    public Call createCall(String uri, String displayName, CallConference conference,
                           EmergencyCallContext emergency)
    {
        return createCall(uri);
    }

    public Call createCall(Contact callee, CallConference conference, EmergencyCallContext emergency)
    {
        return createCall(callee);
    }

    /**
     * Returns the provider passed to the constructor.
     */
    @Override
    public ProtocolProviderServiceCtdImpl getProtocolProvider()
    {
        return mProvider;
    }

    /*
     * Methods below here ignored as CTD doesn't support dialog with calls.
     */

    public void addCallListener(CallListener listener)
    { }

    public void removeCallListener(CallListener listener)
    { }

    public void answerCallPeer(CallPeer peer)
    { }

    public void putOnHold(CallPeer peer)
    { }

    public void putOffHold(CallPeer peer)
    { }

    public void hangupCallPeer(CallPeer peer)
    { }

    public void hangupCallPeer(CallPeer peer, int reasonCode, String reason)
    { }

    /**
     * Returns null rather than an empty iterator, since no Call objects are ever created here.
     */
    public Iterator<? extends Call> getActiveCalls()
    {
        return null;
    }

    public void setMute(Call call, boolean mute)
    { }

    public Recorder createRecorder(Call call)
    {
        return null;
    }

    public boolean requiresLocalMedia()
    {
        return false;
    }

    public boolean usesLocationInformation()
    {
        return false;
    }

    /**
     * Unregisters this provider. Notifies any stored callback to terminate.
     */
    public synchronized void unregister()
    {
        // The callback is stopped before the field is cleared, so no pending action outlives the
        // provider and a later createCall is not refused.
        if (mCallback != null)
        {
            mCallback.stop();
            mCallback = null;
        }
    }

    private boolean getAutoOriginateSetting()
    {
        // Defaults to true when unset; the value is given to the action callback as its
        // auto-originate flag.
        return mCfgService.user().getBoolean(
            "net.java.dalvinix.communicator.impl.protocol.commportal.ctd.AUTO_ANSWER", true);
    }

    /**
     * Clears the stored callback.
     * Should be invoked when the callback has either been purposefully
     * destroyed or has stopped on its own.
     */
    public synchronized void clearCurrentCall()
    {
        // Without this, every later createCall would hit the in-progress error dialog.
        mCallback = null;
    }
}
