package org.jitsi.util;

import java.lang.annotation.*;

/**
 * Annotations that document whether a value may be null.
 */
public class CustomAnnotations
{
    @Documented
    @Retention(RetentionPolicy.CLASS)
    public @interface Nullable
    {
    }

    @Documented
    @Retention(RetentionPolicy.CLASS)
    public @interface NotNull
    {
    }
}
