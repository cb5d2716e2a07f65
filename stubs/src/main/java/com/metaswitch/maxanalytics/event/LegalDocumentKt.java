// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// the legal document event, handed to the program's logger.
package com.metaswitch.maxanalytics.event;

/**
 * Legal document events.
 */
public final class LegalDocumentKt
{
    private LegalDocumentKt()
    {
    }

    public static void legalDocumentShownToUser(AnalyticsLogger logger,
                                                ShowOrAcceptReason reason)
    {
        Events.log(logger, "Legal document shown",
            "Reason", reason.getValue$maxanalytics());
    }
}
