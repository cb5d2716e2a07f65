/*
 * Exercises EULAActivator with JMockit mocks. setUp routes service lookups on the mocked bundle
 * context to a mocked configuration service whose global and user scopes are separate mocks. Each
 * test records the document and accepted versions those scopes return. The start-up tests check
 * the LATEST_EULA_ACCEPTED flag and the WISPA notification. The property-change test builds on a
 * fully accepted start, and the accept tests check which versions acceptEULA writes to user
 * configuration.
 */
package net.java.dalvinix.communicator.plugin.eula;

import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.SwingUtilities;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.unittest.SwingUtilitiesExpectations;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class TestEULAActivator
{
    /**
     * These are literal copies of the activator's property names; verifications match by value, so
     * they must stay equal to the activator's constants.
     */
    public static final String EULA_ACCEPTED_VER_PROP = "net.java.dalvinix.communicator.plugin.eula.EULA_ACCEPTED_VER";
    public static final String EXTRA_EULA_ACCEPTED_VER_PROP = "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_ACCEPTED_VER";
    public static final String LATEST_EULA_ACCEPTED = "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";

    /**
     * The service caches and bundle context live in static fields of EULAActivator, not in this
     * instance.
     */
    EULAActivator eulaActivator = new EULAActivator();
    @Mocked BundleContext context;
    @Mocked ConfigurationService configService;
    @Mocked ScopedConfigurationService userConfig;
    @Mocked ScopedConfigurationService globalConfig;
    @Mocked WISPAService wispaService;
    @Mocked ServiceUtils serviceUtils;
    @Mocked SwingUtilities swingUtilities;
    @Mocked Bundle bundle;
    @Mocked BundleContext differentContext;

    @Before
    public void setUp()
    {
        new SwingUtilitiesExpectations();
        // The minTimes = 0 after each recorded call makes these stubs optional, so a test that
        // never reaches a given lookup still passes.
        new Expectations()
        {{
            ServiceUtils.getService(context, ConfigurationService.class); result = configService;
            minTimes = 0;
            configService.global(); result = globalConfig;
            minTimes = 0;
            configService.user(); result = userConfig;
            minTimes = 0;
            context.getBundles(); result = ArrayUtils.toArray(bundle);
            minTimes = 0;
            bundle.getBundleContext(); result = differentContext;
            minTimes = 0;
            ServiceUtils.getService(context, WISPAService.class); result = wispaService;
            minTimes = 0;
        }};
    }

    @Test
    public void testStartUpNoNewEula()
    {
        new Expectations()
        {{
            // Both documents match their accepted versions (123/123 and 234/234), so both are
            // ACCEPTED and the flag is written true with no notification.
            globalConfig.getInt(EULAActivator.EULA_VER_PROP, -1); result = 123;
            userConfig.getInt(EULAActivator.EULA_ACCEPTED_VER_PROP, -1); result = 123;
            globalConfig.getInt(EULAActivator.EXTRA_EULA_VERSION_PROP, -1); result = 234;
            userConfig.getInt(EXTRA_EULA_ACCEPTED_VER_PROP, -1); result = 234;
        }};

        eulaActivator.start(context);

        // Checks that the listener was registered on the global scope for the extra EULA version
        // and that the flag was written true.
        new Verifications(){{
            globalConfig.addPropertyChangeListener(EULAActivator.EXTRA_EULA_VERSION_PROP, eulaActivator);
            userConfig.setProperty(LATEST_EULA_ACCEPTED, true);
        }};
    }

    @Test
    public void testStartUpNewEulaNotYetAccepted()
    {
        new Expectations()
        {{
            globalConfig.getInt(EULAActivator.EULA_VER_PROP, -1); result = 123;
            // 123 against accepted 124 and 234 against accepted 124 both differ, and neither
            // accepted value is -1, so both documents are UPDATED.
            userConfig.getInt(EULAActivator.EULA_ACCEPTED_VER_PROP, -1); result = 124;
            globalConfig.getInt(EULAActivator.EXTRA_EULA_VERSION_PROP, -1); result = 234;
            userConfig.getInt(EXTRA_EULA_ACCEPTED_VER_PROP, -1); result = 124;
        }};

        eulaActivator.start(context);

        new Verifications()
        {{
            userConfig.setProperty(LATEST_EULA_ACCEPTED, false); times = 1;
            List<LegalDocumentType> legalDocumentTypes;
            // Captures the list sent to WISPA; its order follows the fixed APP_EULA, CARRIER_EULA
            // iteration.
            wispaService.notify(WISPANamespace.BRANDING, WISPAAction.DATA, legalDocumentTypes = withCapture());
            Assert.assertEquals(LegalDocumentType.APP_EULA, legalDocumentTypes.get(0));
            Assert.assertEquals(LegalDocumentType.CARRIER_EULA, legalDocumentTypes.get(1));
        }};
    }

    @Test
    public void testStartUpNewEulaNotYetAccepted_noUpdatedLegalDocs()
    {
        new Expectations()
        {{
            globalConfig.getInt(EULAActivator.EULA_VER_PROP, -1); result = 123;
            // Accepted versions of -1 make both documents NOT_ACCEPTED. The flag is therefore
            // false, but the updated list is empty and no notification is sent.
            userConfig.getInt(EULAActivator.EULA_ACCEPTED_VER_PROP, -1); result = -1;
            globalConfig.getInt(EULAActivator.EXTRA_EULA_VERSION_PROP, -1); result = 234;
            userConfig.getInt(EXTRA_EULA_ACCEPTED_VER_PROP, -1); result = -1;
        }};

        eulaActivator.start(context);

        new Verifications()
        {{
            userConfig.setProperty(LATEST_EULA_ACCEPTED, false); times = 1;
            wispaService.notify(WISPANamespace.BRANDING, WISPAAction.DATA, any); times = 0;
        }};
    }
    @Test
    public void testEULAPropertyChange()
    {
        // Reuses the all-accepted start, so the activator is running with the flag already true
        // before the change arrives.
        testStartUpNoNewEula();
        PropertyChangeEvent event = new PropertyChangeEvent(this,
                EULAActivator.EXTRA_EULA_VERSION_PROP, 234, 235);

        new Expectations()
        {{
            //Change which EULA version sip/globalConfig returns (but do not change currently accepted
            //version, sip.userConfig.EXTRA_EULA_ACCEPTED_VER_PROP), then send the change event
            //to the activator.
            globalConfig.getInt(EULAActivator.EXTRA_EULA_VERSION_PROP, -1); result = 235;
        }};

        // The extra EULA is now 235 against an accepted 234, so the carrier EULA is UPDATED and
        // re-evaluation writes the flag false.
        eulaActivator.propertyChange(event);

        new Verifications()
        {{
            //Verify the new EULA is treated as not accepted
            userConfig.setProperty(LATEST_EULA_ACCEPTED, false);
        }};
    }

    @Test
    public void testAcceptNonAcceptedLegalDocuments(){
        new Expectations()
        {{
            globalConfig.getInt(EULAActivator.EULA_VER_PROP, -1); result = 123;
            // With no accepted versions, both documents are NOT_ACCEPTED, so the onboarding
            // consent analytics path runs before the versions are stored.
            userConfig.getInt(EULAActivator.EULA_ACCEPTED_VER_PROP, -1); result = -1;
            globalConfig.getInt(EULAActivator.EXTRA_EULA_VERSION_PROP, -1); result = 234;
            userConfig.getInt(EXTRA_EULA_ACCEPTED_VER_PROP, -1); result = -1;
        }};

        // Called statically without start; the versions written must be the global ones recorded
        // above.
        EULAActivator.acceptEULA();

        new Verifications()
        {{
            userConfig.setProperty(LATEST_EULA_ACCEPTED, true);
            userConfig.setProperty(EULA_ACCEPTED_VER_PROP, 123);
            userConfig.setProperty(EXTRA_EULA_ACCEPTED_VER_PROP, 234);

        }};
    }

    @Test
    public void testAcceptUpdatedLegalDocuments(){
        new Expectations()
        {{
            globalConfig.getInt(EULAActivator.EULA_VER_PROP, -1); result = 123;
            // Accepted 122 and 233 differ from 123 and 234, so both documents are UPDATED and the
            // update analytics path runs. The written versions are the same as in the non-accepted
            // case.
            userConfig.getInt(EULAActivator.EULA_ACCEPTED_VER_PROP, -1); result = 122;
            globalConfig.getInt(EULAActivator.EXTRA_EULA_VERSION_PROP, -1); result = 234;
            userConfig.getInt(EXTRA_EULA_ACCEPTED_VER_PROP, -1); result = 233;
        }};

        EULAActivator.acceptEULA();

        new Verifications()
        {{
            userConfig.setProperty(LATEST_EULA_ACCEPTED, true);
            userConfig.setProperty(EULA_ACCEPTED_VER_PROP, 123);
            userConfig.setProperty(EXTRA_EULA_ACCEPTED_VER_PROP, 234);

        }};
    }
}
