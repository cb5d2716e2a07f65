/*
 * Finds, checks and finishes installing the meeting client's app bundle on macOS, which can sit in
 * the system /Applications folder or in the user's own Applications folder. A bundle counts as
 * present only when its executable and its Info.plist are both regular files. Its CFBundleVersion
 * from Info.plist is then compared with the expected version to tell INSTALLED from WRONG_VERSION.
 * getState() reports one state for the whole machine, while getInstalledLocation chooses the
 * bundle that post-install steps act on. Those steps run external commands through
 * runProcessAndLogOutput, which logs their output and waits for them to exit.
 */
package net.java.dalvinix.communicator.plugin.conference.impls;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.java.dalvinix.communicator.plugin.conference.ConferenceClientInstalledCallback;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ProcessLogger;
import net.java.dalvinix.communicator.util.ProcessUtils;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ZoomMacClientInfo extends ZoomClientInfo {

    private static final Logger sLog = Logger.getLogger(ZoomMacClientInfo.class);
    private static final ProcessLogger processLogger = ProcessLogger.getLogger();

    ZoomMacClientInfo(ConferenceServiceZoomImpl confService) {
        super(confService);
    }

    private String getGlobalLocation()
    {
        // System-wide bundle path, outside the user's home directory.
        return "/Applications/" + ConferenceServiceZoomImpl.BRAND_APP_NAME + ".app";
    }

    private String getUserLocation()
    {
        // Per-user bundle path under the home directory from the user.home system property.
        return System.getProperty("user.home") + "/Applications/" + ConferenceServiceZoomImpl.BRAND_APP_NAME + ".app";
    }

    @Override
    protected String getTaskLister()
    {
        // "ps -e" lists the processes of all users, not only those on the current terminal.
        return "ps -e";
    }

    @Override
    protected String getTaskKiller(String pid)
    {
        // Signal 9 (SIGKILL) cannot be caught or ignored by the target process.
        return "kill -9 " + pid;
    }

    @Override
    protected String getExecutableName()
    {
        // Path of the bundle's executable relative to the Applications folder; with an app name of
        // Name this gives Name.app/Contents/MacOS/Name.
        return ConferenceServiceZoomImpl.BRAND_APP_NAME + ".app" + File.separator + "Contents" + File.separator + "MacOS" + File.separator + ConferenceServiceZoomImpl.BRAND_APP_NAME;
    }

    @Override
    protected ZoomInstaller getInstaller(ConferenceClientInstalledCallback installerCallback)
    {
        // The Mac installer receives this client info so it can poll the install state while
        // waiting.
        return new ZoomMacInstaller(installerCallback, this);
    }

    /**
     * Passes the command as an argument array, so no shell parses it and a location containing
     * spaces stays one argument. Failures are logged and never thrown, and the process is disposed
     * in every case.
     */
    private void runProcessAndLogOutput(String... command)
    {
        Process p = null;
        try {
            processLogger.traceExec(command);
            p = Runtime.getRuntime().exec(command);

            // Both streams are logged line by line. Stderr is read on its own thread meanwhile, so
            // a script that fills that pipe does not block, and its lines are logged after stdout
            // reaches end of stream.
            BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream()));
            BufferedReader error = new BufferedReader(new InputStreamReader(p.getErrorStream()));

            List<String> errorLines = new ArrayList<>();
            // Only this thread adds to errorLines, and the caller reads the list only after
            // join(), so the list needs no locking.
            Thread errorReader = new Thread(() -> {
                try {
                    String errorLine;
                    while ((errorLine = error.readLine()) != null) {
                        errorLines.add(errorLine);
                    }
                } catch (IOException e) {
                    sLog.error("Script produced exception: ", e);
                }
            });
            errorReader.start();
            String outputLine;
            while ((outputLine = output.readLine()) != null) {
                sLog.info("Script produced output: " + outputLine);
            }
            // Must come before the loop below; otherwise errorLines could still be growing while
            // it is iterated.
            errorReader.join();
            for (String errorLine : errorLines) {
                sLog.warn("Script produced error: " + errorLine);
            }

            // waitFor() is called only after both streams reach end of stream, so the exit code is
            // read once all output has been consumed.
            sLog.info("Script returned with exit code: " + p.waitFor());
        }
        catch (InterruptedException e) {
            sLog.error("Script was interrupted: ", e);
        }
        catch (IOException e) {
            sLog.error("Script produced exception: ", e);
        }
        finally {
            ProcessUtils.dispose(p);
        }
    }

    /**
     * Deletes only the global bundle, because getState() reports a mismatched bundle there as
     * WRONG_LOCATION. A failed delete is logged, not thrown.
     */
    @Override
    void removeIncorrectClient()
    {
        String location = getGlobalLocation();
        sLog.info("Removing client at \"" + location + "\"");
        try {
            FileUtils.deleteDirectory(new File(location));
        }
        catch (Exception e) {
            sLog.error("Failed to delete client a location: " + location, e);
        }
    }

    /**
     * Picks the bundle that post-install steps act on. It returns null when neither location holds
     * a bundle, and otherwise prefers a correct bundle over a mismatched one, with the user
     * location chosen on ties.
     */
    private String getInstalledLocation()
    {
        String globalLocation = getGlobalLocation();
        String userLocation = getUserLocation();
        ZoomClientState globalState = getState(globalLocation);
        ZoomClientState userState = getState(userLocation);
        String location;

        sLog.debug("Global location: " + globalLocation + " with state: " + globalState);
        sLog.debug("User location: " + userLocation + " with state: " + userState);

        // Examples: global NOT_INSTALLED and user WRONG_VERSION gives user. Global INSTALLED and
        // user WRONG_VERSION gives global. Both INSTALLED gives user. Both WRONG_VERSION gives
        // user.
        if (globalState == ZoomClientState.NOT_INSTALLED && userState != ZoomClientState.NOT_INSTALLED)
        {
            sLog.debug("Client is only installed in user location");
            location = userLocation;
        }
        else if (globalState != ZoomClientState.NOT_INSTALLED && userState == ZoomClientState.NOT_INSTALLED)
        {
            sLog.debug("Client is only installed in global location");
            location = globalLocation;
        }
        else if (globalState == ZoomClientState.NOT_INSTALLED && userState == ZoomClientState.NOT_INSTALLED)
        {
            sLog.debug("Client isn't installed");
            location = null;
        }
        else if (userState == ZoomClientState.INSTALLED)
        {
            sLog.debug("Client is installed correctly in user location:");
            location = userLocation;
        }
        else if (globalState == ZoomClientState.INSTALLED)
        {
            sLog.debug("Client is installed correctly in global location:");
            location = globalLocation;
        }
        else
        {
            sLog.debug("Client is incorrectly installed - preferring user location");
            location = userLocation;
        }
        return location;
    }

    /**
     * The quarantine attribute is removed before the bundle is opened, so the launch sees the
     * cleared bundle. Each step resolves the location again on its own.
     */
    @Override
    void performPostInstall()
    {
        clearQuarantineFlag();
        openClient();
    }

    private void clearQuarantineFlag()
    {
        String location = getInstalledLocation();
        sLog.info("Clearing quarantine flags at \"" + location + "\"");
        // -r applies the removal to every file inside the bundle, and -d deletes the named
        // extended attribute.
        runProcessAndLogOutput("xattr", "-rd", "com.apple.quarantine", location);
    }

    private void openClient()
    {
        String location = getInstalledLocation();
        sLog.info("Open the Mac client");
        // open hands the bundle to Launch Services and exits without waiting for the app to quit.
        runProcessAndLogOutput("open", location);
    }

    @Override
    protected String getExpectedVersionString()
    {
        return ConferenceServiceZoomImpl.BRAND_MEETING_MAC_VERSION;
    }

    /**
     * Checks the global folder first. A global bundle with the wrong version is reported as
     * WRONG_LOCATION even when the user folder is correct. Only when nothing is installed globally
     * does the user folder's state decide the result.
     */
    @Override
    ZoomClientState getState()
    {
        ZoomClientState state = getState(getGlobalLocation());
        if (state == ZoomClientState.WRONG_VERSION) {
            state = ZoomClientState.WRONG_LOCATION;
        }
        else if (state == ZoomClientState.NOT_INSTALLED) {
            state = getState(getUserLocation());
        }
        return state;
    }

    /**
     * Both paths are built under the given bundle path app, for example
     * /Applications/Name.app/Contents/MacOS/Name.
     */
    File getMeetingExecutable(String app) {
        return new File(app + "/Contents/MacOS/" + ConferenceServiceZoomImpl.BRAND_APP_NAME);
    }

    File getMeetingInfoPlist(String app) {
        return new File(app + "/Contents/Info.plist");
    }

    /**
     * Starts from NOT_INSTALLED. When no expected version is configured, any complete bundle
     * counts as INSTALLED. If getVersion returns null, equals(null) is false, so an unreadable
     * plist gives WRONG_VERSION.
     */
    private ZoomClientState getState(String app)
    {
        ZoomClientState state = ZoomClientState.NOT_INSTALLED;
        sLog.debug("Checking for client in location: " + app);

        File meetingExecutable = getMeetingExecutable(app);
        File meetingInfoPlist = getMeetingInfoPlist(app);
        if (meetingExecutable.exists() && meetingExecutable.isFile() &&
            meetingInfoPlist.exists() && meetingInfoPlist.isFile()) {
            ZoomClientVersion expectedVersion = getExpectedVersion();
            if (expectedVersion != null) {
                if (expectedVersion.equals(getVersion(meetingInfoPlist))) {
                    state = ZoomClientState.INSTALLED;
                }
                else {
                    state = ZoomClientState.WRONG_VERSION;
                }
            }
            else {
                state = ZoomClientState.INSTALLED;
            }
        }

        sLog.debug("Client in location: " + app + " is in state: " + state);
        return state;
    }

    /**
     * Turns off external entities, external DTD loading, XInclude and entity expansion, so parsing
     * Info.plist does not load the DTD named in its DOCTYPE. If one setFeature call fails, the
     * settings applied before it stay in place and the factory is still returned.
     */
    private static DocumentBuilderFactory getDocumentBuilderFactory() {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setXIncludeAware(false);
            documentBuilderFactory.setExpandEntityReferences(false);
        } catch (ParserConfigurationException e) {
            sLog.error("Unable to set recommended setting for parsing Info.plist. May be unable to get Meeting version without internet connection.", e);
        }
        return documentBuilderFactory;
    }

    /**
     * Returns null on any failure, including a version string that ZoomClientVersion rejects,
     * because every exception is caught here.
     */
    private static ZoomClientVersion getVersion(File infoPlist)
    {
        ZoomClientVersion version = null;
        try
        {
            DocumentBuilderFactory dbFactory = getDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(infoPlist);
            doc.getDocumentElement().normalize();

            boolean foundVersionKey = false;

            // getElementsByTagName returns descendants in document order, so item(0) is the
            // outermost dict of the plist and not a nested one.
            NodeList dictNodes = doc.getDocumentElement().getElementsByTagName("dict");
            if (dictNodes.getLength() > 0) {
                Node dictNode = dictNodes.item(0);
                NodeList paramNodes = dictNode.getChildNodes();

                for (int i = 0; i < paramNodes.getLength(); i++) {
                    Node paramNode = paramNodes.item(i);
                    // Skips the whitespace text nodes that sit between elements of the dict.
                    if (paramNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element paramElement = (Element) paramNode;
                        String tag = paramElement.getTagName();
                        if ("key".equals(tag)) {
                            String key = paramElement.getTextContent();
                            sLog.debug("Found key: " + key);
                            // A plist dict alternates key and value elements, so the flag marks
                            // whether the next value belongs to CFBundleVersion. Every other key
                            // clears it again.
                            if ("CFBundleVersion".equals(key)) {
                                foundVersionKey = true;
                            }
                            else {
                                foundVersionKey = false;
                            }
                        }
                        else if ("string".equals(tag) && foundVersionKey) {
                            String string = paramElement.getTextContent();
                            sLog.debug("Found version string of current Meeting client: " + string);

                            version = new ZoomClientVersion(string);
                            // Stops at the first string value found after the version key.
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            sLog.error("Hit exception checking client version on Mac: ", e);
        }
        sLog.info("Found current Mac Client version: " + version + " for plist: " + infoPlist);
        return version;
    }

}
