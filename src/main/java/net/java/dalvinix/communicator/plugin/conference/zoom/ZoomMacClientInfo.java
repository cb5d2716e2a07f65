/*
 * Finds, checks and prepares the macOS meeting client app bundle, supplying the platform parts
 * that the ZoomClientInfo base class declares. Two install spots are checked: the global
 * /Applications folder and the Applications folder in the user's home directory. A spot counts as
 * installed only when the bundle's executable and Info.plist are both regular files, and its
 * CFBundleVersion matches the expected Mac version unless no version is expected. getState reports
 * one combined state in which the global spot takes priority, while getInstalledLocation picks the
 * single bundle to act on. After installation, the quarantine attribute is stripped and then the
 * bundle is launched, each as an external command whose output is logged.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ProcessLogger;
import net.java.dalvinix.communicator.util.ProcessUtils;

import org.apache.commons.io.FileUtils;
import org.jitsi.util.RuntimeUtils;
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

  private String getGlobalLocation() {
    return "/Applications/" + ConferenceServiceZoomImpl.BRAND_APP_NAME + ".app";
  }

  private String getUserLocation() {
    return System.getProperty("user.home") + "/Applications/" +
        ConferenceServiceZoomImpl.BRAND_APP_NAME + ".app";
  }

  @Override
  protected String getTaskLister() {
    // The -e flag lists every process on the system, not just those attached to the current
    // terminal.
    return "ps -e";
  }

  @Override
  protected String getTaskKiller(String pid) {
    // Signal 9 (SIGKILL) cannot be caught or ignored, so the client stops at once without running
    // its own shutdown.
    return "kill -9 " + pid;
  }

  @Override
  protected String getExecutableName() {
    // Path inside the bundle to the real binary, e.g. Name.app/Contents/MacOS/Name, relative so it
    // fits either install spot.
    return ConferenceServiceZoomImpl.BRAND_APP_NAME + ".app" + File.separator + "Contents" +
        File.separator + "MacOS" + File.separator + ConferenceServiceZoomImpl.BRAND_APP_NAME;
  }

  @Override
  protected ZoomInstaller getInstaller(ConferenceClientInstalledCallback installerCallback) {
    return new ZoomMacInstaller(installerCallback, this);
  }

  /**
   * Runs one external command and logs its stdout lines at info, its stderr lines at warn once
   * stdout has ended, and then its exit code; IO errors and interruption are logged rather than
   * thrown, so callers carry on whatever the command did.
   */
  private void runProcessAndLogOutput(String... command) {
    BufferedReader output;
    BufferedReader error;
    Process p = null;
    try {
      processLogger.traceExec(command);
      p = RuntimeUtils.execVarargs(command);
      output = new BufferedReader(new InputStreamReader(p.getInputStream()));
      error = new BufferedReader(new InputStreamReader(p.getErrorStream()));
      // stderr is read meanwhile, so a script that fills its pipe does not block
      List<String> errorLines = new ArrayList<>();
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
      // Joining before the loop below makes sure every stderr line has been added and that the
      // list is seen fully from this thread.
      errorReader.join();
      for (String errorLine : errorLines) {
        sLog.warn("Script produced error: " + errorLine);
      }
      // waitFor is only reached after both streams hit end of file, so it normally returns
      // straight away.
      sLog.info("Script returned with exit code: " + p.waitFor());
    } catch (InterruptedException e) {
      sLog.error("Script was interrupted: ", e);
    } catch (IOException e) {
      sLog.error("Script produced exception: ", e);
    } finally {
      // Runs on every exit path, including when the command could not be started and p is still
      // null.
      ProcessUtils.dispose(p);
    }
  }

  /**
   * Deletes only the global bundle, matching getState, which reports a wrong global version as
   * WRONG_LOCATION; a failed delete is logged and not thrown.
   */
  @Override
  void removeIncorrectClient() {
    String location = getGlobalLocation();
    sLog.info("Removing client at \"" + location + "\"");
    try {
      FileUtils.deleteDirectory(new File(location));
    } catch (Exception e) {
      sLog.error("Failed to delete client a location: " + location, e);
    }
  }

  /**
   * Returns the bundle path to act on, or null when neither spot holds a client, e.g. global
   * INSTALLED and user WRONG_VERSION gives the global path, while both WRONG_VERSION gives the
   * user path.
   */
  private String getInstalledLocation() {
    String globalLocation = getGlobalLocation();
    String userLocation = getUserLocation();
    ZoomClientState globalState = getState(globalLocation);
    ZoomClientState userState = getState(userLocation);
    sLog.debug("Global location: " + globalLocation + " with state: " + globalState);
    sLog.debug("User location: " + userLocation + " with state: " + userState);
    String location;
    // When exactly one spot has a bundle, it is chosen even if its version is wrong.
    if (globalState == ZoomClientState.NOT_INSTALLED && userState != ZoomClientState.NOT_INSTALLED) {
      sLog.debug("Client is only installed in user location");
      location = userLocation;
    } else if (globalState != ZoomClientState.NOT_INSTALLED &&
        userState == ZoomClientState.NOT_INSTALLED) {
      sLog.debug("Client is only installed in global location");
      location = globalLocation;
    } else if (globalState == ZoomClientState.NOT_INSTALLED
        && userState == ZoomClientState.NOT_INSTALLED) {
      sLog.debug("Client isn't installed");
      location = null;
    } else if (userState == ZoomClientState.INSTALLED) {
      sLog.debug("Client is installed correctly in user location:");
      location = userLocation;
    } else if (globalState == ZoomClientState.INSTALLED) {
      sLog.debug("Client is installed correctly in global location:");
      location = globalLocation;
    } else {
      sLog.debug("Client is incorrectly installed - preferring user location");
      location = userLocation;
    }
    return location;
  }

  @Override
  void performPostInstall() {
    // The quarantine flag is cleared before launching so that macOS does not treat the first
    // launch as that of an unverified download; each step looks up the location again.
    clearQuarantineFlag();
    openClient();
  }

  private void clearQuarantineFlag() {
    String location = getInstalledLocation();
    sLog.info("Clearing quarantine flags at \"" + location + "\"");
    // -r walks every file in the bundle and -d deletes the named extended attribute from each.
    runProcessAndLogOutput(new String[] {
        "xattr",
        "-rd",
        "com.apple.quarantine",
        location});
  }

  private void openClient() {
    String location = getInstalledLocation();
    sLog.info("Open the Mac client");
    // open launches the .app bundle the way the Finder would, returning once it has been handed
    // over.
    runProcessAndLogOutput(new String[] {
        "open",
        location});
  }

  @Override
  protected String getExpectedVersionString() {
    return ConferenceServiceZoomImpl.BRAND_MEETING_MAC_VERSION;
  }

  @Override
  ZoomClientState getState() {
    // Trace: global INSTALLED is returned as is; global WRONG_VERSION becomes WRONG_LOCATION;
    // global NOT_INSTALLED falls back to whatever the user spot reports, including WRONG_VERSION.
    ZoomClientState state = getState(getGlobalLocation());
    if (state == ZoomClientState.WRONG_VERSION) {
      // A wrong version in the global location is reported as a wrong location
      state = ZoomClientState.WRONG_LOCATION;
    } else if (state == ZoomClientState.NOT_INSTALLED) {
      state = getState(getUserLocation());
    }
    return state;
  }

  File getMeetingExecutable(String app) {
    return new File(app + "/Contents/MacOS/" + ConferenceServiceZoomImpl.BRAND_APP_NAME);
  }

  File getMeetingInfoPlist(String app) {
    return new File(app + "/Contents/Info.plist");
  }

  /**
   * Starts as NOT_INSTALLED and changes only when both bundle files exist as regular files.
   */
  private ZoomClientState getState(String app) {
    ZoomClientState state = ZoomClientState.NOT_INSTALLED;
    sLog.debug("Checking for client in location: " + app);
    File meetingExecutable = getMeetingExecutable(app);
    File meetingInfoPlist = getMeetingInfoPlist(app);
    if (meetingExecutable.exists() && meetingExecutable.isFile() &&
        meetingInfoPlist.exists() && meetingInfoPlist.isFile()) {
      ZoomClientVersion expectedVersion = getExpectedVersion();
      if (expectedVersion != null) {
        // A plist with no readable version gives null here, which does not equal a non-null
        // expected version, so the state becomes WRONG_VERSION.
        if (expectedVersion.equals(getVersion(meetingInfoPlist))) {
          state = ZoomClientState.INSTALLED; //Meeting is installed in the right location
        } else {
          state = ZoomClientState.WRONG_VERSION; // Meeting version is invalid
        }
      } else {
        // If the version is null that means we should have no restrictions
        state = ZoomClientState.INSTALLED;
      }
    }
    sLog.debug("Client in location: " + app + " is in state: " + state);
    return state;
  }

  /**
   * Turns off external entities, external DTD loading and XInclude, so parsing an Info.plist does
   * not fetch the DTD named in its DOCTYPE over the network.
   */
  private static DocumentBuilderFactory getDocumentBuilderFactory() {
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    try { //set recommended parameters for parsing unknown plist file
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities",
          false);
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities",
          false);
      documentBuilderFactory.setFeature(
          "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      documentBuilderFactory.setXIncludeAware(false);
      documentBuilderFactory.setExpandEntityReferences(false);
    } catch (ParserConfigurationException e) {
      sLog.error("Unable to set recommended setting for parsing Info.plist." +
          " May be unable to get Meeting version without internet connection.", e);
    }
    return documentBuilderFactory;
  }

  /**
   * Returns the CFBundleVersion value from the plist, or null when the key is missing or any parse
   * error occurs.
   */
  private static ZoomClientVersion getVersion(File infoPlist) {
    ZoomClientVersion version = null;
    try {
      DocumentBuilderFactory dbFactory = getDocumentBuilderFactory();

      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document doc = dBuilder.parse(infoPlist);
      doc.getDocumentElement().normalize();
      boolean foundVersionKey = false;
      // getElementsByTagName returns nodes in document order, so item 0 is the plist's top-level
      // dict.
      NodeList dictNodes = doc.getDocumentElement().getElementsByTagName("dict");
      if (dictNodes.getLength() > 0) {
        Node dictNode = dictNodes.item(0);
        NodeList paramNodes = dictNode.getChildNodes();
        // A plist dict lists its entries as key elements, each followed by a value element, so the
        // loop tracks whether the last key seen was the version key.
        for (int i = 0; i < paramNodes.getLength(); i++) {
          Node paramNode = paramNodes.item(i);
          if (paramNode.getNodeType() == Node.ELEMENT_NODE) {
            Element paramElement = (Element) paramNode;
            String tag = paramElement.getTagName();
            if ("key".equals(tag)) {
              String key = paramElement.getTextContent();
              sLog.debug("Found key: " + key);
              if ("CFBundleVersion".equals(key)) {
                foundVersionKey = true;
              } else {
                // Other keys clear the flag, so a string belonging to a different key is never
                // taken.
                foundVersionKey = false;
              }
            } else if ("string".equals(tag) && foundVersionKey) {
              String string = paramElement.getTextContent();
              sLog.debug("Found version string of current Meeting client: " + string);
              version = new ZoomClientVersion(string);
              // The first matching string is taken as the version.
              break;
            }
          }
        }
      }
    } catch (Exception e) {
      sLog.error("Hit exception checking client version on Mac: ", e);
    }
    sLog.info("Found current Mac Client version: " + version + " for plist: " + infoPlist);
    return version;
  }
}
