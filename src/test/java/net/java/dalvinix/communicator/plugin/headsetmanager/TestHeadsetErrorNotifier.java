/*
 * JMockit tests for HeadsetErrorNotifier that check when its error dialog is shown or disposed.
 * Before each test, mocked resource and configuration services go into a service map, and
 * configuration lookups for user settings return a mocked scoped configuration. The notifier is
 * built only after those expectations are recorded, and its private timer and dialog fields are
 * then overwritten by reflection. The timer mock runs every scheduled task at once, so each dialog
 * outcome can be verified right after the call returns.
 */
package net.java.dalvinix.communicator.plugin.headsetmanager;

import java.util.Timer;
import java.util.TimerTask;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.plugin.conference.impls.DesktopUtilActivatorExpectations;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Unit tests for {@link HeadsetErrorNotifier}.
 *
 * @see {@link HeadsetErrorNotifier}
 *
 * @see {@link HeadsetManagerActivator}
 */
public class TestHeadsetErrorNotifier
{
    @Mocked ResourceManagementService resourceService;
    @Mocked ConfigurationService configurationService;
    @Mocked ScopedConfigurationService userConfig;
    @Mocked Timer timer;
    private ServiceMap serviceMap;
    private HeadsetErrorNotifier mHeadsetErrorNotifier;

    @Before
    public void methodToRunBeforeEachTest()
    {
        initDependencies();

        new HeadsetManagerActivatorExpectations(serviceMap);
        new DesktopUtilActivatorExpectations(serviceMap);

        new Expectations()
        {{
                resourceService.getI18NString(anyString); result = "";
                resourceService.getSettingsString(anyString); result = "";
                // Tests record per-test getBoolean results on userConfig, so user() must hand back
                // this same mock.
                configurationService.user(); result = userConfig;

                // By default treat the timer.schedule method as an immediate run
                timer.schedule(((TimerTask) any), anyLong); result = new Delegate()
                {void runTask(TimerTask task, long delay)
                {
                    // Run the task immediately
                    task.run();
                }};
        }};

        // Construction comes after the expectations so anything the constructor reads from the
        // services is already mocked.
        mHeadsetErrorNotifier = new HeadsetErrorNotifier();

        // Replace the constructed timer with the mock
        Deencapsulation.setField(mHeadsetErrorNotifier, "mTimer", timer);
    }

    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(resourceService);
        serviceMap.put(configurationService);
    }

    @Ignore
    @Test
    public void testErrorDialogShown(@Mocked final ErrorDialog errorDialog)
    {
        // Injecting the mock dialog lets the verification count showDialog calls on it.
        Deencapsulation.setField(mHeadsetErrorNotifier, "mErrorDialog",
                                                             errorDialog);
        new Expectations()
        {{
            // With getBoolean returning false, the dialog is expected to be shown exactly once.
            userConfig.getBoolean(anyString, anyBoolean); result = false;
        }};

        // The zero delay still goes through the timer, which here runs the task straight away.
        mHeadsetErrorNotifier.showDialogWithDelay("Plantronics", "PLANTRONICS",
                                                                           0);

        new Verifications()
        {{
            errorDialog.showDialog(); times = 1;
        }};
    }

    @Ignore
    @Test
    public void testErrorDialogNotShownWhenDontShowAgain(
                                   @Mocked final ErrorDialog errorDialog)
    {
        Deencapsulation.setField(mHeadsetErrorNotifier, "mErrorDialog",
                                                             errorDialog);
        new Expectations()
        {{
            // A true setting must suppress the dialog, so showDialog is verified to run zero
            // times.
            userConfig.getBoolean(anyString, anyBoolean); result = true;
        }};

        mHeadsetErrorNotifier.showDialogWithDelay("Plantronics", "PLANTRONICS",
                                                                           0);

        new Verifications()
        {{
            errorDialog.showDialog(); times = 0;
        }};
    }

    @Ignore
    @Test
    public void testErrorDialogDisposed(
                                   @Mocked final ErrorDialog errorDialog)
    {
        Deencapsulation.setField(mHeadsetErrorNotifier, "mErrorDialog",
                                                             errorDialog);
        // dispose is verified once on the injected dialog after dismissDialog.
        mHeadsetErrorNotifier.dismissDialog();

        new Verifications()
        {{
            errorDialog.dispose(); times = 1;
        }};
    }

    @Ignore
    @Test
    public void testNoExceptionWhenDismissingDialogWhenNoErrorDialog(
                                   @Mocked final ErrorDialog errorDialog)
    {
        // A null dialog field checks that dismissDialog copes with no dialog; any exception fails
        // the test.
        Deencapsulation.setField(mHeadsetErrorNotifier, "mErrorDialog",
                                                             null);

        try
        {
            mHeadsetErrorNotifier.dismissDialog();
        }
        catch(Exception e)
        {
            Assert.fail("Exception thrown when dismissing a null Error Dialog");
        }
    }

    /**
     * Writes a private field; JMockit 1.49 has no Deencapsulation.
     */
    private static class Deencapsulation
    {
        static void setField(Object target, String name, Object value)
        {
            try
            {
                // Passing true for forceAccess lets FieldUtils write private fields; an
                // IllegalAccessException is rethrown as an AssertionError, which fails the calling
                // test.
                FieldUtils.writeField(target, name, value, true);
            }
            catch (IllegalAccessException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
