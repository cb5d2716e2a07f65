package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.MessageLite;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Verify the base Namespace handler class correctly handles events
 * which can and can't be sent to clients.
 */
public class TestNamespaceHandler
{
  /**
   * NamespaceHandler that we are testing.  A real class that extends the
   * abstract base class we are interested in testing.
   */
  private NamespaceHandler mHandler;

  /**
   * ElectronAPIConnector to pass through into NamespaceHandler, which this class manages
   */
  @Mocked
  ElectronAPIConnector mConnector;

  /**
   * ThreadingService so we can check that the handler queues a thread correctly
   */
  @Mocked
  ThreadingService mThreadingService;

  /**
   * Client to pass through when sending events
   */
  @Mocked
  SocketIOClient mClient;

  @Before
  public void setUp()
  {
    // The handler gets the threading service from WISPAActivator - intercept
    // that so we can do assertions on it
    new MockUp<WISPAActivator>()
    {
      @Mock
      public ThreadingService getThreadingService()
      {
        return mThreadingService;
      }
    };

    // With the mocking setup complete, can create the handler itself
    mHandler = new MockNamespaceHandler(mConnector);
  }

  /**
   * Set the client and whether its channel is open.
   * Each test decides which client the connector returns and whether it
   * is open, rather than using one big expectation block.
   *
   * @param client      Client to return
   * @param isChannelOpen  Whether the client is open or not
   */
  private void setExpectations(SocketIOClient client, boolean isChannelOpen)
  {
    // Set base expectations.  minTimes= 0 because we can't guarantee these will be called.
    new Expectations()
    {{
       // No count is given, so by default every test must call getClient at least once. A null
       // client means no client is connected.
       mConnector.getClient((WISPANamespace) any);
       result = client;

       // With a null client the open check is never reached, hence minTimes = 0.
       mClient.isChannelOpen();
       result = isChannelOpen;
       minTimes = 0;
    }};
  }

  @Test
  public void testSendEvent()
  {
    // For this test we assert that when a client exists and is open, we pass
    // the event off to the threading service - just that we send the event off.
    setExpectations(mClient, true);

    // Send event
    mHandler.sendEvent(WISPAAction.DUMMY_ACTION, null);

    // Check we pass a thread to threading service
    new Verifications()
    {{
       // The thread name is built from the CORE namespace and DUMMY_ACTION. Changing either one
       // changes this expected string.
       mThreadingService.submit("/core - dummy", (WISPAProcessThread) any);
       times = 1;
    }};

    // Check action is not queued
    Assert.assertEquals(0L, mHandler.mQueuedWISPAActions.size());
  }

  @Test
  public void testSendEventWhenNoClientExists()
  {
    // If there is no client, we don't send the event.  We add it to the
    // queue of events we can't send instead.
    setExpectations(null, false);

    // Send event
    mHandler.sendEvent(WISPAAction.DUMMY_ACTION, null);

    // Check we are NOT creating a thread when we can't send (client)
    new Verifications()
    {{
       // Submit must not be called at all, not even once, when there is no client.
       mThreadingService.submit("/core - dummy", (WISPAProcessThread) any);
       times = 0;
    }};

    // Check action IS queued
    Assert.assertEquals(1L, mHandler.mQueuedWISPAActions.size());
  }

  @Test
  public void testSendEventWhenNotConnected()
  {
    // If the client's channel is not open, we don't send the event.  We add
    // it to the queue of events we can't send instead.
    setExpectations(mClient, false);

    // Send event
    mHandler.sendEvent(WISPAAction.DUMMY_ACTION, null);

    // Check we are NOT creating a thread when we can't send (client, not open)
    new Verifications()
    {{
       mThreadingService.submit("/core - dummy", (WISPAProcessThread) any);
       times = 0;
    }};

    // Check action IS queued
    Assert.assertEquals(1L, mHandler.mQueuedWISPAActions.size());
  }

  /**
   * canRunActions always returns true, so only whether a client exists and is open decides between
   * sending and queueing.
   */
  private class MockNamespaceHandler extends NamespaceHandler
  {
    @Override
    protected boolean canRunActions()
    {
      return true;
    }

    MockNamespaceHandler(AbstractAPIConnector connector)
    {
      super(connector);
    }

    @Override
    public WISPANamespace getNamespace()
    {
      // CORE supplies the "/core" prefix that the tests expect in the thread name.
      return WISPANamespace.CORE;
    }

    /**
     * Logging is a no-op because the tests pass null data.
     */
    @Override
    public void logMessage(WISPAAction event, MessageLite data)
    {
    }
  }
}
