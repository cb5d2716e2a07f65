/*
 * Checks that an AbstractCPContactProtocolProviderService subclass tolerates the
 * all-unresolved-contacts-loaded callback after it has been shut down, using a mocked account and
 * data handler.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestAbstractCPContactProtocolProviderService
{
    AbstractCPContactProtocolProviderService
            abstractCPContactProtocolProviderService;

    AccountID accountID;

    @Mock
    AbstractCommPortalContactDataHandler dataHandler;

    @Before
    public void setup()
    {
        // ProtocolProviderActivator's statics are mocked only while the service is built and are
        // closed when the try block ends, so the test body itself runs without them.
        try (final MockedStatic<ProtocolProviderActivator>
                     protocolProviderActivatorMockedStatic = Mockito.mockStatic(
                        ProtocolProviderActivator.class))
        {
            accountID = Mockito.mock(AccountID.class);
            abstractCPContactProtocolProviderService
                    = new TestCPContactProtocolProviderService(accountID);
        }
    }

    @Test
    public void testRegisterAfterShutdown()
    {
        abstractCPContactProtocolProviderService.shutdown();
        // The test has no assertions, so it passes as long as this callback, arriving after
        // shutdown, throws nothing.
        abstractCPContactProtocolProviderService.onAllUnresovledContactsLoaded();
    }

    class TestCPContactProtocolProviderService
            extends AbstractCPContactProtocolProviderService
    {
        protected TestCPContactProtocolProviderService(AccountID account)
        {
            super(account);
        }

        @Override
        public String getProtocolName()
        {
            return "testProtocol";
        }

        @Override
        protected AbstractCommPortalContactDataHandler createDataHandler()
        {
            return dataHandler;
        }
    }
}
