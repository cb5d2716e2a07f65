/*
 * Checks and installs the Windows conference client, finding its executable through the per-user
 * handler for the client's URI scheme. getState() reads the scheme's open command from
 * HKEY_CURRENT_USER, strips the quotes and the trailing --url=%1 argument to get the executable
 * path, and then compares that file's version resource with the expected version. The version is
 * read with the Windows version API through JNA, in three steps: a size query, a data fetch, and a
 * lookup of the fixed file info. Processes are listed and killed with tasklist and taskkill, and
 * installation is handed to a Windows installer object.
 */
package net.java.dalvinix.communicator.plugin.conference.impls;

import com.sun.jna.LastErrorException;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.VerRsrc;
import com.sun.jna.platform.win32.Version;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;

import net.java.dalvinix.communicator.plugin.conference.ConferenceClientInstalledCallback;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Handles file locations, checking and installing the Windows Zoom client
 */
class ZoomWindowsClientInfo extends ZoomClientInfo
{
    private static final Logger sLog = Logger.getLogger(ZoomWindowsClientInfo.class);

    ZoomWindowsClientInfo(ConferenceServiceZoomImpl confService)
    {
        super(confService);
    }

    @Override
    protected String getExpectedVersionString()
    {
        return ConferenceServiceZoomImpl.BRAND_MEETING_WINDOWS_VERSION;
    }

    @Override
    protected String getTaskLister()
    {
        return "tasklist.exe";
    }

    @Override
    protected String getTaskKiller(String pid)
    {
        // /F forces the process to end, and /PID selects it by process id rather than by image
        // name.
        return "taskkill.exe /F /PID " + pid;
    }

    @Override
    protected String getExecutableName()
    {
        return ConferenceServiceZoomImpl.BRAND_MEETING_WINDOWS_EXE_NAME;
    }

    @Override
    protected ZoomInstaller getInstaller(ConferenceClientInstalledCallback installerCallback)
    {
        return new ZoomWindowsInstaller(installerCallback, this);
    }

    @Override
    ZoomClientState getState()
    {
        // Only the current user's hive is read, so a client registered only under
        // HKEY_LOCAL_MACHINE is reported as NOT_INSTALLED.
        String key = "Software\\Classes\\" + ConferenceServiceZoomImpl.BRAND_ZOOM_URI_SCHEME + "\\shell\\open\\command";
        boolean regExists = Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, key);
        ZoomClientState state;

        if (regExists)
        {
            // e.g. "C:\Users\<user>\AppData\Roaming\Zoom\bin\Zoom.exe" --url=%1
            String value = Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, key, null);
            if (value != null)
            {
                // Removing every quote turns "C:\...\client.exe" --url=%1 into C:\...\client.exe
                // --url=%1. replaceAll takes a regex, but a double quote has no special meaning in
                // one.
                value = value.replaceAll("\"", "");
                String end = " --url=%1";
                // If the command carries other arguments after this suffix, the test fails and the
                // whole string, arguments included, is used as the file path.
                if (value.endsWith(end))
                {
                    value = value.substring(0, value.indexOf(end));
                }
                File binary = new File(value);
                boolean binaryIsPresent = binary.exists();
                sLog.info("Registry key (" + key + ") had value '" + value + "', file exists? " + binaryIsPresent);

                // A registered handler that points at a missing file counts as NOT_INSTALLED
                // rather than as a wrong install.
                if (binaryIsPresent)
                {
                    ZoomClientVersion expectedVersion = getExpectedVersion();
                    if (expectedVersion != null)
                    {
                        ZoomClientVersion version = getVersion(binary);
                        sLog.info("Found client version: " + version);
                        // A null from a failed version lookup does not equal the expected version,
                        // so an unreadable version resource gives WRONG_VERSION.
                        if (expectedVersion.equals(version))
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
                else
                {
                    state = ZoomClientState.NOT_INSTALLED;
                }
            }
            else
            {
                sLog.info("Registry key (" + key + ") had null value");
                state = ZoomClientState.NOT_INSTALLED;
            }

        }
        else
        {
            sLog.info("Registry key (" + key + ") did not exist");
            state = ZoomClientState.NOT_INSTALLED;
        }

        return state;
    }


    /**
     * Returns null when any of the three API steps reports failure, or when JNA throws
     * LastErrorException; other exceptions are not caught here.
     */
    private static ZoomClientVersion getVersion(File binary)
    {
        ZoomClientVersion result;
        String path = binary.getAbsolutePath();
        try
        {
            // Do a pre-fetch query to get the length of the buffer we will need from the function that does the real work
            IntByReference dwDummy = new IntByReference();
            dwDummy.setValue(0);
            int versionLength = Version.INSTANCE.GetFileVersionInfoSize(path, dwDummy);
            // A size of zero means the file has no version resource or cannot be read, so the
            // lookup stops before any memory is allocated.
            if (versionLength > 0)
            {
                // Create the buffer we will pass into the function to fill with results
                byte[] bufferarray = new byte[versionLength];
                // Native memory of the reported size receives the data; the byte array serves only
                // to supply that length.
                Pointer lpData = new Memory(bufferarray.length);
                PointerByReference lplpBuffer = new PointerByReference();
                IntByReference puLen = new IntByReference();

                // Fill the buffer with the result of the function
                boolean fileInfoResult = Version.INSTANCE.GetFileVersionInfo(path, 0, versionLength, lpData);
                if (fileInfoResult)
                {
                    // Fetch the data we need from the filled buffer
                    boolean queryResult = Version.INSTANCE.VerQueryValue(lpData, "\\", lplpBuffer, puLen);
                    if (queryResult)
                    {
                        // Parse what comes back from the query
                        VerRsrc.VS_FIXEDFILEINFO lplpBufStructure = new VerRsrc.VS_FIXEDFILEINFO(lplpBuffer.getValue());
                        lplpBufStructure.read();
                        int v1 = (lplpBufStructure.dwFileVersionMS.intValue() >>> 16) & 0xffff;
                        int v2 = (lplpBufStructure.dwFileVersionMS.intValue() & 0xffff);
                        int v3 = (lplpBufStructure.dwFileVersionLS.intValue() >>> 16) & 0xffff;
                        int v4 = (lplpBufStructure.dwFileVersionLS.intValue() & 0xffff);
                        sLog.info("Found version: " + v1 + "." + v2 + "." + v3 + "." + v4 + " for: " + binary);
                        result = new ZoomClientVersion(v1 + "." + v2 + "." + v3 + "." + v4);
                    }
                    else
                    {
                        result = null;
                        sLog.error("Failed to query version data structure for: " + path);
                    }
                }
                else
                {
                    result = null;
                    sLog.error("Failed to query file version info data structure for: " + path);
                }
            }
            else
            {
                result = null;
                sLog.error("Failed to query size of file version info data structure for: " + path);
            }
        }
        catch (LastErrorException e)
        {
            result = null;
            sLog.error("Failed to query Windows client version: ", e);
        }

        return result;
    }
}
