package net.java.dalvinix.communicator.impl.commportal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.security.InvalidParameterException;

import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithoutDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.client.HttpClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestCommPortalCometThread {

    CommPortalCometWithoutDataThread cometThread;

    @Mock ServerBackoff backoff;
    @Mock HttpClient httpClient;
    @Mock InternalCommPortalService commportalService;
    @Mock CommPortalCometTimeout cometTimeout;
    @Mock CPDataRegistrationWithoutDataCallback registrationCallback;
    @Mock CPOnNetworkErrorCallback networkErrorCallback;
    @Mock CPDataRegistrationWithoutDataCallback registrationCallback2;
    @Mock CPOnNetworkErrorCallback networkErrorCallback2;
    @Mock WorkItemCometWithoutData workItem;

    @BeforeEach
    public void setup() {
        // MockitoExtension uses strict stubs. Stubs that some tests never use are marked lenient
        // to avoid UnnecessaryStubbingException.
        lenient().when(registrationCallback.getSIName()).thenReturn("SIName");
        lenient().when(registrationCallback2.getSIName()).thenReturn("SIName");
        lenient().when(commportalService.getUrl()).thenReturn("cp.com");
        lenient().when(commportalService.getValidSessionId()).thenReturn("session123");
    }

    @Test
    public void testRun() {
        // Given that there's a work item that will run twice
        when(backoff.getBackOffTime()).thenReturn(0L);

        // run() only returns after closeThread. The second doWork answer calls it, so the loop
        // makes exactly two passes and getBackOffTime is read once per pass.
        prepareMocks(() -> {
            // When I run the comet thread
            cometThread.run();

            // Then I expect the increaseConnections() method to be called once
            verify(commportalService).increaseConnections();

            // And I expect that getBackOffTime is called twice
            verify(backoff, times(2)).getBackOffTime();

            // And I expect that doWork is called twice
            verify(workItem, times(2)).doWork();

            // And I expect the decreaseConnections() method to be called once
            verify(commportalService).decreaseConnections();
        }, () -> {
            // On the first do work, record that it was called
            when(workItem.doWork()).thenAnswer(arg -> {
                System.out.println("doWorkSuccess");
                return null;
            }).thenAnswer(arg2 -> {
                System.out.println("doWorkLast");
                // After the second time around the loop, stop the thread
                cometThread.closeThread();
                return null;
            });
        });
    }

    @Test
    public void testBackoff() {
        // Given that backoff tells me to wait at least 1ms before trying
        when(backoff.getBackOffTime()).thenReturn(1L);

        // A non-zero backoff makes the thread wait before trying. The test only checks that run()
        // still finishes after one pass.
        prepareMocks(() -> {
            // When I run the comet thread
            cometThread.run();

            // I expect there is no need for assertions because it just shouldn't break
        }, () -> {
            // Set up the work item so that doing it once closes the thread
            when(workItem.doWork()).thenAnswer(arg2 -> {
                System.out.println("doWorkLast");
                // Closing on the first doWork limits the test to a single pass.
                cometThread.closeThread();
                return null;
            });
        });
    }

    @Test
    public void testCallback() {
        // Given we have a data registration callback registered
        prepareMocks(() -> {
            // The callback handler has not yet been called
            verify(registrationCallback, never()).onDataChanged();

            // When a callback is made
            cometThread.onDataChanged();

            // Then the callback handler is called
            verify(registrationCallback).onDataChanged();

            // When triggering the callback handler again
            cometThread.onDataChanged();

            // Then the callback handler is called again
            verify(registrationCallback, times(2)).onDataChanged();

            // When triggering the callback handler a third time
            cometThread.onDataChanged();

            // Then the callback handler is called a third time
            verify(registrationCallback, times(3)).onDataChanged();
        }, () -> {
            // When I run the mocks, do nothing
        });
    }

    @Test
    public void testMultipleCallbacks() {
        // Given we have a data registration callback registered
        prepareMocks(() -> {
            // When we add a second callback handler
            cometThread.addCallback(registrationCallback2, networkErrorCallback2);

            // Neither has yet been called
            verify(registrationCallback, never()).onDataChanged();
            // The second registration was added with its own network error callback.
            verify(registrationCallback2, never()).onDataChanged();

            // When a callback is made
            cometThread.onDataChanged();

            // Then the first callback handler is called
            verify(registrationCallback).onDataChanged();

            // And the second callback handler is also called
            verify(registrationCallback2).onDataChanged();

            // When a second callback is made
            cometThread.onDataChanged();

            // Then the first callback handler is called
            verify(registrationCallback, times(2)).onDataChanged();

            // And the second callback handler is also called
            verify(registrationCallback2, times(2)).onDataChanged();


            // When a third callback is made
            cometThread.onDataChanged();

            // Then the first callback handler is called
            verify(registrationCallback, times(3)).onDataChanged();

            // And the second callback handler is also called
            verify(registrationCallback2, times(3)).onDataChanged();

            // When we remove the second handler
            boolean isEmpty = cometThread.removeCallback(registrationCallback2);

            // removeCallback returns true only when no callbacks remain, which tells the caller
            // the thread may be closed.
            assertFalse(isEmpty, "Told to close thread that should not close");

            // And we make another callback
            cometThread.onDataChanged();

            // Then the first callback handler is called again
            verify(registrationCallback, times(4)).onDataChanged();
            // But the second callback handler is not
            verify(registrationCallback2, times(3)).onDataChanged();


            // When we remove the last handler
            isEmpty = cometThread.removeCallback(registrationCallback);
            assertTrue(isEmpty, "Told not to close thread that should close");

            // And we make another callback
            cometThread.onDataChanged();

            // Then neither callback handlers are called
            verify(registrationCallback, times(4)).onDataChanged();
            verify(registrationCallback2, times(3)).onDataChanged();

            // When we add the second handler back in twice
            cometThread.addCallback(registrationCallback2, null);
            // Adding the same callback a second time must not create a second registration. A null
            // network error callback is accepted.
            cometThread.addCallback(registrationCallback2, null);

            // And we make a callback
            cometThread.onDataChanged();

            // Then only the second callback handler is called, and only once, because it is
            // registered only once
            verify(registrationCallback, times(4)).onDataChanged();
            verify(registrationCallback2, times(4)).onDataChanged();
        }, () -> {
            // When I run the mocks, do nothing
        });
    }

    @Test
    public void testExceptionThrownOnRemoval() {
        // Given I don't add a second handler
        prepareMocks(() -> {
           // When I try to remove a handler that was never added
            try {
                // Removing a callback that was never added must throw InvalidParameterException
                // rather than return a flag.
                cometThread.removeCallback(registrationCallback2);
                // The test should not reach here because the above should have thrown
                fail("Expected an exception but did not get one");
            } catch (InvalidParameterException e) {
                // An InvalidParameter exception is expected
            } catch (Throwable t) {
                fail("Unexpected exception");
            }
        }, () -> {
            // When I run the mocks, do nothing
        });
    }

    /**
     * All use of cometThread must happen inside onMocksPrepared. The construction mock closes at
     * the end of the try block, and any WorkItemCometWithoutData built after that is real.
     */
    private void prepareMocks(PrepareMocksCallback prepareMocksCallback, WorkItemMockCallback workItemMockCallback) {
        try (MockedConstruction<WorkItemCometWithoutData> ignored =
                     mockConstruction(WorkItemCometWithoutData.class,
                             withSettings()
                                     .useConstructor(
                                             cometThread, cometThread,
                                             commportalService,
                                             cometTimeout,
                                             httpClient,
                                             backoff),
                             (mock, context) -> {
                                 // Each WorkItemCometWithoutData built while the construction mock
                                 // is open becomes the workItem field. The test's stubbing is then
                                 // applied right away, before any doWork call.
                                 workItem = mock;
                                 workItemMockCallback.onWorkItemMocked();
                             })) {
            // The thread is built inside the try so that any work item it creates, in its
            // constructor or in run(), is intercepted.
            cometThread = new CommPortalCometWithoutDataThread(
                    httpClient, registrationCallback,
                    networkErrorCallback,
                    commportalService,
                    cometTimeout,
                    backoff);

            prepareMocksCallback.onMocksPrepared();
        }
    }

    /**
     * Functional interfaces, so that each test can pass its body and its work item stubbing as
     * lambdas.
     */
    private interface PrepareMocksCallback {
        void onMocksPrepared();
    }
    private interface WorkItemMockCallback { void onWorkItemMocked(); }
}
