/*
 * Checks that a contact protocol provider service survives its unresolved-contacts-loaded callback
 * arriving after shutdown. Setup builds a minimal subclass around a mocked account, and that
 * subclass supplies the test's mock data handler.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestAbstractCPContactProtocolProviderService
{
  AbstractCPContactProtocolProviderService abstractCPContactProtocolProviderService;

  AccountID accountID;

  @Mock
  AbstractCommPortalContactDataHandler dataHandler;

  @BeforeEach
  public void setup() {
    // The static mock lasts only for this try block, so any ProtocolProviderActivator calls made
    // during construction return mock defaults.
    try (MockedStatic<ProtocolProviderActivator> protocolProviderActivatorMockedStatic
             = Mockito.mockStatic(ProtocolProviderActivator.class)) {
      accountID = Mockito.mock(AccountID.class);
      abstractCPContactProtocolProviderService = new TestCPContactProtocolProviderService(accountID);
    }
  }

  @Test
  public void testRegisterAfterShutdown() {

    // There is no assertion here: the test passes as long as the callback throws nothing after
    // shutdown.
    abstractCPContactProtocolProviderService.shutdown();
    abstractCPContactProtocolProviderService.onAllUnresovledContactsLoaded();
  }

  /**
   * The class is non-static so createDataHandler can return the outer test's injected dataHandler
   * mock.
   */
  class TestCPContactProtocolProviderService extends AbstractCPContactProtocolProviderService
  {
    protected TestCPContactProtocolProviderService(AccountID account) {
      super(account);
    }

    @Override
    public String getProtocolName() {
      return "testProtocol";
    }

    @Override
    protected AbstractCommPortalContactDataHandler createDataHandler() {
      return dataHandler;
    }
  }


}
