/*
 * Keeps the user's global status. Flags set by the user and the rest of the program, together with
 * the registration of the added providers, resolve through getGlobalStatus into one
 * GlobalStatusEnum by a fixed precedence. Each setter changes its flag under this object's lock
 * and, only on a real change, calls statusChanged outside the lock. statusChanged schedules
 * publishStatus on the threading service and tells the listeners. publishStatus maps the global
 * status through STATUS_NAMES to the best status each signed-in provider supports.
 */
package net.java.dalvinix.communicator.impl.gui.main.presence;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsServiceRegistrar;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.*;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusEnum;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * The user's global status: made from the presence of the registered
 * providers and from what the user and the program set (do not disturb,
 * busy, away, on the phone, in a meeting). A change is published to every
 * provider that has presence, and the listeners are told.
 */
public class GlobalStatusServiceImpl
    implements GlobalStatusService,
               ProviderPresenceStatusListener,
               RegistrationStateChangeListener,
               StateDumper
{
    private static final Logger logger = Logger.getLogger(GlobalStatusServiceImpl.class);

    /**
     * The user config property that keeps the custom status across restarts.
     */
    private static final String CUSTOM_STATUS_PROPERTY =
        "net.java.dalvinix.communicator.protocol.presence.CUSTOM_STATUS";

    /**
     * The name of the task that publishes the status.
     */
    private static final String PUBLISH_TASK_NAME = "GlobalStatusServiceImpl.publishStatus";

    /**
     * The names (lower case, without spaces or underscores) a provider's
     * status may have for each global status, best first.
     */
    private static final Map<GlobalStatusEnum, List<String>> STATUS_NAMES =
        new EnumMap<>(GlobalStatusEnum.class);
    /**
     * Each list is tried in order, so a provider lacking the exact status falls back to a looser
     * one. For example, ON_THE_PHONE on a provider with only Busy and Away gets Busy. OFFLINE has
     * no entry, and publishStatus returns before looking it up.
     */
    static
    {
        STATUS_NAMES.put(GlobalStatusEnum.ONLINE, Arrays.asList("online", "available"));
        STATUS_NAMES.put(GlobalStatusEnum.AWAY, Arrays.asList("away"));
        STATUS_NAMES.put(GlobalStatusEnum.BUSY, Arrays.asList("busy", "away"));
        STATUS_NAMES.put(GlobalStatusEnum.ON_THE_PHONE,
                         Arrays.asList("onthephone", "busy", "away"));
        STATUS_NAMES.put(GlobalStatusEnum.IN_A_MEETING,
                         Arrays.asList("inameeting", "inmeeting", "busy", "away"));
        STATUS_NAMES.put(GlobalStatusEnum.DO_NOT_DISTURB,
                         Arrays.asList("donotdisturb", "busy", "away"));
    }

    /**
     * The providers the global status is made from.
     */
    private final List<ProtocolProviderService> providers = new CopyOnWriteArrayList<>();

    /**
     * Copy-on-write so fireStatusChanged can loop over a snapshot while other threads add or
     * remove listeners.
     */
    private final List<GlobalStatusChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The last status each provider reported.
     */
    private final Map<ProtocolProviderService, PresenceStatus> lastStatuses =
        Collections.synchronizedMap(new HashMap<>());

    /**
     * The text shown for a provider whose status is not known.
     */
    private final String unknownStatus;

    /**
     * setCustomStatus turns null into empty, and the constructor reads it with an empty default.
     * An empty value means the status name is shown instead.
     */
    private String customStatus;

    /**
     * These flags are read and written only while holding this object's lock.
     */
    private boolean doNotDisturb;

    private boolean inConference;

    private boolean onThePhone;

    /**
     * True only while onThePhone is true, because setIsOnThePhone stores value && isLocal.
     */
    private boolean locallyOnThePhone;

    private boolean busy;

    /**
     * Takes no part in getGlobalStatus, so its setter only notifies listeners and publishes
     * nothing.
     */
    private boolean forwarding;

    private boolean inMeeting;

    private boolean away;

    /**
     * Reads the stored custom status and schedules publishing it.
     */
    public GlobalStatusServiceImpl()
    {
        ConfigurationService configService = GuiActivator.getConfigurationService();
        customStatus = configService.user().getString(CUSTOM_STATUS_PROPERTY, "");

        ResourceManagementService resources = GuiActivator.getResources();
        unknownStatus = resources.getI18NString("service.protocol.status.UNKNOWN");

        DiagnosticsServiceRegistrar.registerStateDumper(this, GuiActivator.bundleContext);
        // Scheduled even with no providers yet. isOffline is true for an empty list, so
        // publishStatus then finds OFFLINE and does nothing.
        publishStatusSoon();
    }

    /**
     * Makes a provider part of the global status. A SIP provider counts
     * only where the subscriber has a phone line.
     *
     * @param protocolProvider the provider
     */
    public void addProvider(ProtocolProviderService protocolProvider)
    {
        // Such a provider is not added at all, so none of its events reach this object.
        if (ProtocolNames.SIP.equals(protocolProvider.getProtocolDisplayName())
            && !ConfigurationUtils.isPhoneServiceEnabled())
        {
            logger.info("No phone service: SIP provider not part of the global status");
            return;
        }

        logger.info("Adding " + protocolProvider.getProtocolName() + " provider to the global status");
        // Adding the same provider twice stops here after the log line, so its listeners are
        // registered only once.
        if (providers.contains(protocolProvider))
        {
            return;
        }
        providers.add(protocolProvider);
        protocolProvider.addRegistrationStateChangeListener(this);
        OperationSetPresence presence = protocolProvider.getOperationSet(OperationSetPresence.class);
        if (presence != null)
        {
            presence.addProviderPresenceStatusListener(this);
        }

        // Listeners are told at once because an already signed-in provider changes isOffline. If
        // the provider is not yet registered, publishing waits for the REGISTERED event.
        fireStatusChanged();
        if (protocolProvider.isRegistered())
        {
            publishStatusSoon();
        }
    }

    /**
     * Takes a provider out of the global status.
     *
     * @param protocolProvider the provider
     */
    public void removeProvider(ProtocolProviderService protocolProvider)
    {
        // Removing a provider that was never added, or that was skipped as SIP, does nothing.
        if (!providers.remove(protocolProvider))
        {
            return;
        }

        logger.info("Removing " + protocolProvider.getProtocolName() + " provider from the global status");
        protocolProvider.removeRegistrationStateChangeListener(this);
        OperationSetPresence presence = protocolProvider.getOperationSet(OperationSetPresence.class);
        if (presence != null)
        {
            presence.removeProviderPresenceStatusListener(this);
        }
        // Dropping its last status makes getLastStatusString give the unknown text for it again.
        lastStatuses.remove(protocolProvider);
        fireStatusChanged();
    }

    @Override
    public PresenceStatus getLastPresenceStatus(ProtocolProviderService protocolProvider)
    {
        return lastStatuses.get(protocolProvider);
    }

    @Override
    public String getLastStatusString(ProtocolProviderService protocolProvider)
    {
        PresenceStatus status = lastStatuses.get(protocolProvider);
        return status == null ? unknownStatus : status.getStatusName();
    }

    @Override
    public synchronized String getStatusMessage()
    {
        // For example, with custom status "At lunch" that text is returned; with an empty one, the
        // name of the global status, such as AWAY, is returned.
        return customStatus.isEmpty() ? getGlobalStatus().getStatusName() : customStatus;
    }

    @Override
    public synchronized GlobalStatusEnum getGlobalStatus()
    {
        // Checked in precedence order, and the first match wins. No signed-in provider gives
        // OFFLINE whatever the flags. Do-not-disturb plus away gives DO_NOT_DISTURB, a meeting or
        // conference beats being on the phone, and on the phone beats busy.
        if (isOffline())
            return GlobalStatusEnum.OFFLINE;
        if (doNotDisturb)
            return GlobalStatusEnum.DO_NOT_DISTURB;
        if (inMeeting || inConference)
            return GlobalStatusEnum.IN_A_MEETING;
        if (onThePhone)
            return GlobalStatusEnum.ON_THE_PHONE;
        if (busy)
            return GlobalStatusEnum.BUSY;
        if (away)
            return GlobalStatusEnum.AWAY;
        return GlobalStatusEnum.ONLINE;
    }

    @Override
    public void setCustomStatus(String status)
    {
        String newStatus = status == null ? "" : status;
        synchronized (this)
        {
            // An unchanged value returns early, so there is no config write and no publish. The
            // write and statusChanged run outside the lock.
            if (newStatus.equals(customStatus))
                return;
            customStatus = newStatus;
        }
        logger.user("Custom status set");
        GuiActivator.getConfigurationService().user()
            .setProperty(CUSTOM_STATUS_PROPERTY, newStatus);
        statusChanged();
    }

    @Override
    public synchronized String getCustomStatus()
    {
        return customStatus;
    }

    @Override
    public void setDoNotDisturbEnabled(boolean enabled)
    {
        synchronized (this)
        {
            // Every flag setter uses this pattern: compare and set under the lock, then publish
            // and notify after releasing it, so listeners and the scheduler are never called with
            // the lock held.
            if (doNotDisturb == enabled)
                return;
            doNotDisturb = enabled;
        }
        statusChanged();
    }

    @Override
    public synchronized boolean isDoNotDisturb()
    {
        return doNotDisturb;
    }

    /**
     * @return whether no provider the global status is made from is signed in
     */
    @Override
    public boolean isOffline()
    {
        // Not synchronized: it loops over a snapshot of the copy-on-write list and returns true
        // for an empty list.
        for (ProtocolProviderService protocolProvider : providers)
        {
            if (protocolProvider.isRegistered())
                return false;
        }
        return true;
    }

    @Override
    public void setIsInConference(boolean value)
    {
        synchronized (this)
        {
            if (inConference == value)
                return;
            inConference = value;
        }
        statusChanged();
    }

    @Override
    public synchronized boolean isInConference()
    {
        return inConference;
    }

    @Override
    public void setIsOnThePhone(boolean value, boolean isLocal)
    {
        synchronized (this)
        {
            // Both parts are compared. After (true, true), a call with (true, false) still goes on
            // because locallyOnThePhone drops to false. A call with (false, true) stores locally
            // as false.
            if (onThePhone == value && locallyOnThePhone == (value && isLocal))
                return;
            onThePhone = value;
            locallyOnThePhone = value && isLocal;
        }
        statusChanged();
    }

    @Override
    public synchronized boolean isOnThePhone()
    {
        return onThePhone;
    }

    @Override
    public synchronized boolean isLocallyOnThePhone()
    {
        return locallyOnThePhone;
    }

    @Override
    public void setBusy(boolean value)
    {
        synchronized (this)
        {
            if (busy == value)
                return;
            busy = value;
        }
        statusChanged();
    }

    @Override
    public synchronized boolean isBusy()
    {
        return busy;
    }

    @Override
    public void setIsForwarding(boolean value)
    {
        synchronized (this)
        {
            if (forwarding == value)
                return;
            forwarding = value;
        }
        fireStatusChanged();
    }

    @Override
    public synchronized boolean isForwarding()
    {
        return forwarding;
    }

    @Override
    public void setInMeeting(boolean value)
    {
        synchronized (this)
        {
            if (inMeeting == value)
                return;
            inMeeting = value;
        }
        statusChanged();
    }

    @Override
    public synchronized boolean isInMeeting()
    {
        return inMeeting;
    }

    /**
     * Sets the user away, or back.
     *
     * @param isAway whether the user is away
     */
    @Override
    public void setAway(boolean isAway)
    {
        synchronized (this)
        {
            if (away == isAway)
                return;
            away = isAway;
        }
        statusChanged();
    }

    @Override
    public void addStatusChangeListener(GlobalStatusChangeListener listener)
    {
        // A listener already present is not added again, so it is told once per change.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void removeStatusChangeListener(GlobalStatusChangeListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void providerStatusChanged(ProviderPresenceStatusChangeEvent evt)
    {
        // Recorded for getLastPresenceStatus and getLastStatusString; this only notifies and
        // schedules no publish.
        lastStatuses.put(evt.getProvider(), evt.getNewStatus());
        fireStatusChanged();
    }

    @Override
    public void providerStatusMessageChanged(java.beans.PropertyChangeEvent evt)
    {
    }

    @Override
    public void registrationStateChanged(RegistrationStateChangeEvent evt)
    {
        // A provider that just signed in gets the current status, since publishStatus skips
        // unregistered providers. Every state change also notifies, because it can change
        // isOffline.
        if (RegistrationState.REGISTERED.equals(evt.getNewState()))
        {
            publishStatusSoon();
        }
        fireStatusChanged();
    }

    /**
     * The user's own contact (signed in elsewhere) changed its status.
     */
    @Override
    public void contactPresenceStatusChanged(ContactPresenceStatusChangeEvent evt)
    {
        ProtocolProviderService protocolProvider = evt.getSourceProvider();
        // Only the user's own account counts: the contact's address must equal the provider's user
        // ID, and the provider must be one added here.
        if (protocolProvider != null && providers.contains(protocolProvider)
            && protocolProvider.getAccountID().getUserID()
                   .equals(evt.getSourceContact().getAddress()))
        {
            fireStatusChanged();
        }
    }

    @Override
    public String getStateDumpName()
    {
        return "GlobalStatusService";
    }

    @Override
    public synchronized String getState()
    {
        // Synchronized so the flags in the dump are read together with the status made from them.
        return "Global status: " + getGlobalStatus()
               + "\nDo not disturb: " + doNotDisturb + ", busy: " + busy
               + ", away: " + away + ", on the phone: " + onThePhone
               + " (locally: " + locallyOnThePhone + "), in a meeting: " + inMeeting
               + ", in a conference: " + inConference + ", forwarding: " + forwarding
               + "\nProviders: " + providers.size();
    }

    /**
     * The status changed: publish it and tell the listeners.
     */
    private void statusChanged()
    {
        // getGlobalStatus takes the lock briefly; callers reach here only after releasing it.
        logger.info("Global status now " + getGlobalStatus());
        publishStatusSoon();
        fireStatusChanged();
    }

    private void fireStatusChanged()
    {
        // Listeners run on the caller's thread, which need not be the Swing event thread.
        for (GlobalStatusChangeListener listener : listeners)
        {
            listener.onStatusChanged();
        }
    }

    /**
     * Publishes the status to the providers away from the caller's thread.
     */
    private void publishStatusSoon()
    {
        ThreadingService threadingService = GuiActivator.getThreadingService();
        // Without a threading service the status is not published, but statusChanged still
        // notifies listeners.
        if (threadingService == null)
        {
            logger.warn("No threading service, status not published");
            return;
        }

        // With a delay of 0, publishing runs on the threading service, so provider calls never
        // block the thread that changed a flag.
        threadingService.schedule(PUBLISH_TASK_NAME, new CancellableRunnable()
        {
            @Override
            public void run()
            {
                publishStatus();
            }
        }, 0);
    }

    /**
     * Publishes the status to every signed-in provider that has presence.
     */
    void publishStatus()
    {
        GlobalStatusEnum globalStatus;
        String message;
        // Status and message are taken together under the lock so they match; the provider calls
        // below run outside it.
        synchronized (this)
        {
            globalStatus = getGlobalStatus();
            message = customStatus;
        }
        // Offline means no provider is signed in, so there is nothing to publish to.
        if (globalStatus == GlobalStatusEnum.OFFLINE)
        {
            return;
        }

        for (ProtocolProviderService protocolProvider : providers)
        {
            OperationSetPresence presence =
                protocolProvider.getOperationSet(OperationSetPresence.class);
            // Skipped providers get the status later through registrationStateChanged once they
            // sign in.
            if (presence == null || !protocolProvider.isRegistered())
                continue;

            PresenceStatus status = findStatus(presence, globalStatus);
            if (status == null)
            {
                logger.warn("No status for " + globalStatus + " on " + protocolProvider.getProtocolName());
                continue;
            }

            // A failure on one provider is logged and the loop goes on to the rest.
            try
            {
                presence.publishPresenceStatus(status, message);
            }
            catch (OperationFailedException | RuntimeException e)
            {
                logger.error("Failed to publish " + status + " on " + protocolProvider.getProtocolName(), e);
            }
        }
    }

    /**
     * @return the status a provider supports that best stands for the global
     * status, or null
     */
    private static PresenceStatus findStatus(OperationSetPresence presence,
                                             GlobalStatusEnum globalStatus)
    {
        // Built fresh on each call from the provider's supported statuses. If two statuses share a
        // normalised name, the later one is kept.
        Map<String, PresenceStatus> byName = new HashMap<>();
        Iterator<PresenceStatus> supported = presence.getSupportedStatusSet();
        while (supported != null && supported.hasNext())
        {
            PresenceStatus status = supported.next();
            byName.put(normalise(status.getStatusName()), status);
        }

        // The first name in STATUS_NAMES order that the provider supports wins. For example,
        // DO_NOT_DISTURB on a provider with Busy and Away but no Do Not Disturb gives Busy.
        for (String name : STATUS_NAMES.get(globalStatus))
        {
            PresenceStatus status = byName.get(name);
            if (status != null)
                return status;
        }
        return null;
    }

    private static String normalise(String name)
    {
        // Removes whitespace and underscores and lower-cases the rest, so "Do Not Disturb" becomes
        // "donotdisturb" and "In_A_Meeting" becomes "inameeting". A null name gives an empty
        // string, which matches no entry.
        return name == null ? "" : name.replaceAll("[\\s_]", "").toLowerCase(Locale.ROOT);
    }
}
