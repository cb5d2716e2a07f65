/*
 * Unit test for EditContactDisplayer that uses JMockit. The setup records expectations so that the
 * activator returns a mocked configuration service. Any property read from its user scope answers
 * "test", and so does any resource string lookup. The displayer is then built against a mocked
 * window and a mocked contact, so no real UI is created. The single test builds the IM detail with
 * IM turned off and one mocked IM provider, then checks that addDetailListeners finishes without
 * throwing.
 */
package net.java.dalvinix.communicator.plugin.contactdetails.displayer;

import java.util.Arrays;

import mockit.Expectations;
import mockit.Mocked;

import net.java.dalvinix.communicator.plugin.contactdetails.ContactDetailsActivator;
import net.java.dalvinix.communicator.plugin.contactdetails.ContactDetailsWindow;
import net.java.dalvinix.communicator.plugin.contactdetails.Resources;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestEditContactDisplayer
{
    /**
     * The activator's and the configuration helpers' static methods are mocked.
     */
    @Mocked
    ContactDetailsActivator contactDetailsActivator;
    
    @Mocked
    ConfigurationUtils configurationUtils;
    
    /**
     * The constructor receives only these mocks, so it never touches a real window or real contact
     * data.
     */
    @Mocked ContactDetailsWindow detailsWindow;
    @Mocked MetaContact metaContact;
    @Mocked Resources resources;
    
    @Mocked ConfigurationService configurationService;
    @Mocked ScopedConfigurationService user;
    
    EditContactDisplayer displayer;
    
    @Before
    public void setup()
    {
        new Expectations()
        {{
            ContactDetailsActivator.getConfigurationService();
            result = configurationService;
            
            configurationService.user();
            result = user;
            
            // Code that reads configuration gets a non-null string back, whatever the key.
            user.getProperty((String) any);
            result = "test";
            
            Resources.getString((String) any);
            result = "test";
        }};

        // Built after the expectations are recorded, so any configuration or resource calls made
        // by the constructor receive the mocked results.
        displayer = new EditContactDisplayer(detailsWindow, metaContact);
        
    }
    
    @Test
    public void addDetailListeners_NullValuesTest(@Mocked TransparentPanel detailsPanel,
                                                  @Mocked ProtocolProviderService imProvider)
    {
        // Create the IM panel.
        new Expectations()
        {{
            // IM reported as disabled.
            ConfigurationUtils.isImEnabled();
            // IM is reported as off while an IM provider still exists, and addIMDetail builds its
            // panel under these conditions.
            result = false;
            
            // Add for the IM details panel.
            ContactDetailsActivator.getProviders(OperationSetBasicInstantMessaging.class);
            result = Arrays.asList(imProvider);
            
        }};
        
        displayer.addIMDetail(detailsPanel);
        
        // An exception is turned into a plain test failure, so the test checks only that the call
        // completes.
        try
        {
            displayer.addDetailListeners();
        }
        catch(Exception ex)
        {
            Assert.fail();
        }
    }
}
