/*
 * Keeps the bundle context, then asks ServiceUtils for the UI service with a callback. When the
 * callback gets it, a Jabber account registration wizard built on the UI's wizard container is
 * registered as an AccountRegistrationWizard. The wizard is tagged with the Jabber protocol so
 * lookups filtered by protocol find it.
 */
package net.java.dalvinix.communicator.plugin.jabberaccregwizz;

import java.util.Hashtable;

import net.java.dalvinix.communicator.service.gui.AccountRegistrationWizard;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.ProtocolNames;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the chat (Jabber) account wizard once the GUI is there.
 */
public class JabberAccRegWizzActivator
    implements BundleActivator
{
    private static final Logger sLog = Logger.getLogger(JabberAccRegWizzActivator.class);

    private static BundleContext sBundleContext;

    @Override
    public void start(BundleContext bundleContext)
    {
        // Stored first because the wizard's signin reads the context through getBundleContext to
        // find the Jabber provider factory.
        sBundleContext = bundleContext;

        ServiceUtils.getService(bundleContext, UIService.class, uiService ->
        {
            Hashtable<String, String> properties = new Hashtable<>();
            // This property is what a protocol filter on the wizard service matches, e.g. PROTOCOL
            // set to the Jabber protocol name.
            properties.put(ProtocolProviderFactory.PROTOCOL, ProtocolNames.JABBER);
            bundleContext.registerService(AccountRegistrationWizard.class.getName(),
                new JabberAccountRegistrationWizard(uiService.getAccountRegWizardContainer()),
                properties);
            sLog.info("Jabber account wizard registered");
        });
    }

    @Override
    public void stop(BundleContext bundleContext)
    {
    }

    /**
     * @return the bundle context
     */
    static BundleContext getBundleContext()
    {
        // Null until start has run.
        return sBundleContext;
    }
}
