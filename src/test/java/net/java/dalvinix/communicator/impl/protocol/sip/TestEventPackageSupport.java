/*
 * Checks that removing a subscription from EventPackageSupport deletes its dialog. The test adds a
 * subscription with a mocked dialog under a call ID, removes it by the same address and event ID,
 * and then verifies that delete was called on the dialog.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.javax.sip.stack.SIPDialog;

import javax.sip.address.Address;

import mockit.Mocked;
import mockit.Verifications;

import org.junit.Before;
import org.junit.Test;

public class TestEventPackageSupport
{
    EventPackageSupport eventPackageSupport;

    @Mocked
    ProtocolProviderServiceSipImpl mockProvider;

    @Mocked
    TimerScheduler mockTimerScheduler;

    @Mocked
    Address mockAddress;

    EventPackageSupport.Subscription subscription;

    @Mocked
    SIPDialog mockDialog;

    @Before
    public void beforeEach()
        throws Exception
    {
        eventPackageSupport = new EventPackageSupport(
            mockProvider, "testEventPackage", 900,
            "testContentSubType", mockTimerScheduler);
    }

    @Test
    public void testRemoveSubscription()
    {
        subscription
            = new EventPackageSupport.Subscription(mockAddress, "testEventID");
        subscription.setDialog(mockDialog);

        eventPackageSupport.addSubscription("testCallID", subscription);
        eventPackageSupport.removeSubscription(mockAddress, "testEventID");

        // No times is given, so this check passes if delete was called one or more times.
        new Verifications(){{
            mockDialog.delete();
        }};
    }
}
