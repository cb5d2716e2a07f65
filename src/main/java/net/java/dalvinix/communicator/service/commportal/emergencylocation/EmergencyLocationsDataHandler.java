package net.java.dalvinix.communicator.service.commportal.emergencylocation;

import com.google.common.annotations.VisibleForTesting;

import java.util.Timer;
import java.util.TimerTask;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.util.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Gets the mapping of emergency locations to addresses from CommPortal,
 * refreshing it once a day.
 */
public class EmergencyLocationsDataHandler implements CPDataGetterCallback
{
    /**
     * Logger for the EmergencyLocationsDataHandler class.
     */
    private static final Logger sLog =
                                    Logger.getLogger(EmergencyLocationsDataHandler.class);

    /**
     * SI Returned by Emergency Locations
     */
    private static final String SI_NAME_EMERGENCY_LOCATIONS =
                                      "Msph_BusinessGroup_EmergencyLocations";

    /**
     * The timer for the Emergency Locations requests.
     */
    private final Timer mTimer;

    /**
     * Once a day refresh
     */
    private static final long DEFAULT_REFRESH = 24 * 3600 * 1000L;

    /**
     * Stored location mapping from CommPortal, if available.  Note
     * that if a location mapping has not been loaded from CommPortal, by
     * intentional error (by not implementing the necessary SI) or otherwise,
     * then this field is left as null.
     */
    static volatile LocationMapping locationMapping;

    /**
     * Callback when the data has been processed into the location mapping.
     */
    private final DataReadyCallback<EmergencyLocationsDataHandler> mCallback;

    public EmergencyLocationsDataHandler(final CommPortalService service,
                                         DataReadyCallback<EmergencyLocationsDataHandler> callback)
    {
        sLog.info("Creating the Emergency Locations data handler");
        mCallback = callback;

        final TimerTask getEmergencyLocationsTask = new TimerTask()
        {
            @Override
            public void run()
            {
                sLog.info("Running scheduled refresh of Emergency Locations");
                // No network-error callback is passed here, unlike in ClientDetailsDataHandler.
                service.getServiceIndication(EmergencyLocationsDataHandler.this, null, true);
            }
        };

        // Each instance starts its own non-daemon timer thread.
        mTimer = new Timer("EmergencyLocationsTimer");
        // Now at startup and then once a day thereafter.
        mTimer.scheduleAtFixedRate(getEmergencyLocationsTask,
                                   0,
                                   DEFAULT_REFRESH);
    }

    @Override
    public boolean onDataReceived(String data)
    {
        sLog.info("New emergency locations data received");
        boolean success = false;
        try {
            JSONParser parser = new JSONParser();
            final JSONArray json = (JSONArray) parser.parse(data);
            // Success is reported once the text parses. Building the mapping happens later on
            // another thread, so a structure error there is reported through errorReceived.
            success = true;
            Thread t = new Thread("Emergency Locations data thread")
            {
                @Override
                public void run()
                {
                    // The static field is replaced as a whole. Until the first reply is processed
                    // it stays null, and the previous mapping stays in use until the new one is
                    // built.
                    LocationMapping mapping;
                    try
                    {
                        mapping = new LocationMapping((JSONObject) ((JSONObject) json.get(0)).get("data"));
                    }
                    catch (RuntimeException e)
                    {
                        sLog.error("Unexpected structure in emergency locations data", e);
                        if (mCallback != null)
                        {
                            mCallback.errorReceived(EmergencyLocationsDataHandler.this, e);
                        }
                        return;
                    }
                    locationMapping = mapping;
                    sLog.info("Processed data into new location mapping: " + mapping);

                    if (mCallback != null)
                    {
                        mCallback.dataReceived(EmergencyLocationsDataHandler.this, mapping);
                    }
                }
            };
            // Daemon, so this worker never keeps the JVM alive.
            t.setDaemon(true);
            t.start();
        } catch (ParseException e) {
            sLog.error("Exception parsing JSON info - server error", e);
            if (mCallback != null)
            {
                mCallback.errorReceived(this, e);
            }
        }
        return success;
    }

    @Override
    public String getSIName()
    {
        return SI_NAME_EMERGENCY_LOCATIONS;
    }

    @Override
    public CPDataCallback.DataFormat getDataFormat()
    {
        return CPDataCallback.DataFormat.DATA_JS;
    }

    @Override
    public String getCommPortalVersion()
    {
        return "9.6.40";
    }

    @Override
    public void onDataError(CPDataError error)
    {
        // Every error, including unknownDataType, still reaches the callback, and the stored
        // mapping is left as it was.
        if (!CPDataError.unknownDataType.equals(error))
        {
            sLog.warn("Problem getting the data " + error);
        }
        else
        {
            sLog.debug("Unknown data type returned - probably backlevel EAS");
        }
        if (mCallback != null)
        {
            mCallback.errorReceived(this, error);
        }
    }

    /**
     * Gets the location mapping to be used to check a BSSID to get location
     * information from the BSSID.
     * @return the location mapping; if null then mapping not loaded
     */
    public static LocationMapping getLocationMapping()
    {
        return locationMapping;
    }

    /**
     * Answers whether location support would need to be used on a call.  Only
     * if an active location mapping is set will this return true.  If not,
     * it is safe to operate as if EAS is absent.
     * @return true if there is an active location mapping to determine
     * the location.  If true, this implies that {@code getLocationMapping}
     * will return a valid location mapping.
     */
    public static boolean isEmergencyLocationSupportNeeded()
    {
        // An empty mapping is treated the same as none at all.
        return (locationMapping != null) && !locationMapping.isEmpty();
    }

    /**
     * Resets the static state of this data handler for test purposes.  Call
     * in a @Before or @After method of a JUnit test case, most likely.
     */
    @VisibleForTesting
    public static void reset()
    {
        locationMapping = null;
    }
}
