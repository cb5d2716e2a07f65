/*
 * Sends batches of queued analytics events to the analytics server each time a timer runs this
 * task. Each run takes the pending events from AnalyticsServiceImpl, wraps them with environment
 * information in one JSON object and posts it through sendData. If the post fails with a transport
 * or other error, the events are handed back with reAddEvents so the next run sends them again. If
 * the server answers with any status other than 200, the batch is dropped. Whether the connection
 * accepts self-signed server certificates is read from configuration on every send.
 */
package net.java.dalvinix.communicator.msw.impl.analytics;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.TimerTask;
import java.util.Vector;

import net.java.dalvinix.communicator.util.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jitsi.service.configuration.ConfigurationService;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

class AnalyticsTask extends TimerTask
    {
    private final Logger sLog = Logger.getLogger(AnalyticsTask.class);

    /**
     * Captured once when the class is initialised, so it holds what AnalyticsActivator returned at
     * that moment, not on each send.
     */
    private final static ConfigurationService mConfigService = AnalyticsActivator.getConfigService();

    /**
     * Read on every send with a default of false, so a change to this setting applies from the
     * next run.
     */
    private static final String CONFIG_ALLOW_SELF_SIGNED = "net.java.dalvinix.communicator.impl.commportal.ALLOW_SELF_SIGNED";

    private final AnalyticsServiceImpl mAnalyticsService;
    /**
     * Passed unchanged to getEventsToSend on every run and never changed after construction.
     */
    private boolean mIncrementingEventCount;

    /**
     * Constructor.
     * @param analyticsService The analytics service
     * @param incrementingEventCount True if this task sends the events with an incrementing count
     */
    AnalyticsTask(AnalyticsServiceImpl analyticsService, boolean incrementingEventCount)
        {
        mAnalyticsService = analyticsService;
        mIncrementingEventCount = incrementingEventCount;
        }

    public void run()
        {
        sLog.debug("Analytics task");
        
        // Null and an empty vector both mean nothing to send, so no request is made.
        Vector<AnalyticsEvent> events = mAnalyticsService.getEventsToSend(mIncrementingEventCount);

        if(events == null || events.isEmpty())
            {
            sLog.debug("No events");
            }
        else
            {
            // The catch order matters: AnalyticsServerException is caught first and drops the
            // batch, while any other exception, including a timeout or a failure while building
            // the JSON, re-adds the events.
            try
                {
                JSONObject dataToSend = new JSONObject();
                
                JSONObject environmentInfo = AnalyticsEvent.createEnvironmentInfoForAnalytics();
                
                dataToSend.put("environment", environmentInfo);
                
                
                JSONArray jsonEvents = new JSONArray();
                
                // The loop reads a copy as a fixed snapshot, while the original vector is the one
                // re-added on failure.
                Vector<AnalyticsEvent> tempEvents = new Vector<AnalyticsEvent>(events);

                for(AnalyticsEvent event : tempEvents)
                    {
                    jsonEvents.add(event.toJSONForAnalytics());
                    }

                dataToSend.put("events", jsonEvents);
                sendData(dataToSend);
                sLog.info("Sent analytics data to server");
                }
            catch (AnalyticsServerException ase)
                {
                // Don't attempt to resend if the server returned an error.
                sLog.error("Analytics error", ase);
                }
            catch(Exception e)
                {
                sLog.error("Error in sending the data");
                sLog.info("Error in sending the data", e);

                // Put the events back so they are sent with the next batch.
                mAnalyticsService.reAddEvents(events);
                }
            }
        }

    /**
     * Class to configure the HttpsClient to trust self signed certs
     */
    protected static class TrustSelfSignedStrategy implements TrustStrategy
        {
        public boolean isTrusted(X509Certificate[] chain, String authType)
            {
            // The truststore should trust any certs  from the server. 
            return true;
            }
        }
    
    /**
     * Builds an https scheme registry for ports 443 and 18008 sharing one socket factory that
     * accepts any certificate chain and any host name; if building it throws, the error is logged
     * and an empty registry is returned.
     */
    private SchemeRegistry getSelfSignedCertsRegistry() 
        {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        try 
            {            
            TrustStrategy trustStrategy = new TrustSelfSignedStrategy();
            X509HostnameVerifier  hostnameVerifier = new AllowAllHostnameVerifier();
            SSLSocketFactory sslSf = new SSLSocketFactory(trustStrategy, hostnameVerifier);
            
            Scheme httpsScheme = new Scheme("https", 443,  sslSf);
            Scheme httpsScheme_other = new Scheme("https", 18008, sslSf);
            
            schemeRegistry.register(httpsScheme);
            schemeRegistry.register(httpsScheme_other);
            }
        catch (Exception e) 
            {
            sLog.error("Couldn't set registry for self signed certs", e);
            } 
        return schemeRegistry;
        }

    /**
     * Send the data to the analytics server.
     * @param data The data to send.
     * @throws ClientProtocolException
     * @throws IOException
     * @throws AnalyticsServerException If the HTTP status code is not 200.
     */
    private void sendData(JSONObject data) throws ClientProtocolException, IOException, AnalyticsServerException
        {
        // A new connection manager and client are built for each call, the JSON goes as a UTF-8
        // body, and any status other than exactly 200, such as 201 or 204, throws
        // AnalyticsServerException.
        String url = AnalyticsActivator.getAnalyticsUrl();
        HttpPost post = new HttpPost(url);
        post.setHeader("Content-Type", "application/json");
        post.setEntity(new StringEntity(data.toString(), "UTF-8"));

        SchemeRegistry registry = null;
        if (mConfigService.global().getBoolean(
                CONFIG_ALLOW_SELF_SIGNED, false))
            {
            sLog.info("Create connection manager allowing self signed certs");
            registry = getSelfSignedCertsRegistry();
            }

        // A null registry means the setting is off, so the manager uses its default scheme
        // registry.
        ThreadSafeClientConnManager connMan = (registry != null) ? 
                new ThreadSafeClientConnManager(registry) :
                new ThreadSafeClientConnManager(); 
        
        // Create an HttpParameters to pass to the DefaultHttpClient constructor.
        HttpParams params = new BasicHttpParams();
        // Both limits are 2000 ms, for opening the connection and for waiting on data; either
        // timeout throws, and run then re-adds the events.
        HttpConnectionParams.setConnectionTimeout(params, 2000);
        HttpConnectionParams.setSoTimeout(params, 2000);

        HttpClient httpClient = new DefaultHttpClient(connMan, params);
        try
            {
            HttpResponse response = httpClient.execute(post);
            if (response.getStatusLine().getStatusCode() != 200) 
                {
                sLog.warn("Error sending data " + response.getStatusLine());
                
                // If the status code is not ok throw an exception.
                throw new AnalyticsServerException("Status code not \"OK\": " + response.getStatusLine());
                }
            }
        finally
            {
            // Runs on success, on a non-200 status and on any I/O error, releasing the connections
            // of this call's manager, which nothing else holds.
            connMan.shutdown();
            }
        }

    /**
     * Exception for Analytics to server.
     * Thrown when the HTTP status code is not 200.
     */
    private static class AnalyticsServerException extends Exception
        {
        private static final long serialVersionUID = 1L;
        
        public AnalyticsServerException(String error) 
            {
            super("Error from analytics server: " + error);
            }
        }
    }
