package net.java.dalvinix.communicator.msw.impl.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.function.Function;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameterSimple;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.util.Hasher;
import org.jitsi.util.SanitiseUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AnalyticsServiceImpl implements AnalyticsService
    {
    private static final Logger sLog = Logger.getLogger(AnalyticsServiceImpl.class);

    private static final String CONFIG_SCHEDULE_RATE = "net.java.dalvinix.communicator.impl.analytics.schedulerate";

    // Control for enabling analytics: a user setting, as is the acceptance of the EULA without
    // which nothing is sent.
    private static final String ANALYTICS_ENABLED = "net.java.dalvinix.communicator.impl.analytics.ENABLED";

    private static final String EULA_ACCEPTED = "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";

    private static final String SRTP_ENABLED = "net.java.dalvinix.communicator.ENABLE_AUDIO_SRTP";

    // The SAS marker type of the user's DN.
    private static final int DN_MARKER_TYPE = 16777224;

    // Control for enabling analytics to SAS.  Switch off here rather than
    // change code in multiple places.
    private static final String ANALYTICS_TO_SAS_ENABLED = "net.java.dalvinix.communicator.impl.analyticsToSAS.ENABLED";

    /** Default rate for sending analytic events to the server (ms) */
    private static final long DEFAULT_SCHEDULE_RATE = 15 * 60 * 1000;  // 15 mins
    
    private final Vector<AnalyticsEvent> mEvents = new Vector<AnalyticsEvent>();

    // Events that need their incrementing count sending to Analytics
    private final Map<AnalyticsEvent,Integer> mEventsWithIncrementingCount = new HashMap<AnalyticsEvent,Integer>();
    private final Timer mTimer;
    private final Timer mIncrementingCountTimer;

    // Keys of previous trails (when using markers)
    private final HashMap<String, String> mMarkerKeys = new HashMap<String, String>();

    // Timer that sends the first SYS RUNNING event shortly after start and then again every 24 hrs.
    private final Timer mSysRunningTimer = new Timer("Analytics SYS running timer");

    private final static long ONE_MINUTE = 1000 * 60;
    private final static long ONE_DAY = ONE_MINUTE * 60 * 24; // Milli-seconds in 24 hours.

    private final ConfigurationService mConfig;

    AnalyticsServiceImpl()
        {
        String url = AnalyticsActivator.getAnalyticsUrl();

        mConfig = AnalyticsActivator.getConfigService();

        if (url != null && url.length() != 0)
            {
            mTimer = new Timer("Analytics task timer");

            long scheduleRate = mConfig.global().getLong(
                    CONFIG_SCHEDULE_RATE, DEFAULT_SCHEDULE_RATE);

            mTimer.scheduleAtFixedRate(new AnalyticsTask(this, false), scheduleRate, scheduleRate);

            mIncrementingCountTimer = new Timer("Analytics with incrementing count task timer");
            mIncrementingCountTimer.scheduleAtFixedRate(
                    new AnalyticsTask(this, true), 
                    ONE_DAY, 
                    ONE_DAY);
                    
            }
        else
            {
            sLog.info("No analytics url");
            mTimer = null;
            mIncrementingCountTimer = null;
            }
            
       
       
         // Send the first SYS RUNNING event shortly after start and then every 24 hours.
        TimerTask sysRunningTimerTask = new TimerTask()
        {
            public void run()
            {
                raiseDailyRunningAnalytic();
            }
        };

        mSysRunningTimer.scheduleAtFixedRate(sysRunningTimerTask, ONE_MINUTE, ONE_DAY);
        }

    /**
     * Raises the daily SYS RUNNING event with the user's subscribed mashups, whether SRTP is
     * enabled and the SIP transport, marked with the user's DN.
     */
    void raiseDailyRunningAnalytic()
        {
        List<AnalyticsParameter> params = new ArrayList<AnalyticsParameter>();

        CPCos cos = AnalyticsActivator.getCPCos();
        String mashups = (cos == null || cos.getSubscribedMashups() == null) ?
            "Unknown" : cos.getSubscribedMashups().getRawText();
        params.add(new AnalyticsParameterSimple("Subscribed Mashups", mashups));

        boolean srtpEnabled = mConfig.user() != null &&
                              mConfig.user().getBoolean(SRTP_ENABLED, false);
        params.add(new AnalyticsParameterSimple("SRTP Enabled", String.valueOf(srtpEnabled)));

        AccountID sipAccount = AccountUtils.getSipAccount();
        String transport = (sipAccount == null) ?
            "Unknown" : String.valueOf(sipAccount.getPreferredTransport());
        params.add(new AnalyticsParameterSimple("SIP Transport", transport));

        String userName = "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";
        String dn = mConfig.global().getString(userName, "Unknown");

        onEvent(AnalyticsEventType.SYS_RUNNING, params,
                new int[] { DN_MARKER_TYPE }, new String[] { dn });
        }

    @Override
    public boolean isAnalyticsEnabled()
        {
        // Nothing is sent while no user is signed in, until the user has accepted the EULA, or
        // when the user has switched analytics off.
        ScopedConfigurationService user = mConfig.user();
        return user != null &&
               user.getBoolean(EULA_ACCEPTED, false) &&
               user.getBoolean(ANALYTICS_ENABLED, true);
        }

    /**
     * @return whether events are also sent to CommPortal's SAS logging: an opt-in user setting
     */
    public boolean isAnalyticsToSASEnabled()
        {
        return isAnalyticsEnabled() &&
               mConfig.user().getBoolean(ANALYTICS_TO_SAS_ENABLED, false);
        }

    public void onEvent(AnalyticsEventType eventType)
        {
        onEvent(eventType, (List<AnalyticsParameter>) null, (int[]) null, (String[]) null);
        }

    public void onEvent(AnalyticsEventType eventType,
            String... stringParameters)
        {
        List<AnalyticsParameter> params = new ArrayList<AnalyticsParameter>();

        sLog.info("Event:" + eventType);

        // Go round all params and turn them into AnalyticsParameterSimple.
        // If we wanted additional support for other types of parameter we
        // could change this to accept an array of Objects with some code in
        // onEvent(...) to work out which one it is.
        for (int ii = 0; ii + 1 < stringParameters.length; ii += 2)
            {
            String name = stringParameters[ii];
            String value = stringParameters[ii + 1];
            sLog.info("Param key: " + name + "; Param value: " + value);
            params.add(new AnalyticsParameterSimple(name, value));
            }
        
        onEvent(eventType, params);
        }

    public void onEvent(AnalyticsEventType eventType,
            List<AnalyticsParameter> params)
        {
        onEvent(eventType, params, (int[]) null, (String[]) null);
        }

    public void onEvent(AnalyticsEventType eventType,
            List<AnalyticsParameter> params, int[] sasMarkerType,
            String[] sasMarkerValue)
        {
        onEvent(eventType, params, params, sasMarkerType, sasMarkerValue);
        }

    @Override
    public void onEvent(AnalyticsEventType eventType,
                        List<AnalyticsParameter> paramsForCP,
                        List<AnalyticsParameter> paramsForMSW,
                        int[] sasMarkerType,
                        String[] sasMarkerValue)
        {
        if (!isAnalyticsEnabled())
            {
            sLog.debug("Analytics disabled, dropping event " + eventType);
            return;
            }

        AnalyticsEvent newEvent = new AnalyticsEvent(eventType, paramsForMSW,
                sasMarkerType, sasMarkerValue);

        sLog.debug("New event " + eventType);
        // If server (analytics) is enabled.
        if (mTimer != null && newEvent.shouldSendToAnalytics())
            {
            synchronized(mEvents)
                {
                // The event will get sent at the next scheduled time...
                mEvents.add(newEvent);
                }
            }

        // Send to CP, if analytics to SAS is enabled, with the parameters meant for it.
        sendToCP(new AnalyticsEvent(eventType, paramsForCP, sasMarkerType, sasMarkerValue));
        }

    /**
     * Send the event to the CommPortal server.
     * @param event The event to send.
     * Note: this may be an event that will only be sent to CommPortal and not analytics.
     */
    private void sendToCP(AnalyticsEvent event)
        {
        // If analytics to SAS is enabled.
        if (isAnalyticsToSASEnabled())
            {
            if (event.shouldSendToCP())
                {
                sLog.debug("Sending to CP: " + event.getType());
                
                AnalyticsCPSender cpSender = new AnalyticsCPSender(event);

                CommPortalService cpService = AnalyticsActivator.getCPService();
                
                // This could be null if CommPortal has not yet initialised.
                if(cpService != null)
                    {
                    cpService.postData(cpSender, null, false);
                    }
                else
                    {
                    sLog.error("Unable to send event as CP not yet ready: " + event.getType());
                    }
                }
            }
        }

    public void onEventWithIncrementingCount(AnalyticsEventType eventType, List<AnalyticsParameter> params) {
        onEventWithIncrementingCount(eventType, params, (int[]) null, (String[]) null);
    }

    public void onEventWithIncrementingCount(AnalyticsEventType eventType, List<AnalyticsParameter> params, int[] sasMarkerType, String[] sasMarkerValue)
    {
        if (!isAnalyticsEnabled())
        {
            sLog.debug("Analytics disabled, dropping event " + eventType);
            return;
        }

        AnalyticsEvent newEvent = new AnalyticsEvent(eventType, params,
                sasMarkerType, sasMarkerValue);
 
        sLog.debug("New event with incrementing count " + eventType);

        // If server (analytics) is enabled.
        if (mTimer != null && newEvent.shouldSendToAnalytics())
        {
            synchronized(mEventsWithIncrementingCount)
            {
                // The event will get sent at the next scheduled time...
                boolean add = true;
                for (AnalyticsEvent event: mEventsWithIncrementingCount.keySet()) {
                    if (event.isEqual(newEvent)) {
                        int newEventCount = mEventsWithIncrementingCount.get(event).intValue();
                        newEventCount++;
                        mEventsWithIncrementingCount.put(event, newEventCount);
                        sLog.debug("Matching event found. Event count incremented to " + newEventCount);
                        add = false;
                        break;
                    }
                }
                if (add) {
                    mEventsWithIncrementingCount.put(newEvent, 1);
                    sLog.debug("Logging new event. Event count is 1");
                }
            }
        }

        // Send to CP, if analytics to SAS is enabled.
        // Note: the newEvent may only be used for SAS rather than Analytics
        // server.
        sendToCP(newEvent);
    }
    
    @Override
    public void dumpImmediately(boolean blocking)
        {
        if (mTimer == null)
            {
            return;
            }

        AnalyticsTask task = new AnalyticsTask(this, false);
        if (blocking)
            {
            task.run();
            }
        else
            {
            new Thread(task, "Analytics dump thread").start();
            }
        }

    @Override
    public void onAppRatingSubmitted()
        {
        AppRating.getAppRating().appRatingSubmitted();
        }

    @Override
    public void onAppRatingRefused()
        {
        AppRating.getAppRating().appRatingRefused();
        }

    @Override
    public boolean getWaitingForUserRating()
        {
        return AppRating.getAppRating().isAlreadyAskingForRating();
        }

    void stop()
        {
        mSysRunningTimer.cancel();

        if (mTimer != null)
            {
            synchronized(mEvents)
                {
                mEvents.add(new AnalyticsEvent(AnalyticsEventType.SHUTDOWN));
                }

            new AnalyticsTask(this, false).run();
            mTimer.cancel();
            }

        if (mIncrementingCountTimer != null)
        {
            new AnalyticsTask(this, true).run();
            mIncrementingCountTimer.cancel();
        }
        }

    /**
     * Get all events to send.
     * @param incrementingEventCount True if getting the events with an incrementing count for this task
     * @return The events to send.
     */
    Vector<AnalyticsEvent> getEventsToSend(boolean incrementingEventCount) 
    {
        Vector<AnalyticsEvent> events;
        if (incrementingEventCount) {
            synchronized (mEventsWithIncrementingCount) {
                events = getEventsWithIncrementingCount();
                mEventsWithIncrementingCount.clear();
            }
        } else {
            synchronized (mEvents) {
                events = new Vector<AnalyticsEvent>(mEvents);
                mEvents.clear();
            }
        }

        return events;
    }

    private Vector<AnalyticsEvent> getEventsWithIncrementingCount() {
        Vector<AnalyticsEvent> eventsWithIncrementingCount = new Vector<AnalyticsEvent>();
        for (AnalyticsEvent event: mEventsWithIncrementingCount.keySet()) {
            String eventCount = mEventsWithIncrementingCount.get(event).toString();
            List<AnalyticsParameter> params = event.getParameters();
            params.add(new AnalyticsParameterSimple("Event count", eventCount));
            eventsWithIncrementingCount.add(event);
        }
        return eventsWithIncrementingCount;
    
    }
    
    void reAddEvents(Vector<AnalyticsEvent> events) {
        synchronized (mEvents)
            {
            mEvents.addAll(0, events);
        }
        
    }
    
    protected Map<AnalyticsEvent,Integer> getEventsWithIncrementingCountMap() {
        return mEventsWithIncrementingCount;   
    }
    
    /**
     * Class to send analytic data event data to the server.
     */
    class AnalyticsCPSender implements CPDataSenderCallback
        {
        private final AnalyticsEvent mEvent;

        /**
         * Hides personal data (DNs, business group names, network names) where the data is
         * logged.
         */
        final Function<String, String> sanitiser = Hasher::logHasher;

        private final long creationTime = System.currentTimeMillis();

        /**
         * Initialize the analytic sender.
         * @param event The event to send.
         */
        public AnalyticsCPSender(AnalyticsEvent event)
            {
            mEvent = event;

            sLog.debug("Sending data to server: " + mEvent.getType());
            }

        public String getSIName()
            {
            sLog.debug("Getting blank SI Name");
            return "saslogging/accession";
            }


        public CPDataCallback.DataFormat getDataFormat()
            {
            sLog.debug("Getting format " + CPDataCallback.DataFormat.DATA);
            return CPDataCallback.DataFormat.DATA;
            }


        public String getCommPortalVersion()
            {
            sLog.debug("Getting version");
            return "9.0.10";
            }


        public void onDataError(CPDataError error)
            {
            sLog.warn("Failed to send data " + error);
            }


        public String getData(String siName)
            {
            sLog.debug("Getting data");

            JSONObject topLevelEntry = new JSONObject();

            JSONArray trailsArray = new JSONArray();
            JSONObject singleTrailEntry = new JSONObject();

            long timeNow = System.currentTimeMillis();
            long diffMillis = timeNow - creationTime; // Difference since the event happened in milli-seconds.

            // We only send events when we are not sending just a marker.
            // If we are sending just a marker we don't want to include
            // events.
            if(!mEvent.shouldSendMarkerOnly())
                {
                // Data for event can also include client uuid, so build a larger event object.
                JSONArray entryVarData = new JSONArray();
                ConfigurationService configService = AnalyticsActivator.getConfigService();

                // The uuid to send.
                String clientID = ConfigurationUtils.getUuid();

                String userName = "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";
                String dn = configService.global().getString(userName, "Unknown");

                // Add the client Id and dn to the event being sent.
                entryVarData.add(clientID);
                entryVarData.add(dn);

                entryVarData.add(AnalyticsEvent.createEnvironmentInfoForCP());
                entryVarData.add(mEvent.parametersToJSON(0));
                entryVarData.add(mEvent.getType().toString());
                entryVarData.add("INSERT_CLIENT_IP");
    
                JSONArray eventsArray = new JSONArray();
                JSONObject singleEventEntry = new JSONObject();
                 
               

                singleEventEntry.put("varData", entryVarData);
                singleEventEntry.put("timestampOffset", diffMillis);

                eventsArray.add(singleEventEntry);

                singleTrailEntry.put("events", eventsArray);
                }
            
            // Events with markers keep their trail, so later events with the same markers join it.
            sLog.debug("KeepTrail? " + mEvent.hasMarkers());
            singleTrailEntry.put("keepTrail", mEvent.hasMarkers());

            // Add the event's markers to the trail.
            sLog.debug("Markers? " + mEvent.hasMarkers());
            if (mEvent.hasMarkers()) {
                sLog.debug("Adding marker");

                JSONArray markersArray = new JSONArray();

                int[] markerTypes = mEvent.getMarkerTypes();
                String[] markerValues = mEvent.getMarkerValues();
                
                // Adding all marker types & values here
                for (int ii = 0; ii<markerTypes.length; ii++)
                    {
                    JSONObject nextMarkerEntry = new JSONObject();

                    JSONArray markerVarData = new JSONArray();
                    markerVarData.add(markerValues[ii]);

                    // The user DN marker (16777224) is sent with the static
                    // value "3".
                    if(markerTypes[ii] == DN_MARKER_TYPE)
                        {
                        JSONArray markerStaticData = new JSONArray();
                        markerStaticData.add("3");
                        nextMarkerEntry.put("staticData", markerStaticData);
                        }

                    nextMarkerEntry.put("ID", markerTypes[ii]);
                    nextMarkerEntry.put("varData", markerVarData);
                    
                    if(markerTypes[ii] == 17563649)
                        {
                        // Add the correlate parameter if the marker is the trace ID marker....
                        nextMarkerEntry.put("correlate", "TRACE");
                        }
                    
                    markersArray.add(nextMarkerEntry);
                    }

                singleTrailEntry.put("markers", markersArray);

                String key = mEvent.getMarkerKey();

                sLog.debug("Looking up key:" + key);

                if (mMarkerKeys.containsKey(key))
                    {
                    sLog.debug("Adding trailID="
                            + mMarkerKeys.get(key));
                    singleTrailEntry.put("trailID", mMarkerKeys
                            .get(key));
                    }
                }

            trailsArray.add(singleTrailEntry);

            topLevelEntry.put("trails", trailsArray);

            sLog.debug("Sending:" + SanitiseUtils.sanitiseJSON(topLevelEntry,
                                                               Set.of("markers", "events"),
                                                               Collections.emptySet(),
                                                               sanitiser));

            return topLevelEntry.toJSONString();
            }


        @SuppressWarnings("unchecked")
        public boolean onDataSent(String result)
            {
            sLog.debug("Data sent successfully: " + result);

            try
                {
                // If the event wants a trail returned then get it from the
                // server and store it.
                if (mEvent.hasMarkers())
                    {
                    JSONParser parser = new JSONParser();
                    JSONObject parsedData = (JSONObject) parser.parse(result);
    
                    JSONArray trailIDs = (JSONArray) parsedData.get("trailIDs");
    
                    // pick the first trail and store it.
                    if (trailIDs != null && trailIDs.size() > 0)
                        {
                        sLog.debug("Got some trails");
    
                        Iterator<?> trails = trailIDs.iterator();
                        if (trails.hasNext())
                            {
                            Object nextTrail = trails.next();
                            sLog.debug("Got trail: " + nextTrail);
    
                            // only store the key:trail mapping if it has not been
                            // previously stored.
                            if (mEvent.hasMarkers())
                                {
                                String key = mEvent.getMarkerKey();
                                if (!mMarkerKeys.containsKey(key))
                                    {
                                    mMarkerKeys.put(key, nextTrail.toString());
                                    sLog.debug("Adding key " + key + "->"
                                            + nextTrail.toString());
                                    }
                                }
                            }
                        }
                    }
                }
            catch(Exception e)
                {
                sLog.error("Error parsing server response " + e);
                }

            return true;
            }
        }
    }
