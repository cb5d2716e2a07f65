/*
 * Converts the outcome of a permission prompt from the GUI's own enums into the analytics
 * library's enums and reports it. handleEvent reads the permission name and result from the map,
 * maps each one through a switch, and passes null as the last argument of the report.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.PermissionAction;
import com.metaswitch.maxanalytics.event.PermissionKt;
import com.metaswitch.maxanalytics.event.PermissionName;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.enums.InsightsPermissionAction;
import net.java.dalvinix.communicator.service.insights.enums.InsightsPermissionName;
import net.java.dalvinix.communicator.service.insights.parameters.GuiParameterInfo;

public class UserPermissionHandler implements InsightsEventHandler
{
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap)
    {
        InsightsPermissionName permissionName =
                (InsightsPermissionName) parameterInfoObjectsMap.get(GuiParameterInfo.GUI_PERMISSION_NAME.name());

        InsightsPermissionAction permissionAction =
                (InsightsPermissionAction) parameterInfoObjectsMap.get(GuiParameterInfo.GUI_PERMISSION_RESULT.name());

        PermissionName maxPermissionName = getPermissionName(permissionName);
        // Both conversions run before reporting, so an unmapped value stops the event before
        // anything is sent.
        PermissionAction maxPermissionAction = getPermissionAction(permissionAction);

        PermissionKt.userPermissionRequest(insightsService, maxPermissionName, maxPermissionAction, null);
    }

    /**
     * Only LOCATION is mapped. Any other name falls through the switch to an
     * IncompatibleClassChangeError.
     */
    private static PermissionName getPermissionName(InsightsPermissionName permissionName)
    {
        switch (permissionName)
        {
        case LOCATION:
            return PermissionName.LOCATION;
        }
        throw new IncompatibleClassChangeError();

    }

    /**
     * GRANTED and DENIED map one-to-one. Any other action throws IncompatibleClassChangeError, so
     * no report is sent.
     */
    private static PermissionAction getPermissionAction(InsightsPermissionAction permissionAction)
    {
        PermissionAction permAction;
        switch (permissionAction)
        {
        case GRANTED:
            permAction = PermissionAction.GRANTED;
            break;
        case DENIED:
            permAction = PermissionAction.DENIED;
            break;
        default:
            throw new IncompatibleClassChangeError();
        }

        return permAction;

    }
}
