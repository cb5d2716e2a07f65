/*
 * Decides whether an error report frame may open for a given reason and error ID, and tracks which
 * IDs currently have a frame open. getErrorReportFrame chooses the path. Call-end and user reports
 * always get a frame. Any other report is dropped if the user suppressed its ID; QA mode then
 * always opens one. With data sending on, per-ID counts in the system-suppressed list cap how
 * often a frame may open. Two cached strings mirror the SYSTEM_SUPPRESSED_ERRORS and
 * USER_SUPPRESSED_ERRORS user properties. Active IDs are guarded by mActiveErrorLock, list updates
 * by mConfigErrorLock, and state dumpers are held weakly.
 */
package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportCallQualityFrame;
import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportFrame;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;

public class DiagnosticsServiceImpl
        implements DiagnosticsService {

    private static final Logger sLog = Logger.getLogger(
            DiagnosticsServiceImpl.class);

    /**
     * The {@link StateDumper}s that have been added to this
     * {@link DiagnosticsServiceImpl}.
     */
    private final Set<WeakReference<StateDumper>> mStateDumpers = new HashSet<>();

    // Services
    private final ConfigurationService mConfigService = ErrorReportActivator.getConfigurationService();

    /**
     * mDataSending is not passed in but derived from maxErrors in the constructor.
     */
    private final boolean mQaMode, mDataSending;
    private static final String SYSTEM_SUPPRESSED_ERRORS =
            "net.java.dalvinix.communicator.plugin.errorreport.SYSTEM_SUPPRESSED_ERRORS";
    private static final String USER_SUPPRESSED_ERRORS =
            "net.java.dalvinix.communicator.plugin.errorreport.USER_SUPPRESSED_ERRORS";
    /**
     * Loaded once at construction. The methods below update the cache and the property together,
     * and all suppression checks read only the cache.
     */
    private String mSystemSuppressedErrors =
            mConfigService.user().getString(SYSTEM_SUPPRESSED_ERRORS, "");
    private String mUserSuppressedErrors =
            mConfigService.user().getString(USER_SUPPRESSED_ERRORS, "");
    /**
     * An ID whose stored count has already reached this value is suppressed. A value of 0 also
     * turns data sending off entirely.
     */
    private final int mMaxErrors;
    private final boolean mShowUncaughtExceptions;

    /**
     * IDs that currently own an open frame. A new frame for an ID is refused while it is in this
     * set.
     */
    private Set<String> mActiveErrors = new HashSet<>();
    private final Object mActiveErrorLock = new Object();

    private final Object mConfigErrorLock = new Object();

    public DiagnosticsServiceImpl(boolean qaMode, int maxErrors, boolean showUncaughtExceptions) {
        mQaMode = qaMode;
        mMaxErrors = maxErrors;
        mShowUncaughtExceptions = showUncaughtExceptions;
        // For example, maxErrors 3 enables data sending and maxErrors 0 disables it.
        mDataSending = maxErrors != 0;
    }

    @Override
    public void openErrorReportFrame(ReportReason reason, String fullMessage, String errorID) {
        sLog.error("Asked to open error report frame for " + reason);
        ErrorReportFrame frame = getErrorReportFrame(reason, fullMessage, errorID);
        if (frame != null) {
            frame.setVisible(true);
        }
    }

    /**
     * Returns null whenever no frame should open. Call-end and user reports skip both the
     * suppression checks and the active-error tracking.
     */
    protected ErrorReportFrame getErrorReportFrame(ReportReason reason, String fullMessage, String errorID){

        ErrorReportFrame frame = null;

        if (reason == ReportReason.CALL_END) {
            frame = new ErrorReportCallQualityFrame(fullMessage);

        } else if (reason == ReportReason.USER) {
            frame = new ErrorReportFrame(reason, fullMessage, null, mQaMode);

        } else if (!checkUserSuppressedError(errorID)) {

            if (mQaMode) {
                sLog.debug("Running in QA mode - opening error report window "
                        + "with message: " + errorID);
                // QA mode bypasses the active-error check and the counts, so duplicate frames for
                // one ID can open. Here the ID is the message and fullMessage is the third
                // argument, which the tests show as input text in QA mode.
                frame = new ErrorReportFrame(reason, errorID, fullMessage, true);
            } else if (mDataSending) {

                // the OOM case is not subject to system suppression
                if (reason == ReportReason.OOM_CRASH_LAST_TIME) {
                    // This path neither marks the ID active nor counts it, so repeated OOM reports
                    // each open a frame.
                    frame = new ErrorReportFrame(reason, fullMessage, null, mQaMode);
                // the hang on shutdown case is always suppressed
                } else if (reason == ReportReason.HANG_ON_SHUTDOWN) {
                    sLog.debug("Suppressing hang on shutdown frame");
                // the branding may not allow uncaught exceptions to be shown
                } else if (reason == ReportReason.UNCAUGHT_EXCEPTION
                        && !mShowUncaughtExceptions) {
                    sLog.debug("Branding does not allow uncaught exceptions to be "
                            + "shown, so not opening a frame");
                } else if (reserveErrorIfAllowed(errorID)) {
                    sLog.debug("Opening error window with message: " + errorID);
                    // reserveErrorIfAllowed has marked the ID active: that blocks duplicate frames
                    // for it until the frame removes it on Cancel, OK or dispose.
                    frame = new ErrorReportFrame(reason, errorID, fullMessage, mQaMode);
                } else {
                    sLog.error("Error occurrence too frequent - not opening "
                            + "error report window with message: " + errorID);
                }
            } else {
                sLog.debug("Not running in QA mode and data sending is "
                        + "disabled - not opening error report window "
                        + "with message: " + errorID);
            }
        }

        return frame;
    }

    /**
     * Uses the full message as the ID, so identical messages share one active slot and one
     * suppression count.
     */
    public void openErrorReportFrame(ReportReason reason, String fullMessage) {
        openErrorReportFrame(reason, fullMessage, fullMessage);
    }

    @Override
    public void openErrorReportFrame(ReportReason reason) {
        // The reason name serves as both message and ID, so all reports of one reason share a
        // count.
        openErrorReportFrame(reason, reason.getName(), reason.getName());
    }

    public void addActiveError(String errorID){
        synchronized (mActiveErrorLock) {
            mActiveErrors.add(errorID);
        }
    }

    @Override
    public void removeActiveError(String errorID){
        synchronized (mActiveErrorLock) {
            mActiveErrors.remove(errorID);
        }
    }

    /**
     * Returns a copy so callers can iterate it without holding the lock.
     */
    public Set<String> getActiveErrors(){
        synchronized (mActiveErrorLock) {
            return new HashSet<>(mActiveErrors);
        }
    }

    /**
     * Empties both lists in the cache and in the configuration, so every ID becomes reportable
     * again from a count of zero.
     */
    public void clearEncounteredErrors() {
        synchronized (mConfigErrorLock) {
            mConfigService.user().setProperty(SYSTEM_SUPPRESSED_ERRORS, "");
            mSystemSuppressedErrors = "";
            mConfigService.user().setProperty(USER_SUPPRESSED_ERRORS, "");
            mUserSuppressedErrors = "";
        }
    }

    @Override
    public void addStateDumper(StateDumper stateDumper) {
        synchronized (mStateDumpers) {
            mStateDumpers.add(new WeakReference<>(stateDumper));
        }
    }

    /**
     * Matches by identity. The loop breaks right after the removal because continuing to iterate a
     * HashSet after removing from it would throw.
     */
    public void removeStateDumper(StateDumper stateDumper) {
        synchronized (mStateDumpers) {
            for (WeakReference<StateDumper> ref : mStateDumpers) {
                if (stateDumper == ref.get()) {
                    mStateDumpers.remove(ref);
                    break;
                }
            }
        }
    }

    /**
     * Returns a strong snapshot of the dumpers still alive, built under the lock so callers can
     * use it freely.
     */
    public Set<StateDumper> getDumpers() {
        Set<StateDumper> stateDumpers;
        synchronized (mStateDumpers) {
            stateDumpers = new HashSet<>();
            for (WeakReference<StateDumper> ref : mStateDumpers) {
                StateDumper stateDumper = ref.get();
                if (stateDumper != null) {
                    stateDumpers.add(stateDumper);
                }
            }
        }
        return stateDumpers;
    }

    /**
     * Called from reserveErrorIfAllowed while that method already holds mActiveErrorLock. Java
     * monitors are reentrant, so this does not block.
     */
    private boolean isErrorOpen(String errorID) {
        synchronized (mActiveErrorLock) {
            return mActiveErrors.contains(errorID);
        }
    }

    /**
     * The check and the add happen under one lock so two threads reporting the same ID cannot both
     * open a frame. The lock order is mActiveErrorLock then mConfigErrorLock. An ID that is
     * already open returns early and is not counted, because of short-circuit evaluation.
     */
    private boolean reserveErrorIfAllowed(String errorID) {
        synchronized (mActiveErrorLock) {
            if (isErrorOpen(errorID) || checkAndUpdateSystemSuppressedError(errorID)) {
                return false;
            }
            mActiveErrors.add(errorID);
            return true;
        }
    }

    /**
     * Exact whole-ID match against the cached user list. An empty or null list means nothing is
     * suppressed.
     */
    private boolean checkUserSuppressedError(String errorID) {
        synchronized (mConfigErrorLock) {
            try {
                // For user to be able to suppress the error, need to pass it a unique ID
                String fullList = mUserSuppressedErrors;
                if (fullList == null || fullList.equals("")) {
                    sLog.debug("No errors suppressed by user");
                    return false;
                } else {
                    // The stored list of errors looks like [[aaa], [bbb]]
                    String[] splitList = fullList.split("\\[|, \\[|]");
                    ArrayList<String> errors = new ArrayList<>(Arrays.asList(splitList));
                    errors.removeIf(String::isEmpty);
                    if (errors.contains(errorID)) {
                        sLog.debug("User has chosen to suppress this error");
                        return true;
                    } else {
                        sLog.debug("User has not suppressed this error");
                        return false;
                    }
                }
            } catch (Exception e) {
                // Any parsing failure is treated as not suppressed, so the frame can still open.
                sLog.error("Reported exception " + e.getLocalizedMessage()
                        + " in checking error suppression for: " + errorID);
                return false;
            }
        }
    }

    /**
     * Returns true once the stored count for the ID has reached mMaxErrors, and stores the
     * incremented count on every call either way. With mMaxErrors 3, the first occurrence stores
     * 1. The next two read 1 and 2 and are allowed, storing 2 and 3. The fourth reads 3, is
     * suppressed, and stores 4, so counts keep rising.
     */
    private boolean checkAndUpdateSystemSuppressedError(String errorID) {
        synchronized (mConfigErrorLock) {
            try {
                // For system to be able to suppress the error, need to pass it a unique ID
                String fullList = mSystemSuppressedErrors;
                boolean isSuppressed = false;
                int count = 1;
                if (fullList == null || fullList.equals("")) {
                    // First ID ever recorded: the list is written directly in its stored form with
                    // count 1.
                    mConfigService.user().setProperty(SYSTEM_SUPPRESSED_ERRORS, "[[" + errorID + ", 1]]");
                    mSystemSuppressedErrors = "[[" + errorID + ", 1]]";
                    sLog.debug("Error is not system suppressed, errorcount is: 1");
                } else {
                    // The stored list of errors looks like [[aaa, 1], [bbb, 2]]
                    String[] splitList = fullList.split("\\[|, \\[|]");
                    ArrayList<String> pairs = new ArrayList<>(Arrays.asList(splitList));
                    pairs.removeIf(String::isEmpty);
                    ArrayList<String> errorIfExists = new ArrayList<>(pairs);
                    // Pattern.quote makes regex characters in the ID literal. The entry must be
                    // the ID followed by ", " and digits, so one ID cannot match a different ID's
                    // entry.
                    errorIfExists.removeIf(item -> !item.matches(Pattern.quote(errorID) + ", \\d*"));
                    if (errorIfExists.isEmpty()) {
                        pairs.add(errorID + ", 1");
                        sLog.debug("Error is not system suppressed, error count is: 1");
                    } else {
                        String entry = errorIfExists.get(0);
                        // The count is the text after the last ", ". A non-numeric tail throws,
                        // and the catch below then reports the ID as not suppressed.
                        count = Integer.parseInt(entry.substring(entry.lastIndexOf(", ") + 2));
                        if (count >= mMaxErrors) {
                            isSuppressed = true;
                            sLog.debug("Error is system suppressed, error count is: " + count);
                        } else {
                            sLog.debug("Error is not system suppressed, error count is: " + count);
                        }
                        count++;
                        // Swaps the exact "id, n" element for "id, n+1", for example "aaa, 1"
                        // becomes "aaa, 2".
                        Collections.replaceAll(pairs, errorID + ", " + (count - 1), errorID
                                + ", " + count);
                    }
                    // Wraps each pair in brackets so ArrayList.toString produces "[[aaa, 2], [bbb,
                    // 1]]", the same form parsed above. Using set is not a structural change, so
                    // the for-each does not fail.
                    for (String pair: pairs) {
                        pairs.set(pairs.indexOf(pair), "[" + pair + "]");
                    }
                    mConfigService.user().setProperty(SYSTEM_SUPPRESSED_ERRORS, pairs.toString());
                    mSystemSuppressedErrors = pairs.toString();
                }
                return isSuppressed;
            } catch (Exception e) {
                System.out.println(mSystemSuppressedErrors);
                sLog.error("Reported exception " + e.getLocalizedMessage()
                        + " in checking error suppression for: " + errorID);
                // On failure the error counts as not suppressed and the cache keeps its previous
                // value.
                return false;
            }
        }
    }

    public String getSystemSuppressedErrors() {
        return mSystemSuppressedErrors;
    }

    @Override
    public String getUserSuppressedErrors() {
        return mUserSuppressedErrors;
    }

    @Override
    public void setUserSuppressedErrors(String fullList) {
        mUserSuppressedErrors = fullList;
        mConfigService.user().setProperty(USER_SUPPRESSED_ERRORS, fullList);
    }
}
