/*
 * Builds the credit display when the bundle starts and keeps it in step with protocol providers as
 * they appear and disappear. start first fills the shared static list of providers that offer a
 * credit info operation set, then creates the toolbar CreditButton and the account-area
 * CreditInfoPanel, whose constructors both read that list, and registers each as a PluginComponent
 * for its container. Only after that does it subscribe to service events, so serviceChanged can
 * add or drop providers from the list and update the button and panel. The static getters give
 * both components the list, the panel, lazily looked-up services and currency formatting.
 */
package net.java.dalvinix.communicator.plugin.credit;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.OperationSetCreditInfo;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * The <tt>CreditInfoActivator</tt> is responsible for creating and
 * registering the credit info button and panel.
 *
 */
public class CreditInfoActivator
    implements 	BundleActivator,
                ServiceListener,
                RegistrationStateChangeListener
{
    /**
     * Written to only when looking up the protocol provider factories fails.
     */
    private static final Logger logger =
        Logger.getLogger(CreditInfoActivator.class);
    
    /**
     * Filled lazily by getBrowserLauncher and kept for later calls once a service has been found.
     */
    private static BrowserLauncherService browserLauncherService;

    private static ResourceManagementService resourcesService;

    /**
     * Set at the beginning of start; every service lookup in this class goes through it, so none
     * of the static getters work before start has run.
     */
    public static BundleContext bundleContext;
    
    
    /**
     * Both components are created in start and used by the provider add and remove handlers, which
     * is why the service listener is added only after they exist.
     */
    private static CreditInfoPanel creditInfoPanel;
    private static CreditButton creditInfoButton;
    
    /**
     * Providers whose credit info operation set is non-null, in the order they were found; the
     * button sums credit over this list and the panel builds one row per entry, so it must be
     * filled before either is constructed.
     */
    private static Vector<ProtocolProviderService> creditProviders = 
        new Vector<ProtocolProviderService>();
    
    /**
     * Starts this bundle in order to register the credit info components and
     * get called when a new protocol provider is registered.
     */
    public void start(BundleContext bc)
        throws Exception
    {
        // Must happen first: the CreditButton constructor below calls getResources, which looks up
        // its service through this context.
        bundleContext = bc;

        /* Collect the protocol providers that support credit info.
         */
        initCreditProviders();
        
        /*
         * Add the credit info button to the main menu toolbar. 
         */
        Hashtable<String, String> toolbarFilter = new Hashtable<String, String>();
        // The container id property lets the UI place this component in the main toolbar.
        toolbarFilter.put(
                Container.CONTAINER_ID, 
                Container.CONTAINER_MAIN_TOOL_BAR.getID());

        // Its constructor sums credit over the list and registers the button as a credit change
        // listener on every listed provider.
        creditInfoButton = new CreditButton();
        
        // With no providers the button stays hidden until handleProviderAdded shows it.
        if (creditProviders.size() == 0)
            creditInfoButton.setVisible(false);
        
        bundleContext.registerService(
                PluginComponent.class.getName(), 
                creditInfoButton, 
                toolbarFilter);
        
        /*
         * Add the credit info panel to the south account container on the
         * main menu. 
         */
        Hashtable<String, String> southAccountFilter = new Hashtable<String, String>();
        southAccountFilter.put(
                Container.CONTAINER_ID, 
                Container.CONTAINER_ACCOUNT_SOUTH.getID());
        
        // Builds one row per listed provider and starts hidden; the button toggles it only when
        // there is more than one provider.
        creditInfoPanel = new CreditInfoPanel();
        
        bundleContext.registerService(
                PluginComponent.class.getName(), 
                creditInfoPanel, 
                southAccountFilter);
        
        // Added with no filter, so every service event arrives here and serviceChanged picks out
        // the protocol providers.
        bundleContext.addServiceListener(this);
    }

    /**
     * Nothing is undone here; the OSGi framework itself unregisters a stopping bundle's services
     * and service listeners.
     */
    public void stop(BundleContext context)
        throws Exception
    {
    }
    
    public static CreditInfoPanel getCreditInfoPanel()
    {
        return creditInfoPanel;        
    }

    /**
     * Formats a credit amount for display. A known currency code gets a fixed pattern; any other
     * currency gets a locale currency formatter with that currency's own number of decimals; a
     * null currency uses the default locale currency formatter.
     */
    public static String getCreditString(Double credit, Currency currency) 
    {
        NumberFormat nf;
        if(currency != null)
        {
            /*
             * @TODO: For affected currencies provide in the protocol further
             * information about currency symbol position and decimal
             * separator. Currently we support correct formatting for Euro,
             * Pound, Dollar, Yen and Yuan.
             */
            String formatString = null;

            // The pattern puts the currency symbol first, then at least one integer digit and
            // exactly two decimals, so 5 shows as 5.00 and 0.456 rounds to 0.46, with the
            // separator taken from the default locale.
            if(currency.getCurrencyCode().equals("EUR"))
                formatString = "\u20ac#0.00";
            else if(currency.getCurrencyCode().equals("GBP"))
                formatString = "\u00a3#0.00";
            else if(currency.getCurrencyCode().equals("USD"))
                formatString = "$#0.00";
            else if(currency.getCurrencyCode().equals("JPY") ||
                currency.getCurrencyCode().equals("CNY"))
                formatString = "\u00a5#0.00";

            // A currency code not matched above leaves formatString null, so getFormatter is used
            // instead.
            if(formatString != null)
                nf = new DecimalFormat(formatString);
            else
                nf = getFormatter(currency);
        }
        else
            nf = NumberFormat.getCurrencyInstance();

        // credit must not be null, because it is unboxed here.
        return nf.format(credit.doubleValue());
    }

    public static BrowserLauncherService getBrowserLauncher()
    {
        // The service is looked up once and then cached.
        if (browserLauncherService == null)
        {
            ServiceReference serviceReference =
                bundleContext.getServiceReference(BrowserLauncherService.class.getName());

            // Returns null without caching when no such service is registered, so a later call
            // tries again.
            if (serviceReference == null)
                return null;

            browserLauncherService
                = (BrowserLauncherService)bundleContext
                    .getService(serviceReference);
        }
        return browserLauncherService;
    }

    public static ResourceManagementService getResources()
    {
        if (resourcesService == null)
        {
            ServiceReference serviceReference =
                bundleContext.getServiceReference(ResourceManagementService.class.getName());

            // As with the browser launcher, an absent service gives null and nothing is cached.
            if (serviceReference == null)
                return null;

            resourcesService =
                (ResourceManagementService)bundleContext
                    .getService(serviceReference);
        }
        return resourcesService;
    }
    
    public static Vector<ProtocolProviderService> getCreditProviders()
    {
        return creditProviders;
    }
    
    private static void initCreditProviders()
    {
        // Scans every registered account of every protocol provider factory at start-up.
        for (ProtocolProviderFactory providerFactory
                : getProtocolProviderFactories().values())
        {

            for (AccountID accountID
                    : providerFactory.getRegisteredAccounts())
            {

                ServiceReference serRef
                        = providerFactory.getProviderForAccount(accountID);

                // A provider is listed when its credit info operation set is non-null, whether or
                // not it reports a credit value yet.
                ProtocolProviderService protocolProvider
                    = (ProtocolProviderService)bundleContext.getService(serRef);

                OperationSetCreditInfo creditOpSet
                    = protocolProvider
                        .getOperationSet(OperationSetCreditInfo.class);

                if (creditOpSet != null)
                    creditProviders.add(protocolProvider);
            }
        }
    }

    /**
     * Returns a map of all currently registered protocol provider factories.
     *
     * @return a map of all currently registered protocol provider factories.
     */
    private static Map<Object,ProtocolProviderFactory>
        getProtocolProviderFactories()
    {
        // Keyed by each factory's protocol property.
        Map<Object, ProtocolProviderFactory> providerFactoriesMap
            = new Hashtable<Object, ProtocolProviderFactory>();

        ServiceReference[] serRefs = null;

        // get all registered provider factories
        try
        {
            // A null filter asks for all references registered under the factory class name.
            serRefs = bundleContext.getServiceReferences
                (ProtocolProviderFactory.class.getName(), null);
        }
        catch (InvalidSyntaxException e)
        {
            // On failure serRefs stays null, so the method returns an empty map.
            logger.error("LoginManager : " + e);
        }

        if (serRefs != null)
        {
            for (int i = 0; i < serRefs.length; i++)
            {
                ProtocolProviderFactory providerFactory
                    = (ProtocolProviderFactory)
                        bundleContext.getService(serRefs[i]);

                // Two factories with the same protocol property share one key, so the later one
                // replaces the earlier.
                providerFactoriesMap.put(
                    serRefs[i].getProperty(ProtocolProviderFactory.PROTOCOL)
                    , providerFactory);
            }
        }

        return providerFactoriesMap;
    }

    private static NumberFormat getFormatter(Currency currency)
    {
        // Both fraction-digit limits are set to the currency default, so a currency with three
        // default decimals always shows three, and one with none shows whole amounts.
        NumberFormat formatter = DecimalFormat.getCurrencyInstance();

        formatter.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        formatter.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        formatter.setCurrency(currency);
        
        return formatter;
    }

    public void serviceChanged(ServiceEvent event)
    {
        ServiceReference serviceRef = event.getServiceReference();

        // if the event is caused by a bundle being stopped, we don't want to
        // know
        if (serviceRef.getBundle().getState() == Bundle.STOPPING)
        {
            return;
        }

        // The service is fetched before its type is known, because only the object itself shows
        // whether it is a protocol provider.
        Object service = bundleContext.getService(serviceRef);

        // we don't care if the source service is not a protocol provider
        if (!(service instanceof ProtocolProviderService))
        {
            return;
        }

        // Only registration and unregistration change the list; MODIFIED events are ignored.
        switch (event.getType())
        {
            case ServiceEvent.REGISTERED:
                handleProviderAdded((ProtocolProviderService) service);
                break;
            case ServiceEvent.MODIFIED:
                break;
            case ServiceEvent.UNREGISTERING:
                handleProviderRemoved((ProtocolProviderService) service);
                break;
        }
    }
    
    private static void handleProviderAdded(ProtocolProviderService protocolProvider)
    {
        OperationSetCreditInfo creditOpSet
            = protocolProvider
                .getOperationSet(OperationSetCreditInfo.class);

        // As in the start-up scan, a provider is listed even when no credit value is known yet.
        if(creditOpSet != null)
        {
            // The new provider goes to the end of the list, after those found at start-up.
            creditProviders.add(protocolProvider);
            
            if(!creditInfoButton.isVisible())
                creditInfoButton.setVisible(true);
            
            // Passing true registers the button as a credit listener on every provider in the
            // list, including the new one, and recomputes the sum.
            creditInfoButton.updateSumCredit(true);
            
            // Appends a row for the provider to the panel and makes the panel listen to its credit
            // changes.
            creditInfoPanel.addCreditProviderPanel(protocolProvider);
        }
    }
    
    private static void handleProviderRemoved(ProtocolProviderService protocolProvider)
    {
        // Vector.remove returns false for a provider that was never listed, such as one without
        // credit info, and then nothing else happens.
        boolean isRemoved = creditProviders.remove(protocolProvider);

        if(isRemoved)
        {
            // With no providers left the button is hidden; otherwise the sum is recomputed without
            // registering listeners again.
            if(creditProviders.size() == 0)
            {
                creditInfoButton.setVisible(false);
            }
            else
            {
                creditInfoButton.updateSumCredit(false);
            }

            // Drops the provider's row and stops the panel listening to it.
            creditInfoPanel.removeCreditProviderPanel(protocolProvider);
        }
    }
    
    /**
     * Registration state is not tracked; the list changes only through service events.
     */
    public void registrationStateChanged(RegistrationStateChangeEvent evt)
    {
    }
}
