package net.java.dalvinix.communicator.impl.globaldisplaydetails;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.event.GlobalDisplayDetailsListener;
import net.java.dalvinix.communicator.service.globaldisplaydetails.event.GlobalDisplayNameChangeEvent;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * The user's own name, number and avatar. The name is the one the user's
 * accounts present to others (an account's display name), kept in the user's
 * config so that it is known at the next start before any account is loaded;
 * the number is the active user's; the avatar is the default user photo, as
 * no account gives the user's own picture.
 */
public class GlobalDisplayDetailsServiceImpl
    implements GlobalDisplayDetailsService
{
    private static final Logger logger = Logger.getLogger(GlobalDisplayDetailsServiceImpl.class);

    /** User config: the user's name (also read by the front end's settings). */
    static final String PROPERTY_GLOBAL_DISPLAY_NAME =
        "net.java.dalvinix.communicator.impl.gui.main.presence.GLOBAL_DISPLAY_NAME";

    /** The image shown for a user with no picture of their own. */
    private static final String DEFAULT_AVATAR = "service.gui.DEFAULT_USER_PHOTO";

    private final ConfigurationService config;

    private final ResourceManagementService resources;

    private final List<GlobalDisplayDetailsListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * @param config the configuration service
     * @param resources the resource service
     */
    public GlobalDisplayDetailsServiceImpl(ConfigurationService config,
                                           ResourceManagementService resources)
    {
        this.config = config;
        this.resources = resources;
    }

    /**
     * Takes the display name of a provider's account as the user's name
     * where it is set and differs from the one kept; listeners are told.
     *
     * @param provider the provider registered
     */
    void providerAdded(ProtocolProviderService provider)
    {
        String name = provider.getAccountID()
            .getAccountPropertyString(ProtocolProviderFactory.DISPLAY_NAME);
        if (name == null || name.trim().isEmpty() || name.equals(getGlobalDisplayName()))
            return;

        logger.info("The user's display name now comes from "
            + provider.getAccountID().getLoggableAccountID());
        config.user().setProperty(PROPERTY_GLOBAL_DISPLAY_NAME, name);
        GlobalDisplayNameChangeEvent event = new GlobalDisplayNameChangeEvent(this, name);
        for (GlobalDisplayDetailsListener listener : listeners)
            listener.globalDisplayNameChanged(event);
    }

    @Override
    public String getGlobalDisplayName()
    {
        return config.user().getString(PROPERTY_GLOBAL_DISPLAY_NAME, "");
    }

    @Override
    public String getGlobalDisplayNameOrNumber()
    {
        String name = getGlobalDisplayName();
        return name.isEmpty()
            ? config.global().getString(ConfigurationService.PROPERTY_ACTIVE_USER, "") : name;
    }

    @Override
    public BufferedImageFuture getGlobalDisplayAvatar()
    {
        return resources.getBufferedImage(DEFAULT_AVATAR);
    }

    @Override
    public void addGlobalDisplayDetailsListener(GlobalDisplayDetailsListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeGlobalDisplayDetailsListener(GlobalDisplayDetailsListener listener)
    {
        listeners.remove(listener);
    }
}
