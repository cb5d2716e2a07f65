package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportCallQualityFrame;
import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportFrame;
import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportZipper;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.util.Logger;

/**
 * An implementation of {@link DiagnosticsService}. Generates error reports
 * either on user request or automatically.
 *
 */
public class DiagnosticsServiceImpl implements DiagnosticsService
{
    /**
     * The {@link Logger} used by the {@link DiagnosticsServiceImpl}
     * class for logging output.
     */
    private static final Logger sLog
        = Logger.getLogger(DiagnosticsServiceImpl.class);

    /**
     * Property name for disabling auto-sent error reports.
     */
    private final static String PROP_AUTOSENT_DISABLED =
        "net.java.dalvinix.communicator.plugin.errorreport.diagnostics.AUTOSENT_DISABLED";

    /**
     * Flag indicating whether to auto send error reports.
     */
    private final boolean mAutoSendReports =
        !ErrorReportActivator.getConfigurationService().global()
            .getBoolean(PROP_AUTOSENT_DISABLED, true);

    /**
     * The set of known {@link StateDumper}. The set is based on weak
     * references so there is no need to remove them.
     */
    private final Set<WeakReference<StateDumper>> mStateDumpers =
        new HashSet<>();

    /**
     * Used to track error reports that were sent. To prevent spamming we only
     * send error reports on any specific error once a day.
     */
    private final Cache<String, Object> mSentErrorReports =
        CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.DAYS)
            .build();

    /**
     * When true, every auto-sent report also pops up an ErrorDialog showing the cache key.
     */
    private final boolean mQaMode;

    public DiagnosticsServiceImpl(boolean qaMode)
    {
        mQaMode = qaMode;
    }

    @Override
    public void triggerErrorReport(String message, int sfrNumber)
    {
        // The config default is true, which makes mAutoSendReports false, so nothing is auto-sent
        // unless PROP_AUTOSENT_DISABLED is set to false.
        if (!mAutoSendReports)
        {
            return;
        }

        // The key joins the number and the message. For example, 12 and "Timeout" give "12
        // Timeout", so the same message with a different number counts as a separate error.
        String cacheMessage = sfrNumber + " " + message;
        if (mSentErrorReports.getIfPresent(cacheMessage) != null)
        {
            sLog.debug("Ignore request to log " + cacheMessage);
            return;
        }
        // The key is recorded before the zipper starts, so a report that later fails still
        // suppresses repeats until the entry expires a day after this write.
        mSentErrorReports.put(cacheMessage, new Object());

        new ErrorReportZipper("Autosent: " + message,
            ReportReason.AUTO_SEND,
            false, false,
            sfrNumber).start();

        if (mQaMode)
        {
            String title = "Auto-sent error report created";
            new ErrorDialog(null, title, cacheMessage).setVisible(true);
        }
    }

    @Override
    public void showErrorReportFrame(ReportReason reason, String title)
    {
        sLog.info("Show error report frame for " + reason);

        ErrorReportFrame frame;
        // Only CALL_END uses the title; every other reason opens the manual-report frame and
        // ignores it.
        if (reason == ReportReason.CALL_END)
        {
            frame = new ErrorReportCallQualityFrame(title);
        }
        else
        {
            String preambleRes =
                "plugin.errorreport.POP_UP_PREAMBLE_MANUAL_REPORT";
            frame = new ErrorReportFrame(preambleRes, reason.toString(), false);
        }
        frame.setVisible(true);
    }

    @Override
    public void sendErrorReport(String message,
                                ReportReason reason)
    {
        new ErrorReportZipper(message, reason,
            false, false).start();
    }

    /**
     * {@inheritDoc}
     *
     * Adds a state dumper. The state dumper is kept in a weak set so no need to
     * explicitly remove it later on.
     */
    @Override
    public void addStateDumper(StateDumper stateDumper)
    {
        // HashSet is not thread-safe, and every access to mStateDumpers holds this lock.
        synchronized (mStateDumpers)
        {
            mStateDumpers.add(new WeakReference<>(stateDumper));
        }
    }

    /**
     * {@inheritDoc}
     *
     * Removes the first instance of the given {@code stateDumper}.
     */
    @Override
    public void removeStateDumper(StateDumper stateDumper)
    {
        synchronized (mStateDumpers)
        {
            for (WeakReference<StateDumper> ref : mStateDumpers)
            {
                // This compares by identity on the referent. WeakReference does not override
                // equals, so adding the same dumper twice stores two entries, and one call removes
                // only one of them.
                if (stateDumper == ref.get())
                {
                    mStateDumpers.remove(ref);
                    // Stopping here matters: continuing the for-each after remove would throw
                    // ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<StateDumper> getDumpers()
    {
        /**
         * Iterate through the weak references and create the set of
         * known state dumpers.
         */
        Set<StateDumper> stateDumpers;
        synchronized (mStateDumpers)
        {
            // Dumpers that have already been collected are skipped. A fresh set is returned so
            // callers can iterate it without holding the lock.
            stateDumpers = new HashSet<>();
            for (WeakReference<StateDumper> ref : mStateDumpers)
            {
                StateDumper stateDumper = ref.get();
                if (stateDumper != null)
                    stateDumpers.add(stateDumper);
            }
        }
        return stateDumpers;
    }
}
