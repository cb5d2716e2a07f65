/*
 * Checks that EventPackageSubscriber drops a subscription even when building the unsubscribe
 * SUBSCRIBE request fails. beforeEach makes the mocked provider return a mocked message factory
 * and builds a subscriber for a test event package. The test registers a subscription under a call
 * ID and gives it a mocked dialog with a matching call ID. It then forces createRequest to throw
 * and asserts that the subscription's removed hook ran.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.javax.sip.stack.SIPDialog;

import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.address.Address;
import javax.sip.header.CallIdHeader;
import javax.sip.message.Request;

import mockit.Expectations;
import mockit.Mocked;

import net.java.dalvinix.communicator.service.protocol.OperationFailedException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestEventPackageSubscriber
{
    EventPackageSubscriber eventPackageSubscriber;

    @Mocked
    ProtocolProviderServiceSipImpl mockProvider;
    
    @Mocked
    TimerScheduler mockTimerScheduler;

    @Mocked
    Address mockAddress;

    @Mocked
    SIPDialog mockDialog;

    @Mocked
    CallIdHeader mockCallID;

    @Mocked
    SipMessageFactory mockMessageFactory;

    @Before
    public void beforeEach()
        throws Exception
    {
        // Recorded before construction, so any getMessageFactory call from the subscriber gets the
        // mocked factory.
        new Expectations()
        {{
            mockProvider.getMessageFactory(); result = mockMessageFactory;
        }};

        eventPackageSubscriber = new EventPackageSubscriber(mockProvider,
            "testEventPackage", 900, "testContentSubType",
            mockTimerScheduler, 10);
    }

    @Test
    public void testUnsubscribeWithException()
        throws IllegalArgumentException, OperationFailedException
    {
        TestSubscriberSubscription subscription
            = new TestSubscriberSubscription(mockAddress, "testEventID");
        eventPackageSubscriber.addSubscription("testCallID", subscription);

        subscription.setDialog(mockDialog);

        new Expectations()
        {{
            // minTimes = 0 lets the test pass whether or not the dialog's call ID is read.
            mockDialog.getCallId(); result = mockCallID;
                minTimes = 0;
            // Recording an exception as the result makes createRequest throw it, which is the
            // failure path under test.
            mockMessageFactory.createRequest(mockDialog, Request.SUBSCRIBE);
                result = new OperationFailedException("exception", 1);

            // The header reports the same call ID the subscription was added under.
            mockCallID.getCallId(); result = "testCallID";
        }};

        // The exception from unsubscribe is ignored, since only the removal is checked.
        try
        {
            eventPackageSubscriber.unsubscribe(mockAddress, "testEventID", true);
        }
        catch (OperationFailedException e)
        { }

        Assert.assertTrue(subscription.removed);
    }

    private class TestSubscriberSubscription
        extends EventPackageSubscriber.Subscription
    {
        /**
         * Set by removed(); it stays false unless the subscriber calls that hook.
         */
        boolean removed = false;

        public TestSubscriberSubscription(Address toAddress, String eventId)
        {
            super(toAddress, eventId);
        }

        protected void removed()
        {
            removed = true;
        }

        protected void
        processActiveRequest(RequestEvent requestEvent, byte[] rawContent)
        {}

        protected void processFailureResponse(ResponseEvent responseEvent,
            int statusCode)
        {}

        protected void processSuccessResponse(ResponseEvent responseEvent,
            int statusCode)
        {}

        protected void processTerminatedRequest(RequestEvent requestEvent,
            String reasonCode)
        {}
    }
}
