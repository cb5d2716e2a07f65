/*
 * Fetches the ExternalLineCode value from a CommPortal service indication and caches it in a
 * static field and in user configuration. The constructor sends the request, and the reply arrives
 * through onDataReceived or onDataError. getELC prefers the value parsed in this run and otherwise
 * falls back to the persisted one, or an empty string.
 */
package net.java.dalvinix.communicator.impl.phonenumberutils;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.util.Logger;

import org.max.json.JSONArray;
import org.max.json.JSONException;
import org.max.json.JSONObject;

public class DialingPlanService implements CPDataGetterCallback
{
	private static Logger sLog = Logger.getLogger(DialingPlanService.class);
	/**
	 * Shared by all instances. It stays null until a reply has been parsed, which is how getELC
	 * tells a fresh value from a persisted one.
	 */
	private static String sELC;
	private static final String ELC_KEY = "net.java.dalvinix.communicator.impl.protocol.commportal.ELC";
	private static final String SI_NAME = "Meta_BusinessGroup_DialingPlan";
	
	public DialingPlanService()
	{
		loadELC();
	}
	
	private void loadELC()
	{
		sLog.debug("Asked to load ELC, requesting it");
		// The reply is delivered through the callback methods rather than returned here.
		PhoneNumberUtilsActivator.getCommPortalService().getServiceIndication(this, null, true);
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
		// Any other error kind sends a new request at once, with no delay or limit in this class.
		sLog.error("Data error getting ELC");
		// Don't keep retrying if the object doesn't exist
		if (error != CPDataError.noSuchObject)
			loadELC();
	}

	@Override
	public boolean onDataReceived(String data)
	{
		sLog.debug("Got data back from EAS");
		boolean dataValid = true;
		String elcStr;
		
		try
		{
			JSONArray jsonArray = new JSONArray(data);
			
			JSONObject json = jsonArray.getJSONObject(0);
			JSONObject dataObject = json.getJSONObject("data");
			
			// A missing key yields null rather than an exception and means no line code: the
			// cached and persisted values both become empty, so an older code is not kept.
			elcStr = dataObject.optString("ExternalLineCode", null);
			
			if (elcStr == null)
			{
				sELC = "";
				PhoneNumberUtilsActivator.getConfigService().user().setProperty(ELC_KEY, "");
			}
			else
			{
				// Parsed only to reject non-numeric values, and the result is discarded. For
				// example "9" passes, while "9#" throws and leaves the static and persisted values
				// unchanged.
				Integer.parseInt(elcStr);
				sELC = elcStr;
				PhoneNumberUtilsActivator.getConfigService().user().setProperty(ELC_KEY, elcStr);
			}
		}
		catch (JSONException e)
		{
			sLog.info("Got bad JSON", e);
			sLog.debug("Bad data was " + data);
			dataValid = false;
		}
		catch (NumberFormatException e)
		{
			sLog.info("Got bad external line code", e);
			sLog.debug("Bad data was " + data);
			dataValid = false;
		}
		
		// This is false only when the JSON shape or the code was rejected.
		return dataValid;
	}
	
	public String getELC()
	{
		return sELC != null ? sELC : PhoneNumberUtilsActivator.getConfigService().user().getString(ELC_KEY, "");
	}
}
