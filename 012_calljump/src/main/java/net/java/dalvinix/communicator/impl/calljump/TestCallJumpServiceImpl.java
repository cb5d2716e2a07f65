/*
 * Unit tests drive CallJumpServiceImpl through JMockit mocks of its configuration, analytics,
 * CommPortal and OSGi collaborators, then verify the listener registrations and component enable
 * calls it makes. Each test gets a fresh service from init. Most tests then start it through the
 * startCallJumpService helpers with one or two mocked protocol providers and call start, stop,
 * register, call-event, service-event or account-state methods on it. The helpers record the
 * provider lookups before start runs, so start finds those providers through the bundle context.
 * Two private fields of the service, mProviderOnline and mReceivedCallData, are read and written
 * by reflection, so a test can check the online flag and seed call data without going through
 * CommPortal.
 */
package net.java.dalvinix.communicator.impl.calljump;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import mockit.Deencapsulation;
import mockit.Expectations;
import mockit.Injectable;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.calljump.CallData;
import net.java.dalvinix.communicator.service.calljump.CallJumpComponent;
import net.java.dalvinix.communicator.service.calljump.CallJumpService;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;

@RunWith(JMockit.class)
public final class TestCallJumpServiceImpl
{
    /**
     * Handed to the constructor in init, after ConfigurationServiceExpectations.record has tied it
     * to the global and user scoped mocks below.
     */
    @Injectable
    ConfigurationServiceImpl configService;

    @Injectable
    AnalyticsService analyticsService;

    @Injectable
    CommPortalService commPortalService;

    /**
     * The OSGi context passed to start and stop; the helpers record getServiceReferences and
     * getService on it so that it yields the mocked providers.
     */
    @Injectable
    BundleContext bundleContext;

    /**
     * Two separate mocks of the same type, passed to ConfigurationServiceExpectations.record with
     * the global one first and the user one second.
     */
    @Injectable
    ScopedConfigurationService userCfgService;

    @Injectable
    ScopedConfigurationService globalCfgService;

    /**
     * The first provider's reference, which the start helper always puts at index 0 of the array
     * that start receives.
     */
    @Injectable
    ServiceReference<?> serviceReference1;

    /**
     * Reports itself registered or not according to the online flag given to the start helper,
     * which sets the service's initial online state.
     */
    @Injectable
    ProtocolProviderService provider1;

    /**
     * The telephony operation set of provider1, on which the tests expect the service to add and
     * remove itself as a call listener.
     */
    @Injectable
    OperationSetBasicTelephony op1;

    /**
     * stubOutClassInitialization keeps Logger's static initializer from running; Logger.getLogger
     * is recorded in init to return this mock.
     */
    @Mocked( stubOutClassInitialization = true )
    Logger logger;

    /**
     * Rebuilt in init before every test, so no state carries over; testPull and testPullNoCall use
     * it without starting it.
     */
    private CallJumpServiceImpl callJumpService;

    private ServiceMap serviceMap = new ServiceMap();

    /*
     * Fixtures
     */

    @Before
    public void init()
    {
        // setup ConfigurationService related expectations
        ConfigurationServiceExpectations.record( configService,
                                                 globalCfgService,
                                                 userCfgService );
        // minTimes = 0 makes this expectation optional, so a test passes whether getLogger is
        // called zero times or more.
        new Expectations() {{
            {
                Logger.getLogger( ( Class<?> )any );
                result = logger;
                minTimes = 0;
            }
        }};

        // An optional lookup of the provisioning username that returns a fixed value.
        new Expectations() {{
            {
                globalCfgService.getString( "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME" );
                result = "my_username";
                minTimes = 0;
            }
        }};

        // Built after the expectations are recorded so that any logger or username lookup made
        // during construction is matched.
        callJumpService = new CallJumpServiceImpl( configService,
                                                   analyticsService,
                                                   commPortalService);
    }

    /**
     * With two providers, start should register the service as an OSGi service listener and add it
     * as a call and registration listener on both providers; provider1 reports registered, so the
     * online flag ends true.
     */
    @Test
    public void testStart(@Injectable ServiceReference<?> serviceReference2,
                          @Injectable ProtocolProviderService provider2,
                          @Injectable OperationSetBasicTelephony op2)
    {
        // setup a couple of test providers
        new Expectations() {{
            // The second provider's lookups are recorded here because the helper only records
            // provider1's; plain Expectations also demand that each one is called at least once.
            bundleContext.getService( serviceReference2 );
            result = provider2;
            provider2.getOperationSet( OperationSetBasicTelephony.class );
            result = op2;
        }};

        // Passing serviceReference2 makes start see the array {serviceReference1,
        // serviceReference2}.
        startCallJumpService( serviceReference2 );

        new Verifications() {{
            bundleContext.addServiceListener( callJumpService );
            op1.addCallListener( callJumpService );
            op2.addCallListener( callJumpService );
            provider1.addRegistrationStateChangeListener( callJumpService );
            provider2.addRegistrationStateChangeListener( callJumpService );
        }};

        Assert.assertTrue( getProviderOnline() );
    }

    /**
     * Mirror of testStart: after stop, each listener added at start should be removed, and the
     * online flag should be false even though provider1 still reports registered.
     */
    @Test
    public void testStop(@Injectable ServiceReference<?> serviceReference2,
                         @Injectable ProtocolProviderService provider2,
                         @Injectable OperationSetBasicTelephony op2)
    {
        // setup a couple of test providers
        new Expectations() {{
            bundleContext.getService( serviceReference2 );
            result = provider2;
            provider2.getOperationSet( OperationSetBasicTelephony.class );
            result = op2;
        }};

        startCallJumpService( serviceReference2 );

        callJumpService.stop( bundleContext );

        new Verifications() {{
            bundleContext.removeServiceListener( callJumpService );
            op1.removeCallListener( callJumpService );
            op2.removeCallListener( callJumpService );
            provider1.removeRegistrationStateChangeListener( callJumpService );
            provider2.removeRegistrationStateChangeListener( callJumpService );
        }};

        Assert.assertFalse( getProviderOnline() );
    }

    /**
     * Online with one received call data and no current call: the pull component is expected to be
     * enabled with that data, and the push component disabled with null.
     */
    @Test
    public void testRegisterForCallUpdatesOnlineNoCalls(@Injectable CallJumpComponent callJumpComponentPull,
                                                        @Injectable CallJumpComponent callJumpComponentPush,
                                                        @Injectable CallData callData,
                                                        @Injectable Call call)
    {
        // setup some basic stuff
        startCallJumpService();

        // Seeded before registering, so the data is already present when the pull component is
        // told its state.
        setReceivedCallData( callData );

        // run the test
        callJumpService.registerForCallPullUpdates( callJumpComponentPull );
        // The push component is registered for a call that the service never learned of through
        // handleNewCall.
        callJumpService.registerForCallPushUpdates( callJumpComponentPush, call );

        // chek that both components where called with the appropriate values
        new Verifications() {{
            {
                callJumpComponentPull.setEnabled( true, callData );
                // The cast fixes the argument type for withNull, which matches only a null
                // argument.
                callJumpComponentPush.setEnabled( false, (CallData)withNull() );
            }
        }};
    }

    /**
     * After handleNewCall for the same call, the roles swap: pull is disabled with null, and push
     * is enabled with the received data.
     */
    @Test
    public void testRegisterForCallUpdatesOnlineThereIsCalls(@Injectable CallJumpComponent callJumpComponentPull,
                                                             @Injectable CallJumpComponent callJumpComponentPush,
                                                             @Injectable CallData callData,
                                                             @Injectable Call call)
    {
        // setup some basic stuff
        startCallJumpService();

        setReceivedCallData( callData );

        // simulate a new call  
        callJumpService.handleNewCall( call );

        // run the test
        callJumpService.registerForCallPullUpdates( callJumpComponentPull );
        // Registered for the very call passed to handleNewCall, which is what lets the push
        // component be enabled.
        callJumpService.registerForCallPushUpdates( callJumpComponentPush, call );

        // chek that both components where called with the appropriate values
        new Verifications() {{
            {
                callJumpComponentPull.setEnabled( false, (CallData)withNull() );
                callJumpComponentPush.setEnabled( true, callData );
            }
        }};
    }

    /**
     * provider1 reports unregistered, so both components are expected to be disabled with null
     * even though call data is present.
     */
    @Test
    public void testRegisterForCallUpdatesOffline(@Injectable CallJumpComponent callJumpComponentPull,
                                                  @Injectable CallJumpComponent callJumpComponentPush,
                                                  @Injectable CallData callData,
                                                  @Injectable Call call)
    {
        // setup some basic stuff
        startCallJumpServiceOffline();

        setReceivedCallData( callData );

        // run the test
        callJumpService.registerForCallPullUpdates( callJumpComponentPull );
        callJumpService.registerForCallPushUpdates( callJumpComponentPush, call );

        // chek that both components where called with the appropriate values
        new Verifications() {{
            {
                callJumpComponentPull.setEnabled( false, (CallData)withNull() );
                callJumpComponentPush.setEnabled( false, (CallData)withNull() );
            }
        }};
    }

    /**
     * The service is never started here; pull is expected to request an action from CommPortal
     * with two non-null callbacks and the flag true, and the sender callback must name itself
     * "CallJump".
     */
    @Test
    public void testPull(@Injectable CallData call,
                         @Injectable CallJumpComponent callJumpComponent,
                         @Injectable CPDataError error)
    {
        // Because this is a plain Expectations block, pull must also read the call id at least
        // once.
        new Expectations() {{
            call.getCallID();
            result = "aaff01";
        }};

        callJumpService.pull( call, callJumpComponent );

        new Verifications() {{
            {
                CPDataSenderCallback senderCallback;
                CPOnNetworkErrorCallback callBackError;

                // withCapture inside Verifications assigns each actual argument of the matched
                // getAction call to the local variable on its left, so the callbacks can be
                // inspected.
                commPortalService.getAction( senderCallback = withCapture(),
                                             callBackError = withCapture(),
                                             true );
                Assert.assertNotNull( senderCallback );
                Assert.assertNotNull( callBackError );
                Assert.assertEquals( "CallJump", senderCallback.getSIName() );

            }
        }};
    }

    /**
     * With null call data, pull should report NO_CALL to the component; no CommPortal request is
     * recorded for this case.
     */
    @Test
    public void testPullNoCall(@Injectable CallJumpComponent callJumpComponent)
    {
        callJumpService.pull( null, callJumpComponent );

        new Verifications() {{
            callJumpComponent.onDataError( CallJumpService.CallJumpResult.NO_CALL );
        }};
    }

    /**
     * Components are registered before data is seeded, then an incoming call event for the
     * registered call should disable pull and enable push with the data. Verifications only
     * require that a matching invocation happened at least once, so calls with other arguments
     * made at registration do not fail it.
     */
    @Test
    public void testCallReceived(@Injectable CallJumpComponent callJumpComponentPull,
                                 @Injectable CallJumpComponent callJumpComponentPush,
                                 @Injectable CallData callData,
                                 @Injectable CallEvent callEvent,
                                 @Injectable Call call)
    {
        new Expectations() {{
            callEvent.getSourceCall();
            result = call;
        }};

        // setup some basic stuff
        startCallJumpService();

        // register the interested components
        callJumpService.registerForCallPullUpdates( callJumpComponentPull );
        callJumpService.registerForCallPushUpdates( callJumpComponentPush, call );

        // set the received call data 
        setReceivedCallData( callData );

        // run the test
        callJumpService.incomingCallReceived( callEvent );

        // chek that both components where called with the appropriate values
        new Verifications() {{
            {
                callJumpComponentPull.setEnabled( false, (CallData)withNull() );
                callJumpComponentPush.setEnabled( true, callData );
            }
        }};
    }

    /**
     * The incoming call enables push; ending that call should restore pull as enabled with the
     * data, and push as disabled with null.
     */
    @Test
    public void testCallEnded(@Injectable CallJumpComponent callJumpComponentPull,
                              @Injectable CallJumpComponent callJumpComponentPush,
                              @Injectable CallData callData,
                              @Injectable CallEvent callEvent,
                              @Injectable Call call)
    {
        new Expectations() {{
            callEvent.getSourceCall();
            result = call;
        }};

        // setup some basic stuff
        startCallJumpService();

        // register the interested components
        callJumpService.registerForCallPullUpdates( callJumpComponentPull );
        callJumpService.registerForCallPushUpdates( callJumpComponentPush, call );

        // set the received call data 
        setReceivedCallData( callData );

        // simulate an incoming call
        callJumpService.incomingCallReceived( callEvent );

        // run the test
        callJumpService.callEnded( callEvent );

        // chek that both components where called with the appropriate values
        new Verifications() {{
            {
                callJumpComponentPull.setEnabled( true, callData );
                callJumpComponentPush.setEnabled( false, (CallData)withNull() );
            }
        }};
    }

    /**
     * A REGISTERED event for a new provider should make the already started service add itself as
     * a call listener on that provider's telephony operation set and as a registration listener on
     * the provider.
     */
    @Test
    public void testServiceChangedRegister(@Injectable ServiceEvent serviceEvent,
                                           @Injectable ServiceReference<?> serviceRef,
                                           @Injectable Bundle serviceBundle,
                                           @Injectable ProtocolProviderService provider,
                                           @Injectable OperationSetBasicTelephony<?> opSetTelephony)
    {
        // setup some basic stuff
        startCallJumpService();

        // setup service mocks
        new Expectations() {{
            serviceEvent.getServiceReference();
            result = serviceRef;
            // Recorded in plain Expectations, so serviceChanged must look up the bundle of the
            // reference at least once.
            serviceRef.getBundle();
            result = serviceBundle;
            bundleContext.getService( serviceRef );
            result = provider;
            serviceEvent.getType();
            result = ServiceEvent.REGISTERED;
            provider.getOperationSet( OperationSetBasicTelephony.class );
            result = opSetTelephony;
        }};

        // run the test
        callJumpService.serviceChanged( serviceEvent );

        // check that the service listens to the new provider
        new Verifications() {{
            {
                opSetTelephony.addCallListener( callJumpService );
                provider.addRegistrationStateChangeListener( callJumpService );
            }
        }};
    }

    /**
     * An UNREGISTERING event for serviceReference1, which start already bound, should remove both
     * of the service's listeners from provider1 and op1.
     */
    @Test
    public void testServiceChangedUnregister(@Injectable ServiceEvent serviceEvent,
                                             @Injectable Bundle bundle)
    {
        // setup some basic stuff
        startCallJumpService();

        // setup service mocks
        new Expectations() {{
            serviceEvent.getServiceReference();
            result = serviceReference1;
            serviceReference1.getBundle();
            result = bundle;
            serviceEvent.getType();
            result = ServiceEvent.UNREGISTERING;
            // getService and getOperationSet are recorded again for this test, so they must run
            // again while handling the event.
            bundleContext.getService( serviceReference1 );
            result = provider1;
            provider1.getOperationSet( OperationSetBasicTelephony.class );
            result = op1;
        }};

        // run the test
        callJumpService.serviceChanged( serviceEvent );

        // check that the service stops listening to the removed provider
        new Verifications() {{
            {
                op1.removeCallListener( callJumpService );
                provider1.removeRegistrationStateChangeListener( callJumpService );
            }
        }};
    }

    /**
     * Losing account registration while online should disable both components with null and clear
     * the online flag.
     */
    @Test
    public void testHandleAccountUnregistered(@Injectable CallJumpComponent callJumpComponentPull,
                                              @Injectable CallJumpComponent callJumpComponentPush,
                                              @Injectable Call call)
    {
        // setup some basic stuff
        startCallJumpService();

        // register the interested components
        callJumpService.registerForCallPullUpdates( callJumpComponentPull );
        callJumpService.registerForCallPushUpdates( callJumpComponentPush, call );

        // run the test
        callJumpService.handleAccountUnregistered();

        // check that both components where updated
        new Verifications() {{
            {
                callJumpComponentPull.setEnabled( false, (CallData)withNull() );
                callJumpComponentPush.setEnabled( false, (CallData)withNull() );
            }
        }};
        // provider should be offline
        Assert.assertFalse( getProviderOnline() );
    }

    /**
     * Starting offline and then gaining registration should enable pull with the seeded data and
     * leave push disabled, since no call is known; the online flag becomes true.
     */
    @Test
    public void testHandleAccountRegistered(@Injectable CallJumpComponent callJumpComponentPull,
                                            @Injectable CallJumpComponent callJumpComponentPush,
                                            @Injectable Call call,
                                            @Injectable CallData callData)
    {
        // setup some basic stuff
        startCallJumpServiceOffline();

        // set the receivd call data
        setReceivedCallData( callData );

        // register the interested components
        callJumpService.registerForCallPullUpdates( callJumpComponentPull );
        callJumpService.registerForCallPushUpdates( callJumpComponentPush, call );

        // run the test
        callJumpService.handleAccountRegistered();

        // check that both components where updated
        new Verifications() {{
            {
                callJumpComponentPull.setEnabled( true, callData );
                callJumpComponentPush.setEnabled( false, (CallData)withNull() );
            }
        }};

        // provider should be online
        Assert.assertTrue( getProviderOnline() );
    }

    /*
     * Helpers
     */

    private void startCallJumpService( boolean online, ServiceReference<?> anotherReference )
    {
        // The array holds one entry, or two when a second reference is given; index 0 is always
        // serviceReference1.
        ServiceReference<?>[] serviceReferences;
        if ( anotherReference != null )
        {
            serviceReferences = new ServiceReference<?>[2];
            // add the second provider
            serviceReferences[1] = anotherReference;
        }
        else
        {
            serviceReferences = new ServiceReference<?>[1];
        }
        // always add the first provider
        serviceReferences[0] = serviceReference1;

        // bind to the services
        try
        {
            // Recording getServiceReferences must sit in a try block because that method declares
            // the checked InvalidSyntaxException.
            new Expectations() {{
                // withNull matches only a null filter, so start must query all providers by the
                // interface name without a filter.
                bundleContext.getServiceReferences( ProtocolProviderService.class.getName(), (String)withNull() );
                result = serviceReferences;
                bundleContext.getService( serviceReference1 );
                result = provider1;
                provider1.getOperationSet( OperationSetBasicTelephony.class );
                result = op1;
                // This result decides the service's initial online state: true for the default
                // helpers, false for startCallJumpServiceOffline.
                provider1.isRegistered();
                result = online;
            }};
        }
        catch ( InvalidSyntaxException e )
        {
            // should not happen
        }

        // start the service
        callJumpService.start( bundleContext );
    }

    /**
     * Starts online with provider1 plus the given extra provider.
     */
    private void startCallJumpService( ServiceReference<?> anotherReference )
    {
        startCallJumpService( true, anotherReference );
    }

    /**
     * Starts online with provider1 only.
     */
    private void startCallJumpService()
    {
        startCallJumpService( true, null );
    }

    /**
     * Starts with provider1 reporting unregistered, so the service begins offline.
     */
    private void startCallJumpServiceOffline()
    {
        startCallJumpService( false, null );
    }

    private boolean getProviderOnline()
    {
        // Reads the private AtomicBoolean by field name, so renaming mProviderOnline in the
        // service breaks this lookup.
        AtomicBoolean ab = ( AtomicBoolean )Deencapsulation.getField( callJumpService, "mProviderOnline" );
        return ab.get();
    }

    private void setReceivedCallData( CallData... callDataParams )
    {
        // Copies the arguments into an ArrayList, which, unlike a fixed-size array view, allows
        // later additions and removals; with no arguments the list is empty.
        List<CallData> callDatas = new ArrayList<CallData>();
        for ( int i = 0; i < callDataParams.length; ++i )
        {
            callDatas.add( callDataParams[i] );
        }
        // Replaces the service's received data list by reflection, bypassing CommPortal; the field
        // name must match exactly.
        Deencapsulation.setField( callJumpService, "mReceivedCallData", callDatas );
    }
}
