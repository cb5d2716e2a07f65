/*
 * Reports an IM window launch, together with the input device used to trigger it.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.ImKt;
import com.metaswitch.maxanalytics.event.InputDevice;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;

public class UserImWindowLaunchHandler implements InsightsEventHandler {
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        // The "Clicked with" entry is compared with the keyboard device's value, and any other
        // value becomes MOUSE. A missing entry throws NullPointerException.
        boolean deviceIsKeyboard = parameterInfoObjectsMap.get("Clicked with").equals(InputDevice.KEYBOARD.getValue());
        ImKt.userImWindowLaunch(insightsService, deviceIsKeyboard ? InputDevice.KEYBOARD : InputDevice.MOUSE);
    }
}
