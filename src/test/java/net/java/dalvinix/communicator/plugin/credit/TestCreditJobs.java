/*
 * Checks that the toolbar button and the per-account credit panel show an account's credit and
 * follow later changes. Setup starts a Python credit server on a free local port and points the
 * credit-check link at it. It also makes `SipActivator.getResources` return a mock that supplies
 * the link, a low-credit limit of 10 and a label. The first test builds a real SIP credit
 * operation set, charges the account through the server, and triggers a re-check with `callEnded`.
 * The second test uses a mocked operation set that fires its listeners during the panel's own
 * request. Teardown closes the static mock, empties the shared provider list and ends the server
 * process.
 */
package net.java.dalvinix.communicator.plugin.credit;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import net.java.dalvinix.communicator.impl.protocol.sip.OperationSetCreditInfoImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.ProtocolProviderServiceSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.SipActivator;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.OperationSetCreditInfo;
import net.java.dalvinix.communicator.service.protocol.event.CreditChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.CreditChangeListener;

import org.jitsi.service.resources.ResourceManagementService;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Job: the toolbar shows the account's prepaid credit, asked of the credit
 * service (the stand-in in stubs/credit) by the SIP provider's credit
 * operation set, and follows it when it changes.
 */
public class TestCreditJobs
{
    /**
     * Server process; null if python3 could not be started, so teardown checks it.
     */
    private Process standIn;
    /**
     * Port the server listens on; the credit link and the charge request both use it.
     */
    private int port;
    /**
     * Kept so teardown can close it; Mockito refuses a second static mock of the same class on a
     * thread while one is open.
     */
    private MockedStatic<SipActivator> sipActivator;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 asks the OS for a free port; the socket is closed at once so the server can bind
        // the same port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        try
        {
            // Starts the server with one account whose user ID and password match the mocked
            // account below, and whose credit is 12.50, the amount the button first shows.
            standIn = new ProcessBuilder("python3", "stubs/credit/credit_standin.py",
                "--port", String.valueOf(port), "--account", "2345551234:secret:12.50")
                .redirectErrorStream(true).start();
        }
        catch (java.io.IOException e)
        {
            // Turns a missing python3 into a skipped test instead of a failure.
            Assume.assumeNoException("python3 is needed for the credit stand-in", e);
        }
        // The stand-in prints one line once it listens.
        new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();

        ResourceManagementService resources = mock(ResourceManagementService.class);
        // The two placeholders are MessageFormat slots the credit code fills per request.
        when(resources.getSettingsString("impl.protocol.sip.CREDIT_CHECK_LINK"))
            .thenReturn("http://127.0.0.1:" + port + "/credit?user={0}&hash={1}");
        // Low-credit limit: 12.50 is at or above 10 and shows black, while 9.50 is below it and
        // shows red.
        when(resources.getSettingsInt("creditLowLimit")).thenReturn(10);
        when(resources.getI18NString(anyString())).thenReturn("Credit");
        // Mockito static mocks hold only on the creating thread, so the credit lookups they serve
        // must run on the test thread.
        sipActivator = mockStatic(SipActivator.class);
        sipActivator.when(SipActivator::getResources).thenReturn(resources);

        BundleContext context = mock(BundleContext.class);
        ServiceReference<?> ref = mock(ServiceReference.class);
        doReturn(ref).when(context).getServiceReference(ResourceManagementService.class.getName());
        doReturn(resources).when(context).getService(ref);
        // Lets `CreditInfoActivator` find the mocked resources through its bundle context.
        CreditInfoActivator.bundleContext = context;
    }

    @After
    public void tearDown()
    {
        // Must run even if the test failed, or later static mocks of `SipActivator` on this thread
        // would fail.
        sipActivator.close();
        // The provider list is reached statically and outlives each test, so it is emptied so the
        // next test sees only its own provider.
        CreditInfoActivator.getCreditProviders().clear();
        if (standIn != null)
            standIn.destroy();
    }

    @Test
    public void testCreditShownAndFollowed() throws Exception
    {
        AccountID account = mock(AccountID.class);
        when(account.getUserID()).thenReturn("2345551234");
        when(account.getAccountPropertyString("PASSWORD")).thenReturn("secret");
        ProtocolProviderServiceSipImpl provider = mock(ProtocolProviderServiceSipImpl.class);
        when(provider.getAccountID()).thenReturn(account);
        when(provider.getOperationSet(OperationSetBasicTelephony.class))
            .thenReturn(mock(OperationSetBasicTelephony.class));

        // The constructor is not public, so it is reached by reflection.
        Constructor<OperationSetCreditInfoImpl> make = OperationSetCreditInfoImpl.class
            .getDeclaredConstructor(ProtocolProviderServiceSipImpl.class);
        make.setAccessible(true);
        OperationSetCreditInfoImpl creditInfo = make.newInstance(provider);
        // The button reaches the credit operation set through the provider, so the mock returns
        // the real one built above.
        when(provider.getOperationSet(OperationSetCreditInfo.class)).thenReturn(creditInfo);
        CreditInfoActivator.getCreditProviders().add(provider);

        // The button reads the credit while it is built, so its text is already set when the next
        // line checks it.
        CreditButton button = new CreditButton();
        assertEquals("\u20ac12.50", button.getText());
        assertTrue(button.isVisible());
        assertEquals(Color.BLACK, button.getForeground());

        // A call costs 3.00; the credit is asked for again when a call ends.
        HttpURLConnection charge = (HttpURLConnection) new URL(
            "http://127.0.0.1:" + port + "/charge?user=2345551234&amount=-3").openConnection();
        charge.setRequestMethod("POST");
        assertEquals(200, charge.getResponseCode());
        // The check right after expects the re-check to have finished by the time this returns:
        // 12.50 minus 3.00 gives 9.50.
        creditInfo.callEnded(null);

        assertEquals("\u20ac9.50", button.getText());
        // 9.50 is below the limit of 10 set in setUp.
        assertEquals("Below the low-credit limit", Color.RED, button.getForeground());
    }

    /**
     * The SIP provider's first check (a second after start) may come while
     * the per-account panel still asks for the credit: its listener must then
     * find the account's button, and the panel follow later changes.
     */
    @Test
    public void testPanelReadyForCheckDuringItsRequest() throws Exception
    {
        // The panel is given only an account address, not the user ID and password the first test
        // needs.
        AccountID account = mock(AccountID.class);
        when(account.getAccountAddress()).thenReturn("2345551234@pbx.test");
        ProtocolProviderServiceSipImpl provider = mock(ProtocolProviderServiceSipImpl.class);
        when(provider.getAccountID()).thenReturn(account);
        OperationSetCreditInfo creditInfo = mock(OperationSetCreditInfo.class);
        when(provider.getOperationSet(OperationSetCreditInfo.class)).thenReturn(creditInfo);
        when(creditInfo.getProtocolProvider()).thenReturn(provider);
        when(creditInfo.getCurrency()).thenReturn(Currency.getInstance("EUR"));
        List<CreditChangeListener> listeners = new ArrayList<>();
        // Stores each listener the panel adds so the test can fire changes at it.
        doAnswer(call -> listeners.add(call.getArgument(0)))
            .when(creditInfo).addCreditChangeListener(any());
        // The check fires while the panel's own request is under way.
        when(creditInfo.getCreditInfo()).thenAnswer(call ->
        {
            for (CreditChangeListener l : listeners)
                l.creditChanged(new CreditChangeEvent(creditInfo, 12.5, Currency.getInstance("EUR")));
            return 12.5;
        });
        CreditInfoActivator.getCreditProviders().add(provider);

        CreditInfoPanel panel = new CreditInfoPanel();
        // The panel must have added exactly one listener, the one the nested check and the later
        // change both reach.
        assertEquals(1, listeners.size());
        // A later change to 4.0 must reach the account's button.
        listeners.get(0).creditChanged(
            new CreditChangeEvent(creditInfo, 4.0, Currency.getInstance("EUR")));

        // The first component is the account's row, and its second child is the credit button.
        javax.swing.JPanel row = (javax.swing.JPanel) panel.getComponent(0);
        javax.swing.AbstractButton button = (javax.swing.AbstractButton) row.getComponent(1);
        assertEquals("\u20ac4.00", button.getText());
    }
}
