/*
 * Checks that WorkTypeImpl creates and owns a CommPortalWorkThread when built with the
 * one-argument constructor, and creates none when false is passed. It also checks that pause, wake
 * and close are forwarded to that thread, while the thread-less instance accepts the same calls
 * without failing.
 */
package net.java.dalvinix.communicator.impl.commportal;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import org.apache.http.client.HttpClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestWorkTypeImpl {

    WorkTypeImpl workTypeWithThread;
    WorkTypeImpl workTypeWithoutThread;

    @Mock
    CommPortalWorkThread workThread;


    @Mock
    HttpClient httpClient;

    @BeforeEach
    public void setup() {

        // Construction is intercepted only inside this try block, and each constructed mock
        // replaces the @Mock workThread field.
        try (MockedConstruction<CommPortalWorkThread>
                 commPortalWorkThreadMockedConstruction =
                 mockConstruction(CommPortalWorkThread.class, (mock, context) -> {
                workThread = mock;
            }
         )) {

            workTypeWithThread = new WorkTypeImpl(httpClient);
            workTypeWithoutThread = new WorkTypeImpl(httpClient, false);

            // Across both instances exactly one thread is constructed, which belongs to the
            // default constructor.
            assertEquals(1, commPortalWorkThreadMockedConstruction.constructed().size());

            assertNull(workTypeWithoutThread.getWorkThread());
            assertNotNull(workTypeWithThread.getWorkThread());
            // hack for test - the sole item being constructed is our thread so
            // therefore the first in the list is ours
            assertSame(workThread, workTypeWithThread.getWorkThread());
        }
    }

    @Test
    public void testInteractionsWithThread() {

        workTypeWithThread.pause();
        workTypeWithoutThread.pause();
        // verify defaults to exactly one call, so the thread-less instance must not reach any
        // thread.
        verify(workThread).pause();

        workTypeWithThread.wake();
        workTypeWithoutThread.wake();
        verify(workThread).wake();

        workTypeWithThread.close();
        workTypeWithoutThread.close();
        verify(workThread).closeThread();

        // Nothing is verified here; both calls only have to finish without throwing.
        workTypeWithThread.notifyThread();
        workTypeWithoutThread.notifyThread();

    }
}
