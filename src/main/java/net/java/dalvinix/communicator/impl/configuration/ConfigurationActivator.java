/*
 * On bundle start, takes the configuration service from LibJitsi and writes a fixed set of
 * properties that turn off contact-list and account controls, hide or disable a series of
 * configuration panels, and assign per-codec priority values. It then publishes that same service
 * object in the OSGi registry so other bundles can look it up under the ConfigurationService class
 * name. Every property is written unconditionally on each start except SHOW_ACCOUNT_CONFIG, which
 * is written only when no value exists yet, so a stored value for that key survives restarts. Stop
 * does nothing, so the written values are left in place after the bundle stops.
 */
package net.java.dalvinix.communicator.impl.configuration;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.libjitsi.LibJitsi;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts the configuration bundle.
 * 
 */
public class ConfigurationActivator
	implements BundleActivator
{
	/** 
     * @param bundleContext BundleContext
     */
    public void start(BundleContext bundleContext) throws Exception
    {
    	// This one instance receives every property write below and is the object registered at
    	// the end, so anything reading ConfigurationService from the registry sees these values
    	// already applied.
    	ConfigurationService cfg = LibJitsi.getConfigurationService();
    	
    	// Disable add buddy button in contact list
        cfg.setProperty(
            "net.java.dalvinix.communicator.impl.gui.main" +
            ".contactlist.CONTACT_ADD_DISABLED",
             true);
        
        // Disable create group button in contact list
        cfg.setProperty(
            "net.java.dalvinix.communicator.impl.gui.main" +
            ".contactlist.CREATE_GROUP_DISABLED",
             true);
        
        //disable goto chatroom link in chatrooms list
        cfg.setProperty(
            "net.java.dalvinix.communicator.impl.gui.main" +
            ".chatroomslist.GO_TO_CHATROOM_DISABLED",
             true);

        //disable GUI advanced account config
        cfg.setProperty(
                "impl.gui.main.account" +
                ".ADVANCED_CONFIG_DISABLED", 
        		true);
        // The same ADVANCED_CONFIG_DISABLED flag is also written under the fully qualified prefix,
        // so the value is present under the short key and the prefixed key.
        cfg.setProperty(
                "net.java.dalvinix.communicator.impl.gui.main" +
                ".account.ADVANCED_CONFIG_DISABLED",
                true);

        cfg.setProperty(
                "net.java.dalvinix.communicator.impl.gui.main." +
                "account.ADVANCED_CONFIG_DISABLED", 
                true);

        // show account config form unless already configured
        if (cfg.getProperty("net.java.dalvinix.communicator.impl.gui.main" +
             ".configforms.SHOW_ACCOUNT_CONFIG") == null)
            cfg.setProperty(
                 "net.java.dalvinix.communicator.impl.gui.main" +
                 ".configforms.SHOW_ACCOUNT_CONFIG",
                 true);
        
        // disable "Auto Answer" toolbar button
        cfg.setProperty(
                "net.java.dalvinix.communicator.impl.gui.main" +
                ".menus.AUTO_ANSWER_MENU_DISABLED",
                true);

        // disable general config
        cfg.setProperty(
            "net.java.dalvinix.communicator.plugin" +
            ".generalconfig.DISABLED",
             true);
        // disable H264 config
        cfg.setProperty(
            "net.java.dalvinix.communicator.impl.neomedia.h264config" +
            ".DISABLED",
             true);
        // disable Video config
        cfg.setProperty(
            "net.java.dalvinix.communicator.impl.neomedia" +
            ".VIDEO_CONFIG_DISABLED",
             true);

        // disable ZRTP config
        cfg.setProperty(
            "net.java.dalvinix.communicator.impl.neomedia.zrtpconfig" +
            ".DISABLED",
             true);

        // disable cert config
        cfg.setProperty(
            "net.java.dalvinix.communicator.plugin" +
            ".certconfig.DISABLED",
             true);
        
        // disable chat config
        cfg.setProperty(
            "net.java.dalvinix.communicator.plugin" +
            ".chatconfig.DISABLED",
             true);
        // disable dns config
        cfg.setProperty(
            "net.java.dalvinix.communicator.plugin" +
            ".dnsconfig.DISABLED",
             true);
        // disable sip config
        cfg.setProperty(
            "net.java.dalvinix.communicator.plugin" +
            ".generalconfig.sipconfig.DISABLED",
             true);
        // disable global proxy config
        cfg.setProperty( 
            "net.java.dalvinix.communicator.plugin.globalproxyconfig.DISABLED",
             true);
        // disable notification config
        cfg.setProperty( 
            "net.java.dalvinix.communicator.plugin.notificationconfiguration.DISABLED",
             true);
        // disable plugin config
        cfg.setProperty( 
            "net.java.dalvinix.communicator.plugin.pluginconfig.DISABLED",
             true);
        // disable sec config
        cfg.setProperty( 
            "net.java.dalvinix.communicator.plugin.securityconfig.DISABLED",
             true);
        
        // hide options window toolbar
        cfg.setProperty(
            "net.java.dalvinix.communicator.impl.gui." +
            "main.configforms.SHOW_OPTIONS_WINDOW_TOOLBAR",
                false);
        
        // disable advanced config
        cfg.setProperty( 
            "net.java.dalvinix.communicator.plugin.advancedconfig.DISABLED",
             true);

        // disable Microsoft Outlook address book search
        cfg.setProperty( 
            "plugin.addrbook.ENABLE_MICROSOFT_OUTLOOK_SEARCH",
             false);
        
        // lock codecs priorities
        cfg.setProperty( 
                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.DVI4/16000",
                0);
        // Each codec key is the EncodingConfiguration prefix followed by an encoding name and its
        // clock rate joined by a slash, for example DVI4 at 16000 becomes
        // "...EncodingConfiguration.DVI4/16000"; the value is an integer priority.
        cfg.setProperty( 
                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.DVI4/8000",
                0);
        cfg.setProperty( 
                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.G722/8000",
                0);
        cfg.setProperty( 
                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.GSM/8000",
                0);
        // PCMA at 8000 receives 16, the largest value in this block; along with PCMU at 15 and
        // telephone-event at 14, it is one of only three encodings set to a nonzero value.
        cfg.setProperty( 
                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.PCMA/8000",
                16);
		// PCMU at 8000 receives 15, one below PCMA, so the two G.711 variants keep a fixed
		// relative order when priorities are compared as integers.
		cfg.setProperty(
				"net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.PCMU/8000",
				15);
        // The SILK entries at 12000, 16000, 24000 and 8000 are each written as 0, the same value
        // given to DVI4, G722, GSM, iLBC, opus and speex, so none of these outranks another.
        cfg.setProperty( 
                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.SILK/12000",
                0);
        cfg.setProperty( 
                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.SILK/16000",
                0);
        cfg.setProperty( 
                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.SILK/24000",
                0);
        cfg.setProperty( 
                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.SILK/8000",
                0);
        cfg.setProperty( 
                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.iLBC/8000",
                0);
        cfg.setProperty( 
                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.opus/48000",
                0);
        cfg.setProperty( 
                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.speex/16000",
                0);
        cfg.setProperty( 
                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.speex/32000",
                0);
        cfg.setProperty( 
                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.speex/8000",
                0);
        // telephone-event at 8000 receives 14, placing it just below PCMU; changing any of these
        // three numbers changes their relative order, because every other encoding listed here
        // sits at 0.
        cfg.setProperty( 
                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.telephone-event/8000",
                14);

        // register service
        if (cfg != null)
        {
            // The service is registered under the class name string with a null properties
            // dictionary, so it carries no service properties for filtering and is found only by
            // the ConfigurationService interface name.
            bundleContext.registerService(
                ConfigurationService.class.getName(), cfg, null);
        }
    }

	/** 
     * @param bundleContext BundleContext
     */
    public void stop(BundleContext bundleContext) throws Exception
    {
    }
}
