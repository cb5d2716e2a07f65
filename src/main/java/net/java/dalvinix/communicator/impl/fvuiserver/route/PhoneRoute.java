/*
 * Serves the /phone HTTP GET routes that let a client drive telephony: place, answer, hang up,
 * hold, transfer, pull and park calls, list active calls and read call history. processGet takes
 * the sub-path from capture group 2 of routeMatcher and dispatches to one handler. Each handler
 * reads query values from the inherited params map, appends progress text to the inherited message
 * field and returns an HTTP status, which processGet turns into the response. Calls are found
 * through the SIP UI service's in-progress calls or through the preferred provider's basic
 * telephony operation set, and peers are matched after their numbers are normalised by the phone
 * number utils service. Results go out as JSON through the CallDetails and CallHistory inner
 * classes, and hold, pull and call lookups poll under TimeoutTaskRunner with a
 * WAITING_FOR_ERRORS_TIME limit.
 */
package net.java.dalvinix.communicator.impl.fvuiserver.route;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.callhistory.CallHistoryServiceImpl;
import net.java.dalvinix.communicator.impl.callhistory.CallRecordImpl;
import net.java.dalvinix.communicator.impl.calljump.CallJumpServiceImpl;
import net.java.dalvinix.communicator.impl.fvuiserver.FVUIServerActivator;
import net.java.dalvinix.communicator.impl.fvuiserver.task.TimeoutTaskRunner;
import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.StandardUIServiceImpl;
import net.java.dalvinix.communicator.impl.gui.main.CallPullButton;
import net.java.dalvinix.communicator.impl.gui.main.call.CallManager;
import net.java.dalvinix.communicator.impl.protocol.sip.CallParkOrbitImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.CallPeerSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.OperationSetCallParkSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.SipActivator;
import net.java.dalvinix.communicator.service.callhistory.CallPeerRecord;
import net.java.dalvinix.communicator.service.callhistory.CallRecord;
import net.java.dalvinix.communicator.service.calljump.CallData;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.CallPeerState;
import net.java.dalvinix.communicator.service.protocol.CallState;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.OperationSetCallPark;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Handles one request: the session and the route matcher are handed to AbstractRoute, and
 * processGet reads capture group 2 of that matcher to pick the action.
 */
@SuppressWarnings("unused")
public class PhoneRoute extends AbstractRoute {
    private final static Logger logger = Logger.getLogger(PhoneRoute.class);
    /**
     * Prefix written at the start of message, so a request for "/call" starts its text as
     * "/phone/call".
     */
    public static final String ROOT = "/phone";
    /**
     * Sub-paths compared with capture group 2 in the switch of processGet; they must be
     * compile-time constants to serve as case labels.
     */
    public static final String CALL = "/call";
    public static final String ANSWER = "/answer";
    public static final String HANGUP = "/hangup";
    public static final String HOLD = "/hold";
    public static final String HISTORY = "/history";
    public static final String ACTIVE_CALLS = "/active_calls";
    public static final String PULL = "/pull";
    public static final String PARK = "/park";
    public static final String TRANSFER = "/transfer";
    /**
     * Operation names built into exception messages so the client can tell which action found no
     * call or failed.
     */
    public static final String OPERATION_PULL = "Pull call";
    public static final String OPERATION_PARK = "Park call";
    public static final String OPERATION_TRANSFER = "Transfer call";
    public static final String OPERATION_CALL = "Create call";
    public static final String OPERATION_HANGUP = "Hang up call";
    public static final String OPERATION_ANSWER = "Answer call";
    public static final String OPERATION_HOLD = "put on/off Hold";
    /**
     * Limit in milliseconds given to TimeoutTaskRunner for both the hold-state wait (polled every
     * 250 ms) and the call-appearance wait (polled every second).
     */
    public static final long WAITING_FOR_ERRORS_TIME = 5000;
    /**
     * Configuration key of the park access code; the orbit constructor of CallDetails reads it and
     * puts the orbit code after it to build parkDialNumber.
     */
    private static final String parkAccessCodeConfig = "net.java.dalvinix.communicator.plugin.callpark.parkaccesscode";

    public PhoneRoute(NanoHTTPD.IHTTPSession session, Matcher routeMatcher) {
        super(session, routeMatcher);
    }

    @Override
    public NanoHTTPD.Response processGet() {
        // NOT_FOUND stays in place only for the default case, so an unknown sub-path gets 404
        // while every known one gets its handler's status.
        NanoHTTPD.Response.IStatus returnCode = NanoHTTPD.Response.Status.NOT_FOUND;
        String group = routeMatcher.group(2);
        message = ROOT + group;
        // Each case leaves the labelled block with break, so exactly one handler runs and
        // execution continues at the log line below.
        CARRY_OUT_REQUEST: {
            switch (group) {
                case CALL:
                    message += "\nmake a call";
                    returnCode = doPhoneCall();
                    break CARRY_OUT_REQUEST;
                case ACTIVE_CALLS:
                    message += "\nactive calls list";
                    returnCode = getActiveCalls();
                    break CARRY_OUT_REQUEST;
                case ANSWER:
                    message += "\nanswer a call";
                    returnCode = doAnswerCall();
                    break CARRY_OUT_REQUEST;
                case HANGUP:
                    message += "\nhang up a call";
                    returnCode = doHangup();
                    break CARRY_OUT_REQUEST;
                case HOLD:
                    message += "\nput a call on hold";
                    returnCode = doPutOnHold();
                    break CARRY_OUT_REQUEST;
                case HISTORY:
                    message += "\ncall history";
                    returnCode = getCallHistory();
                    break CARRY_OUT_REQUEST;
                case TRANSFER:
                    message += "\ntransfer call";
                    returnCode = doCallTransfer();
                    break CARRY_OUT_REQUEST;
                case PULL:
                    message += "\npull call";
                    returnCode = doCallPull();
                    break CARRY_OUT_REQUEST;
                case PARK:
                    message += "\npark call";
                    returnCode = doCallPark();
                    break CARRY_OUT_REQUEST;
                default:
                    message += "\nInvalid URI";
                    break CARRY_OUT_REQUEST;
            }
        }
        logger.info("Server answered with status: " + returnCode.getRequestStatus());
        return createResponse(returnCode);
    }

    private NanoHTTPD.Response.IStatus doCallTransfer() {
        // BAD_REQUEST is kept unless both parameters pass isParameterValid, so a missing peer or
        // target yields 400 without touching any call.
        NanoHTTPD.Response.Status status = NanoHTTPD.Response.Status.BAD_REQUEST;
        String peer = "peer";
        String to = "to";
        // Only the first value of each parameter is used; the address is null when the parameter
        // is not valid.
        String peerAddr = isParameterValid(peer) ? params.get(peer).get(0) : null;
        String toAddr = isParameterValid(to) ? params.get(to).get(0) : null;
        // The names are recorded in requiredParams whatever the request holds, so the inherited
        // response code can see which parameters this route expects.
        requiredParams.add(to);
        requiredParams.add(peer);
        try {
            if (isParameterValid(peer) && isParameterValid(to)) {
                CallDetails callDetails = transferCall(peerAddr, toAddr);
                status = handleSuccess("Successfully transferred the call", logger, callDetails);
            }
        } catch (ForbiddenStateException e) {
            // Covers the case where no call is found, the main frame is hidden, or the target
            // matches the peer or the own number.
            status =  handleForbiddenState(e, logger);
        } catch (Exception e) {
            status = handleUnexpectedErrorState(e, logger);
        }
        return status;
    }

    private NanoHTTPD.Response.IStatus doCallPull() {
        // Same shape as the transfer handler: 400 unless a valid peer is given, then the pull
        // waits for the call to reappear as established.
        NanoHTTPD.Response.Status status = NanoHTTPD.Response.Status.BAD_REQUEST;
        String peer = "peer";
        String peerAddr = isParameterValid(peer) ? params.get(peer).get(0) : null;
        requiredParams.add(peer);
        try {
            if (isParameterValid(peer)) {
                CallDetails callDetails = pullCall(peerAddr);
                status = handleSuccess("Successfully pull the call", logger, callDetails);
            }
        } catch (ForbiddenStateException e) {
            status = handleForbiddenState(e, logger);
        } catch (Exception e) {
            status = handleUnexpectedErrorState(e, logger);
        }
        return status;
    }

    private NanoHTTPD.Response.IStatus doCallPark() {
        // Missing or invalid peer leaves BAD_REQUEST; on success the response carries the orbit
        // and dial codes added by the orbit constructor of CallDetails.
        NanoHTTPD.Response.Status status = NanoHTTPD.Response.Status.BAD_REQUEST;
        String peer = "peer";
        String peerAddr = isParameterValid(peer) ? params.get(peer).get(0) : null;
        try {
            if (isParameterValid(peer)) {
                CallDetails callDetails = parkCall(peerAddr);
                status = handleSuccess("Successfully parked the call", logger, callDetails);
            }
        } catch (ForbiddenStateException e) {
            status = handleForbiddenState(e, logger);
        } catch (Exception e) {
            status = handleUnexpectedErrorState(e, logger);
        }
        return status;
    }

    private NanoHTTPD.Response.IStatus getCallHistory() {
        // Absent "last" yields -1, which is passed to findLast unchanged; a non-numeric value
        // throws NumberFormatException and is reported through the unexpected-error path.
        List<String> lastCalls = params.get("last");
        NanoHTTPD.Response.Status status;
        try {
            //used for parsing the request passed by the client, for specifying count of the last calls
            int last = isParameterValid(lastCalls) ? Integer.parseInt(lastCalls.get(0)) : -1;
            CallHistory callHistory = new CallHistory(last);
            status = handleSuccess("Successfully created the call history", logger, callHistory);
        } catch (Exception e) {
            status = handleUnexpectedErrorState(e, logger);
        }
        return status;
    }

    private NanoHTTPD.Response.IStatus getActiveCalls() {
        // No ForbiddenStateException catch here, so a missing telephony service is reported
        // through handleUnexpectedErrorState; no active calls gives a successful empty JSON array.
        NanoHTTPD.Response.IStatus status;
        try {
            JSONArray activeCalls = new JSONArray();
            OperationSetBasicTelephony opSet = getOperationSetBasicTelephony();
            Iterator<Call> callIterator = opSet.getActiveCalls();

            while (callIterator.hasNext()) {
                activeCalls.add(new CallDetails(callIterator.next()));
            }
            status = handleSuccess("Active Calls list returned successfully", logger, activeCalls);
        } catch (Exception e) {
            status = handleUnexpectedErrorState(e, logger);
        }
        return status;
    }

    private NanoHTTPD.Response.IStatus doPhoneCall() {
        // 400 remains when the "to" parameter is absent or empty; INTERNAL_ERROR is used when no
        // telephony provider is registered.
        NanoHTTPD.Response.Status status = NanoHTTPD.Response.Status.BAD_REQUEST;
        List<String> destinationList = params.get("to");
        requiredParams.add("to");

        try {
            if (destinationList != null && !destinationList.isEmpty()) {
                String contact = destinationList.get(0);
                List<ProtocolProviderService> telephonyProviders =
                        GuiActivator.getRegisteredProviders(OperationSetBasicTelephony.class);

                // With several providers the chosen one's protocol name is stored as the user's
                // preferredProvider before the call is placed; with exactly one provider the call
                // is placed directly.
                if (telephonyProviders.size() > 1) {
                    ProtocolProviderService providerService =
                            selectTelephonyProvider(telephonyProviders);
                    // selectTelephonyProvider returns null when no provider matches the preference
                    // and none is registered.
                    if (providerService != null) {
                        FVUIServerActivator.getConfigurationService().user().setProperty(
                                OperationSetBasicTelephony.class.getName() + ".preferredProvider",
                                providerService.getProtocolName()
                        );
                        createCall(contact);
                        status = handleSuccess("Call done", logger);
                    } else {
                        status = NanoHTTPD.Response.Status.INTERNAL_ERROR;
                        message += "\nFailed to create Call\nThere's no telephony provider registered";
                    }
                } else if (!telephonyProviders.isEmpty()) {
                    createCall(contact);
                    status = handleSuccess("Call done", logger);
                } else {
                    status = NanoHTTPD.Response.Status.INTERNAL_ERROR;
                    message += "\nFailed to create Call\nThere's no telephony provider registered";
                }
            }
        } catch (Exception e) {
            status = handleUnexpectedErrorState(e, logger);
        }
        return status;
    }

    private NanoHTTPD.Response.IStatus doAnswerCall() {
        // Empty peer selects the first call still in CALL_INITIALIZATION; otherwise only calls in
        // that state whose peer matches are searched.
        String peer = isParameterValid("peer") ? params.get("peer").get(0) : "";
        NanoHTTPD.Response.IStatus status;
        try {
            Call call = peer.isEmpty() ? getIncomingCall() : findCallByPeer(peer, false);
            if (call == null) {
                throw new CallNotFoundException(OPERATION_ANSWER);
            }
            String info = "Call was answered";
            // The answer is queued for the Swing event thread, and the response is built right
            // away, so the state reported in CallDetails is the one before the answer runs.
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        CallManager.answerCall(call);
                    }
                });
            }
            status = handleSuccess(info, logger, new CallDetails(call));
        } catch (ForbiddenStateException e) {
            status = handleForbiddenState(e, logger);
        } catch (Exception e) {
            status = handleUnexpectedErrorState(e, logger);
        }
        return status;
    }


    private NanoHTTPD.Response.IStatus doHangup() {
        // Takes no peer parameter: only the first in-progress call from the SIP UI service is hung
        // up, and none found gives the forbidden-state response.
        Iterator<? extends Call> callIterator = getInProgressCall();
        NanoHTTPD.Response.IStatus status;
        try {
            if (!callIterator.hasNext()) {
                throw new CallNotFoundException(OPERATION_HANGUP);
            }
            Call call = callIterator.next();
            String info = "Call was Hung up";
            SipActivator.getUIService().hangupCall(call);
            status = handleSuccess(info, logger);
        } catch (ForbiddenStateException e) {
            status = handleForbiddenState(e, logger);
        } catch (Exception e) {
            status = handleUnexpectedErrorState(e, logger);
        }
        return status;
    }

    private NanoHTTPD.Response.IStatus doPutOnHold() {
        OperationSetBasicTelephony opSet;
        // Works on the first peer of the first in-progress call; the status body is the new hold
        // flag.
        Iterator<? extends Call> callIterator = getInProgressCall();
        NanoHTTPD.Response.IStatus status;
        try {
            opSet = getOperationSetBasicTelephony();
            if (!callIterator.hasNext()) {
                message += "\nThere's no call to put on hold";
                throw new CallNotFoundException(OPERATION_HOLD);
            }
            Call call = callIterator.next();
            Iterator<? extends CallPeer> callPeers = call.getCallPeers();
            if (callPeers.hasNext()) {
                CallPeer peer = callPeers.next();
                // onHold is the target state, the opposite of the current one: a held peer is
                // taken off hold and the text reads "Call was put off hold".
                boolean onHold = !CallPeerState.isOnHold(peer.getState());
                String holdText = onHold ? "on" : "off";
                String info = "Call was put " + holdText + " hold";
                try {
                    if (onHold) {
                        opSet.putOnHold(peer);
                    } else {
                        opSet.putOffHold(peer);
                    }
                    // Blocks until the peer's state reflects the change; a timeout surfaces as
                    // CallOperationFailedException and is reported as an unexpected error.
                    waitForCallHolding(peer, onHold);
                    status = handleSuccess(info, logger, onHold);
                } catch (OperationFailedException e) {
                    e.printStackTrace();
                    message += "\nOperation Failed";
                    status = NanoHTTPD.Response.Status.INTERNAL_ERROR;
                }
            } else {
                message += "\nCall doesn't have peer";
                status = NanoHTTPD.Response.Status.INTERNAL_ERROR;
            }
        } catch (ForbiddenStateException e) {
            status = handleForbiddenState(e, logger);
        } catch (Exception e) {
            status = handleUnexpectedErrorState(e, logger);
        }
        return status;
    }

    /**
     * Polls the peer state every 250 ms, so up to about 20 checks fit in the 5000 ms limit; the
     * runner's timeout is rethrown under the hold operation name.
     */
    private void waitForCallHolding(final CallPeer peer,
                                    final boolean onHold) throws CallOperationFailedException {
        try {
            TimeoutTaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupt ends the loop through the catch below, letting the runner's
                        // thread finish.
                        while (CallPeerState.isOnHold(peer.getState()) != onHold) {
                            Thread.sleep(250);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, WAITING_FOR_ERRORS_TIME, "On hold state didn't change");
        } catch (TimeoutTaskRunner.TimeoutStateException t) {
            throw new CallOperationFailedException(OPERATION_HOLD, t);
        }
    }

    /**
     * @param telephonyProviders list of Telephony protocol provider services
     * @return preferred telephony provider
     */
    private ProtocolProviderService selectTelephonyProvider(
            List<ProtocolProviderService> telephonyProviders) {
        // A provider whose protocol name equals the stored preference wins and stops the loop;
        // otherwise the first registered provider seen is kept. For [A registered, B preferred], A
        // is picked first and then replaced by B. An empty list, or no preferred and no registered
        // provider, returns null, and with no stored preference the equals check never matches.
        String preferredProviderName = FVUIServerActivator.getConfigurationService()
                .user().getString(OperationSetBasicTelephony.class.getName() + ".preferredProvider");
        ProtocolProviderService selectedProvider = null;

        for (ProtocolProviderService provider : telephonyProviders) {
            String name = provider.getProtocolName();
            logger.debug("Looking for preferred provider at: " + name);
            if (name.equals(preferredProviderName)) {
                logger.info("Found preferred provider: " + name);
                selectedProvider = provider;
                break;
            }
            if (selectedProvider == null &&  provider.isRegistered()) {
                logger.info("Select registered provider: " + name);
                selectedProvider = provider;
            }
        }
        return selectedProvider;
    }

    /**
     * creates a call with either a string or a number
     * @param contact destination number
     */
    private void createCall(String contact) {
        logger.info("creating call to " + contact);
        // Reformatting.NEEDED asks the UI service to reformat the destination before dialling, so
        // the caller may pass a number or other string.
        SipActivator.getUIService().createCall(UIService.Reformatting.NEEDED, contact);
        message += "\nCalling " + contact;
    }

    /**
     * Needs the main frame visible and an established call with the given peer; the transfer is
     * refused when the target normalises to the peer's address or to the own number. For example
     * "5551234" against a peer "5551234@host" gets the peer's domain appended and compares equal,
     * so it is rejected.
     */
    private CallDetails transferCall(String peerAddress, String toAddress) throws ForbiddenStateException {
        Call call = findCallByPeer(peerAddress);
        StandardUIServiceImpl uiService = FVUIServerActivator.getUIService();
        if (uiService != null && isComponentVisible(uiService.getMainFrame())) {
            if (call != null && call.getCallPeers().hasNext()) {
                CallPeer peer = call.getCallPeers().next();
                // First stored account whose user ID is a valid number, or an empty string when
                // none is; compared to the target the same way as the peer.
                String myPhoneNumber = getMyPhoneNumber();
                message += "\nCall found";
                if ( !compareSIPAddresses(peer.getAddress(), toAddress) &&
                        !compareSIPAddresses(myPhoneNumber, toAddress) ) {
                    // Only the first peer of the call is transferred.
                    CallManager.transferCall(call.getCallPeers().next(), toAddress, UIService.Reformatting.NEEDED);
                } else {
                    throw new ForbiddenStateException("Invalid Number: You cannot transfer this call to the same " +
                            "number as the peer or the current number");
                }
            } else {
                message += "\nThere's no available call for transferring";
                throw new CallNotFoundException("Transferring Call");
            }
        } else {
            throw new MainFrameNotVisibleException();
        }
        return new CallDetails(call);
    }

    private CallDetails pullCall(String peerAddress) throws CallNotFoundException, CallOperationFailedException,
            InvalidSyntaxException, NoSuchFieldException, IllegalAccessException, MainFrameNotVisibleException,
            TelephoneServiceNotFoundException {
        Call call;
        // The button is looked up among the main window's plugin components; when it is absent or
        // hidden getCallData returns null and CallNotFoundException follows.
        CallPullButton callPullButton = getCallPullButton();
        CallData callData = getCallData(callPullButton);
        CallJumpServiceImpl callJumpService = FVUIServerActivator.getCallJumpService();
        if (callData != null) {
            // After the pull, the call must appear as an established call with the given peer
            // within the wait limit, or the pull is reported as failed.
            callJumpService.pull(callData, callPullButton);
            message += "\nPull Call operation performed";
            call = waitForCall(peerAddress, OPERATION_PULL, true);
        } else {
            message += "\nThere's no available call for pulling";
            throw new CallNotFoundException(OPERATION_PULL);
        }
        return new CallDetails(call);
    }

    /**
     * The Runnable cannot hand back the call it found, so after the polling ends the call is
     * looked up once more. That second lookup can still return null when the loop stopped early on
     * a missing telephony service or an interrupt.
     */
    private Call waitForCall(final String peerAddress,
                             final String operation,
                             final boolean establish) throws CallOperationFailedException, TelephoneServiceNotFoundException {
        try {
            TimeoutTaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    Call peer = null;
                    do {
                        try {
                            // One-second spacing gives about five lookups inside the 5000 ms
                            // limit; establish selects in-progress calls when true and
                            // initializing calls when false.
                            Thread.sleep(1000);
                            peer = findCallByPeer(peerAddress, establish);
                        } catch (TelephoneServiceNotFoundException e) {
                            logger.error(e);
                            return;
                        } catch (InterruptedException e) {
                            return;
                        }
                    } while (peer == null);
                }
            }, WAITING_FOR_ERRORS_TIME, "No call found for peer" + peerAddress);
            if (establish) {
                message += "\nCall was established";
            } else {
                message += "\nCall was initialized";
            }
        } catch (TimeoutTaskRunner.TimeoutStateException t) {
            message += "\nOperation failed";
            throw new CallOperationFailedException(operation, t);
        }
        return findCallByPeer(peerAddress, establish);
    }

    private CallDetails parkCall(String peerAddress) throws CallNotFoundException, CallOperationFailedException,
                NoSuchFieldException, IllegalAccessException, CallOrbitNotFoundException, TelephoneServiceNotFoundException
    {
        CallParkOrbitImpl callParkOrbit = null;
        Call call = findCallByPeer(peerAddress);
        OperationSetCallParkSipImpl operationSetCallPark = (OperationSetCallParkSipImpl)
                this.getOperationSetCallPark();
        if (operationSetCallPark.isCallParkAvailable() && operationSetCallPark.isEnabled()) {
            if (call != null && call.getCallPeers().hasNext()) {
                CallPeer peer = call.getCallPeers().next();
                // The operation set's private orbits map is read through getField; its entries are
                // visited in HashMap order, which is not defined.
                HashMap<String, CallParkOrbitImpl> orbits =
                        (HashMap<String, CallParkOrbitImpl>) this.getField(operationSetCallPark, "orbits");

                Iterator<Map.Entry<String,CallParkOrbitImpl>> iterator = orbits.entrySet().iterator();
                // Advances until it holds an orbit that is not busy: for orbits [busy, free] the
                // first is skipped and the second is used; an empty map or all busy throws
                // CallOrbitNotFoundException.
                while (callParkOrbit == null || callParkOrbit.getState().isBusy()) {
                    if (iterator.hasNext()) {
                        callParkOrbit = iterator.next().getValue();
                    } else {
                        throw new CallOrbitNotFoundException(OPERATION_PARK);
                    }
                }
                callParkOrbit.parkCall(peer);
            } else {
                message += "\nThere's no available call for parking";
                throw new CallNotFoundException(OPERATION_PARK);
            }
        } else {
            throw new CallOperationFailedException(OPERATION_PARK, "Call Park isn't enabled");
        }
        // The orbit is passed on so the response lists the orbit code and the dial numbers for
        // retrieving and parking.
        return new CallDetails(call, callParkOrbit);
    }
    
    private Iterator<? extends Call> getInProgressCall() {
        // In-progress calls as held by the SIP UI service; findCallByPeer uses this list for
        // established calls.
        Collection<Call> callCollection = SipActivator.getUIService().getInProgressCalls();
        return callCollection.iterator();
    }

    /**
     * Returns the first active call in CALL_INITIALIZATION, or null when none is; the loop ends at
     * the first match.
     */
    private Call getIncomingCall() throws TelephoneServiceNotFoundException {
        OperationSetBasicTelephony opSet = getOperationSetBasicTelephony();
        Iterator<Call> callIterator = opSet.getActiveCalls();
        Call call = null;
        while(callIterator.hasNext() && call == null) {
            Call nextCall = callIterator.next();
            call = nextCall.getCallState() == CallState.CALL_INITIALIZATION ? nextCall : null;
        }
        return call;
    }

    /**
     * Same filter as getIncomingCall but keeps every initializing call, copied into a list.
     */
    private Iterator<Call> getAllIncomingCalls() throws TelephoneServiceNotFoundException {
        OperationSetBasicTelephony opSet = getOperationSetBasicTelephony();
        Iterator<Call> callIterator = opSet.getActiveCalls();
        List<Call> callList = new ArrayList<>();
        while(callIterator.hasNext()) {
            Call nextCall = callIterator.next();
            if ( nextCall.getCallState().equals(CallState.CALL_INITIALIZATION) ) {
                callList.add(nextCall);
            }
        }
        return callList.iterator();
    }

    /**
     * Searches established calls only.
     */
    private Call findCallByPeer(String peerAddress) throws TelephoneServiceNotFoundException {
        return findCallByPeer(peerAddress, true);
    }

    /**
     * Returns the first call having any peer whose address matches after normalisation, or null.
     * Each peer is cast to CallPeerSipImpl, so a peer of another type throws ClassCastException.
     */
    private Call findCallByPeer(String peerAddress, boolean established) throws TelephoneServiceNotFoundException {

        Call call = null;
        Iterator<? extends Call> callIterator = established? getInProgressCall() : getAllIncomingCalls();
        while(callIterator.hasNext() && call == null) {
            Call progressCall = callIterator.next();
            Iterator<? extends CallPeer> peerIterator = progressCall.getCallPeers();
            while (peerIterator.hasNext() && call == null) {
                CallPeerSipImpl peer = (CallPeerSipImpl) peerIterator.next();
                if (compareSIPAddresses(peer.getAddress(), peerAddress) ) {
                    call = progressCall;
                }
            }

        }
        return call;
    }

    /**
     * Equality of the two addresses after formatSIPAddress has given both the same domain and
     * normalised number parts.
     */
    public static boolean compareSIPAddresses(String address1, String address2) {
        String[] addresses = formatSIPAddress(address1, address2);
        return addresses[0].equals(addresses[1]);
    }

    /**
     * Nulls become empty strings. When only one side has an "@" part, that part (from the first
     * "@") is copied onto the other, so ("5551234@host", "5551234") becomes ("5551234@host",
     * "5551234@host") before both are normalised.
     */
    public static String[] formatSIPAddress(String address1, String address2) {
        address1 = (address1 == null) ? "" : address1;
        address2 = (address2 == null) ? "" : address2;

        if (address1.contains("@") && !address2.contains("@")) {
            address2 = address2 + address1.substring( address1.indexOf("@") );
        } else if (!address1.contains("@") && address2.contains("@")) {
            address1 = address1 + address2.substring( address2.indexOf("@") );
        }

        address1 = formatNewAddress(address1);
        address2 = formatNewAddress(address2);

        return new String[] {address1, address2};
    }

    private static String getNumberFromAddress(String address) {
        // Only the text before the first "@" is normalised; "anonymous" maps to an empty number so
        // it matches no real number.
        String number = (address == null) ? "" : address.split("@")[0];
        PhoneNumberUtilsService phoneService = FVUIServerActivator.getPhoneNumberUtilsService();
        if ( !"anonymous".equals(number) && number != null ) {
            // stripELC runs before formatNumberToE164, so the E.164 formatter sees the stripped
            // number.
            number = phoneService.stripELC(number);
            number = phoneService.formatNumberToE164(number);
        } else {
            number = "";
        }
        return number;
    }

    private static String getMyPhoneNumber() {
        PhoneNumberUtilsService phoneService = FVUIServerActivator.getPhoneNumberUtilsService();
        // Stored accounts are checked in iteration order and the first valid number is taken.
        Iterator<AccountID> accountIDIterator = AccountUtils.getStoredAccounts().iterator();
        String phone = "";
        while (accountIDIterator.hasNext()) {
            AccountID accountID = accountIDIterator.next();
            if (phoneService.isValidNumber(accountID.getUserID())) {
                phone = accountID.getUserID();
                break;
            }
        }
        return phone;
    }

    private static String formatNewAddress(String address) {
        // The normalised number keeps the original suffix from the first "@", so "0123@host"
        // becomes the formatted "0123" followed by "@host".
        String phoneNumber = getNumberFromAddress(address);
        return address.contains("@") ? phoneNumber + address.substring( address.indexOf("@") ) : phoneNumber;
    }

    private CallPullButton getCallPullButton() throws InvalidSyntaxException, MainFrameNotVisibleException {
        StandardUIServiceImpl uiService = FVUIServerActivator.getUIService();
        CallPullButton callPullButton = null;

        // A missing UI service, hidden main frame or null bundle context all raise
        // MainFrameNotVisibleException, not only a hidden frame.
        if (uiService != null && isComponentVisible(uiService.getMainFrame()) && GuiActivator.bundleContext != null) {
            ServiceReference<?>[] refs = GuiActivator.bundleContext
                    .getServiceReferences(PluginComponent.class.getName(),
                            "(CONTAINER_ID="
                                    + Container.CONTAINER_MAIN_WINDOW.getID() + ")");
            // The filter limits the search to plugin components of the main window container; a
            // null result is treated as no references, and null is returned when no CallPullButton
            // is among them.
            for (ServiceReference<?> serRef : refs == null ? new ServiceReference<?>[0] : refs) {

                Object pluginComponent = GuiActivator.bundleContext.getService(serRef);


                if (pluginComponent instanceof CallPullButton) {
                    callPullButton = (CallPullButton) pluginComponent;
                    break;
                }
            }
        } else {
            throw new MainFrameNotVisibleException();
        }
        return callPullButton;
    }

    private CallData getCallData(CallPullButton callPullButton) throws NoSuchFieldException {
        CallData callData = null;
        // Call data is read from the button's private mCallData only when its panel is visible;
        // otherwise null tells pullCall there is nothing to pull.
        if (callPullButton != null && isComponentVisible((JPanel)callPullButton.getComponent())) {
            callData = (CallData) getField(callPullButton, "mCallData");
        }
        return callData;
    }

    private OperationSetBasicTelephony getOperationSetBasicTelephony() throws TelephoneServiceNotFoundException {
        try {
            // selectTelephonyProvider can return null, and the resulting NullPointerException is
            // turned into TelephoneServiceNotFoundException.
            return (OperationSetBasicTelephony)getPreferredTelephonyProvider()
                    .getOperationSet(OperationSetBasicTelephony.class);
        } catch (NullPointerException err) {
            throw new TelephoneServiceNotFoundException();
        }
    }

    private OperationSetCallPark getOperationSetCallPark() {
        // No null conversion here: with no provider the NullPointerException reaches the park
        // handler's generic catch.
        return (OperationSetCallPark)getPreferredTelephonyProvider()
                .getOperationSet(OperationSetCallPark.class);
    }

    private ProtocolProviderService getPreferredTelephonyProvider() {
        // The registered providers are read again on each call, so a newly stored preference takes
        // effect at once.
        List<ProtocolProviderService> telephonyProviders =
                GuiActivator
                        .getRegisteredProviders(OperationSetBasicTelephony.class);
        return selectTelephonyProvider(telephonyProviders);
    }

    /**
     * JSON array of CallDetails built from the history service's last records; each record is cast
     * to CallRecordImpl.
     */
    class CallHistory extends JSONArray {
        CallHistory(int last) {
            CallHistoryServiceImpl callHistoryService = FVUIServerActivator.getCallHistoryService();
            List<CallRecord> callRecords = (List) callHistoryService.findLast(last);
            for (CallRecord record : callRecords) {
                this.add(new CallDetails((CallRecordImpl)record));
            }
        }
    }

    class CallDetails extends JSONObject {
        CallDetails(Call call) {
            // Peer fields are written only when the call has a peer.
            CallPeer peer = call.getCallPeers().hasNext() ? call.getCallPeers().next() : null;
            // the call ID starts with a millisecond timestamp
            int timeDigits = String.valueOf(System.currentTimeMillis()).length();
            long startTime = Long.parseLong( call.getCallID().substring(0, timeDigits ));
            this.put("state", call.getCallState().getStateString());
            this.put("id",call.getCallID());
            this.put("startTime", startTime);
            if (peer != null) {
                this.put("peer", peer.getAddress());
                this.put("onHold", CallPeerState.isOnHold(peer.getState()));
            }
        }

        /**
         * Adds park data to the call fields: the retrieve code comes from the orbit's private
         * callParkRetrieveCode field and the park code from configuration, each followed by the
         * orbit code, so "*88" and orbit "701" give pull number "*88701".
         */
        CallDetails(Call call, CallParkOrbitImpl orbit) throws NoSuchFieldException {
            this(call);
            if (orbit != null) {
                ConfigurationService configurationService = FVUIServerActivator.getConfigurationService();
                String retrieveCode = (String) getField(orbit, "callParkRetrieveCode");
                String parkCode = configurationService.user().getString(parkAccessCodeConfig);
                String pullDialNumber = retrieveCode + orbit.getOrbitCode();
                String parkDialNumber = parkCode + orbit.getOrbitCode();

                this.put("orbit", orbit.getOrbitCode());
                this.put("retrieveCode", retrieveCode);
                this.put("parkCode", parkCode);
                this.put("pullDialNumber", pullDialNumber);
                this.put("parkDialNumber", parkDialNumber);

            }
        }

        /**
         * Times are epoch milliseconds; duration is truncated to whole seconds, so 90500 ms gives
         * 90. The peer comes from the first peer record, so a record without peers throws.
         */
        CallDetails(CallRecordImpl callRecord) {
            // dividing by 1000 because getTime returns milliseconds
            long duration = (callRecord.getEndTime().getTime() - callRecord.getStartTime().getTime()) / 1000;
            this.put("peer", ((CallPeerRecord) callRecord.getPeerRecords().get(0)).getPeerAddress());
            this.put("endTime", callRecord.getEndTime().getTime());
            this.put("uid", callRecord.getUid());
            this.put("direction", callRecord.getDirection());
            this.put("endReason", callRecord.getEndReason());
            this.put("durationInSec", duration);
            this.put("startTime", callRecord.getStartTime().getTime());
        }
    }

    /**
     * Being ForbiddenStateException subtypes, this and the next two exceptions reach
     * handleForbiddenState in handlers that catch it, and handleUnexpectedErrorState in those that
     * catch only Exception.
     */
    private class CallNotFoundException extends ForbiddenStateException {
        /**
         * Constructs a new {@code CallNotFoundException} with the
         * specified detail message.
         *
         * @param operation operation name
         */
        CallNotFoundException(String operation) {
            super("There's no available call for the operation: " + operation);
        }
    }

    private class CallOrbitNotFoundException extends ForbiddenStateException {
        /**
         * Constructs a new {@code CallOrbitNotFoundException} with the
         * specified detail message.
         *
         * @param operation operation name
         */
        CallOrbitNotFoundException(String operation) {
            super("There's no available call orbit for the operation: " + operation);
        }
    }

    private class TelephoneServiceNotFoundException extends ForbiddenStateException {
        /**
         * Constructs a new {@code TelephoneServiceNotFoundException} with the
         * specified detail message.
         *
         */
        TelephoneServiceNotFoundException() {
            super("Could not retrieve the TelephoneService. Check SIP-Registrar configuration and  config storeFV");
        }
    }

    /**
     * Extends Exception directly, so every handler reports it through handleUnexpectedErrorState;
     * it wraps the runner's timeout or a plain reason text.
     */
    private class CallOperationFailedException extends Exception {
        /**
         * Constructs a new {@code CallOperationFailedException} exception with
         * the specified detail message
         *
         * @param operation operation name
         * @param cause the detail message.
         */
        CallOperationFailedException(String operation, String cause) {
            super("Operation \"" + operation + "\" has failed because of: " + cause);
        }

        /**
         * Constructs a new {@code CallOperationFailedException} exception with
         * the specified detail message and cause
         *
         * @param operation operation name
         * @param cause the cause.
         */
        CallOperationFailedException(String operation, Exception cause) {
            super("Operation \"" + operation + "\" has failed", cause);
        }
    }



}
