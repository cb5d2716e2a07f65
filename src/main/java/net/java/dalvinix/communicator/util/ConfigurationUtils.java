package net.java.dalvinix.communicator.util;

import org.jitsi.service.configuration.ConfigurationService;

/**
 * Reads and writes the program's configuration values that several parts share.
 */
public class ConfigurationUtils
{
    private static final String PROPERTY_IM_PROVISION_SOURCE =
        "net.java.dalvinix.communicator.im.IM_PROVISION_SOURCE";

    private static final String PROPERTY_VOIP_ALLOWED = "provisioning.cos.VOIPALLOWED";

    private static final String PROPERTY_AUDIO_CONFIG_DISABLED =
        "net.java.dalvinix.communicator.impl.neomedia.AUDIO_CONFIG_DISABLED";

    private static final String PROPERTY_NUMBERS_REQUIRING_LOCATION_INFO =
        "net.java.dalvinix.communicator.impl.commportal.emergencylocation.NUMBERS_REQUIRING_LOCATION_INFO";

    /**
     * The configuration service; set from the util activator's one where not set.
     */
    public static ConfigurationService configService;

    private static ConfigurationService getConfigService()
    {
        if (configService == null)
        {
            configService = UtilActivator.getConfigurationService();
        }
        return configService;
    }

    /**
     * @return where IM is provisioned from (e.g. "CommPortal"), or null
     */
    public static String getImProvSource()
    {
        return getConfigService().user().getString(PROPERTY_IM_PROVISION_SOURCE);
    }

    /**
     * Offers the audio configuration only where the class of service allows VoIP.
     */
    public static void updateAudioVideoEnabled()
    {
        boolean voipAllowed = getConfigService().user().getBoolean(PROPERTY_VOIP_ALLOWED, true);
        getConfigService().user().setProperty(PROPERTY_AUDIO_CONFIG_DISABLED, !voipAllowed);
    }

    /**
     * @return the numbers (';' separated) whose calls must
     * carry the caller's location, or null
     */
    public static String numbersRequiringLocationInfo()
    {
        return getConfigService().global().getString(PROPERTY_NUMBERS_REQUIRING_LOCATION_INFO);
    }
}
