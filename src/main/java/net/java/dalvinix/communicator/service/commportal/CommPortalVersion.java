package net.java.dalvinix.communicator.service.commportal;

import java.util.Arrays;

/**
 * A CommPortal version such as "9.3.20" or "9.3.20.0". Versions compare part by part as numbers,
 * a missing part counting as 0.
 */
public class CommPortalVersion implements Comparable<CommPortalVersion>
{
    private final String mVersion;

    private final int[] mParts;

    /**
     * @param version the version, dot separated
     * @throws NumberFormatException if a part is not a number
     */
    public CommPortalVersion(String version)
    {
        mVersion = version;
        String[] parts = version.trim().split("\\.");
        mParts = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            mParts[i] = Integer.parseInt(parts[i]);
        }
    }

    @Override
    public int compareTo(CommPortalVersion other)
    {
        int length = Math.max(mParts.length, other.mParts.length);
        for (int i = 0; i < length; i++)
        {
            int ours = i < mParts.length ? mParts[i] : 0;
            int theirs = i < other.mParts.length ? other.mParts[i] : 0;
            if (ours != theirs)
            {
                return Integer.compare(ours, theirs);
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object other)
    {
        return (other instanceof CommPortalVersion) &&
               (compareTo((CommPortalVersion) other) == 0);
    }

    @Override
    public int hashCode()
    {
        int length = mParts.length;
        while (length > 0 && mParts[length - 1] == 0)
        {
            length--;
        }
        return Arrays.hashCode(Arrays.copyOf(mParts, length));
    }

    @Override
    public String toString()
    {
        return mVersion;
    }
}
