/*
 * Loads a postcard service configuration from a server, runs photo searches with the settings it
 * returns, and downloads images, sometimes caching them as PNG files on disk. Each public request
 * method queues a matching private do* method through the inherited Do or SetTimer calls; the do*
 * methods do the network work and report through the Observer. A successful getConfig stores the
 * search URL and query field names in static fields, and text searches read them later, so
 * getConfig has to succeed before a search by text. Timer ids for image work are kept in timers_,
 * and each new config or search request first queues doStopAllTimers to cancel them.
 */
package jalletec;

import it.dravatia.mammooth.ActiveObject;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;
import net.java.dalvinix.communicator.service.httputil.HttpUtils;
import net.java.dalvinix.communicator.util.ImageUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostcardsAPI extends ActiveObject {

    /**
     * When true, request URLs, responses and download start and end are also logged at info level.
     */
    private static boolean writeLog = false;
    private static final Logger logger = Logger.getLogger(PostcardsAPI.class.getName());

    private String postcardsBaseURL = "https://apps.service.example/postcards";

    /**
     * The language code is appended directly after "l=" with no encoding.
     */
    private static String configURL = "postcards/config?l=";

    /**
     * Sent as the value of the limit field in every search URL.
     */
    private static int RESULTS_PER_PAGE = 30;

    private static String PRESETS = "presets";
    private static String SEARCH_BASE_URL = "search_base_url";
    private static String ENABLED = "enabled";
    private static String PHOTOSOURCE = "photosource";
    private static String USER_SEARCH_FIELD = "user_search_field";
    private static String PAGING_FIELD = "paging_field";
    private static String LIMIT_FIELD = "limit_field";

    /**
     * These defaults are replaced by doGetConfig. Each starts with "&", so the three pairs are
     * appended after searchBaseUrl.
     */
    private static String userSearchField = "&text";
    private static String limitField = "&per_page";
    private static String pagingField = "&page";
    private static boolean enabled = false;

    private static String photoSource = null;
    /**
     * Stays null until a getConfig call passes the enabled check.
     */
    private static URL searchBaseUrl = null;

    /**
     * Execute the method m with the arguments params
     */
    @Override
    protected Object Execute(Method m, Object[] params) {

        // Any exception from the reflective call, including the wrapper around a do* method's own
        // failure, is logged and reported as "i500"; the result is then null.
        Object res = null;
        try {
            res = m.invoke(this, params);

        } catch (Exception e) {

            logger.error("[Execute<" + m.toString() + "]", e);
            if (observer_ != null) observer_.onError("i500", "method: " + m.toString() + ",message: " + e.getMessage());

        }
        return res;

    }

    /**
     * Callbacks are invoked from the do* methods and from Execute, not from the public request
     * methods.
     */
    public interface Observer {

        void onError(String code,String message);

        void onGetConfigFinished(List<PostCardPreset> presets, String photoSource);

        void onGetImageFinished(Image image, java.awt.Component aContainer);

        void onFlickrSearchFinished(FlickrSearchResults searchResults);

    }

    private Observer observer_ = null;
    private static PostcardsAPI instance_ = null;
    /**
     * These Method handles are resolved once and passed to Do and SetTimer to name the work to
     * run.
     */
    private static Method doGetConfig_;
    private static Method doStopAllTimers_;

    // the do* methods are run asynchronously through Execute()
    static {
        try {

            // The parameter types listed must match each do* signature exactly, including Integer
            // rather than int for the page, or getDeclaredMethod fails and the handle stays null.
            doGetConfig_ = PostcardsAPI.class.getDeclaredMethod("doGetConfig", String.class);
            doStopAllTimers_ = PostcardsAPI.class.getDeclaredMethod("doStopAllTimers");
            doGetFlickrSearch_ = PostcardsAPI.class.getDeclaredMethod("doGetFlickrSearch", String.class, String.class, Integer.class);
            doGetCachedImage_ = PostcardsAPI.class.getDeclaredMethod("doGetCachedImage", Component.class, URL.class, File.class, Dimension.class);
            doLoadImage_ = PostcardsAPI.class.getDeclaredMethod("doLoadImage", Component.class, URL.class);

        } catch (NoSuchMethodException ex) {
        } catch (SecurityException ex) {
        }
    }

    public PostcardsAPI(Observer observer) {

        observer_ = observer;
        // A trailing slash is added if missing so configURL can be joined directly: a base ending
        // in "/postcards" becomes "/postcards/", then "/postcards/postcards/config?l=en".
        postcardsBaseURL = JalletecAuthenticationClient.getInstance().getPostcardURL();
        if (postcardsBaseURL.lastIndexOf("/")!=postcardsBaseURL.length()-1)
            postcardsBaseURL = postcardsBaseURL + "/";

        if (!cacheDirPath.exists()) {

            cacheDirPath.mkdirs();
        }

    }

    /**
     * richiede al server la lista delle cartoline
     */
    public void getConfig(String langISOcode) {

        // Uses the same large negative delay that loadImage uses for priority requests, so pending
        // image timers are cleared before the config is fetched.
        SetTimer(-100000L, false, doStopAllTimers_);
        Do(doGetConfig_,langISOcode);

    }

    private void doGetConfig(String langISOcode) {

        String pageurl = postcardsBaseURL + configURL + langISOcode;

        try {

            JSONObject json = null;
            List<PostCardPreset> pcplist = new ArrayList<PostCardPreset>();

            json = GetJSON(pageurl);

            if (writeLog) logger.info("response: " + json.toString());

            enabled = json.getBoolean(ENABLED);
            photoSource = json.getString(PHOTOSOURCE);

            // The service counts as enabled only if the flag is true and the photo source is
            // exactly "flickr". Otherwise "i503" is reported, and the search settings and presets
            // are left unread.
            enabled = enabled && photoSource.equals("flickr");
            if (!enabled) {
                observer_.onError("i503", "Postcard service not available");
                return;
            }

            searchBaseUrl = new URL(json.getString(SEARCH_BASE_URL));

            userSearchField = json.getString(USER_SEARCH_FIELD);
            pagingField = json.getString(PAGING_FIELD);
            limitField = json.getString(LIMIT_FIELD);

            JSONArray jsonpresets = json.getJSONArray(PRESETS);

            // Presets keep the server's order. A failure on any element aborts the whole config
            // and is reported as "i501".
            for (int i = 0; i < jsonpresets.length(); i++) {

                PostCardPreset pcp = new PostCardPreset(jsonpresets.getJSONObject(i));
                pcplist.add(pcp);

            }

            observer_.onGetConfigFinished(pcplist, photoSource);

        } catch (Exception ex) {

            logger.error(ex);

            if (observer_ != null) observer_.onError("i501", "InterruptedException on method doGetConfig, message: " + ex.getMessage());
        }

    }

    private void doStopAllTimers() {

        // Only timers recorded in timers_ are stopped. Clearing the list afterwards keeps stale
        // ids from being stopped again.
        for (Integer timerid: timers_) StopTimer(timerid);
        synchronized(timers_) {
            timers_.clear();
        }

    }

    /**
     * richiede il contenuto dell'url in formato json
     */
    private JSONObject GetJSON(String url) throws IOException, JSONException {

        // Throws IOException if there is no response or if the body is shorter than two
        // characters, the length of "{}". JSONObject throws JSONException for text that is not a
        // JSON object.
        if (writeLog) logger.info("request: " + url);

        HttpUtils.HTTPResponseResult resp = HttpUtils.openURLConnection(url);
        if (resp == null) throw new IOException("response null!!: " + url);
        String response = resp.getContentString();

        if (response.length() < 2) {

            throw new IOException("response void!!: " + url + " , " + response);

        }

        JSONObject jsonresponse = new JSONObject(response);
        return jsonresponse;

    }

    private static String stringFromFile(File f) {

        // Reads the whole file in 4096-character chunks using FileReader's default charset, and
        // returns null if reading fails.
        StringBuilder fileData = new StringBuilder(4096);

        try {

            FileReader fr = new FileReader(f);
            char[] buff = new char[4096];
            int numread = 0;
            while ((numread = fr.read(buff)) != -1) {

                String readData = String.valueOf(buff, 0,numread);
                fileData.append(readData);

            }

            fr.close();

        } catch (IOException ex) {

            logger.error(ex);
            return null;

        }

        return fileData.toString();

    }

    /**
     * A file is fresh for CACHE_TIMEOUT_IMG ms after its last write. With 60000 and a write at
     * time T, it is a hit until T+59999 and a miss from T+60000 onward.
     */
    private boolean isInCache(File f) {

        if (!f.exists()) return false;

        long cacheTimeout = CACHE_TIMEOUT_IMG;
        Date d =new Date();
        long currentTS = d.getTime();

        long lastModifiedTS = f.lastModified();

        return currentTS < lastModifiedTS + cacheTimeout;

    }

    /**
     * Holds ids of image timers so that doStopAllTimers can cancel them. Adds and the clear are
     * wrapped in synchronized blocks on the list itself.
     */
    private List<Integer> timers_ = Collections.synchronizedList(new ArrayList<Integer>());

    static long CACHE_TIMEOUT_IMG = 60000L;
    private static Method doGetCachedImage_;
    static File cacheDirPath = new File(JalletecAuthenticationClient.HOME_DIR_PATH +  System.getProperty("file.separator")  + "postcardscache" + System.getProperty("file.separator") );

    /**
     *
     * Restituisce l'immagine in link leggendola dalla cache, se non è presente sulla cache
     * avvia il thread per scaricare l'immagine e restituisce null.
     * L'immagine scaricata viene salvata in cache e notificata a observer
     *
     */
    public ImageIcon getCachedImage(Component c, URL link, String name, Dimension resize, boolean executeInTimer) {

        // The caller's name is the cache key, so two links given the same name share one file.
        String imgFileName = name + ".png";
        File imgFile = new File(cacheDirPath, imgFileName);

        try {

            if (isInCache(imgFile)) {

                BufferedImage img = ImageUtils.getBufferedImage(imgFile.toURI().toURL());
                if (resize != null && img.getHeight() != resize.height && img.getWidth() != resize.width) {
                    Image i = ImageUtils.scaleImage(img, resize.width, resize.height);
                    img = ImageUtils.getBufferedImage(i);
                }

                return new ImageIcon(img);

            } else {

                // With a null component nothing is downloaded, and null is returned as for a cache
                // miss.
                if (c != null) {

                    if (executeInTimer) {

                        // Only the timer path records its id, so a later search or config can
                        // cancel it. Work queued with Do is not recorded.
                        int timerid = SetTimer(1L, false, doGetCachedImage_, c, link, imgFile, resize);
                        synchronized(timers_) {
                            timers_.add(timerid);
                        }


                    } else Do(doGetCachedImage_, c, link, imgFile, resize);

                }

                return null;

            }

        } catch (Exception ex) {

            logger.error(ex);
            return null;

        }

    }

    private void doGetCachedImage(Component c, URL link, File imgFile, Dimension resize) {

        try {

            if (writeLog) logger.info("start download: " + link.getFile());
            BufferedImage img = ImageUtils.getBufferedImage(link);

            //scrivre sul disco l'immagine in formato png
            if (img != null) {

                // The downloaded image is written before any scaling, so the cache holds the
                // original size and later hits scale it again.
                ImageIO.write(img, "png", imgFile);

                if (resize != null && img.getHeight() != resize.height && img.getWidth() != resize.width) {
                    Image i = ImageUtils.scaleImage(img, resize.width, resize.height);
                    img = ImageUtils.getBufferedImage(i);
                }

                if (writeLog) logger.info("end  download: " + link.getFile());

                observer_.onGetImageFinished(img, c);

            } else {

                // A failed download is only logged, and the observer gets no callback.
                logger.warn("img non scaricata!!: " + link);
            }

        } catch (Exception ex) {

            logger.error(ex);

        }

    }

    /**
     * Text searches start at page 1.
     */
    public void getFlickrSearch(String text) {

        getFlickrSearch(null, text, 1);

    }


    public void getFlickrSearch(String text, int page) {

        getFlickrSearch(null, text, page);

    }

    public void getFlickrSearch(URL url, int page) {

        // Passes a null text, so the given URL is used as the base in place of the configured
        // search settings.
        getFlickrSearch(url.toString(), null, page);

    }

    private static Method doGetFlickrSearch_;

    public void getFlickrSearch(String url, String text, Integer page) {

        // Pending image timers are cancelled before the new search is queued.
        SetTimer(-100000L, false, doStopAllTimers_);
        Do(doGetFlickrSearch_, url, text, page);

    }

    private void doGetFlickrSearch(String url, String text, Integer page) {

        String pageurl = url;
        if (pageurl == null) {

            // With the default field names, text "red car" and page 2, this gives searchBaseUrl
            // followed by "&text=", the encoded text, "&page=2&per_page=30".
            pageurl = searchBaseUrl + userSearchField + "=" + JalletecUtils.urlEncode(text) + pagingField + "=" + page + limitField + "=" + RESULTS_PER_PAGE;

        } else {

            // A caller-supplied URL gets only the paging and limit parameters appended, and the
            // text is ignored.
            pageurl = pageurl + pagingField + "=" + page + limitField + "=" + RESULTS_PER_PAGE;

        }

        try {

            JSONObject json = null;

            json = GetJSON(pageurl);

            if (writeLog) logger.info("response: " + json.toString());

            FlickrSearchResults search = new FlickrSearchResults(json);
            // Without a null check here, a null observer throws into the catch, which then skips
            // the error report.
            observer_.onFlickrSearchFinished(search);

        } catch (Exception ex) {

            logger.error(ex);

            if (observer_ != null) observer_.onError("i501", "InterruptedException on doGetFlickrSearch, message: " + ex.getMessage());
        }

    }



    private static Method doLoadImage_;

    public void loadImage(Component c, URL url, boolean priority) {

        int delay = 1;
        // Priority requests use the same large negative delay as the stop-all step, while others
        // use 1.
        if (priority) delay = -100000;

        int timerid = SetTimer(delay, false, doLoadImage_, c, url);
        synchronized(timers_) {
            timers_.add(timerid);
        }

    }

    /**
     * Fetches straight from the URL with no disk cache, reporting the image or an "imgnull" error
     * to the observer.
     */
    private void doLoadImage(Component c, URL url) {

        if (writeLog) logger.info("start download: " + url);
        BufferedImage img = ImageUtils.getBufferedImageFromUrl(url);
        if (writeLog) logger.info("end  download: " + url);

        if (img != null) {
            observer_.onGetImageFinished(img, c);
        } else {
            observer_.onError("imgnull", "Immagine null: " + url);
        }

    }


}
