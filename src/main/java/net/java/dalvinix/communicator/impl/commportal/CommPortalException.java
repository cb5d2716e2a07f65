/*
 * Exceptions thrown while doing a CommPortal work item each decide in handle how the WorkItem they
 * were raised for reacts, logging through its logger and then either backing off or reporting a
 * data error. The boolean result tells whether the item is finished: false keeps it for a retry,
 * true ends it.
 */
package net.java.dalvinix.communicator.impl.commportal;

import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;

/**
 * Base class for CommPortal exceptions that know how to handle themselves for a work item.
 */
public abstract class CommPortalException extends java.lang.Exception {
    private static final long serialVersionUID = 0L;

    public CommPortalException() {
        super();
    }

    public CommPortalException(String reason) {
        super(reason);
    }

    /**
     * Returns true when the work item is finished with, false when it should stay queued.
     */
    public abstract boolean handle(WorkItem context);

    public static class NoStoredCommPortalURLException extends CommPortalException {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean handle(WorkItem context) {
            context.mLog.error("No stored CP URL", this);
            // Records the failure with the item's backoff before the item is kept.
            context.mBackoff.onError();
            // Keep the work item so it can be retried after backing off
            return false;
        }
    }

    public static class InvalidVersionException extends CommPortalException {
        private static final long serialVersionUID = 0L;
        public InvalidVersionException(CommPortalVersion ver) {
            // A null version gives the message "Invalid version: null", since string concatenation
            // prints null.
            super("Invalid version: " + ver);
        }

        @Override
        public boolean handle(WorkItem context) {
            context.mLog.warn("Version specified isn't valid for this EAS", this);
            // The bad version is reported to the item as unknownDataType, and true, unlike the
            // missing URL case, ends the item.
            context.handleDataError(CPDataError.unknownDataType);
            return true;
        }
    }
}
