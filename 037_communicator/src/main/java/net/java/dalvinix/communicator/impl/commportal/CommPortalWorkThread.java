package net.java.dalvinix.communicator.impl.commportal;

import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.util.Logger;

/**
 * The class used for handling the work queues.
 *
 * Handles a work list, executing the work in order and pausing when there is
 * no work, it's backed off or it's been told to pause.
 */
public class CommPortalWorkThread extends Thread
{
  private final Logger mLog;

  /** The work type handled by this thread */
  private final WorkType mWorkType;

  /** Flag to indicate to the thread whether it should keep going */
  private boolean mKeepGoing = true;

  /** Whether this thread has been told to pause */
  private volatile boolean mPause = false;

  /**
   * Create a thread for handling the passed in list.
   *
   * @param workType  the type of work this thread is to perform
   */
  CommPortalWorkThread(WorkType workType)
  {
    super("CommPortalWorkThread" + workType);
    mLog = Logger.getLogger(CommPortalWorkThread.class, workType.toString());

    mWorkType = workType;
    mLog.debug("Creating CommPortal work thread");
    // mWorkType and mLog are assigned before start(), so run() can use them as soon as the thread
    // begins, even before the constructor returns.
    start();
  }

  /**
   * The run method. Loops, taking work off the work list until told not to.
   */
  @Override
  public void run()
  {
    while (mKeepGoing)
    {
      CopyOnWriteArrayList<WorkItem> workList = mWorkType.getWorkList();

      // Wait if there is no work, we are paused or we are backing off.
      try
      {
        synchronized (this)
        {
          // An empty list takes priority over pause and backoff. wait(0) blocks until another
          // thread calls notify on this object.
          if (workList.isEmpty())
          {
            mLog.debug("Waiting as no work to do");
            wait(0);
          }
          else if (mPause)
          {
            mLog.debug("Waiting as told to pause");
            wait(0);
          }
          else if (mWorkType.getBackoff().shouldWait())
          {
            long backOffTime = mWorkType.getBackoff().getBackOffTime();
            mLog.debug("Waiting as network or EAS problems: " + backOffTime + "ms");
            // This is a timed wait. When it ends, the loop goes on to try the head item, whether
            // or not the backoff still says to wait.
            wait(backOffTime);
          }
        }
      }
      catch (InterruptedException e)
      {
        mLog.info("Interrupted while waiting", e);
      }

      // The list is checked again because the wait can end by notify, timeout or interrupt while
      // the list is still empty.
      if (!workList.isEmpty() && !mPause)
      {
        // Only the head item is worked on. If doWork returns false, the item stays at the head and
        // is tried again on the next pass.
        WorkItem work = workList.get(0);

        boolean remove;
        try
        {
          remove = work.doWork();
          mLog.debug("Done work, " + work.getName() +", remove? " + remove);
        }
        catch (Exception e)
        {
          mLog.error("Exception doing CP work for " + work.getName(), e);
          // A throwing item is removed so that it cannot hold the head of the queue forever.
          remove = true;
        }

        if (remove)
        {
          mLog.info("Completed work item " + work.getName());
          workList.remove(work);
        }
      }
    } // While
  }

  void closeThread()
  {
    mLog.info("Closing the thread");
    // The list is cleared before the flag is cleared, so once the thread wakes it finds no work
    // and leaves the loop at the next check.
    mWorkType.getWorkList().clear();

    // Mark the thread to not pick up any further work and kill it once it's done that last item of work.
    mKeepGoing = false;

    // Notify to trigger the check.
    synchronized (this)
    {
      notify();
    }
  }

  /**
   * Wakes the thread, turning pause off.
   */
  void wake()
  {
    mLog.debug("Told to wake");
    // notify is only sent when pause was on. A wake while not paused does nothing.
    if (mPause)
    {
      mPause = false;

      synchronized (this)
      {
        notify();
      }
    }
  }

  /**
   * Turn pause on.
   */
  void pause()
  {
    mLog.debug("Told to pause");
    // No notify is needed here. The pause is seen at the next pass, after the current item
    // finishes.
    mPause = true;
  }
}
