package net.java.dalvinix.communicator.plugin.conference.impls;

import mockit.Expectations;

/**
 * Useful helper class that makes it easier to mock the static methods of
 * the {@link ZoomClientInfo} class.
 */
public final class ZoomClientInfoExpectations extends Expectations
{
    public ZoomClientInfoExpectations(ZoomClientInfo zoomWindowsClientInfo)
    {
        super(ZoomClientInfo.class);

        // Covers calls with any argument and with a non-null one. minTimes = 0 makes both calls
        // optional.
        ZoomClientInfo.getInstance((ConferenceServiceZoomImpl) any); result = zoomWindowsClientInfo; minTimes = 0;
        ZoomClientInfo.getInstance(withNotNull()); result = zoomWindowsClientInfo; minTimes = 0;
    }
}
