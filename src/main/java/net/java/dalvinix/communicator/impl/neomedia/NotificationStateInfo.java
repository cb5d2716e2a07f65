package net.java.dalvinix.communicator.impl.neomedia;

/**
 * Stores the notification state for a single audio item.
 */
class NotificationStateInfo {

    /**
     * The last timestamp of when a notification was displayed for a specific
     * audio item.
     */
    private long lastShownTimestamp = 0;

    /**
     * The number of times a notification appeared for a specific audio item.
     */
    private int appearancesCount = 0;

    /**
     * The value stays 0 until a timestamp is first recorded.
     */
    public void updateLastShownTimestamp(long lastShownTimestamp) {
        this.lastShownTimestamp = lastShownTimestamp;
    }

    /**
     * This clears only the count and leaves the last shown timestamp as it was.
     */
    public void resetAppearenceCount() {
        this.appearancesCount = 0;
    }

    public void increaseAppearanceCount() {
        this.appearancesCount++;
    }

    public long getLastShownTimestamp() {
        return lastShownTimestamp;
    }

    public int getAppearancesCount() {
        return this.appearancesCount;
    }
}
