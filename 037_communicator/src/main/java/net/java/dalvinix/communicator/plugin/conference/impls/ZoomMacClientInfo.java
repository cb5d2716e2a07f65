/*
 * Locates, checks, removes and launches the macOS conference client, supplying the platform hooks
 * that the base client-info class calls. The client is looked for as an .app bundle in two places:
 * the system Applications folder and a folder under the user's Application Support. Each bundle is
 * judged by whether its executable and Info.plist exist, and by comparing the plist's
 * CFBundleVersion with the expected version. getState() reports on the global location first and
 * falls back to the user one, while getInstalledLocation() picks the bundle that
 * performPostInstall unquarantines and opens. Helper commands run without a shell, and their
 * results are only logged.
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

import net.java.dalvinix.communicator.plugin.conference.ConferenceClientInstalledCallback;
import net.java.dalvinix.communicator.util.Logger;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handles file locations, checking and installing the Mac Zoom client
 */
class ZoomMacClientInfo extends ZoomClientInfo
{
    private static final Logger sLog = Logger.getLogger(ZoomMacClientInfo.class);

    ZoomMacClientInfo(ConferenceServiceZoomImpl confService)
    {
        super(confService);
    }

    /**
     * Bundle in the system-wide Applications folder; it is also the only location that
     * removeIncorrectClient deletes.
     */
    private String getGlobalLocation()
    {
        return "/Applications/" + ConferenceServiceZoomImpl.BRAND_APP_NAME + ".app";
    }

    /**
     * Per-user bundle, nested as Application Support/<name>/<name>.app under the home directory
     * taken from the user.home property.
     */
    private String getUserLocation()
    {
        return System.getProperty("user.home") +
                "/Library/Application Support/" +
                ConferenceServiceZoomImpl.BRAND_APP_NAME +
                "/" +
                ConferenceServiceZoomImpl.BRAND_APP_NAME + ".app";
    }

    @Override
    protected String getTaskLister()
    {
        // With -e, ps lists the processes of every user, not only those attached to the current
        // terminal.
        return "ps -e";
    }

    @Override
    protected String getTaskKiller(String pid)
    {
        // -9 sends SIGKILL, which the client cannot catch, so it gets no chance to clean up before
        // it exits.
        return "kill -9 " + pid;
    }

    @Override
    protected String getExecutableName()
    {
        // Relative path such as <name>.app/Contents/MacOS/<name>, the same executable that
        // getState(String) looks for inside each bundle.
        return ConferenceServiceZoomImpl.BRAND_APP_NAME + ".app" + File.separator + "Contents" + File.separator + "MacOS" + File.separator + ConferenceServiceZoomImpl.BRAND_APP_NAME;
    }

    @Override
    protected ZoomInstaller getInstaller(ConferenceClientInstalledCallback installerCallback)
    {
        return new ZoomMacInstaller(installerCallback, this);
    }

    /**
     * Runs the command as an argument array with no shell, so paths containing spaces such as
     * "Application Support" reach the tool as one argument. It logs all stdout, then all stderr,
     * read meanwhile, then the exit code. Failures are only logged and never thrown to the caller.
     */
    private void runProcessAndLogOutput(String... command)
    {
        try
        {
            Process p = Runtime.getRuntime().exec(command);

            BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream()));
            BufferedReader error = new BufferedReader(new InputStreamReader(p.getErrorStream()));

            // Stderr is read on its own thread meanwhile, so a script that fills that pipe does
            // not block; its lines are logged after stdout reaches end of stream.
            List<String> errorLines = new ArrayList<>();
            Thread errorReader = new Thread(() -> {
                try
                {
                    String errorLine;
                    while ((errorLine = error.readLine()) != null)
                    {
                        errorLines.add(errorLine);
                    }
                }
                catch (IOException e)
                {
                    sLog.error("Script produced exception: ", e);
                }
            });
            errorReader.start();

            String outputLine;
            while ((outputLine = output.readLine()) != null)
            {
                sLog.info("Script produced output: " + outputLine);
            }

            // join() waits until stderr reaches end of stream, and it makes the lines that the
            // reader thread added to the list visible here before they are logged.
            errorReader.join();
            for (String errorLine : errorLines)
            {
                sLog.warn("Script produced error: " + errorLine);
            }


            // waitFor() is called only after both streams are drained, so the child cannot stall
            // on a full pipe while this thread waits for it to exit.
            sLog.info("Script returned with exit code: " + p.waitFor());
        }
        catch (InterruptedException e)
        {
            sLog.error("Script was interrupted: ", e);
        }
        catch (IOException e)
        {
            sLog.error("Script produced exception: ", e);
        }
    }

    @Override
    void removeIncorrectClient()
    {
        String location = getGlobalLocation();
        sLog.info("Removing client at \"" + location + "\"");
        try
        {
            // Deletes the whole bundle recursively. Any failure is caught and logged, so the
            // caller never learns whether the removal worked.
            FileUtils.deleteDirectory(new File(location));
        }
        catch (Exception e)
        {
            sLog.error("Failed to delete client a location: " + location, e);
        }

    }

    /**
     * Picks one bundle from the two states. If only one location is not NOT_INSTALLED, that one is
     * used, and if both are NOT_INSTALLED the result is null. If both are present, the first
     * INSTALLED one is used, user before global, and otherwise the user one. For example, global
     * INSTALLED with user WRONG_VERSION gives the global path, while WRONG_VERSION in both gives
     * the user path.
     */
    private String getInstalledLocation()
    {
        String globalLocation = getGlobalLocation();
        String userLocation = getUserLocation();

        ZoomClientState globalState = getState(globalLocation);
        ZoomClientState userState = getState(userLocation);

        sLog.debug("Global location: " + globalLocation + " with state: " + globalState);
        sLog.debug("User location: " + userLocation + " with state: " + userState);

        String location;
        // If just installed in one location then use that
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
        // If installed in both locations prefer user location
        else if (userState == ZoomClientState.INSTALLED)
        {
            sLog.debug("Client is installed correctly in user location:");
            location = userLocation;
        }
        // And if still we're here and global is correct then use that
        else if (globalState == ZoomClientState.INSTALLED)
        {
            sLog.debug("Client is installed correctly in global location:");
            location = globalLocation;
        }
        // Final fallback to use user location
        else
        {
            sLog.debug("Client is incorrectly installed - preferring user location");
            location = userLocation;
        }

        return location;
    }

    @Override
    void performPostInstall()
    {
        // The quarantine flag is cleared before the bundle is opened, so the first launch is not
        // held by the check that macOS applies to downloaded files.
        clearQuarantineFlag();
        openClient();
    }

    private void clearQuarantineFlag()
    {
        // Each post-install helper resolves the location again, so clearing the flag and opening
        // the client each re-check both bundles on disk.
        String location = getInstalledLocation();
        sLog.info("Clearing quarantine flags at \"" + location + "\"");
        // -r walks every file inside the bundle, and -d deletes the named extended attribute from
        // each.
        runProcessAndLogOutput("xattr", "-rd", "com.apple.quarantine", location);
    }

    private void openClient()
    {
        String location = getInstalledLocation();
        sLog.info("Open the Mac client");
        // open launches the .app bundle as a normal application rather than running its executable
        // directly.
        runProcessAndLogOutput("open", location);
    }

    @Override
    protected String getExpectedVersionString()
    {
        return ConferenceServiceZoomImpl.BRAND_MEETING_MAC_VERSION;
    }

    @Override
    ZoomClientState getState()
    {
        // A global INSTALLED result is returned as it is, and the user bundle is examined only
        // when the global one is absent. For example, global NOT_INSTALLED with user WRONG_VERSION
        // gives WRONG_VERSION, while global WRONG_VERSION gives WRONG_LOCATION whatever the user
        // bundle holds.
        ZoomClientState state = getState(getGlobalLocation());

        if (state == ZoomClientState.WRONG_VERSION)
        {
            // In practice we should pretend this is wrong location so
            // that if a client of the wrong version has been installed
            // in the user area we will ignore *that* version, otherwise
            // an arbitrary client will be uninstalled until there isn't
            // a user location client left, which could take a long time.
            state = ZoomClientState.WRONG_LOCATION;
        }
        else if (state == ZoomClientState.NOT_INSTALLED)
        {
            state = getState(getUserLocation());
        }

        return state;
    }

    private ZoomClientState getState(String app)
    {
        ZoomClientState state = ZoomClientState.NOT_INSTALLED;
        sLog.debug("Checking for client in location: " + app);

        // A bundle counts as present only when Contents/MacOS/<name> and Contents/Info.plist both
        // exist as regular files; a directory at either path leaves the state at NOT_INSTALLED.
        File binary = new File(app + "/Contents/MacOS/" +
                ConferenceServiceZoomImpl.BRAND_APP_NAME);

        File infoPlist = new File(app + "/Contents/Info.plist");
        if (binary.exists() && binary.isFile() &&
                infoPlist.exists() && infoPlist.isFile())
        {
            ZoomClientVersion expectedVersion = getExpectedVersion();
            // With no expected version configured, any present bundle is accepted as INSTALLED
            // without its plist being read.
            if (expectedVersion != null)
            {
                // A plist that cannot be parsed, or that has no CFBundleVersion string, yields
                // null, which does not equal the expected version, so the bundle is reported as
                // WRONG_VERSION.
                if (expectedVersion.equals(getVersion(infoPlist)))
                {
                    state = ZoomClientState.INSTALLED;
                }
                else
                {
                    state = ZoomClientState.WRONG_VERSION;
                }
            }
            else
            {
                state = ZoomClientState.INSTALLED;
            }
        }

        sLog.debug("Client in location: " + app + " is in state: " + state);

        return state;
    }

    /**
     * Walks the children of the first dict in document order, relying on the plist layout of a key
     * element followed by its value element. For example,
     * <key>CFBundleVersion</key><string>5.1.2</string> gives version 5.1.2. Any exception, such as
     * a parse error, is logged and leaves the result null.
     */
    private static ZoomClientVersion getVersion(File infoPlist)
    {
        ZoomClientVersion version = null;

        try
        {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Don't resolve external entities or fetch the plist DTD
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(infoPlist);

            //optional, but recommended
            doc.getDocumentElement().normalize();

            boolean foundVersionKey = false;
            // getElementsByTagName searches all descendants in document order, so item(0) is the
            // outermost dict even when nested dicts follow it.
            NodeList dictNodes = doc.getDocumentElement().getElementsByTagName("dict");
            if (dictNodes.getLength() > 0)
            {
                Node dictNode = dictNodes.item(0);

                NodeList paramNodes = dictNode.getChildNodes();
                for (int i = 0; i < paramNodes.getLength(); i++)
                {
                    Node paramNode = paramNodes.item(i);

                    // Skips the whitespace text nodes between elements, so they do not disturb the
                    // key/value pairing.
                    if (paramNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element paramElement = (Element) paramNode;
                        String tag = paramElement.getTagName();
                        // Every key element resets the flag, so only a string that directly
                        // follows the CFBundleVersion key is taken, not a string after some later
                        // key.
                        if ("key".equals(tag))
                        {
                            String key = paramElement.getTextContent();
                            sLog.debug("Found key: " + key);
                            if ("CFBundleVersion".equals(key))
                            {
                                foundVersionKey = true;
                            }
                            else
                            {
                                foundVersionKey = false;
                            }
                        }
                        else if ("string".equals(tag) && foundVersionKey)
                        {
                            String string = paramElement.getTextContent();
                            sLog.debug("Found string: " + string);
                            version = new ZoomClientVersion(string);
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            sLog.error("Hit exception checking client version on Mac: ", e);
        }

        sLog.info("Found Mac Client version: " + version + " for plist: " + infoPlist);

        return version;
    }
}
