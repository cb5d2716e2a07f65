package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.MessageLite;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;

/**
 *
 * NamespaceHandler is the superclass of all WISPA Namespace handlers. These are used
 * to process messages on the various namespaces.
 *
 */
public abstract class NamespaceHandler
{
  private static final Logger sLog = Logger.getLogger(NamespaceHandler.class);

  // Store a reference to the WISPA connector, in case we need to send events back to the client
  protected final AbstractAPIConnector mConnector;

  // Threading service - used to spawn new threads
  protected static ThreadingService sThreadingService;

  /**
   * Queued events and WISPA events
   *
   * mQueuedActions is used to temporarily store actions until the handler
   * can run them, at which point they are moved to the threading service.
   * mQueuedWISPAActions is used to temporarily store the WISPA actions before we get the register event.
   */
  @VisibleForTesting
  ConcurrentLinkedQueue<QueuedAction> mQueuedActions = new ConcurrentLinkedQueue<>();
  /**
   * Concurrent queues, because actions are added from socket and service callbacks and drained on
   * other threads. The first queue waits for canRunActions. This second one waits for an open
   * client channel.
   */
  @VisibleForTesting
  ConcurrentLinkedQueue<QueuedAction> mQueuedWISPAActions = new ConcurrentLinkedQueue<>();

  interface QueuedAction
  {
   void process();
  }

  private static Class<?>[] args = {byte[].class, int.class};

  /**
   * Constructor
   *
   * @param connector the connector this namespace handler uses
   */
  public NamespaceHandler(AbstractAPIConnector connector)
  {
    mConnector = connector;
    // This field is static, so each new handler overwrites the one instance shared by all
    // handlers.
    sThreadingService = WISPAActivator.getThreadingService();
    // This calls the subclass override before the subclass constructor body runs. Overrides may
    // therefore rely only on mConnector and static state.
    addWispaEventListeners();
  }

  /**
   * Function to determine is all services required have been added & are likely valid. Subclasses
   * should override this to make sure that all services they require have been registered &
   * initialized (configuration service for example). Until the functionality required for this function to
   * end up returning true is complete, all actions will be queued.
   * @return True if we are ready to process queued actions
   */
  protected abstract boolean canRunActions();

  /**
   * Schedule an action to run on the threading service when possible.
   *
   * @param threadName The name this action should be given on the thread so that it can easily be identified in the logs
   * @param processThread The action to be run
   */
  protected void ensureActionRuns(String threadName, WISPAProcessThread processThread)
  {
    sLog.entry();
    if (canRunActions())
    {
      sLog.debug("Schedule immediate WISPA thread: ", threadName);
      // Runs asynchronously, so callers return before the action has executed.
      sThreadingService.submit(threadName, processThread);
    }
    else
    {
      sLog.debug("Queue WISPA thread: ", threadName);
      mQueuedActions.add(() -> {
        sThreadingService.submit(threadName, processThread);
      });
    }

    sLog.exit();
  }

  /**
   * Schedule an action to run on the threading service after a delay when possible.
   *
   * @param threadName The name this action should be given on the thread so that it can easily be identified in the logs
   * @param runnable The action to be run
   * @param delay The delay period
   */
  protected void ensureActionRunsWithDelay(String threadName, WISPACancellableRunnable runnable, long delay)
  {
    sLog.entry();
    if (canRunActions())
    {
      sLog.debug("Schedule task: ", threadName, ", with delay: ", delay ," ms");
      sThreadingService.schedule(threadName, runnable, delay);
    }
    else
    {
      sLog.debug("Queue task: ", threadName, ", with delay: ", delay ," ms");
      // The delay counts from when the queue is drained, not from this call.
      mQueuedActions.add(() -> {
        sThreadingService.schedule(threadName, runnable, delay);
      });
    }

    sLog.exit();
  }

  /**
   * Process all the queued actions.
   */
  protected void processQueuedActions()
  {
    // Does nothing while the handler is still not ready. The actions then stay queued in FIFO
    // order for a later call.
    if (canRunActions())
    {
      QueuedAction action = mQueuedActions.poll();
      while (action != null) {
        // process() only submits the action to the threading service. The action itself runs later
        // on another thread.
        action.process();
        action = mQueuedActions.poll();
      }
    }
  }

  /**
   * Send an event message to the client. If the channel is open, it will send a new thread off to handle
   * processing the data, otherwise messages will be queued.
   *
   * @param event The WISPA event
   * @param data The WISPA message
   */
  protected void sendEvent(WISPAAction event, MessageLite data)
  {
    WISPANamespace namespace = getNamespace();
    // The thread name joins the namespace and event with " - " so the log shows which message is
    // being sent.
    String threadName = namespace.toString() + " - " + event.toString();
    WISPAProcessThread processThread = new WISPAProcessThread(() -> {
      mConnector.sendEvent(namespace, event, data);
    });

    // The channel state is checked now. Data captured here is sent unchanged once the queue is
    // drained.
    if (isWispaAvailable())
    {
      sLog.debug("Schedule immediate WISPA thread: ", threadName);
      sThreadingService.submit(threadName, processThread);
    }
    else
    {
      sLog.debug("Queue WISPA thread: ", threadName);
      mQueuedWISPAActions.add(() -> {
        sThreadingService.submit(threadName, processThread);
      });
    }
  }

  /**
   * Helper for making sure WISPA is available before sending any events.
   *
   * @return True if WISPA is available
   */
  private boolean isWispaAvailable()
  {
    // Both a stored client and an open channel are needed. Before handleRegister runs, no client
    // is stored.
    SocketIOClient client = mConnector.getClient(getNamespace());
    return (client != null) && client.isChannelOpen();
  }

  /**
   * Process all the queued WISPA actions.
   */
  protected void processQueuedWISPAActions()
  {
    // A closed channel leaves everything queued until the next register.
    if (isWispaAvailable())
    {
      QueuedAction action = mQueuedWISPAActions.poll();
      while (action != null)
      {
        action.process();
        action = mQueuedWISPAActions.poll();
      }
    }
  }

  /**
   * Return the namespace that this class handles
   *
   * @return the WISPA namespace
   */
  public abstract WISPANamespace getNamespace();

  /**
   * Add the listeners for WISPA events needed by the class
   */
  void addWispaEventListeners()
  {
    sLog.wispa("Adding WISPA event listeners");
    mConnector.ensureHasNamespace(getNamespace());
    mConnector.addEventListener(this.getNamespace(), WISPAAction.REGISTER, this::handleRegister);
  }

  /**
   * Removes all listeners for the namespace
   */
  public void removeListeners()
  {
    sLog.wispa("Removing WISPA event listeners");
    mConnector.removeEventListener(this.getNamespace(), WISPAAction.REGISTER);
  }

  /**
   * Handle an incoming register message
   * @param client the calling WISPA client
   * @param args the arguments for the event
   * @param ackSender object to allow us to send an acknowledgement
   */
  void handleRegister(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
  {
    // args.get(0) is assumed to be a byte array. The client is stored before draining the queue so
    // that isWispaAvailable sees it and the queued sends go out.
    sLog.debug("Client asked to register on namespace " + this.getNamespace() + ", data was " + Arrays.toString((byte[])args.get(0)));

    // Store the client for this namespace
    mConnector.setClient(this.getNamespace(), client);

    // Send the acknowledgement
    ackSender.sendAckData(this.getNamespace().getRegisterMessage());

    // Process any actions that were waiting for us to register
    processQueuedWISPAActions();
  }

  /**
   * Logs the message the caller is about to send
   * @param event the event
   * @param data  the data the caller is about to send
   */
  public abstract void logMessage(WISPAAction event, MessageLite data);
}
