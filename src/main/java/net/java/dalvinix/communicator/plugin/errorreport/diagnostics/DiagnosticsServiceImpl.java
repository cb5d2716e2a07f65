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

/**
 * Decides whether an error report frame is shown, tracks which error IDs have an open window,
 * keeps per-error occurrence counts in user config and holds weak references to registered state
 * dumpers.
 */
public class DiagnosticsServiceImpl implements DiagnosticsService {

    private static final Logger sLog = Logger.getLogger(DiagnosticsServiceImpl.class);

    /**
     * The set of object implementing the StateDumper interface
     */
    private final Set<WeakReference<StateDumper>> mStateDumpers = new HashSet<>();

    private final ConfigurationService mConfigService;

    private final boolean mQaMode;
    private final boolean mDataSending;

    private static final String SYSTEM_SUPPRESSED_ERRORS =
        "net.java.dalvinix.communicator.plugin.errorreport.SYSTEM_SUPPRESSED_ERRORS";

    private static final String USER_SUPPRESSED_ERRORS =
        "net.java.dalvinix.communicator.plugin.errorreport.USER_SUPPRESSED_ERRORS";

    /**
     * Cached copy of the stored property, written as "[[a, 2], [b, 1]]", meaning error a was seen
     * twice and b once. Every change writes this field and the config property together.
     */
    private String mSystemSuppressedErrors;
    /**
     * Cached copy of the stored user list. checkUserSuppressedError reads only this field, not the
     * config.
     */
    private String mUserSuppressedErrors;

    /**
     * Occurrence threshold. With 3, an ID is shown on its first three occurrences and suppressed
     * from the fourth on. 0 also turns data sending off.
     */
    private final int mMaxErrors;

    private final boolean mShowUncaughtExceptions;

    /**
     * The set of error IDs which have open windows
     */
    private Set<String> mActiveErrors;

    /**
     * Object to synchronize access on
     */
    private final Object mActiveErrorLock;
    /**
     * Guards the read-modify-write of the two suppression strings and their config properties.
     */
    private final Object mConfigErrorLock;

    /**
     * Both suppression lists are read from config only here. Later edits to those properties made
     * outside this class are not seen.
     */
    public DiagnosticsServiceImpl(boolean qaMode, int maxErrors, boolean showUncaughtExceptions) {
        mConfigService = ErrorReportActivator.getConfigurationService();
        mSystemSuppressedErrors = mConfigService.user().getString(SYSTEM_SUPPRESSED_ERRORS, "");
        mUserSuppressedErrors = mConfigService.user().getString(USER_SUPPRESSED_ERRORS, "");
        mActiveErrors = new HashSet<>();
        mActiveErrorLock = new Object();
        mConfigErrorLock = new Object();
        mQaMode = qaMode;
        mMaxErrors = maxErrors;
        mShowUncaughtExceptions = showUncaughtExceptions;
        // Any non-zero maxErrors enables sending.
        mDataSending = (maxErrors != 0);
    }

    /**
     * Opens an Error Report Frame to report the given {@link ReportReason} with the given full message.
     * The message on the title-bar of the window is based on the 'errorID' parameter.
     * If the error being reported has been encountered and suppressed before,
     * i.e. because it has occurred too many times, then it will not be reported.
     *
     * @param reason the reason the user will chosen from the drop down list of the errorReportFrame
     * @param fullMessage full message description for the window
     * @param errorID ID for the reported error
     */
    @Override
    public void openErrorReportFrame(final ReportReason reason, final String fullMessage, final String errorID) {
        sLog.error("Asked to open error report frame for " + reason);
        ErrorReportFrame errorFrame = getErrorReportFrame(reason, fullMessage, errorID);
        if (errorFrame != null){
            // Briefly forcing always-on-top raises the window above other applications without
            // leaving it pinned there.
            errorFrame.setVisible(true);
            errorFrame.setAlwaysOnTop(true);
            errorFrame.toFront();
            errorFrame.setAlwaysOnTop(false);
        }
    }

    /**
     * Construct an error report frame for the given error, depending on its type
     * and errorReport branding settings.
     *
     * @param reason the reason the user will chosen from the drop down list of the errorReportFrame
     * @param fullMessage full message description for the window
     * @param errorID ID for the reported error
     */
    protected ErrorReportFrame getErrorReportFrame(ReportReason reason, String fullMessage, String errorID) {
        // Staying null means no frame should be shown, and the caller then does nothing.
        ErrorReportFrame errorFrame = null;

        // If this is a call quality feedback, we show the call quality error report frame.
        if (reason == ReportReason.CALL_END) {
            // Call-end and user reports skip user suppression, QA mode, data sending and counting.
            errorFrame = new ErrorReportCallQualityFrame(fullMessage);
        }
        else if (reason == ReportReason.USER) {
            errorFrame = new ErrorReportFrame(reason, fullMessage, null, mQaMode);
        }
        // Check if the error has been encountered but suppressed by the user, before any further handling of
        // the error and don't report it if it has been suppressed before
        else if (!checkUserSuppressedError(errorID)) {
            // In QA mode, open the error report frame without any system suppression checks.
            if (mQaMode) {
                sLog.debug("Running in QA mode - opening error report window with message: " + errorID);
                // QA mode does not record the ID as active and does not count it, so repeated
                // errors each open a window.
                errorFrame = new ErrorReportFrame(reason, errorID, fullMessage, true);
            }
            // If not in QA mode, we send errors if data sending is enabled, unless there is any
            // form of error suppression on them.
            else if (mDataSending) {
                // Look for branding and suppression restrictions before opening the error report frame

                // Out of memory crash from the last run is reported without further checks.
                if (reason == ReportReason.OOM_CRASH_LAST_TIME) {
                    // OOM reports are neither counted nor recorded as active.
                    errorFrame = new ErrorReportFrame(reason, fullMessage, null, mQaMode);
                }
                // Hang on shutdown should never be reported
                else if (reason == ReportReason.HANG_ON_SHUTDOWN)
                {
                    sLog.debug("Suppressing hang on shutdown frame");
                }
                // For uncaught exceptions, we look at branding to see if we should report
                else if (reason == ReportReason.UNCAUGHT_EXCEPTION && !mShowUncaughtExceptions) {
                    sLog.debug("Branding does not allow uncaught exceptions to be shown, so not opening a frame");
                }
                // Otherwise only open a frame if no equivalent window is open and the error isn't system suppressed
                else if (reserveErrorIfAllowed(errorID)) {
                    sLog.debug("Opening error window with message: " + errorID);
                    errorFrame = new ErrorReportFrame(reason, errorID, fullMessage, mQaMode);
                    // The ID must be removed with removeActiveError when its window closes. Until
                    // then every later occurrence takes the else branch below.
                }
                else { // Also don't do anything if an equivalent error window is already open
                    // Reached both when a window is already open and when the count has hit
                    // mMaxErrors.
                    sLog.error("Error occurrence too frequent - not opening error report window with message: "
                        + errorID);
                }
            }
            else {
                sLog.debug("Not running in QA mode and data sending is disabled - not opening error report window "
                    + "with message: " + errorID);
            }
        }
        return errorFrame;
    }

    public void openErrorReportFrame(ReportReason reason, String fullMessage) {
        // The message doubles as the error ID, so identical messages share one count and one
        // suppression entry.
        openErrorReportFrame(reason, fullMessage, fullMessage);
    }

    @Override
    public void openErrorReportFrame(ReportReason reason) {
        openErrorReportFrame(reason, reason.getName(), reason.getName());
    }

    /**
     * Adds an (error) notification window to ActiveErrors
     */
    public void addActiveError(String errorID) {
        synchronized (mActiveErrorLock) {
            mActiveErrors.add(errorID);
        }
    }

    /**
     * Removes an (error) notification window from ActiveErrors
     */
    @Override
    public void removeActiveError(String errorID) {
        synchronized (mActiveErrorLock) {
            mActiveErrors.remove(errorID);
        }
    }

    /**
     * Get a copy of the set of active errors.
     */
    public Set<String> getActiveErrors() {
        synchronized (mActiveErrorLock) {
            // Returns a copy so callers can iterate without holding the lock.
            return new HashSet<>(mActiveErrors);
        }
    }

    /**
     * For QA - clears the system and user suppressed errors
     */
    public void clearEncounteredErrors() {
        synchronized (mConfigErrorLock) {
            // Clears the stored properties and the cached strings together so they stay in step.
            mConfigService.user().setProperty(SYSTEM_SUPPRESSED_ERRORS, "");
            mSystemSuppressedErrors = "";
            mConfigService.user().setProperty(USER_SUPPRESSED_ERRORS, "");
            mUserSuppressedErrors = "";
        }
    }

    /**
     * Add an object implementing the {@link StateDumper} interface
     */
    @Override
    public void addStateDumper(StateDumper stateDumper) {
        synchronized (mStateDumpers) {
            // WeakReference compares by identity, so adding the same dumper twice stores two
            // entries. getDumpers collapses them, and each removeStateDumper call removes one.
            mStateDumpers.add(new WeakReference<StateDumper>(stateDumper));
        }
    }

    /**
     * Remove the given object implementing the {@link StateDumper}
     * interface;
     */
    public void removeStateDumper(StateDumper stateDumper) {
        synchronized (mStateDumpers) {
            for (WeakReference<StateDumper> ref : mStateDumpers) {
                // Compares by identity. The loop breaks right after removing, which keeps the
                // iterator from being advanced over a modified set.
                if (stateDumper == ref.get()) {
                    mStateDumpers.remove(ref);
                    break;
                }
            }
        }
    }

    @Override
    public Set<StateDumper> getDumpers() {
        Set<StateDumper> stateDumpers;
        synchronized (mStateDumpers) {
            stateDumpers = new HashSet<>();
            // Entries whose dumper has been collected are skipped but stay in the set.
            for (WeakReference<StateDumper> ref : mStateDumpers) {
                StateDumper stateDumper = ref.get();
                if (stateDumper != null) {
                    stateDumpers.add(stateDumper);
                }
            }
        }
        // A new set on each call, holding strong references to the dumpers still reachable.
        return stateDumpers;
    }

    /**
     *
     * @param errorID the error ID computed from {@link ErrorReportFrame}
     * @return {@code true} if the error is open which means that an error report frame
     * for this error is open
     */
    private boolean isErrorOpen (String errorID) { return mActiveErrors.contains(errorID); }

    /**
     * Checks and records the error as open in one step, so two threads reporting the same error
     * cannot both open a frame for it.
     *
     * @param errorID the error ID
     * @return {@code true} if no frame is open for the error and it is not system suppressed
     */
    private boolean reserveErrorIfAllowed(String errorID) {
        synchronized (mActiveErrorLock) {
            if (isErrorOpen(errorID) || checkAndUpdateSystemSuppressedError(errorID)) {
                return false;
            }
            addActiveError(errorID);
            return true;
        }
    }

    /**
     * Checks whether the error has been suppressed by the user and if so indicate it
     * should not have an error report frame open for it. That is if the user has
     * previously selected the "do not show this window again"
     *
     * @param errorID the error ID
     * @return {@code true} if the error has been suppressed and an error report frame should NOT be opened
     */
    private boolean checkUserSuppressedError(String errorID) {
        synchronized (mConfigErrorLock) {
            try {
                String fullList = mUserSuppressedErrors;
                // An empty or null list means nothing is suppressed.
                if ((fullList == null) || fullList.equals("")) {
                    sLog.debug("No errors suppressed by user");
                    return false;
                }

                // Uses the same split as the system list. For example, "[[a], [b]]" yields a and
                // b, and an entry matches only if it equals the error ID in full.
                String[] splitList = fullList.split("\\[|, \\[|]");

                ArrayList<String> errors = new ArrayList<>(Arrays.asList(splitList));
                errors.removeIf(String::isEmpty);

                if (!errors.contains(errorID)) {
                    sLog.debug("User has not suppressed this error");
                    return false;
                }
                sLog.debug("User has chosen to suppress this error");
                return true;
            }
            catch (Exception e) {
                // Any parsing failure counts as not suppressed, so the frame can still open.
                sLog.error ("Reported exception " + e.getLocalizedMessage() +
                    " in checking error suppression for: " + errorID);
                return false;
            }
        }
    }

    /**
     * Checks whether the error has been suppressed by the system and if so indicate it
     * should not have an error report frame open for it. This is equivalent to checking
     * if the error count for the error is at least maxErrors.
     * {@code errorCount} is incremented each time the error is checked in order to keep
     * track on the number of times this error ID has been encountered.
     *
     * @param errorID the errorID computed from {@link ErrorReportFrame}
     * @return {@code true} the error count has reached the predefined error threshold and
     * an error report frame should NOT be opened.
     */
    private boolean checkAndUpdateSystemSuppressedError(String errorID) {
        synchronized (mConfigErrorLock) {
            try {
                String fullList = mSystemSuppressedErrors;
                if ((fullList == null) || fullList.equals("")) {
                    // The first error ever seen starts the list in the same format that the end of
                    // this method writes.
                    mConfigService.user().setProperty(SYSTEM_SUPPRESSED_ERRORS, "[[" + errorID + ", 1]]");
                    mSystemSuppressedErrors = "[[" + errorID + ", 1]]";
                    sLog.debug("Error is not system suppressed, errorcount is: 1");
                    return false;
                }

                // For example, "[[a, 2], [b, 1]]" splits into "", "", "a, 2", "", "b, 1". The
                // empty strings are removed next.
                String[] splitList = fullList.split("\\[|, \\[|]");

                // Turn this array into an ArrayList
                ArrayList<String> errors = new ArrayList<>(Arrays.asList(splitList));
                // Remove the empty strings that appear at the start and end
                errors.removeIf(String::isEmpty);

                // Make a separate copy to look for this errorID in
                ArrayList<String> errorsIfExists = new ArrayList<>(errors);
                // Remove all the elements that don't have an errorID and a number
                errorsIfExists.removeIf(p -> !p.matches(Pattern.quote(errorID) + ", \\d*"));

                // If the ArrayList is empty it means we haven't encountered this errorID before
                // We add the errorID & errorCount to the list and then set the actual suppressedErrors
                // String to match it
                boolean isSuppressed;
                // Only full matches of "<errorID>, <digits>" remain. Pattern.quote keeps regex
                // characters in the ID literal.
                if (errorsIfExists.isEmpty()) {
                    errors.add(errorID + ", 1");
                    isSuppressed = false;
                    sLog.debug("Error is not system suppressed, error count is: 1");
                }
                else {
                    // Get the error count and if it has reached mMaxErrors suppress the error
                    String errorPair = errorsIfExists.get(0);
                    int errorCount = Integer.parseInt(errorPair.substring(errorPair.lastIndexOf(", ") + 2));
                    // The count compared is the stored one from before this occurrence. Stored 3
                    // with mMaxErrors 3 means suppress, then 4 is written.
                    if (errorCount >= mMaxErrors) {
                        isSuppressed = true;
                        sLog.debug("Error is system suppressed, error count is: " + errorCount);
                    }
                    else {
                        isSuppressed = false;
                        sLog.debug("Error is not system suppressed, error count is: " + errorCount);
                    }

                    // Increment the errorCount and update the original String
                    String oldErrorPair = errorID + ", " + errorCount;
                    errorCount++;
                    String newErrorPair = errorID + ", " + errorCount;

                    // Replaces every entry equal to the old pair, so the matching entry goes from
                    // "a, 2" to "a, 3".
                    Collections.replaceAll(errors, oldErrorPair, newErrorPair);
                }
                // Add square brackets to each element of the list
                for (String s : errors) {
                    // set() keeps the list size unchanged, so replacing elements during the
                    // for-each is allowed. toString then gives "[[a, 3], [b, 1]]".
                    errors.set(errors.indexOf(s), "[" + s + "]");
                }
                mConfigService.user().setProperty(SYSTEM_SUPPRESSED_ERRORS, errors.toString());
                mSystemSuppressedErrors = errors.toString();

                return isSuppressed;
            }
            catch (Exception e) {
                // On failure nothing is written, and the error is treated as not suppressed.
                System.out.println(mSystemSuppressedErrors);
                sLog.error ("Reported exception " + e.getLocalizedMessage() + " in checking error suppression for: " +
                    errorID);
                return false;
            }
        }
    }

    /**
     * Get the list of system suppressed errors
     */
    public String getSystemSuppressedErrors() {
        return mSystemSuppressedErrors;
    }

    /**
     * Get the list of user suppressed errors
     */
    @Override
    public String getUserSuppressedErrors() { return mUserSuppressedErrors; }

    /**
     * Set the list of user suppressed errors
     */
    @Override
    public void setUserSuppressedErrors(String fullList) {
        // The caller supplies the whole list in the format parsed by checkUserSuppressedError. It
        // replaces both the cache and the stored property.
        mUserSuppressedErrors = fullList;
        mConfigService.user().setProperty(USER_SUPPRESSED_ERRORS, fullList);
    }
}
