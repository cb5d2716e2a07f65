/*
 * Integration test that the contact list is persisted. The first run starts a CommPortal server,
 * stores account credentials, starts the activators and polls until the server's contacts appear.
 * The same JobFramework is then stopped and started again, and the same poll must pass a second
 * time. loaded signs in the CommPortal provider, indexes its meta contacts by display name and
 * checks for two names plus a favourite detail.
 */
package net.java.dalvinix.communicator.impl.contactlist;

import static net.java.dalvinix.communicator.impl.unittest.JobFramework.*;

import java.util.*;

import net.java.dalvinix.communicator.impl.commportal.CommPortalActivator;
import net.java.dalvinix.communicator.impl.credentialsstorage.CredentialsStorageActivator;
import net.java.dalvinix.communicator.impl.phonenumberutils.PhoneNumberUtilsActivator;
import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivator;
import net.java.dalvinix.communicator.impl.threading.ThreadingActivator;
import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The contact list keeps its contacts across restarts: the personal contacts
 * loaded from the CommPortal server (one a favourite) are back at the next
 * start of the program in the same home folder, with the server gone.
 */
public class TestContactListStorageJob
{
    /**
     * Holds the framework across both runs, so tearDown stops whichever run is still active,
     * including the restarted one.
     */
    private JobFramework mJobs;

    @After
    public void tearDown() throws Exception
    {
        if (mJobs != null)
        {
            mJobs.stop();
        }
    }

    @Test
    public void testContactsBackAtNextStart() throws Exception
    {
        mJobs = new JobFramework("contactlist");
        mJobs.startCommPortal();
        mJobs.storeCommPortalAccounts();
        BundleContext first = mJobs.start(activators());
        waitFor("contacts from the server", () -> loaded(first));

        // The program stops, and starts again with the server gone.
        mJobs.stop();
        // Same home folder, because the same JobFramework is reused; nothing is set up on the
        // server again before this start.
        BundleContext context = mJobs.start(activators());
        waitFor("stored contacts back", () -> loaded(context));
    }

    /**
     * @return whether the personal contacts (Dan Brown a favourite) are in the contact list
     */
    private static boolean loaded(BundleContext context)
    {
        ProtocolProviderService cp;
        try
        {
            // loaded runs inside a poll lambda and declares no checked exceptions, so a sign-in
            // failure is rethrown wrapped in IllegalStateException.
            cp = signIn(context, "CommPortal");
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        MetaContactListService contactList
            = ServiceUtils.getService(context, MetaContactListService.class);
        // Keyed by display name: if two meta contacts share a name, the later one replaces the
        // earlier, and only its favourite detail is read.
        Map<String, MetaContact> byName = new HashMap<>();
        for (Iterator<MetaContact> it = contactList.findAllMetaContactsForProvider(cp);
             it.hasNext(); )
        {
            MetaContact metaContact = it.next();
            byName.put(metaContact.getDisplayName(), metaContact);
        }
        // The favourite detail is compared as the string "true" from the constant side, so a
        // missing detail (null) yields false instead of throwing.
        return byName.containsKey("Carol Jones") && byName.containsKey("Dan Brown")
               && "true".equals(byName.get("Dan Brown").getDetail("contact_is_favorite"));
    }

    private BundleActivator[] activators()
    {
        // Builds a new array with new activator instances on every call, so the restarted
        // framework does not reuse activators from the stopped one.
        return new BundleActivator[] {mJobs.core(), new UtilActivator(), new ThreadingActivator(),
            new CredentialsStorageActivator(), new DesktopUtilActivator(),
            new CommPortalActivator(), new PhoneNumberUtilsActivator(),
            new ProtocolProviderActivator(), new ContactlistActivator(),
            new CommPortalProtocolActivator()};
    }
}
