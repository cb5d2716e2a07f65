package net.java.dalvinix.communicator.impl.commportal;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import org.apache.http.client.HttpClient;
import org.junit.Before;
import org.junit.Test;

public class TestWorkTypeImpl
{
    /**
     * We have to store these as member variables, because we use {@link org.junit.Before} to
     * create them anew per test. For all tests to be consistent.
     */
    WorkTypeImpl workTypeWithThread;
    WorkTypeImpl workTypeWithoutThread;


    @Mocked
    CommPortalWorkThread workThread;

    @Mocked
    HttpClient httpClient;



    @Before
    public void setup()
    {
        // The constructor must be recorded before the work types are built, so the verification
        // below can count the calls.
        new Expectations()
        {
            {
                new CommPortalWorkThread((WorkType)any);
            }
        };

        workTypeWithThread = new WorkTypeImpl(httpClient);
        // Passing false makes a work type with no thread. The count of 1 below shows no second
        // thread was created.
        workTypeWithoutThread = new WorkTypeImpl(httpClient, false);

        new Verifications()
        {
            {
                //this constructor gets called only once, for the work type with a thread
                new CommPortalWorkThread((WorkType)any);
                times = 1;
                new CommPortalWorkThread(workTypeWithThread);
                times = 1;
            }
        };
    }


    @Test
    public void testInteractionsWithThread()
    {

        //three of the methods will do nothing if the thread is null, need to test both cases
        workTypeWithThread.pause();
        workTypeWithoutThread.pause();

        new Verifications()
        {
            {
                // With no count given, this checks for at least one call. The thread-less type
                // only has to not throw.
                workThread.pause();
            }
        };


        workTypeWithThread.wake();
        workTypeWithoutThread.wake();

        new Verifications()
        {
            {
                workThread.wake();
            }
        };


        workTypeWithThread.close();
        workTypeWithoutThread.close();

        new Verifications()
        {
            {
                workThread.closeThread();
            }
        };


        // Nothing is verified here; neither call may throw.
        workTypeWithThread.notifyThread();
        workTypeWithoutThread.notifyThread();
    }
}
