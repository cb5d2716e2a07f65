package net.java.dalvinix.communicator.plugin.conference.zoom;

class ZoomClientVersion {

    private final long mMajor;
    private final long mMinor;

    ZoomClientVersion(String versionString) {
        // Fields before the last two are never checked. A string with no separator, such as "7",
        // is rejected, and so is one whose last two fields are not numbers.
        String[] version = versionString.split("[,.]");
        if (version.length < 2) {
            throw new IllegalArgumentException("Illegal Zoom Client Version - too few version separators: " + versionString);
        }

        try {
            mMajor = Long.parseLong(version[version.length - 2]);
            mMinor = Long.parseLong(version[version.length - 1]);
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("Illegal Zoom Client Version - invalid numbers in version: " + versionString);
        }
    }

    @Override
    public int hashCode() {
        // Equal versions always hash alike, which keeps hashCode consistent with equals.
        return (int) (mMajor ^ mMinor);
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o == null) {
            result = false;
        }
        else if (!(o instanceof ZoomClientVersion)) {
            result = false;
        }
        else {
            ZoomClientVersion v = (ZoomClientVersion) o;
            result = mMajor == v.mMajor && mMinor == v.mMinor;
        }
        return result;
    }

    @Override
    public String toString() {
        return "<ZoomClientVersion: major: " + mMajor + " minor: " + mMinor + ">";
    }

}
