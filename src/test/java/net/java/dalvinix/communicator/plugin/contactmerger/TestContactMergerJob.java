/*
 * Checks that the contact merger joins a business-group directory contact and a personal contact
 * into one meta contact, and separates them again once they stop matching. The test seeds the
 * personal store on the CommPortal server through admin calls, then starts the bundles and signs
 * in both stores. It then polls the meta contact list until each expected state appears.
 * `aliceFrom` finds Alice's meta contact for one provider, and the test compares the meta contacts
 * returned for the two providers by identity. Because the personal contact is edited in place
 * inside the posted JSON, the second admin write sends the same list with only her number changed.
 */
package net.java.dalvinix.communicator.plugin.contactmerger;

import static net.java.dalvinix.communicator.impl.unittest.JobFramework.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;

import java.util.*;

import net.java.dalvinix.communicator.impl.commportal.CommPortalActivator;
import net.java.dalvinix.communicator.impl.contactlist.ContactlistActivator;
import net.java.dalvinix.communicator.impl.credentialsstorage.CredentialsStorageActivator;
import net.java.dalvinix.communicator.impl.phonenumberutils.PhoneNumberUtilsActivator;
import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivator;
import net.java.dalvinix.communicator.impl.threading.ThreadingActivator;
import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The contact merger job: Alice is in the business-group directory and in
 * the user's personal contacts (same name and work number, marked
 * favourite), so she is one contact, still a favourite; once her personal
 * contact no longer matches, the two are split again.
 */
public class TestContactMergerJob
{
    /**
     * Detail key read from the merged meta contact; the favourite check passes only when its value
     * is the string "true".
     */
    private static final String FAVORITE = "contact_is_favorite";

    /**
     * Set only once the test starts, so teardown must cope with null.
     */
    private JobFramework mJobs;

    @After
    public void tearDown() throws Exception
    {
        // Skips stopping when the test failed before creating the framework.
        if (mJobs != null)
        {
            mJobs.stop();
        }
    }

    @Test
    public void testMergeAndSplit() throws Exception
    {
        mJobs = new JobFramework("contactmerger");
        mJobs.startCommPortal();
        mJobs.storeCommPortalAccounts();
        // Reads the server's current contact list so Alice can be added to it instead of replacing
        // the contacts already stored there.
        JSONObject contacts = new JSONObject(mJobs.admin("state?dn=" + DN, null))
            .getJSONObject("data").getJSONObject("Meta_Subscriber_MetaSphere_Contacts");
        // Custom entries carry the favourite flag, which the merged contact must keep.
        JSONObject alice = new JSONObject().put("UID", "c0ffee03").put("GivenName", "Alice")
            .put("FamilyName", "Smith").put("WorkPhone", "2345551235")
            .put("Custom", new JSONArray()
                .put(new JSONObject().put("Name", "IsFavorite").put("Data", "true"))
                .put(new JSONObject().put("Name", "FavoriteChangeTime").put("Data", "1700000000000")));
        // The JSON array keeps a reference to `alice`, so the later `put` on `alice` changes this
        // list in place.
        contacts.getJSONArray("Contact").put(alice);
        // Writes the whole list back before any bundle starts, so the stores see Alice on their
        // first load.
        mJobs.admin("data?dn=" + DN + "&si=Meta_Subscriber_MetaSphere_Contacts", contacts.toString());

        // Numbers are compared in E.164, which needs the region and dialling plan: as a
        // previous run stored them (the contact stores load their contacts as they start).
        mJobs.config.user().setProperty(PREFIX + "impl.protocol.commportal.EAS_REGION", "US");
        mJobs.config.user().setProperty(PREFIX + "impl.protocol.commportal.ELC", "9");
        // The region and dialling-plan settings above must already be stored when this starts the
        // contact stores.
        BundleContext context = mJobs.start(mJobs.core(), new UtilActivator(),
            new ThreadingActivator(), new CredentialsStorageActivator(),
            register(WISPAService.class, new RecordingWispa(),
                     AnalyticsService.class, mock(AnalyticsService.class)),
            new DesktopUtilActivator(), new CommPortalActivator(), new PhoneNumberUtilsActivator(),
            new ProtocolProviderActivator(), new ContactMergerActivator(),
            new ContactlistActivator(), new CommPortalProtocolActivator());
        // Business-group store; its contacts come from the directory side of the merge.
        ProtocolProviderService bg = signIn(context, "BG_CommPortal");
        // Personal store holding the Alice record written above.
        ProtocolProviderService cp = signIn(context, "CommPortal");
        MetaContactListService contactList = ServiceUtils.getService(context, MetaContactListService.class);

        // One contact for both stores, still a favourite.
        waitFor("merged", () -> aliceFrom(contactList, bg) != null
                                && aliceFrom(contactList, bg) == aliceFrom(contactList, cp));
        // The favourite value is read from the meta contact, so this passes only if merging kept
        // the personal contact's flag.
        waitFor("favourite kept", () -> aliceFrom(contactList, bg) != null
                                        && "true".equals(aliceFrom(contactList, bg).getDetail(FAVORITE)));

        // The personal contact changes its work number: split.
        alice.put("WorkPhone", "2345551299");
        // Posts the same `contacts` object again, which now carries the changed work number
        // because `alice` was edited in place.
        mJobs.admin("data?dn=" + DN + "&si=Meta_Subscriber_MetaSphere_Contacts", contacts.toString());
        // Both lookups must succeed before the identity check, or two nulls would not count as a
        // split, nor a missing contact as one.
        waitFor("split", () -> aliceFrom(contactList, cp) != null && aliceFrom(contactList, bg) != null
                               && aliceFrom(contactList, bg) != aliceFrom(contactList, cp));
    }

    /**
     * @return the meta contact holding Alice's contact of a store, or null
     */
    private static MetaContact aliceFrom(MetaContactListService contactList,
                                         ProtocolProviderService provider)
    {
        // Visits only meta contacts holding a contact of this provider, then only that provider's
        // contacts within each.
        for (Iterator<MetaContact> it = contactList.findAllMetaContactsForProvider(provider);
             it.hasNext(); )
        {
            MetaContact metaContact = it.next();
            for (Iterator<Contact> contacts = metaContact.getContactsForProvider(provider);
                 contacts.hasNext(); )
            {
                // Matches on display name, so a meta contact counts only if this provider's own
                // contact for Alice shows "Alice Smith".
                if ("Alice Smith".equals(contacts.next().getDisplayName()))
                {
                    return metaContact;
                }
            }
        }
        // Null while the store has not loaded Alice yet; the callers' `waitFor` conditions keep
        // polling until it appears.
        return null;
    }
}
