/*
 * Checks that the multi-user-chat operation set cancels its timer on cleanUp. init records
 * configuration-service expectations, puts the configuration service and bundle context into a
 * ServiceMap, and then records that a Timer named "checkMUC" is created and that the provider is
 * asked for its persistent-presence set. Only after that is the object under test constructed, so
 * the recorded calls cover its constructor.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.Timer;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

public class TestOperationSetMultiUserChatJabberImpl
{
    OperationSetMultiUserChatJabberImpl operationSetMultiUserChatJabberImpl;
    
    @Mocked
    Timer mockMUCTimer;
    
    ServiceMap serviceMap;
    
    @Mocked
    ConfigurationServiceImpl configurationService;
    
    @Mocked
    BundleContext bundleContext;
    
    @Mocked
    ScopedConfigurationService global;
    
    @Mocked
    ScopedConfigurationService user;
    
    @Mocked
    ProtocolProviderServiceJabberImpl mockJabberProvider;
    
    @Mocked
    OperationSetPersistentPresenceJabberImpl mockPresenceOpSet;
    
    @Before
    public void init()
    {
        initDependencies();
        new Expectations()
        {
            {
                new Timer("checkMUC");
                
                // The provider returns the mocked presence set for this lookup.
                mockJabberProvider.getOperationSet(OperationSetPersistentPresence.class);
                result = mockPresenceOpSet;
            }
        };
        
        operationSetMultiUserChatJabberImpl = new OperationSetMultiUserChatJabberImpl(
            mockJabberProvider);
    }
    
    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        ConfigurationServiceExpectations.record(configurationService, global, user);
        
        serviceMap.put(configurationService);
        
        serviceMap.put(bundleContext);
        
    }
    
    @Test
    public void testCleanUp()
    {
        operationSetMultiUserChatJabberImpl.cleanUp();
        
        // Passes only if cleanUp called cancel on a mocked Timer at least once.
        new Verifications()
        {
            {
                mockMUCTimer.cancel();
            }
        };
    }
}
