// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// the common type of the reasons an AnalyticsResult.Failure carries.
package com.metaswitch.maxanalytics.event;

/**
 * A reason for a failure, carried by {@link AnalyticsResult.Failure}.
 */
public interface FailureReason
{
    /**
     * @return the text sent in analytics events
     */
    String getValue$maxanalytics();
}
