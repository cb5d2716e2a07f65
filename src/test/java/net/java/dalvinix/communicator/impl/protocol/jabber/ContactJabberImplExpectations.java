/*
 * Records optional stubs on a mocked ContactJabberImpl so tests get a fixed address and an empty
 * resource list without a real contact.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.ArrayList;

import mockit.Expectations;

public final class ContactJabberImplExpectations
{
    public ContactJabberImplExpectations(ContactJabberImpl contact)
    {
        new Expectations()
        {
            {
                contact.getAddress();
                result = "dummyAddress";
                // With minTimes = 0, verification does not fail when a test never calls the
                // stubbed method.
                minTimes = 0;

                contact.getResources();
                result = new ArrayList<>();
                minTimes = 0;

                contact.getAddress();
                result = "dummyAddress";
                minTimes = 0;
            }
        };
    }
}
