package net.java.dalvinix.communicator.plugin.generalconfig;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;

import net.java.dalvinix.communicator.util.CustomResources;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Writes and removes the vipvoip URL protocol and the application capabilities in the current
 * user's registry hive. No administrator rights are needed for this hive.
 */
public class WindowsCustomProtocol
{

    /**
     * The <tt>Logger</tt> used by the <tt>WindowsCustomProtocol</tt> class
     * and its instances for logging output.
     */
    private static final Logger logger
        = Logger.getLogger(WindowsCustomProtocol.class);

	
	/**
	 * Returns the process working directory, which is used as the folder of the launcher
	 * executable. Returns null on any failure.
	 */
	private static String getWorkingDir() {
		try {
			return new File(".").getCanonicalPath();
		} catch (Throwable t) {
			logger.warn("Falied to obtain working directory.", t);
			return null;
		}
	}
	
	private static String getAppName() {
		return "Vip Voip Companion";
	}
	
	private static String getIcon() {
		return null;
	}

	/**
	 * Resolved once when the class loads. It is null if the canonical path cannot be obtained.
	 */
	private static final String WORKING_DIR = WindowsCustomProtocol.getWorkingDir();
	
    /**
     * The HKEY location where to the custom protocol will be saved in the Windows Registry.
     */
    public static final WinReg.HKEY CUSTOM_PROTOCOL_HKEY = WinReg.HKEY_CURRENT_USER;
    
    /**
     * Registry path to the Vip Voip icon subkey.
     */
    private static final String REGISTRY_HKEY_VIP_VOIP_ICON = "VipVoip";
    
    /**
     * Name of the key for custom protocol settings in the Windows Registry.
     */
    private static final String REGISTRY_CUSTOM_PROTOCOL_KEY_NAME = "vipvoip";
    
    /**
     * Registry path to the classes subkey.
     */
    private static final String REGISTRY_HKEY_CLASSES_USER = "Software\\Classes\\";

    /**
     * Registry path to custom protocol key.
     */
    private static final String REGISTRY_CUSTOM_PROTOCOL_KEY = REGISTRY_HKEY_CLASSES_USER + REGISTRY_CUSTOM_PROTOCOL_KEY_NAME;
    /**
     * Registry path to vipvoip custom protocol icon installation key.
     */
    private static final String REGISTRY_CUSTOM_PROTOCOL_ICON_KEY = REGISTRY_CUSTOM_PROTOCOL_KEY + "\\DefaultIcon";
    /**
     * Registry path to custom protocol shell key.
     */
    private static final String REGISTRY_CUSTOM_PROTOCOL_SHELL_KEY = REGISTRY_CUSTOM_PROTOCOL_KEY + "\\shell";
    /**
     * Registry path to custom protocol open keys.
     */
    private static final String REGISTRY_CUSTOM_PROTOCOL_OPEN_KEY = REGISTRY_CUSTOM_PROTOCOL_SHELL_KEY + "\\open";
    /**
     * Registry path to custom protocol command keys.
     */
    private static final String REGISTRY_CUSTOM_PROTOCOL_COMMAND_KEY = REGISTRY_CUSTOM_PROTOCOL_OPEN_KEY + "\\command";

    /**
     * Name of the vipvoip key in the registry
     */
    private static final String REGISTRY_HKEY_VIP_VOIP_NAME = "VipVoip";
    /**
     * Registry path to HKEY Vip Voip key.
     */
    private static final String REGISTRY_HKEY_VIP_VOIP = "Software\\" + REGISTRY_HKEY_VIP_VOIP_NAME;
    /**
     * Registry path to capabilities vipvoip key.
     */
    private static final String REGISTRY_HKEY_CAPABILITIES = REGISTRY_HKEY_VIP_VOIP + "\\Capabilities";
    /**
     * Registry path to url associations.
     */
    private static final String REGISTRY_HKEY_URL_ASSOCIATIONS = REGISTRY_HKEY_CAPABILITIES + "\\UrlAssociations";
    /**
     * Registry path to registered applications vipvoip key.
     */
    private static final String REGISTRY_HKEY_REG_APPS = "Software\\RegisteredApplications\\";

    /**
     * Registers the protocol handler in the registry
     *
     * @return True if the the registration was successful, False otherwise
     */
    public static boolean registerProtocol()
    {
        // Any Throwable is caught, including native link failures where JNA cannot reach the
        // registry. Keys written before the failure stay in place.
        try
        {
            String exe = WORKING_DIR + "\\" + "vipvoipCompanionLauncherApp.exe";
            // Windows puts the invoked URL in place of %1; the quotes keep it a single argument
            // when it contains spaces.
            String command = "\"" + exe + "\" -wcp \"%1\"";

            // Create Custom Protocol Keys
            Advapi32Util.registryCreateKey(CUSTOM_PROTOCOL_HKEY, REGISTRY_CUSTOM_PROTOCOL_KEY);
            String icon = getIcon();
            // getIcon returns null, so this branch is skipped and no DefaultIcon key is written.
            if (icon != null && !icon.isEmpty())
            {
            	// Create default icon key
	            Advapi32Util.registryCreateKey(CUSTOM_PROTOCOL_HKEY, REGISTRY_CUSTOM_PROTOCOL_KEY, "DefaultIcon");
	            // An empty value name sets the key's default value.
	            Advapi32Util.registrySetStringValue(CUSTOM_PROTOCOL_HKEY, REGISTRY_CUSTOM_PROTOCOL_ICON_KEY, "", icon);
            }
            // Creates shell, open and command in one call under the protocol key.
            Advapi32Util.registryCreateKey(CUSTOM_PROTOCOL_HKEY, REGISTRY_CUSTOM_PROTOCOL_KEY, "shell\\open\\command");
            Advapi32Util.registrySetStringValue(CUSTOM_PROTOCOL_HKEY, REGISTRY_CUSTOM_PROTOCOL_KEY, "", "URL:" + REGISTRY_CUSTOM_PROTOCOL_KEY_NAME + " Protocol");
            // An empty "URL Protocol" value is what makes Windows treat the key as a URL scheme
            // handler.
            Advapi32Util.registrySetStringValue(CUSTOM_PROTOCOL_HKEY, REGISTRY_CUSTOM_PROTOCOL_KEY, "URL Protocol", "");
            Advapi32Util.registrySetStringValue(CUSTOM_PROTOCOL_HKEY, REGISTRY_CUSTOM_PROTOCOL_SHELL_KEY, "", "open");
            String appName = getAppName();
            if (appName != null && !appName.isEmpty())
            	Advapi32Util.registrySetStringValue(CUSTOM_PROTOCOL_HKEY, REGISTRY_CUSTOM_PROTOCOL_OPEN_KEY, "FriendlyAppName", appName);
            Advapi32Util.registrySetStringValue(CUSTOM_PROTOCOL_HKEY, REGISTRY_CUSTOM_PROTOCOL_COMMAND_KEY, "", command);
        }
        catch(Throwable t)
        {
            logger.warn("Failed to register windows custom protocol", t);
            return false;
        }

        return true;
    }

    /**
     * Unregister the protocol handler from the registry
     * @return True if the the unregistration was successful, False otherwise
     */
    public static boolean unregisterProtocol()
    {
        // Missing keys are skipped, so calling this when nothing is registered still returns true.
        try
        {
            // Delete Custom Protocol Keys
            if (Advapi32Util.registryKeyExists(CUSTOM_PROTOCOL_HKEY, REGISTRY_CUSTOM_PROTOCOL_COMMAND_KEY))
                Advapi32Util.registryDeleteKey(CUSTOM_PROTOCOL_HKEY, REGISTRY_CUSTOM_PROTOCOL_COMMAND_KEY);
            if (Advapi32Util.registryKeyExists(CUSTOM_PROTOCOL_HKEY, REGISTRY_CUSTOM_PROTOCOL_OPEN_KEY))
                Advapi32Util.registryDeleteKey(CUSTOM_PROTOCOL_HKEY, REGISTRY_CUSTOM_PROTOCOL_OPEN_KEY);
            if (Advapi32Util.registryKeyExists(CUSTOM_PROTOCOL_HKEY, REGISTRY_CUSTOM_PROTOCOL_SHELL_KEY))
                Advapi32Util.registryDeleteKey(CUSTOM_PROTOCOL_HKEY, REGISTRY_CUSTOM_PROTOCOL_SHELL_KEY);
            if (Advapi32Util.registryKeyExists(CUSTOM_PROTOCOL_HKEY, REGISTRY_CUSTOM_PROTOCOL_ICON_KEY))
                Advapi32Util.registryDeleteKey(CUSTOM_PROTOCOL_HKEY, REGISTRY_CUSTOM_PROTOCOL_ICON_KEY);
            if (Advapi32Util.registryKeyExists(CUSTOM_PROTOCOL_HKEY, REGISTRY_CUSTOM_PROTOCOL_KEY))
            	Advapi32Util.registryDeleteKey(CUSTOM_PROTOCOL_HKEY, REGISTRY_CUSTOM_PROTOCOL_KEY);
        }
        catch (Throwable t)
        {
            logger.warn("Failed to unregister windows custom protocol", t);
            return false;
        }

        return true;
    }

    public static boolean registerApplication()
    {
    	try
    	{
    		// Create Application Capabilities Keys
			Advapi32Util.registryCreateKey(CUSTOM_PROTOCOL_HKEY, REGISTRY_HKEY_VIP_VOIP);
            Advapi32Util.registryCreateKey(CUSTOM_PROTOCOL_HKEY, REGISTRY_HKEY_CAPABILITIES);
            Advapi32Util.registryCreateKey(CUSTOM_PROTOCOL_HKEY, REGISTRY_HKEY_URL_ASSOCIATIONS);

            // Register Description
            Advapi32Util.registrySetStringValue(CUSTOM_PROTOCOL_HKEY, REGISTRY_HKEY_CAPABILITIES, "ApplicationDescription", "Vip Voip");

			// Windows finds the application's capabilities through this value, which holds the
			// path of the Capabilities key.
			Advapi32Util.registrySetStringValue(CUSTOM_PROTOCOL_HKEY, REGISTRY_HKEY_REG_APPS, REGISTRY_HKEY_VIP_VOIP_NAME, REGISTRY_HKEY_CAPABILITIES);

            for(String protocol : CustomResources.REGISTRY_DEFAULT_PROTOCOLS)
            {
                // Each listed protocol is mapped to the "vipvoip" class, which exists only after
                // registerProtocol has run.
                Advapi32Util.registrySetStringValue(CUSTOM_PROTOCOL_HKEY, REGISTRY_HKEY_URL_ASSOCIATIONS, protocol, REGISTRY_CUSTOM_PROTOCOL_KEY_NAME);
            }
    	}
    	catch (Throwable t)
    	{
    		logger.warn("Failed to register vipvoip application", t);
    		return false;
    	}

    	return true;
    }

    public static boolean unregisterApplication()
    {
    	try
    	{	
    		// Deleted child first, for the same reason: UrlAssociations, then Capabilities, then
    		// the VipVoip key.
    		if (Advapi32Util.registryKeyExists(CUSTOM_PROTOCOL_HKEY, REGISTRY_HKEY_URL_ASSOCIATIONS))
    			Advapi32Util.registryDeleteKey(CUSTOM_PROTOCOL_HKEY, REGISTRY_HKEY_URL_ASSOCIATIONS);
    		if (Advapi32Util.registryKeyExists(CUSTOM_PROTOCOL_HKEY, REGISTRY_HKEY_CAPABILITIES))
    			Advapi32Util.registryDeleteKey(CUSTOM_PROTOCOL_HKEY, REGISTRY_HKEY_CAPABILITIES);
    		if (Advapi32Util.registryKeyExists(CUSTOM_PROTOCOL_HKEY, REGISTRY_HKEY_VIP_VOIP))
    			Advapi32Util.registryDeleteKey(CUSTOM_PROTOCOL_HKEY, REGISTRY_HKEY_VIP_VOIP);
    		// RegisteredApplications is shared with other programs, so only this application's
    		// value is removed, never the key.
    		if (Advapi32Util.registryValueExists(CUSTOM_PROTOCOL_HKEY, REGISTRY_HKEY_REG_APPS, REGISTRY_HKEY_VIP_VOIP_NAME))
    			Advapi32Util.registryDeleteValue(CUSTOM_PROTOCOL_HKEY, REGISTRY_HKEY_REG_APPS, REGISTRY_HKEY_VIP_VOIP_NAME);
    	}
    	catch (Throwable t)
    	{
    		logger.warn("Failed to unregister vipvoip application", t);
    		return false;
    	}

    	return true;
    }
}
