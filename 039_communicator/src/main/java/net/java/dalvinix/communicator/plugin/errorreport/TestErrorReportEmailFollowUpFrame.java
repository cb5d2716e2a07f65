/*
 * Unit test for building an error report's follow-up email. It registers mocked resource,
 * configuration, analytics and class-of-service services and stubs each localized fragment that
 * the builder requests. It then checks both the analytics event and the exact recipient, subject
 * and body passed to EmailUtils.createEmail. The expected body shows the joining order:
 * description, directory number, business group ID, then report ID.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import static org.mockito.Mockito.*;

import net.java.dalvinix.communicator.plugin.desktoputil.EmailUtils;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.PrepareUtilActivator;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestErrorReportEmailFollowUpFrame
{
    @Mock ResourceManagementService resourceManagementService;
    @Mock ConfigurationService configurationService;
    @Mock ScopedConfigurationService globalConfigurationService;
    @Mock AnalyticsService analyticsService;
    @Mock CPCos cpCos;
    ConfigurationUtils configurationUtils;
    private MockedStatic<UtilActivator> utilActivatorMockedStatic;
    private MockedStatic<ErrorReportActivator> errorReportActivatorMockedStatic;
    private ServiceMap serviceMap = new ServiceMap();

    @Before
    public void setUp() {
        initDependencies();
        utilActivatorMockedStatic = PrepareUtilActivator.prepareMocks(serviceMap);
        errorReportActivatorMockedStatic = PrepareErrorReportActivator.prepareMocks(serviceMap);
        // The business group name becomes the argument of the BUSINESS_GROUP_ID fragment.
        when(cpCos.getBGName()).thenReturn("Test BG");
        // The global scope supplies the active-user value stubbed in the test.
        when(configurationService.global()).thenReturn(globalConfigurationService);
        configurationUtils = Mockito.mock(ConfigurationUtils.class);
    }

    private void initDependencies()
    {
        // A fresh map per test keeps the previous test's mock instances from being registered
        // again.
        serviceMap = new ServiceMap();
        serviceMap.put(resourceManagementService);
        serviceMap.put(configurationService);
        serviceMap.put(analyticsService);
        serviceMap.put(cpCos);
    }

    @After
    public void after()
    {
        utilActivatorMockedStatic.close();
        // Closing lets the next test open these static mocks again on this thread.
        errorReportActivatorMockedStatic.close();
    }

    @Test
    public void testSendAnalyticAndErrorReport()
    {
        // Scoped to this test, so createEmail is only recorded for verification and not run.
        try (MockedStatic<EmailUtils> emailUtilsMockedStatic = mockStatic(EmailUtils.class))
        {
            // The active user's value becomes the directory number fragment.
            when(globalConfigurationService.getString("net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER"))
                    .thenReturn("2345557007");
            // Each stub matches only this exact key and argument array; any other arguments get
            // Mockito's default answer.
            when(resourceManagementService.getI18NString("plugin.errorreport.EMAIL_SUBJECT",
                    new String[]{"There is a problem with chat"}))
                    .thenReturn("[MaX UC Desktop] There is a problem with chat");
            when(resourceManagementService.getI18NString("plugin.errorreport.BUSINESS_GROUP_ID",
                    new String[]{"Test BG"}))
                    .thenReturn("\n\nBusiness group ID: Test BG");
            when(resourceManagementService.getI18NString("plugin.errorreport.DIRECTORY_NUMBER",
                    new String[]{"2345557007"}))
                    .thenReturn("\n\nDirectory number: 2345557007");
            when(resourceManagementService.getI18NString("plugin.errorreport.REPORT_ID",
                    new String[]{"57437289769a84debc3"}))
                    .thenReturn("\n\nReport ID: 57437289769a84debc3");

            // Arguments are recipient, description and report ID; the report ID must match the
            // REPORT_ID stub above.
            ErrorReportEmailFollowUpFrame.createFollowUpEmail("user@mail.example",
                    "There is a problem with chat",
                    "57437289769a84debc3");
            verify(analyticsService).onEvent(AnalyticsEventType.CREATE_ERROR_EMAIL_FOLLOW_UP);
            // Each fragment starts with its own blank-line separator, so the body is the
            // description followed directly by the directory number, business group and report ID
            // fragments.
            emailUtilsMockedStatic.verify(() -> EmailUtils.createEmail("user@mail.example",
                    "[MaX UC Desktop] There is a problem with chat",
                    "There is a problem with chat\n\nDirectory number: 2345557007\n\nBusiness group ID: Test BG\n\nReport ID: 57437289769a84debc3"));
        }
    }
}
