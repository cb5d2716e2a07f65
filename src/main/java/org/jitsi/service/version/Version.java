package org.jitsi.service.version;

/**
 * A version of the program, "x.y.z.build.n" in its string form.
 */
public interface Version
{
    /**
     * @return the version as a dotted string, e.g. "3.21.4.5"
     */
    @Override
    String toString();
}
