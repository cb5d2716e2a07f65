/*
 * Supplies the Windows values the base client-info class relies on (the expected version string,
 * tasklist/taskkill commands, executable name and a Windows installer) and works out whether the
 * meeting client is installed. The state check reads the current user's registry open-command for
 * the brand's URI scheme, turns it into a binary path and checks that the file exists. It then
 * reads the binary's file version through the Windows version-resource API via JNA and compares it
 * with the expected version. A missing key, a null value or an absent file gives NOT_INSTALLED,
 * and a version mismatch gives WRONG_VERSION.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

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

import net.java.dalvinix.communicator.util.Logger;

/**
 * Windows specific implementation of {@link ZoomClientInfo}.
 *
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
        // The pid is appended unchanged, and /F forces the process with that id to end.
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
        ZoomClientState state;
        // Under HKEY_CURRENT_USER this key holds the command Windows runs to open URIs of the
        // brand's scheme, so its value points at the client executable.
        String key = "Software\\Classes\\" + ConferenceServiceZoomImpl.BRAND_ZOOM_URI_SCHEME + "\\shell\\open\\command";
        boolean regExists = Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, key);
        if (regExists)
        {
            // Passing a null value name reads the key's default value.
            String value = Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, key, null);
            if (value != null)
            {
                // Strips every double quote, so a value such as "C:\App\client.exe" --url=%1
                // becomes C:\App\client.exe --url=%1, and the suffix cut below then leaves
                // C:\App\client.exe.
                value = value.replaceAll("\"", "");
                String end = " --url=%1";
                if (value.endsWith(end))
                {
                    value = value.substring(0, value.indexOf(end));
                }
                File binary = new File(value);
                boolean binaryIsPresent = binary.exists();
                sLog.info("Registry key (" + key + ") had value '"
                        + value + "', file exists? " + binaryIsPresent);
                if (binaryIsPresent)
                {
                    // With no expected version available, the version check is skipped and an
                    // existing binary is reported as INSTALLED.
                    ZoomClientVersion expectedVersion = getExpectedVersion();
                    if (expectedVersion != null)
                    {
                        ZoomClientVersion version = getVersion(binary);
                        sLog.info("Found existing Meeting client version: " + version);
                        // If getVersion failed and returned null, equals(null) is false by the
                        // Java equals contract, so the client is reported as WRONG_VERSION.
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
                        // Cannot perform version check, but Zoom client exists.
                        // Progress as if the check passed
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

    private static ZoomClientVersion getVersion(File binary)
    {
        ZoomClientVersion result;
        String path = binary.getAbsolutePath();
        try
        {
            // GetFileVersionInfoSize needs somewhere to write this handle, and the value is not
            // used afterwards.
            IntByReference dwDummy = new IntByReference();
            dwDummy.setValue(0);

            // A result of zero means the file has no version resource or the call failed.
            int versionLength = Version.INSTANCE.GetFileVersionInfoSize(path, dwDummy);

            if (versionLength > 0)
            {
                byte[] bufferarray = new byte[versionLength];
                // A native buffer of exactly versionLength bytes, which GetFileVersionInfo fills
                // and VerQueryValue then reads from.
                Pointer lpData = new Memory(bufferarray.length);
                PointerByReference lplpBuffer = new PointerByReference();
                IntByReference puLen = new IntByReference();

                boolean fileInfoResult = Version.INSTANCE.GetFileVersionInfo(path, 0, versionLength, lpData);

                if (fileInfoResult)
                {
                    // Querying the root block "\\" points lplpBuffer at the VS_FIXEDFILEINFO
                    // structure inside lpData.
                    boolean queryResult = Version.INSTANCE.VerQueryValue(
                            lpData, "\\", lplpBuffer, puLen);

                    if (queryResult)
                    {
                        VerRsrc.VS_FIXEDFILEINFO lplpBufStructure =
                                new VerRsrc.VS_FIXEDFILEINFO(lplpBuffer.getValue());
                        // read() copies the native structure into the Java fields before they are
                        // used.
                        lplpBufStructure.read();

                        int v1 = lplpBufStructure.dwFileVersionMS.intValue() >>> 16;
                        int v2 = lplpBufStructure.dwFileVersionMS.intValue() & 0xffff;
                        int v3 = lplpBufStructure.dwFileVersionLS.intValue() >>> 16;
                        int v4 = lplpBufStructure.dwFileVersionLS.intValue() & 0xffff;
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
