/*
 * Fetches the subscriber's class of service from CommPortal as a chain of service-indication
 * requests, caches the result in user configuration, and hands it to registered callbacks. The
 * constructor first restores any cached copy and then starts a fetch. Each fetch runs CoS plus
 * base info, then group memberships, BCM data, webinar data, business group data and CTD device
 * config; each step is started from the previous step's response handler and carries the JSON
 * gathered so far as arguments. Only the first step is required, and later steps substitute null
 * on error and continue. At the end, onAllSubscriberInfoRetrieved persists every piece, rebuilds
 * the parsed objects, copies selected flags into config and notifies callbacks, while mGettingCos
 * keeps getClassOfService from starting a second fetch.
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
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets and holds the class of service details
 */
public class ClassOfServiceImpl implements ClassOfServiceService
{
	private static final Logger sLog = Logger.getLogger(ClassOfServiceImpl.class);

	/**
	 * User-config keys for the cached fetch results. STORED is the flag retrieveCosFromConfig
	 * checks before reading the rest, and onAllSubscriberInfoRetrieved writes all of them
	 * together.
	 */
	private static final String CONFIG_HAVE_STORED_COS = "provisioning.cos.STORED";
	private static final String CONFIG_BCM_DATA = "provisioning.cos.BCM_DATA";
	private static final String CONFIG_BASE_INFO = "provisioning.cos.BASE_INFO";
	private static final String CONFIG_GROUP_INFO = "provisioning.cos.GROUP_INFO";
	private static final String CONFIG_COS_DATA = "provisioning.cos.COS_DATA";
	private static final String CONFIG_WEBINAR_INFO = "provisioning.cos.WEBINAR_INFO";
	private static final String CONFIG_EAS_BG_INFO = "provisioning.cos.EAS_BG_INFO";
	private static final String CONFIG_CTD_INFO = "provisioning.cos.CTD_INFO";

	/**
	 * Service-indication names sent to CommPortal; getClassOfService joins two of them with a
	 * comma to fetch both in one request.
	 */
	private static final String CLASS_OF_SERVICE = "ClassOfService";
	private static final String MSPH_SUBSCRIBER_BASE_INFORMATION =
		"Msph_Subscriber_BaseInformation";
	private static final String META_SUBSCRIBER_BASE_INFORMATION =
			"Meta_Subscriber_BaseInformation";
	private static final String META_SUBSCRIBER_GROUP_MEMBERSHIPS_LIST =
			"Meta_Subscriber_GroupMembershipsList";
	private static final String SUBSCRIBER_BCM = "SubscriberBCM";
	private static final String MSPH_SUBSCRIBER_COLLABORATION_WEBINARS =
		"Msph_Subscriber_CollaborationWebinars";
	private static final String MSPH_SUBSCRIBER_BUSINESS_GROUP =
		"Msph_Subscriber_BusinessGroup";
	private static final String CTD_DEVICE_CONFIG =
		"CTDDeviceConfig";

	private final CommPortalService mCommPortalService;
	private final CPLoginFailureCallback mLoginFailureCallback;
	private final ConfigurationService mConfig;
	private final AnalyticsService mAnalyticsService;

	/**
	 * Guards the stored-CoS check and the mGettingCos test in getClassOfService, so two callers
	 * there cannot both see no fetch running and both start one.
	 */
	private final Object mGettingCosLock = new Object();
	/**
	 * Set by requestSubscriberServerConfig and cleared in the finally block of
	 * onAllSubscriberInfoRetrieved; while it is set, getClassOfService only registers the callback
	 * and waits.
	 */
	private boolean mGettingCos;

	/**
	 * Callbacks stay registered after being notified, until unregisterCallback, so each later
	 * completed fetch (for example from refreshStoredCos) calls them again; the HashSet keeps one
	 * entry per equal callback.
	 */
	private final Set<CPCosGetterCallback> mCallbacks =
		new HashSet<>();

	/**
	 * Null until a cache restore or a fetch succeeds; getClassOfService answers from it directly
	 * when set.
	 */
	private ParsedClassOfService mStoredClassOfService;
	private ParsedCTDDeviceConfig mStoredCTDDeviceConfig;

	public ClassOfServiceImpl(CommPortalService commPortalService,
							  CPLoginFailureCallback loginFailureCallback,
							  ConfigurationService configService,
							  AnalyticsService analyticsService)
	{
		mCommPortalService = commPortalService;
		mLoginFailureCallback = loginFailureCallback;
		mConfig = configService;
		mAnalyticsService = analyticsService;

		// Restoring the cache first lets getClassOfService answer immediately while the fetch
		// started below is still running.
		mStoredClassOfService = retrieveCosFromConfig();

		try
		{
			mStoredCTDDeviceConfig = retrieveStoredCTDDeviceConfig();
		}
		catch (JSONException e)
		{
			sLog.error("Failed to retrieve existing CTD Device Config", e);
			// A corrupt cached CTD config is treated as absent instead of failing construction.
			mStoredCTDDeviceConfig = null;
		}
		// A fetch always starts here, even when cached data was restored, so the cache is
		// refreshed on each construction.
		requestSubscriberServerConfig();
	}

	private ParsedCTDDeviceConfig retrieveStoredCTDDeviceConfig() throws JSONException
	{
		// A missing key gives a null result rather than an exception; only malformed JSON throws,
		// and the constructor catches that.
		String rawCTDConfig = mConfig.user().getString(CONFIG_CTD_INFO);
		JSONObject ctdConfigJson = (rawCTDConfig != null) ? new JSONObject(rawCTDConfig) : null;
		return (ctdConfigJson != null) ? new ParsedCTDDeviceConfig(ctdConfigJson) : null;
	}

	private ParsedClassOfService retrieveCosFromConfig()
	{
		// STORED is written after all the other keys in onAllSubscriberInfoRetrieved, so its
		// absence means no complete fetch has been cached.
		if (!mConfig.user().getBoolean(CONFIG_HAVE_STORED_COS, false))
		{
			sLog.info("No stored data to return");
			return null;
		}

		String cfgString = mConfig.user().getString(CONFIG_COS_DATA);
		if (cfgString == null)
		{
			sLog.warn("Think we have stored COS, but no COS data");
			// Clearing the flag stops later constructions from repeating this warning until a
			// fetch stores data again.
			mConfig.user().setProperty(CONFIG_HAVE_STORED_COS, false);
			return null;
		}

		try
		{
			JSONObject cosData = (cfgString == null) ? null :
				new JSONObject(cfgString);

			// The remaining keys are optional because their fetch steps can fail independently; a
			// missing key becomes a null argument.
			cfgString = mConfig.user().getString(CONFIG_GROUP_INFO);
			JSONArray groupInfo = (cfgString == null) ? null :
				new JSONArray(cfgString);

			cfgString = mConfig.user().getString(CONFIG_BASE_INFO);
			JSONObject baseInfo = (cfgString == null) ? null :
				new JSONObject(cfgString);

			cfgString = mConfig.user().getString(CONFIG_BCM_DATA);
			JSONObject bcmData = (cfgString == null) ? null :
				new JSONObject(cfgString);

			cfgString = mConfig.user().getString(CONFIG_WEBINAR_INFO);
			JSONObject webinarInfo = (cfgString == null) ? null :
				new JSONObject(cfgString);

			cfgString = mConfig.user().getString(CONFIG_EAS_BG_INFO);
			JSONObject easBGInfo = (cfgString == null) ? null :
					new JSONObject(cfgString);

			/*
			 * We are recreating from stored data, the CoS is not from the server.
			 * Pass this context to the ParsedClassOfService
			 */
			return new ParsedClassOfService(cosData, groupInfo, baseInfo, bcmData, webinarInfo,
										    easBGInfo, false);
		}
		catch (JSONException e)
		{
			// One malformed value discards the whole restore, leaving mStoredClassOfService null
			// until a fetch completes.
			sLog.info("Unable to restore cos from cache ", e);
			return null;
		}
	}

	@Override
	public void getClassOfService(CPCosGetterCallback callback)
	{
		synchronized (mCallbacks)
		{
			// The callback is registered even when it is answered from the cache below, so it also
			// receives later refreshed results.
			mCallbacks.add(callback);
		}

		synchronized (mGettingCosLock)
		{
			if (mStoredClassOfService != null)
			{
				sLog.debug("Asked to get CoS but already have it stored " + callback);
				// Delivered on the caller's thread while mGettingCosLock is held.
				callback.onCosReceived(mStoredClassOfService);
			}
			else if (!mGettingCos)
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

	@Override
	public void refreshStoredCos()
	{
		sLog.info("Asked to refresh the stored CoS");
		// Starts a new fetch without checking mGettingCos; existing callbacks are notified again
		// when it completes.
		requestSubscriberServerConfig();
	}

	private void requestSubscriberServerConfig()
	{
		sLog.debug("Reqesting the subscriber config from the CommPortal service");
		mGettingCos = true;
		getClassOfService();
	}

	private void getClassOfService()
	{
		getServiceIndication(new CPDataGetterCallback()
		{
			@Override
			public String getSIName()
			{
				// Requesting both SIs together yields a JSON array in this order, which
				// onDataReceived reads as index 0 for CoS and index 1 for base info.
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

				// Service unavailable is reported and the same request is re-issued with this
				// callback, passing null in place of a network error handler. Any other error is
				// reported as a config error, and the chain stops here.
				if (error == CPDataError.serviceUnavailable)
				{
					mLoginFailureCallback.handleCosServiceError();
					mCommPortalService.getServiceIndication(this, null, true);
				}
				else
				{
					mLoginFailureCallback.handleCosConfigError();
				}
			}

			@Override
			public boolean onDataReceived(String data)
			{
				boolean dataValid = false;
				try
				{
					sLog.debug("Received data");

					// A response with fewer than two elements, or one without its data object,
					// throws, and false is returned with no further step started.
					JSONArray dataArray = new JSONArray(data);
					// ClassOfService
					// Msph_Subscriber_BaseInformation
					JSONObject cosData =
						dataArray.getJSONObject(0).getJSONObject("data");
					JSONObject msphSubBaseInfo =
						dataArray.getJSONObject(1).getJSONObject("data");

					// The next step starts only after both objects parse, so later steps can rely
					// on cosData and msphSubBaseInfo being non-null.
					getGroupInfo(cosData, msphSubBaseInfo);
					dataValid = true;
				}
				catch (JSONException e)
				{
					sLog.error("Error parsing the returned JSON ", e);
				}
				return dataValid;
			}
		});
	}

	private void getGroupInfo(JSONObject cosData, JSONObject msphSubBaseInfo)
	{
		getServiceIndication(new CPDataGetterCallback()
		{
			@Override public void onDataError(CPDataError error)
			{
				sLog.error("Error getting subscriber info " + error);
				// Group info is optional: on error the chain continues with null in its place.
				getBCMInfo(cosData, msphSubBaseInfo, null);
			}

			@Override
			public String getSIName()
			{
				return META_SUBSCRIBER_BASE_INFORMATION + ","
						+ META_SUBSCRIBER_GROUP_MEMBERSHIPS_LIST;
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
					sLog.info("Got Groups information");
					// Unlike the other optional steps, this one keeps the whole response array
					// rather than element 0's data object.
					getBCMInfo(cosData, msphSubBaseInfo, new JSONArray(data));
				}
				catch (JSONException e)
				{
					sLog.error("Problem parsing subscriber info", e);
					getBCMInfo(cosData, msphSubBaseInfo, null);
				}
				// Returns true even after a parse failure, because the chain has already been
				// continued with null.
				return true;
			}
		});
	}

	/**
	 * Retrieves CommPortal specific Business Continuity data.
	 */
	private void getBCMInfo(JSONObject cosData,
							JSONObject msphSubBaseInfo,
							JSONArray groupInfo)
	{
		getServiceIndication(new CPDataGetterCallback()
		{
			@Override
			public void onDataError(CPDataError error)
			{
				sLog.info("Data error getting BCM info " + error);
				// Don't handle the error we will continue
				getWebinarInfo(cosData, msphSubBaseInfo, groupInfo, null);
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
				// Not available before 8.3.10.
				return "8.3.10";
			}

			@Override
			public boolean onDataReceived(String data)
			{
				try
				{
					sLog.info("Got BCM data from the EAS");

					// Only the first element's data object is kept; the webinar, business group
					// and CTD steps read the same shape.
					JSONObject bcmData = new JSONArray(data)
						.getJSONObject(0)
						.getJSONObject("data");
					getWebinarInfo(cosData, msphSubBaseInfo, groupInfo, bcmData);
				}
				catch (JSONException e)
				{
					sLog.error("Exception parsing BCM data", e);
					getWebinarInfo(cosData, msphSubBaseInfo, groupInfo, null);
				}

				return true;
			}
		});
	}

	/**
	 * Retrieves details from MSPH_Subscriber_CollaborationWebinars
	 */
	private void getWebinarInfo(JSONObject cosData,
								JSONObject msphSubBaseInfo,
								JSONArray groupInfo,
								JSONObject bcmData)
	{
		// Versions in the unsupported range skip the request entirely and pass null webinar info
		// straight on, the same as a fetch failure.
		if (unsupportedCPVersionForSI(MSPH_SUBSCRIBER_COLLABORATION_WEBINARS,
				mCommPortalService.getLatestVersion()))
		{
			// getEASBGInfo takes groupInfo before msphSubBaseInfo, the reverse of the order used
			// by the earlier steps; keep that order when editing these calls.
			getEASBGInfo(cosData, groupInfo, msphSubBaseInfo, bcmData, null);
		}
		else
		{
			getServiceIndication(new CPDataGetterCallback()
			{
				@Override
				public void onDataError(CPDataError error)
				{
					sLog.info("Data error getting Webinar URL " + error);
					// Don't handle the error we will continue
					getEASBGInfo(cosData, groupInfo, msphSubBaseInfo, bcmData, null);
				}

				@Override
				public String getSIName()
				{
					return MSPH_SUBSCRIBER_COLLABORATION_WEBINARS;
				}

				@Override
				public CPDataCallback.DataFormat getDataFormat()
				{
					return CPDataCallback.DataFormat.DATA_JS;
				}

				@Override
				public String getCommPortalVersion()
				{
					// Not available before 9.1.10
					return "9.1.10.06";
				}

				@Override
				public boolean onDataReceived(String data)
				{
					try
					{
						sLog.info("Got Webinar data from the EAS");

						JSONObject webinarInfo = new JSONArray(data)
							.getJSONObject(0)
							.getJSONObject("data");
						getEASBGInfo(cosData, groupInfo, msphSubBaseInfo, bcmData, webinarInfo);
					}
					catch (JSONException e)
					{
						sLog.error("Exception parsing webinar data", e);
						getEASBGInfo(cosData, groupInfo, msphSubBaseInfo, bcmData, null);
					}

					return true;
				}
			});
		}
	}

	/**
	 * Retrieve the details from MSPH_Subscriber_BusinessGroup
	 */
	private void getEASBGInfo(JSONObject cosData,
							  JSONArray groupInfo,
							  JSONObject msphSubBaseInfo,
							  JSONObject bcmData,
							  JSONObject webinarInfo)
	{
		getServiceIndication(new CPDataGetterCallback()
		{
			@Override
			public void onDataError(CPDataError error)
			{
				sLog.info("Data error getting EAS BG info: " + error);
				// Don't handle the error we will continue
				getCTDInfo(cosData, groupInfo, msphSubBaseInfo, bcmData,
						   webinarInfo, null);
			}

			@Override
			public String getSIName()
			{
				return MSPH_SUBSCRIBER_BUSINESS_GROUP;
			}

			@Override
			public CPDataCallback.DataFormat getDataFormat()
			{
				return CPDataCallback.DataFormat.DATA_JS;
			}

			@Override
			public String getCommPortalVersion()
			{
				// Passes the service's latest known version instead of a fixed minimum like the
				// ones declared by the BCM and webinar steps.
				return mCommPortalService.getLatestVersion().toString();
			}

			@Override
			public boolean onDataReceived(String data)
			{
				try
				{
					sLog.info("Got EAS BG data from the EAS");

					JSONObject easBGInfo = new JSONArray(data)
							.getJSONObject(0)
							.getJSONObject("data");
					getCTDInfo(cosData, groupInfo, msphSubBaseInfo, bcmData,
							   webinarInfo, easBGInfo);
				}
				catch (JSONException e)
				{
					sLog.error("Exception parsing EAS BG data", e);
					getCTDInfo(cosData, groupInfo, msphSubBaseInfo, bcmData,
							   webinarInfo, null);
				}

				return true;
			}
		});
	}

	/**
	 * Retrieve the CTD device configuration for this subscriber
	 */
	private void getCTDInfo(JSONObject cosData,
							JSONArray groupInfo,
							JSONObject msphSubBaseInfo,
							JSONObject bcmData,
							JSONObject webinarInfo,
							JSONObject easBGInfo)
	{
		// Last step: both outcomes end in onAllSubscriberInfoRetrieved, with null ctdInfo on an
		// error or a parse failure.
		getServiceIndication(new CPDataGetterCallback()
		{
			@Override
			public void onDataError(CPDataError error)
			{
				sLog.info("Error getting CTD info from EAS" + error);
				onAllSubscriberInfoRetrieved(cosData, groupInfo, msphSubBaseInfo,
											 bcmData, webinarInfo, easBGInfo, null);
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
				try
				{
					sLog.info("Got subscriber CTD data from the EAS");

					JSONObject ctdInfo = new JSONArray(data)
							.getJSONObject(0)
							.getJSONObject("data");
					onAllSubscriberInfoRetrieved(cosData, groupInfo, msphSubBaseInfo, bcmData,
											     webinarInfo, easBGInfo, ctdInfo);
				}
				catch (JSONException e)
				{
					sLog.error("Exception parsing CTD data", e);
					onAllSubscriberInfoRetrieved(cosData, groupInfo, msphSubBaseInfo, bcmData,
												 webinarInfo, easBGInfo, null);
				}

				return true;
			}
		});
	}

	/**
	 * Wraps every chain request with a network error handler. On a network failure it reports a
	 * service error and re-issues the same request with null for the handler, so this wrapper
	 * retries at most once per request.
	 */
	private void getServiceIndication(final CPDataGetterCallback callback)
	{
		CPOnNetworkErrorCallback networkErrorCallback = new CPOnNetworkErrorCallback()
		{
			@Override
			public void onNetworkError(CPNetworkError error)
			{
				sLog.info("Network issue requesting SI " + callback.getSIName());
				mLoginFailureCallback.handleCosServiceError();
				mCommPortalService.getServiceIndication(callback, null, true);
			}
		};

		mCommPortalService.getServiceIndication(callback, networkErrorCallback, true);
	}

	private void onAllSubscriberInfoRetrieved(JSONObject cosData,
											  JSONArray groupInfo,
											  JSONObject msphSubBaseInfo,
											  JSONObject bcmData,
											  JSONObject webinarInfo,
											  JSONObject easBGInfo,
											  JSONObject ctdInfo)
	{
		try
		{
			// Every piece is written, including nulls from failed optional steps, before STORED is
			// set to true last.
			mConfig.user().setProperty(CONFIG_COS_DATA, cosData);
			mConfig.user().setProperty(CONFIG_GROUP_INFO, groupInfo);
			mConfig.user().setProperty(CONFIG_BASE_INFO, msphSubBaseInfo);
			mConfig.user().setProperty(CONFIG_BCM_DATA, bcmData);
			mConfig.user().setProperty(CONFIG_WEBINAR_INFO, webinarInfo);
			mConfig.user().setProperty(CONFIG_EAS_BG_INFO, easBGInfo);
			mConfig.user().setProperty(CONFIG_CTD_INFO, ctdInfo);
			mConfig.user().setProperty(CONFIG_HAVE_STORED_COS, true);

			// The true argument marks this CoS as fetched from the server, unlike the false used
			// when restoring from config.
			mStoredClassOfService = new ParsedClassOfService(
					cosData, groupInfo, msphSubBaseInfo, bcmData, webinarInfo,
				    easBGInfo, true);
			mStoredCTDDeviceConfig = new ParsedCTDDeviceConfig(ctdInfo);
			// Must run after both parsed fields are replaced, because it reads them.
			storeCosFieldsInConfig();

			// A disallowed application is reported as a config error, but the callbacks below
			// still receive the CoS.
			if (!mStoredClassOfService.isApplicationAllowed())
			{
				sLog.error("Class of service does not allow the application to be used");
				mLoginFailureCallback.handleCosConfigError();
			}

			/*
			 * Call back on a copy of the registered callbacks so that the
			 * list can be changed while we iterate.
			 */
			Set<CPCosGetterCallback> callbacks;
			synchronized (mCallbacks)
			{
				callbacks = new HashSet<>(mCallbacks);
			}

			for (CPCosGetterCallback callback : callbacks)
			{
				sLog.debug("CoS Getter calling back to " + callback);
				callback.onCosReceived(mStoredClassOfService);
			}

			// Needs mStoredClassOfService set above; a JSONException from parsing skips both the
			// notification and the analytics.
			sendCoSRetrievalAnalytic();
		}
		catch (JSONException e)
		{
			sLog.error("Exception getting COS", e);
		}
		finally
		{
			// Clearing the flag in finally lets a later getClassOfService start a new fetch even
			// when parsing threw.
			mGettingCos = false;
		}
	}

	private void sendCoSRetrievalAnalytic()
	{
		final boolean meetingAllowed =
			mStoredClassOfService.getSubscribedMashups().isZoomMeetingAllowed();

		// The array alternates label and value, giving two labelled values.
		mAnalyticsService.onEvent(AnalyticsEventType.GOT_COS,
			new String[]{
				"Call manager type", mStoredClassOfService.getIchServiceLevel(),
				"Accession Meetings Allowed", String.valueOf(meetingAllowed)
			});
	}

	/**
	 * Store specific parts of the CoS in the settings.
	 */
	private void storeCosFieldsInConfig()
	{
		// Each value is copied into its own user-config key so it can be read from configuration
		// without the parsed CoS.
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

		boolean webinarsEnabled = mStoredClassOfService.getWebinarsEnabled();
		mConfig.user().setProperty("net.java.dalvinix.communicator.plugin.conference.impls." +
				"WEBINARS_ENABLED", webinarsEnabled);

		boolean faxEnabled = mStoredClassOfService.getFaxEnabled();
		mConfig.user().setProperty("provisioning.cos.FAX_ENABLED",
								   faxEnabled);

		String subscriberType = mStoredClassOfService.getSubscriberType();
		mConfig.user().setProperty("provisioning.cos.SUBSCRIBER_TYPE",
								   subscriberType);

		String easBusinessGroup = mStoredClassOfService.getEASBusinessGroup();
		mConfig.user().setProperty("provisioning.cos.EAS_BUSINESS_GROUP",
								   easBusinessGroup);

		/*
		 * If the auto answer data is null then the COS couldn't be retrieved
		 * for autoanswer, continue as if the value is true.
		 */
		boolean mCTDAutoAnswer = mStoredCTDDeviceConfig == null ||
								 mStoredCTDDeviceConfig.useAutoAnswer();
		mConfig.user().setProperty("net.java.dalvinix.communicator.impl.protocol.commportal.ctd." +
								   "AUTO_ANSWER",
								   mCTDAutoAnswer);

		// The old IM_ENABLED value is saved as IM_PREV_ENABLED before it is overwritten below;
		// swapping these two steps would store the new value in both keys.
		mConfig.user().setProperty("net.java.dalvinix.communicator.im.IM_PREV_ENABLED",
			mConfig.user().getProperty("net.java.dalvinix.communicator.im.IM_ENABLED"));

		boolean imAllowed = mStoredClassOfService.getSubscribedMashups().isImAllowed();
		mConfig.user().setProperty("net.java.dalvinix.communicator.im.IM_ENABLED", imAllowed);

		// Runs only after every CoS key above has been written.
		sLog.info("CoS Settings updated - updating audio/video enabled state");
		// Update individual audio/video settings since they now need to be overridden by class
		// of service
		ConfigurationUtils.updateAudioVideoEnabled();
	}

	@Override
	public void unregisterCallback(CPCosGetterCallback callback)
	{
		sLog.debug("Removing callback from the registered list" + callback);
		synchronized (mCallbacks)
		{
			// Removal affects the next notification only: onAllSubscriberInfoRetrieved iterates a
			// copy, so a callback removed during that loop can still be called once.
			mCallbacks.remove(callback);
		}
	}

	/**
	 * Check if this class is capable of using the given Service Indication
	 * (SI) with the given commPortalVersion. For some SIs (such as
	 * CollaborationWebinars) a range of CommPortal versions is not
	 * supported. In such cases, we should not attempt to access the SI.
	 *
	 * @param serviceIndication The SI that will be accessed
	 * @param commPortalVersion The CommPortal version to check against.
	 * @return True if the SI cannot be accessed with this class and this CommPortal version.
	 * 	False if the SI can be accessed.
	 */
	private boolean unsupportedCPVersionForSI(String serviceIndication,
							   				  CommPortalVersion commPortalVersion)
	{
		// Only the webinar SI has a rule; any other SI falls to default and is reported as
		// supported.
		boolean unsupported = false;

		switch (serviceIndication)
		{
			case MSPH_SUBSCRIBER_COLLABORATION_WEBINARS:
			{
				CommPortalVersion lowerBound =
					new CommPortalVersion("9.2.0.0");
				CommPortalVersion upperBound =
					new CommPortalVersion("9.3.20.0");

				if ((lowerBound.compareTo(commPortalVersion) <= 0)
					&& (upperBound.compareTo(commPortalVersion) > 0))
				{
					unsupported = true;
				}

				break;
			}

			default:
			{
				break;
			}
		}

		return unsupported;
	}
}
