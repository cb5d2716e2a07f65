/*
 * Checks that WorkTypeImpl creates a work thread only when asked and forwards pause, wake and
 * close to it. Setup intercepts every CommPortalWorkThread construction while both work types are
 * built, storing the created instance in the mock field. It then asserts that exactly one thread
 * was made and that the threaded type holds it.
 */
package net.java.dalvinix.communicator.impl.commportal;

import org.apache.http.client.HttpClient;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestWorkTypeImpl {

    WorkTypeImpl workTypeWithThread;
    WorkTypeImpl workTypeWithoutThread;

    @Mock
    CommPortalWorkThread workThread;

    @Mock
    HttpClient httpClient;

    @Before
    public void setup()
    {
        // The construction mock is closed at the end of the block, yet instances made inside it
        // remain mocks, so the tests can still verify calls on them.
        try (MockedConstruction<CommPortalWorkThread> commPortalWorkThreadMockedConstruction = Mockito.mockConstruction(
                CommPortalWorkThread.class, (commPortalWorkThread, context) -> {
                    workThread = commPortalWorkThread;
                }))
        {
            workTypeWithThread = new WorkTypeImpl(httpClient);
            // Passing false to the two-argument constructor builds no thread; the one-argument
            // form does.
            workTypeWithoutThread = new WorkTypeImpl(httpClient, false);
            Assert.assertEquals(1, commPortalWorkThreadMockedConstruction.constructed().size());

            Assert.assertNull(workTypeWithoutThread.getWorkThread());
            Assert.assertNotNull(workTypeWithThread.getWorkThread());
            Assert.assertSame(workThread, workTypeWithThread.getWorkThread());
        }
    }

    @Test
    public void testInteractionsWithThread() {
        // Each call goes to both types. verify checks for exactly one call, so the threadless type
        // must neither reach a thread nor fail on having none.
        workTypeWithThread.pause();
        workTypeWithoutThread.pause();
        Mockito.verify(workThread).pause();

        workTypeWithThread.wake();
        workTypeWithoutThread.wake();
        Mockito.verify(workThread).wake();

        workTypeWithThread.close();
        workTypeWithoutThread.close();
        Mockito.verify(workThread).closeThread();

        // notifyThread is only called, with nothing verified; the test requires just that neither
        // type throws.
        workTypeWithThread.notifyThread();
        workTypeWithoutThread.notifyThread();
    }
}
