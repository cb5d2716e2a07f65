/*
 * Keeps an emergency LocationMapping current by downloading the business group's emergency
 * locations service indication on a fixed schedule. The constructor calls init, which schedules
 * the download task to run at once and then every REFRESH_DELAY milliseconds; each run records its
 * start time and requests the data. onDataReceived checks the JSON syntax on the calling thread,
 * then submits a thread that builds the LocationMapping, publishes it through a volatile field and
 * tells the optional callback. Failures at either stage and data errors go to the callback's
 * errorReceived. stop cancels the scheduled task.
 */
package net.java.dalvinix.communicator.impl.commportal.emergencylocation;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonSyntaxException;

import java.util.concurrent.atomic.AtomicLong;

import net.java.dalvinix.communicator.impl.commportal.CommPortalActivator;
import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;

/**
 * Class for retrieving/processing the Emergency Locations data from the server.
 */
public class EmergencyLocationsDataHandler implements CPDataGetterCallback {

    /** The logger instance. */
    private static final Logger sLog = Logger.getLogger(EmergencyLocationsDataHandler.class);

    /**
     * Obtained when each instance is created; used both for the periodic schedule and for the
     * processing thread.
     */
    private final ThreadingService mThreadingService = CommPortalActivator.getThreadingService();

    /**
     * Read once at class initialisation, only to work out REFRESH_DELAY.
     */
    private static final ConfigurationService configService = CommPortalActivator.getConfigService();

    private static final String SI_NAME_EMERGENCY_LOCATIONS = "Msph_BusinessGroup_EmergencyLocations";

    /**
     * The default time between refreshes of the Emergency Locations data.
     */
    protected static final long DEFAULT_REFRESH = 86400000L; // 24 hours in milliseconds

    /**
     * Configuration key whose long value, in milliseconds, overrides DEFAULT_REFRESH.
     */
    protected static final String PROP_EMERGENCY_LOCATION_REFRESH = "net.java.dalvinix.communicator.impl.commportal.emergencylocation.REFRESH_DELAY";

    /**
     * Time between refreshes of Emergency Location data in milliseconds.  Default is DEFAULT_REFRESH time.
     * This can be overridden by setting a long property. E.g. to trigger the
     * location data handler every 10 minutes, the following property could be
     * used: "net.java.dalvinix.communicator.impl.commportal.emergencylocation.REFRESH_DELAY=600000"
     */
    private static final long REFRESH_DELAY = configService.global().getLong(PROP_EMERGENCY_LOCATION_REFRESH, DEFAULT_REFRESH);

    private final CommPortalService mCommPortalService;

    /**
     * volatile because the mapping is written on the processing thread and read by callers of
     * getLocationMapping and isEmergencyLocationSupportNeeded; null until the first mapping is
     * built.
     */
    private volatile LocationMapping locationMapping;
    private final DataReadyCallback<EmergencyLocationsDataHandler> mCallback;

    /**
     * Written on the scheduled task's thread and read by getDownloadStartTime; 0 until the first
     * run.
     */
    private AtomicLong downloadStartTime = new AtomicLong();

    /**
     * Passes null as the network-error callback, so network failures are not reported through this
     * handler.
     */
    private final CancellableRunnable mGetEmergencyLocationsTask = new CancellableRunnable() {
        @Override
        public void run() {
            sLog.info("Running scheduled refresh of Emergency Locations");
            // Wall-clock milliseconds taken just before the request, so getDownloadStartTime
            // reflects the latest attempt rather than the latest reply.
            downloadStartTime.set(System.currentTimeMillis());
            mCommPortalService.getServiceIndication(EmergencyLocationsDataHandler.this, null, true);
        }
    };

    /**
     * Construct the Emergency Locations data handler and schedule downloads
     * of the Emergency Locations data
     *
     * @param service the CommPortalService implementation object
     * @param callback optional callback to be invoked when new data is ready
     */
    public EmergencyLocationsDataHandler(CommPortalService service,
                                         DataReadyCallback<EmergencyLocationsDataHandler> callback) {
        sLog.info("Creating the Emergency Locations data handler");
        mCallback = callback;
        mCommPortalService = service;
        // Scheduling starts from the constructor, so a download is requested as soon as the
        // handler exists.
        init();
    }

    void init() {
        sLog.info("Scheduling initial get of emergency locations data");
        // Initial delay 0 and period REFRESH_DELAY: with the default of 86400000 the task runs at
        // once and then every 24 hours; a property value of 600000 makes it every 10 minutes.
        mThreadingService.scheduleAtFixedRate("EmergencyLocationsDataHandler Data", mGetEmergencyLocationsTask, 0, REFRESH_DELAY);
    }

    @Override
    public boolean onDataReceived(String data) {
        sLog.info("New emergency locations data received");
        boolean success = false;
        try {
            Gson parser = new Gson();
            final JsonArray json = parser.fromJson(data, JsonArray.class);
            // success means only that the text is a JSON array; later failures while building the
            // mapping are reported only through the callback.
            success = true;

            // Submit digesting of incoming data to a different thread:
            String threadName = "Emergency Locations data thread";
            // The Thread object is only handed to submit as a runnable, under the same name.
            Thread thread = new Thread(threadName) {
                @Override
                public void run() {
                    try {
                        // The field is assigned only if the LocationMapping constructor returns,
                        // so a failure here (an empty array, a missing or non-object "data"
                        // element) leaves the previous mapping in place.
                        locationMapping = new LocationMapping(json.get(0).getAsJsonObject().getAsJsonObject("data"));
                    } catch (RuntimeException e) {
                        sLog.error("Exception processing JSON info - server error", e);
                        if (mCallback != null) {
                            mCallback.errorReceived(EmergencyLocationsDataHandler.this, e);
                        }
                        return;
                    }
                    // Reached only on success, because the catch block returns.
                    sLog.info("Processed data into new location mapping: " + locationMapping);

                    if (mCallback != null) {
                        mCallback.dataReceived(EmergencyLocationsDataHandler.this, locationMapping);
                    }
                }
            };
            mThreadingService.submit(threadName, thread);

        } catch (JsonSyntaxException e) {
            sLog.error("Exception parsing JSON info - server error", e);
            // Unlike the failure path above, this error happens on the calling thread, before any
            // processing thread is submitted.
            if (mCallback != null) {
                mCallback.errorReceived(this, e);
            }
        }
        return success;
    }

    @Override
    public String getSIName() {
        return SI_NAME_EMERGENCY_LOCATIONS;
    }

    @Override
    public CPDataCallback.DataFormat getDataFormat() {
        return CPDataCallback.DataFormat.DATA_JS;
    }

    @Override
    public String getCommPortalVersion() {
        return "9.6.40";
    }

    @Override
    public void onDataError(CPDataError error) {
        // An unknown data type is logged at debug level only, but the callback is still told of it
        // like any other error.
        if (!CPDataError.unknownDataType.equals(error)) {
            sLog.warn("Problem getting the data " + error);
        } else {
            sLog.debug("Unknown data type returned - probably backlevel EAS");
        }
        if (mCallback != null) {
            mCallback.errorReceived(this, error);
        }
    }

    public LocationMapping getLocationMapping() {
        return locationMapping;
    }

    public boolean isEmergencyLocationSupportNeeded() {
        // False both before any mapping has been built and when the server sent an empty one.
        return locationMapping != null && !locationMapping.isEmpty();
    }

    public long getDownloadStartTime() {
        return downloadStartTime.get();
    }

    public void stop() {
        // Cancels the fixed-rate download task that init scheduled.
        mGetEmergencyLocationsTask.cancel();
    }

}
