/*
 * Fetches the subscriber's class of service from CommPortal, caches it in user configuration and
 * hands it to registered callbacks. The constructor first rebuilds any cached copy from config and
 * then always starts a fresh fetch. A fetch is a chain of service-indication requests, from
 * getClassOfService through getGroupInfo, getBCMInfo, getEASBGInfo, getCTDInfo and
 * getBusinessGroupBaseInfo. Each step passes everything gathered so far to the next, and a failure
 * after the first step passes null for its own piece instead of stopping.
 * onAllSubscriberInfoRetrieved then persists the raw JSON, derives individual settings, clears the
 * in-flight flag and notifies every callback.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.util.HashSet;
import java.util.Set;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;
import net.java.dalvinix.communicator.service.commportal.OutgoingCallerIDType;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.max.json.JSONArray;
import org.max.json.JSONException;
import org.max.json.JSONObject;

public class ClassOfServiceImpl implements ClassOfServiceService
{
    private static final Logger sLog = Logger.getLogger(ClassOfServiceImpl.class);

    /**
     * Flag written only after all the raw JSON keys below, so a true value means the CoS data key
     * was at least attempted; retrieveCosFromConfig trusts nothing else without it.
     */
    private static final String CONFIG_HAVE_STORED_COS = "provisioning.cos.STORED";
    private static final String CONFIG_BCM_DATA = "provisioning.cos.BCM_DATA";
    private static final String CONFIG_BASE_INFO = "provisioning.cos.BASE_INFO";
    private static final String CONFIG_GROUP_INFO = "provisioning.cos.GROUP_INFO";
    private static final String CONFIG_COS_DATA = "provisioning.cos.COS_DATA";
    private static final String CONFIG_EAS_BG_INFO = "provisioning.cos.EAS_BG_INFO";
    private static final String CONFIG_EAS_BG_BASE = "provisioning.cos.EAS_BG_BASE_INFO";
    private static final String CONFIG_CTD_INFO = "provisioning.cos.CTD_INFO";
    private static final String CONFIG_BG_BASE_INFO = "provisioning.cos.BG_BASE_INFO";

    private static final String CLASS_OF_SERVICE = "ClassOfService";
    private static final String MSPH_SUBSCRIBER_BASE_INFORMATION = "Msph_Subscriber_BaseInformation";
    private static final String MSPH_BUSINESS_GROUP_BASE_INFORMATION = "Msph_BusinessGroup_BaseInformation";
    private static final String META_BUSINESS_GROUP_BASE_INFORMATION = "Meta_BusinessGroup_BaseInformation";
    private static final String META_SUBSCRIBER_BASE_INFORMATION = "Meta_Subscriber_BaseInformation";
    private static final String META_SUBSCRIBER_GROUP_MEMBERSHIPS_LIST = "Meta_Subscriber_GroupMembershipsList";
    private static final String SUBSCRIBER_BCM = "SubscriberBCM";
    private static final String MSPH_SUBSCRIBER_BUSINESS_GROUP = "Msph_Subscriber_BusinessGroup";

    private static final String CTD_DEVICE_CONFIG = "CTDDeviceConfig";

    private final CommPortalService mCommPortalService;
    private final CPLoginFailureCallback mLoginFailureCallback;
    private final ConfigurationService mConfig;
    private final AnalyticsService mAnalyticsService;
    private final WISPAService mWispaService;

    /**
     * True while a fetch chain is in flight, so getClassOfService does not start a second one. It
     * is cleared only in the finally block of onAllSubscriberInfoRetrieved.
     */
    private boolean mGettingCos;
    private final Object mGettingCosLock = new Object();

    /**
     * Callbacks stay registered until unregisterCallback is called, so each one is told again
     * after every later completed fetch, not only the first. Guarded by synchronizing on the set
     * itself.
     */
    private final Set<CPCosGetterCallback> mCallbacks = new HashSet<>();

    /**
     * Null until a cached or fetched CoS exists. Reads in getClassOfService and the fetched-data
     * write both hold mGettingCosLock.
     */
    private ParsedClassOfService mStoredClassOfService;
    private ParsedCTDDeviceConfig mStoredCTDDeviceConfig;

    public ClassOfServiceImpl(CommPortalService commPortalService, CPLoginFailureCallback loginFailureCallback,
                              ConfigurationService configService, AnalyticsService analyticsService,
                              WISPAService wispaService)
    {
        mCommPortalService = commPortalService;
        mLoginFailureCallback = loginFailureCallback;
        mConfig = configService;
        mAnalyticsService = analyticsService;
        mWispaService = wispaService;

        // Cached data lets callers get an answer at once, while the request below refreshes it
        // from the server regardless.
        mStoredClassOfService = retrieveCosFromConfig();
        try
        {
            mStoredCTDDeviceConfig = retrieveStoredCTDDeviceConfig();
        }
        catch (JSONException e)
        {
            sLog.error("Failed to retrieve existing CTD Device Config", e);
            // A corrupt cached CTD config is dropped instead of failing construction, and
            // storeCosFieldsInConfig then treats auto answer as on.
            mStoredCTDDeviceConfig = null;
        }

        // Runs even when a cached CoS was restored, so every startup refetches.
        requestSubscriberServerConfig();
    }

    private ParsedCTDDeviceConfig retrieveStoredCTDDeviceConfig() throws JSONException
    {
        String rawCTDConfig = mConfig.user().getString(CONFIG_CTD_INFO);
        // A missing key yields null rather than an exception; only a present but malformed string
        // throws.
        JSONObject ctdConfigJson = rawCTDConfig != null ? new JSONObject(rawCTDConfig) : null;
        return ctdConfigJson != null ? new ParsedCTDDeviceConfig(ctdConfigJson) : null;
    }

    private ParsedClassOfService retrieveCosFromConfig()
    {
        // Without the stored flag, any raw JSON keys are ignored, because a fetch may have stopped
        // partway through writing them.
        if (!mConfig.user().getBoolean(CONFIG_HAVE_STORED_COS, false))
        {
            sLog.info("No stored data to return");
            return null;
        }

        // Any exception here and we should just grab the new details
        try
        {
            JSONObject cosData = getJSONObjectFromConfig(CONFIG_COS_DATA);
            if (cosData == null)
            {
                sLog.warn("Think we have stored COS, but no COS data");
                // Clears the flag so later startups skip this read until a full fetch stores data
                // again.
                mConfig.user().setProperty(CONFIG_HAVE_STORED_COS, false);
                return null;
            }

            // Apart from the CoS data, each of these may be null, because later fetch steps store
            // null for pieces that failed.
            JSONArray groupInfo = getJSONArrayFromConfig(CONFIG_GROUP_INFO);
            JSONObject baseInfo = getJSONObjectFromConfig(CONFIG_BASE_INFO);
            JSONObject bcmData = getJSONObjectFromConfig(CONFIG_BCM_DATA);

            JSONObject easBGInfo = getJSONObjectFromConfig(CONFIG_EAS_BG_INFO);
            JSONObject bgBaseInfo = getJSONObjectFromConfig(CONFIG_BG_BASE_INFO);
            JSONObject easBGBaseInfo = getJSONObjectFromConfig(CONFIG_EAS_BG_BASE);

            // The constructor takes bgBaseInfo before easBGBaseInfo, the reverse of the order the
            // fetch chain carries them. Keep both call sites in this order. The final false marks
            // this as restored from cache rather than fetched.
            return new ParsedClassOfService(cosData, groupInfo, baseInfo, bcmData,
                                            easBGInfo, bgBaseInfo, easBGBaseInfo, false);
        }
        catch (JSONException e)
        {
            sLog.info("Unable to restore cos from cache ", e);
            return null;
        }
    }

    private JSONObject getJSONObjectFromConfig(String configKey) throws JSONException
    {
        String cfgString = mConfig.user().getString(configKey);
        return cfgString == null ? null : new JSONObject(cfgString);
    }

    private JSONArray getJSONArrayFromConfig(String configKey) throws JSONException
    {
        String cfgString = mConfig.user().getString(configKey);
        return cfgString == null ? null : new JSONArray(cfgString);
    }

    @Override
    public void getClassOfService(CPCosGetterCallback callback)
    {
        // The callback is added before the stored check, so it is also told about every later
        // refresh. Callers that want only one answer must unregister it.
        synchronized (mCallbacks)
        {
            mCallbacks.add(callback);
        }

        synchronized (mGettingCosLock)
        {
            // A stored CoS, cached or fetched, is returned at once on the caller's thread, and no
            // refresh is triggered here.
            if (mStoredClassOfService != null)
            {
                sLog.debug("Asked to get CoS but already have it stored " + callback);
                callback.onCosReceived(mStoredClassOfService);
            }
            else
            {
                // With nothing stored and no fetch running, a new chain starts. Otherwise the
                // callback just waits for the running chain to finish and notify it.
                if (!mGettingCos)
                {
                    sLog.debug("Asked to get CoS, requesting it " + callback);
                    requestSubscriberServerConfig();
                }
                else
                {
                    sLog.debug("Asked to get CoS, but already getting it " + callback);
                }
            }
        }
    }

    @Override
    public void refreshStoredCos()
    {
        sLog.info("Asked to refresh the stored CoS");
        // Starts a full chain even if one is already running, since mGettingCos is not checked
        // here.
        requestSubscriberServerConfig();
    }

    /**
     * Method to obtain subscriber details from the server
     */
    private void requestSubscriberServerConfig()
    {
        sLog.debug("Reqesting the subscriber config from the CommPortal service");
        // Set before the first request goes out, so concurrent getClassOfService calls see a fetch
        // in progress.
        mGettingCos = true;
        getClassOfService();
    }

    /**
     * Get the class of service information from the CoS server
     */
    private void getClassOfService()
    {
        getServiceIndication(new CPDataGetterCallback()
        {
            @Override
            public String getSIName()
            {
                // Both indications are asked for in one request. onDataReceived reads the response
                // array by position in this same order: element 0 is the CoS and element 1 the
                // base information.
                return CLASS_OF_SERVICE + "," + MSPH_SUBSCRIBER_BASE_INFORMATION;
            }

            @Override
            public CPDataCallback.DataFormat getDataFormat()
            {
                return CPDataCallback.DataFormat.DATA;
            }

            @Override
            public void onDataError(CPDataError error)
            {
                sLog.error("Data error getting CoS " + error);
                // Only this first step can end the chain. On serviceUnavailable the failure is
                // reported and the same callback is resent with no network-error handler. Any
                // other error is reported as a configuration error, and nothing reaches
                // onAllSubscriberInfoRetrieved.
                if (error == CPDataError.serviceUnavailable)
                {
                    mLoginFailureCallback.handleCosServiceError();
                    mCommPortalService.getServiceIndication(this, null, true);
                }
                else
                {
                    mLoginFailureCallback.handleCosConfigError(true);
                }
            }

            @Override
            public boolean onDataReceived(String data)
            {
                // Stays false if the response is null or lacks either element or its "data"
                // object, and the chain does not continue in that case.
                boolean dataValid = false;
                try
                {
                    sLog.debug("Received cosData and msphSubBaseInfo");
                    JSONArray dataArray = new JSONArray(data);
                    JSONObject cosData = dataArray.getJSONObject(0).getJSONObject("data");
                    JSONObject msphSubBaseInfo = dataArray.getJSONObject(1).getJSONObject("data");

                    // The chain continues from inside this callback, so each later step runs only
                    // after this response has been parsed.
                    getGroupInfo(cosData, msphSubBaseInfo);
                    dataValid = true;
                }
                catch (NullPointerException | JSONException e)
                {
                    sLog.error("Error parsing the returned JSON ", e);
                }
                return dataValid;
            }
        });
    }

    private void getGroupInfo(final JSONObject cosData, final JSONObject msphSubBaseInfo)
    {
        getServiceIndication(new CPDataGetterCallback()
        {
            @Override
            public String getCommPortalVersion()
            {
                // Asks for the newest CommPortal version the service knows of. If it has none,
                // null is returned and logged.
                CommPortalVersion cpVersion = mCommPortalService.getLatestVersion();
                if (cpVersion == null)
                {
                    sLog.warn("Comm Portal latest version is null.");
                    return null;
                }

                return cpVersion.toString();
            }

            @Override
            public void onDataError(CPDataError error)
            {
                sLog.error("Error getting subscriber info " + error);
                // Group information is optional, so the chain carries on with null for it.
                getBCMInfo(cosData, msphSubBaseInfo, null);
            }

            @Override
            public String getSIName()
            {
                return META_SUBSCRIBER_BASE_INFORMATION + "," + META_SUBSCRIBER_GROUP_MEMBERSHIPS_LIST;
            }

            @Override
            public CPDataCallback.DataFormat getDataFormat()
            {
                return CPDataCallback.DataFormat.DATA_JS;
            }

            @Override
            public boolean onDataReceived(String data)
            {
                try
                {
                    sLog.info("Received Groups information");
                    // The whole response array is kept as the group info, unlike the other steps,
                    // which pull element 0's "data" object.
                    getBCMInfo(cosData, msphSubBaseInfo, new JSONArray(data));
                }
                catch (JSONException e)
                {
                    sLog.error("Problem parsing subscriber info", e);
                    getBCMInfo(cosData, msphSubBaseInfo, null);
                }
                // Returns true even after a parse failure, because the chain has already moved on
                // with null.
                return true;
            }
        });
    }

    private void getBCMInfo(final JSONObject cosData, final JSONObject msphSubBaseInfo,
                            final JSONArray groupInfo)
    {
        getServiceIndication(new CPDataGetterCallback()
        {
            @Override
            public void onDataError(CPDataError error)
            {
                sLog.info("Data error getting BCM info " + error);
                // BCM data is optional, so an error passes null and the chain continues.
                getEASBGInfo(cosData, groupInfo, msphSubBaseInfo, null);
            }

            @Override
            public String getSIName()
            {
                return SUBSCRIBER_BCM;
            }

            @Override
            public CPDataCallback.DataFormat getDataFormat()
            {
                return CPDataCallback.DataFormat.DATA_JS;
            }

            @Override
            public String getCommPortalVersion()
            {
                // The BCM data is always requested at this fixed CommPortal version
                return "8.3.10";
            }

            @Override
            public boolean onDataReceived(String data)
            {
                JSONObject bcmData = null;
                try
                {
                    sLog.info("Received BCM data from the EAS");
                    // Only the "data" object of the first response element is kept. A malformed
                    // response leaves bcmData null and the chain still continues below.
                    bcmData = new JSONArray(data).getJSONObject(0).getJSONObject("data");
                }
                catch (NullPointerException | JSONException e)
                {
                    sLog.error("Exception parsing BCM data", e);
                }

                getEASBGInfo(cosData, groupInfo, msphSubBaseInfo, bcmData);
                return true;
            }
        });
    }

    private void getEASBGInfo(final JSONObject cosData, final JSONArray groupInfo, final JSONObject msphSubBaseInfo,
                              final JSONObject bcmData)
    {
        getServiceIndication(new CPDataGetterCallback()
        {
            @Override
            public void onDataError(CPDataError error)
            {
                sLog.info("Data error getting EAS BG info: " + error);
                getCTDInfo(cosData, groupInfo, msphSubBaseInfo, bcmData, null, null);
            }

            @Override
            public String getSIName()
            {
                // Two indications in one request, read back by position: element 0 is the
                // business-group membership and element 1 the business-group base information.
                return MSPH_SUBSCRIBER_BUSINESS_GROUP + "," + MSPH_BUSINESS_GROUP_BASE_INFORMATION;
            }

            @Override
            public CPDataCallback.DataFormat getDataFormat()
            {
                return CPDataCallback.DataFormat.DATA_JS;
            }

            @Override
            public String getCommPortalVersion()
            {
                CommPortalVersion cpVersion = mCommPortalService.getLatestVersion();
                return cpVersion == null ? null : cpVersion.toString();
            }

            @Override
            public boolean onDataReceived(String data)
            {
                JSONObject easBGInfo = null;
                JSONObject easBGBaseInfo = null;

                try
                {
                    sLog.info("Received EAS BG data from the EAS");
                    JSONArray dataArray = new JSONArray(data);
                    // If element 0 parses but element 1 does not, easBGInfo keeps its value and
                    // only easBGBaseInfo stays null.
                    easBGInfo = dataArray.getJSONObject(0).getJSONObject("data");
                    easBGBaseInfo = dataArray.getJSONObject(1).getJSONObject("data");
                }
                catch (NullPointerException | JSONException e)
                {
                    sLog.error("Exception parsing EAS BG data", e);
                }

                getCTDInfo(cosData, groupInfo, msphSubBaseInfo, bcmData, easBGInfo, easBGBaseInfo);
                return true;
            }
        });
    }

    private void getCTDInfo(final JSONObject cosData, final JSONArray groupInfo, final JSONObject msphSubBaseInfo,
                            final JSONObject bcmData, final JSONObject easBGInfo, final JSONObject easBGBaseInfo)
    {
        getServiceIndication(new CPDataGetterCallback()
        {
            @Override
            public void onDataError(CPDataError error)
            {
                // CTD data is optional, so the error case forwards null for it.
                sLog.info("Error getting CTD info from EAS" + error);
                getBusinessGroupBaseInfo(cosData, groupInfo, msphSubBaseInfo, bcmData,
                                         easBGInfo, easBGBaseInfo, null);
            }

            @Override
            public String getSIName()
            {
                return CTD_DEVICE_CONFIG;
            }

            @Override
            public CPDataCallback.DataFormat getDataFormat()
            {
                return CPDataCallback.DataFormat.DATA_JS;
            }

            @Override
            public boolean onDataReceived(String data)
            {
                JSONObject ctdInfo = null;

                try
                {
                    sLog.info("Received subscriber CTD data from the EAS");
                    // Only the first element's "data" object is stored. ParsedCTDDeviceConfig is
                    // built from it later even if it is null here.
                    ctdInfo = new JSONArray(data).getJSONObject(0).getJSONObject("data");
                }
                catch (NullPointerException | JSONException e)
                {
                    sLog.error("Exception parsing CTD data", e);
                }

                getBusinessGroupBaseInfo(cosData, groupInfo, msphSubBaseInfo, bcmData,
                                         easBGInfo, easBGBaseInfo, ctdInfo);
                return true;
            }
        });
    }

    private void getBusinessGroupBaseInfo(final JSONObject cosData, final JSONArray groupInfo,
                                          final JSONObject msphSubBaseInfo, final JSONObject bcmData,
                                          final JSONObject easBGInfo, final JSONObject easBGBaseInfo,
                                          final JSONObject ctdInfo)
    {
        getServiceIndication(new CPDataGetterCallback()
        {
            @Override
            public void onDataError(CPDataError error)
            {
                sLog.info("Error getting Business Group base info " + error);
                // This last step finishes the chain whether it succeeds or fails.
                onAllSubscriberInfoRetrieved(cosData, groupInfo, msphSubBaseInfo, bcmData,
                                             easBGInfo, easBGBaseInfo, ctdInfo, null);
            }

            @Override
            public String getSIName()
            {
                return META_BUSINESS_GROUP_BASE_INFORMATION;
            }

            @Override
            public String getCommPortalVersion()
            {
                CommPortalVersion cpVersion = mCommPortalService.getLatestVersion();
                return cpVersion == null ? null : cpVersion.toString();
            }

            @Override
            public CPDataCallback.DataFormat getDataFormat()
            {
                return CPDataCallback.DataFormat.DATA_JS;
            }

            @Override
            public boolean onDataReceived(String data)
            {
                JSONObject bgBaseInfo = null;

                try
                {
                    sLog.info("Received subscriber's business group base info data");
                    // A missing or malformed response leaves bgBaseInfo null, and the chain still
                    // completes below.
                    bgBaseInfo = new JSONArray(data).getJSONObject(0).getJSONObject("data");
                }
                catch (NullPointerException | JSONException e)
                {
                    sLog.error("Exception parsing subscriber's business group base info data", e);
                }

                onAllSubscriberInfoRetrieved(cosData, groupInfo, msphSubBaseInfo, bcmData, easBGInfo,
                                             easBGBaseInfo, ctdInfo, bgBaseInfo);
                return true;
            }
        });
    }

    private void getServiceIndication(CPDataGetterCallback callback)
    {
        // On a network error the service error is reported and the same request is sent again
        // once, this time with no network-error handler, so a second network failure is not
        // handled here.
        CPOnNetworkErrorCallback networkErrorCallback = error -> {
            sLog.info("Network error requesting SI " + callback.getSIName());
            mLoginFailureCallback.handleCosServiceError();
            mCommPortalService.getServiceIndication(callback, null, true);
        };

        // Every chain step goes through this wrapper, so each one gets the same network-error
        // retry.
        mCommPortalService.getServiceIndication(callback, networkErrorCallback, true);
    }

    private void onAllSubscriberInfoRetrieved(JSONObject cosData, JSONArray groupInfo, JSONObject msphSubBaseInfo,
                                              JSONObject bcmData, JSONObject easBGInfo, JSONObject easBGBaseInfo,
                                              JSONObject ctdInfo, JSONObject bgBaseInfo)
    {
        try
        {
            // Each raw piece is written to config, including nulls for the steps that failed, so
            // retrieveCosFromConfig can rebuild the same object on the next start.
            mConfig.user().setProperty(CONFIG_COS_DATA, cosData);
            mConfig.user().setProperty(CONFIG_GROUP_INFO, groupInfo);
            mConfig.user().setProperty(CONFIG_BASE_INFO, msphSubBaseInfo);
            mConfig.user().setProperty(CONFIG_BCM_DATA, bcmData);
            mConfig.user().setProperty(CONFIG_EAS_BG_INFO, easBGInfo);
            mConfig.user().setProperty(CONFIG_EAS_BG_BASE, easBGBaseInfo);
            mConfig.user().setProperty(CONFIG_CTD_INFO, ctdInfo);
            mConfig.user().setProperty(CONFIG_BG_BASE_INFO, bgBaseInfo);

            // Mark the CoS as stored only after all the data has been stored
            mConfig.user().setProperty(CONFIG_HAVE_STORED_COS, true);

            // Written under the lock so getClassOfService never sees a half-finished swap. The
            // final true marks this copy as freshly fetched.
            synchronized (mGettingCosLock)
            {
                mStoredClassOfService = new ParsedClassOfService(cosData, groupInfo, msphSubBaseInfo, bcmData,
                                                                 easBGInfo, bgBaseInfo, easBGBaseInfo, true);
            }
            // Assigned outside the lock and before storeCosFieldsInConfig, which reads it to
            // derive auto answer.
            mStoredCTDDeviceConfig = new ParsedCTDDeviceConfig(ctdInfo);

            // Runs before the application-allowed check and before the callbacks, so settings
            // derived from the new CoS are already in config when callers are told.
            storeCosFieldsInConfig();
            // A CoS that forbids the application is still stored and still sent to callbacks. The
            // login-failure callback is told separately with false.
            if (!mStoredClassOfService.isApplicationAllowed())
            {
                sLog.error("Class of service does not allow the application to be used");
                mLoginFailureCallback.handleCosConfigError(false);
            }

            Set<CPCosGetterCallback> callbacks;
            synchronized (mCallbacks)
            {
                // Callbacks are copied so they run without holding the lock, and so a callback
                // that unregisters itself does not change the set during iteration.
                callbacks = new HashSet<>(mCallbacks);
            }

            for (CPCosGetterCallback callback : callbacks)
            {
                sLog.debug("CoS Getter calling back to " + callback);
                callback.onCosReceived(mStoredClassOfService);
            }

            sendCoSRetrievalAnalytic();
        }
        catch (JSONException e)
        {
            // A parse failure skips the derived settings, the callbacks and the analytic. Raw JSON
            // already written stays in config, and the flag may already be true.
            sLog.error("Exception getting COS", e);
        }
        finally
        {
            synchronized (mGettingCosLock)
            {
                // Always cleared, even after an exception, so a later getClassOfService with
                // nothing stored can start a new chain.
                mGettingCos = false;
            }
        }
    }

    private void sendCoSRetrievalAnalytic()
    {
        // The analytic is sent only where the analytics service runs.
        if (mAnalyticsService != null)
        {
            // Sends the call-manager type taken from the freshly stored CoS as the event's single
            // name and value pair.
            mAnalyticsService.onEvent(AnalyticsEventType.GOT_COS, new String [] { "Call manager type",
                mStoredClassOfService.getIchServiceLevel() });
        }
    }

    private void storeCosFieldsInConfig()
    {
        // Each derived value is written under its own key, so other components can read one flag
        // without parsing the whole CoS.
        boolean voipAllowed = mStoredClassOfService.getSubscribedMashups().isVoipAllowed();
        mConfig.user().setProperty("provisioning.cos.VOIPALLOWED", voipAllowed);

        boolean hasPhoneService = mStoredClassOfService.getSubscribedMashups().hasPhoneService();
        mConfig.user().setProperty("provisioning.cos.HAS_PHONE_SERVICE", hasPhoneService);

        boolean ctdAllowed = mStoredClassOfService.getSubscribedMashups().isCtdAllowed();
        mConfig.user().setProperty("provisioning.cos.CTD_ALLOWED", ctdAllowed);

        boolean ctdEnabled = mStoredClassOfService.getClickToDialEnabled();
        mConfig.user().setProperty("provisioning.cos.CTD_ENABLED", ctdEnabled);

        boolean ctdRemoteEnabled = mStoredClassOfService.getClickToDialRemoteEnabled();
        mConfig.user().setProperty("provisioning.cos.CTD_REMOTE_ENABLED", ctdRemoteEnabled);

        boolean groupImAllowed = mStoredClassOfService.getSubscribedMashups().isGroupImAllowed();
        mConfig.user().setProperty("provisioning.cos.GROUP_IM_ALLOWED", groupImAllowed);

        boolean faxEnabled = mStoredClassOfService.getFaxEnabled();
        mConfig.user().setProperty("provisioning.cos.FAX_ENABLED", faxEnabled);

        String subscriberType = mStoredClassOfService.getSubscriberType();
        mConfig.user().setProperty("provisioning.cos.SUBSCRIBER_TYPE", subscriberType);

        int groupListLength = mStoredClassOfService.getGroupListLength();
        mConfig.user().setProperty("provisioning.cos.GROUP_LIST_LENGTH", groupListLength);

        String easBusinessGroup = mStoredClassOfService.getEASBusinessGroup();
        mConfig.user().setProperty("provisioning.cos.EAS_BUSINESS_GROUP", easBusinessGroup);

        OutgoingCallerIDType callerIDForOutboundCalls = mStoredClassOfService.getCallerIDForOutboundCalls();
        // A missing caller-ID setting is stored as null instead of calling getValue on it.
        String outgoingCallerIDValue = callerIDForOutboundCalls == null ? null : callerIDForOutboundCalls.getValue();
        mConfig.user().setProperty("provisioning.cos.CONFIG_CALLER_ID_FOR_OUTBOUND_CALLS", outgoingCallerIDValue);

        // With no CTD config, auto answer defaults to true.
        boolean mCTDAutoAnswer = mStoredCTDDeviceConfig == null ||
                                 mStoredCTDDeviceConfig.useAutoAnswer();
        mConfig.user().setProperty("net.java.dalvinix.communicator.impl.protocol.commportal.ctd.AUTO_ANSWER",
                                   mCTDAutoAnswer);

        // Remember the IM state from before this CoS update
        mConfig.user().setProperty("net.java.dalvinix.communicator.im.IM_PREV_ENABLED",
                                   mConfig.user().getProperty("net.java.dalvinix.communicator.im.IM_ENABLED"));

        boolean imAllowed = mStoredClassOfService.getSubscribedMashups().isImAllowed();
        mConfig.user().setProperty("net.java.dalvinix.communicator.im.IM_ENABLED", imAllowed);

        boolean teamsAllowed = mStoredClassOfService.getSubscribedMashups().isConferencingAllowed();
        mConfig.user().setProperty("provisioning.cos.CONFERENCING_ENABLED", teamsAllowed);

        String aadTenantID = mStoredClassOfService.getAADTenantID();
        mConfig.user().setProperty("provisioning.cos.AAD_TENANT_ID", aadTenantID);

        // SMS is enabled only when IM is provisioned from CommPortal and the CoS also allows SMS.
        // For example, an allowed SMS mashup with any other IM source still stores false.
        boolean isCommPortalIM = "CommPortal".equals(ConfigurationUtils.getImProvSource());
        boolean smsEnabled = isCommPortalIM && mStoredClassOfService.getSubscribedMashups().isSmsAllowed();
        mConfig.user().setProperty("net.java.dalvinix.communicator.im.SMS_ENABLED", smsEnabled);

        sLog.info("CoS Settings updated - updating audio/video enabled state");
        // Called after all the keys above are written, so the audio and video state is worked out
        // from the new values.
        ConfigurationUtils.updateAudioVideoEnabled();

        // Electron is told to reload settings only when a WISPA service was supplied.
        if (mWispaService != null)
        {
            sLog.info("Cos retrieved, notify Electron");
            mWispaService.notify(WISPANamespace.SETTINGS, WISPAAction.UPDATE);
        }
    }

    @Override
    public void unregisterCallback(CPCosGetterCallback callback)
    {
        sLog.debug("Removing callback from the registered list" + callback);
        synchronized (mCallbacks)
        {
            // Stops later fetches from notifying this callback. Removing one that was never added
            // changes nothing.
            mCallbacks.remove(callback);
        }
    }
}
