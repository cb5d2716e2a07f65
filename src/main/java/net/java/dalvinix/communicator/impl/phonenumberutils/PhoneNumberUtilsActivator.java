/*
 * Starts the phone number utilities bundle. It registers a CommPortalPhoneNumberUtil as the
 * PhoneNumberUtilsService and requests the global configuration service indication. From the reply
 * it stores the country code, the international dialing prefix and a derived region in user
 * configuration. It also creates the DialingPlanService that fetches the line code. Static lazy
 * getters reach OSGi services through the bundle context saved in start, so they and the value
 * accessors work only after start has run.
 */
package net.java.dalvinix.communicator.impl.phonenumberutils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Dictionary;
import java.util.Hashtable;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.max.json.JSONArray;
import org.max.json.JSONException;
import org.max.json.JSONObject;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class PhoneNumberUtilsActivator 
			implements BundleActivator, CPDataGetterCallback
{
	private static Logger sLog = Logger.getLogger(PhoneNumberUtilsActivator.class);
	protected static final String DEFAULT_REGION_CODE = "US";
	private static final String EAS_REGION_KEY = "net.java.dalvinix.communicator.impl.protocol.commportal.EAS_REGION";
	private static final String COUNTRY_CODE = "net.java.dalvinix.communicator.impl.protocol.commportal.COUNTRY_CODE";
	private static final String INTERNATIONAL_DIAL_PREFIX = "net.java.dalvinix.communicator.impl.protocol.commportal.INTERNATIONAL_DIAL_PREFIX";
    private static CommPortalService sCommPortalService;
    private static ResourceManagementService sResourceService;
    private static MetaContactListService sContactList;
    private static ConfigurationService sConfig;
    private static BundleContext sBundleContext;
    private static final String SI_NAME = "Meta_Global_MetaSphere_Configuration";
	private ServiceRegistration<?> mServiceRegistration;

	private static DialingPlanService dialingPlanService;

	@Override
	public void start(BundleContext bundleContext)
	{
		// Must be set first, because loadRegion and the DialingPlanService constructor both reach
		// CommPortal through getCommPortalService, which looks it up from this context.
		sBundleContext = bundleContext;
		CommPortalPhoneNumberUtil utils = new CommPortalPhoneNumberUtil();
	    Dictionary<String, String> properties = new Hashtable<String, String>();
	    loadRegion();
	    // Held statically so that getELC can delegate to it, which means getELC depends on start
	    // having run.
	    dialingPlanService = new DialingPlanService();
	    // The empty table registers the service with no extra properties. The registration is kept
	    // so that stop can withdraw it.
	    mServiceRegistration = bundleContext.registerService(PhoneNumberUtilsService.class.getName(), utils, properties);
	}

	private void loadRegion()
	{
		sLog.debug("Asked to load region, requesting it");
		getCommPortalService().getServiceIndication(this, null, true);
	}

	@Override
	public String getSIName()
	{
		return SI_NAME;
	}

	@Override
	public CPDataCallback.DataFormat getDataFormat()
	{
		return CPDataCallback.DataFormat.DATA_JS;
	}

	@Override
	public void onDataError(CPDataError error)
	{
		sLog.error("Data error getting region");
		// Unlike DialingPlanService, every error kind here sends a new request at once.
		loadRegion();
	}

	@Override
	public boolean onDataReceived(String data)
	{
		sLog.debug("Got data back from EAS");
		boolean dataValid = true;
		String countryStr, intDialStr;
		
		try
		{
			JSONArray jsonArray = new JSONArray(data);
			
			JSONObject json = jsonArray.getJSONObject(0);
			JSONObject dataObject = json.getJSONObject("data");
			
			// getString throws JSONException if either key is missing, so nothing is stored unless
			// both are present.
			countryStr = dataObject.getString("CountryCode");
			intDialStr = dataObject.getString("InternationalDialingPrefix");
			
			// This is parsed before any property is written, so a non-numeric country code leaves
			// all three stored values unchanged. The code is stored as an int and the prefix as
			// the raw string.
			int countryCode = Integer.parseInt(countryStr);
			getConfigService().user().setProperty(COUNTRY_CODE, countryCode);
			getConfigService().user().setProperty(INTERNATIONAL_DIAL_PREFIX, intDialStr);
			
			PhoneNumberUtil util = PhoneNumberUtil.getInstance();
			
	        // libphonenumber maps a calling code to its main region, for example 44 to GB and 1 to
	        // US, and returns ZZ for a code it does not know.
	        String region = util.getRegionCodeForCountryCode(countryCode);
	        
	        if ("ZZ".equalsIgnoreCase(region))
	        {
	        	sLog.warn("Unknown country code for EAS - assume US");
	        	region = "US";
	        }

			// Written last, so after a successful parse the region always matches the stored
			// country code, except when the US fallback applies.
			getConfigService().user().setProperty(EAS_REGION_KEY, region);			
		}
		catch (JSONException e)
		{
			sLog.info("Got bad JSON", e);
			sLog.debug("Bad data was " + data);
			dataValid = false;
		}
		catch (NumberFormatException e)
		{
			sLog.info("Got bad country code", e);
			sLog.debug("Bad data was " + data);
			dataValid = false;
		}
		
		return dataValid;
	}

	@Override
	public void stop(BundleContext bundleContext)
	{
		mServiceRegistration.unregister();
	}
	
	public static CommPortalService getCommPortalService()
	{
		// A null result is not cached, so a missing service is looked up again on the next call.
		// The getters below follow the same pattern.
		if (sCommPortalService == null)
	    {
			sCommPortalService = ServiceUtils.getService(sBundleContext, 
	        		CommPortalService.class);
	    }
		
		return sCommPortalService;
	}
	
	public static ResourceManagementService getResourceService()
	{
		if (sResourceService == null)
		{
			sResourceService = ServiceUtils.getService(sBundleContext, 
					ResourceManagementService.class);
		}
		
		return sResourceService;
	}
	
	public static MetaContactListService getMetaContactListService()
	{
		if (sContactList == null)
		{
			sContactList = ServiceUtils.getService(sBundleContext, 
					MetaContactListService.class);
		}
		
		return sContactList;
	}
	
	public static ConfigurationService getConfigService()
	{
		if (sConfig == null)
		{
			sConfig = ServiceUtils.getService(sBundleContext, 
	        		ConfigurationService.class);			
		}
		
		return sConfig;
	}
	
	public static String getEASRegion()
	{
		// Returns whatever onDataReceived last persisted, which can be a value from an earlier run
		// if no reply has arrived yet.
		return getConfigService().user().getString(EAS_REGION_KEY);
	}

	public static String getIntDialPrefix()
	{
		return getConfigService().user().getString(INTERNATIONAL_DIAL_PREFIX);
	}
	/**
	 * Delegates to the instance created in start, so it returns the fresh or persisted line code,
	 * or an empty string.
	 */
	public static String getELC()
	{
		return dialingPlanService.getELC();
	}
}
