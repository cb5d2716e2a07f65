/*
 * Reports the outcome of adding a contact, always tagged with the contact-add page. It reads a
 * numeric exception code from the event parameter map and maps five known codes to an analytics
 * result. Any other code ends the method without sending an event.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.ContactsKt;
import com.metaswitch.maxanalytics.event.PageName;
import com.metaswitch.maxanalytics.event.SIFailureReason;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.ContactListParameterInfo;

public class UserAddContactHandler implements InsightsEventHandler
{
  @Override
  public void handleEvent(InsightsServiceImpl insightsService,
                          Map<String, Object> parameterInfoObjectsMap)
  {
    // The cast unboxes an Integer, so a missing entry throws NullPointerException and a
    // non-Integer value throws ClassCastException before anything is reported.
    int contactListExceptionType = ((int) parameterInfoObjectsMap.get(ContactListParameterInfo.CONTACT_LIST_META_EXCEPTION.name()));
    AnalyticsResult result;
    // Numeric contact list exception codes; any other code is not reported
    switch (contactListExceptionType)
    {
      case 0:
        result = AnalyticsResult.Success.INSTANCE;
        break;
      case 2:
        result = AnalyticsResult.NetworkError.INSTANCE;
        break;
      case 3:
        result = new AnalyticsResult.Failure(SIFailureReason.UPDATE_ERROR);
        break;
      case 5:
        result = AnalyticsResult.FailureUnknown.INSTANCE;
        break;
      case 8:
        result = new AnalyticsResult.Failure(SIFailureReason.NOT_SUPPORTED_FOR_SUBSCRIBER);
        break;
      // For example, a code of 1, 4 or 7 leaves the method here, so userAddContact is never
      // reached.
      default:
        return;
    }
    ContactsKt.userAddContact(insightsService, result, PageName.CONTACT_ADD);
  }
}
