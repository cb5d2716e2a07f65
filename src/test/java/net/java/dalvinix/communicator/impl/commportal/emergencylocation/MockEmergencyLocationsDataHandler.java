/*
 * Subclass of EmergencyLocationsDataHandler whose isEmergencyLocationSupportNeeded answer comes
 * from a flag rather than the parent's own logic. A test calls setEmergencyLocationSupportNeeded
 * to choose that answer before or during use.
 */
package net.java.dalvinix.communicator.impl.commportal.emergencylocation;

import net.java.dalvinix.communicator.service.commportal.CommPortalService;

/**
 * An emergency locations handler whose need for emergency location support a test sets.
 */
public class MockEmergencyLocationsDataHandler extends EmergencyLocationsDataHandler
{
    /**
     * Starts true, so a handler used without calling the setter reports that support is needed.
     */
    private boolean mEmergencyLocationSupportNeeded = true;

    public MockEmergencyLocationsDataHandler(CommPortalService service,
                                             DataReadyCallback<EmergencyLocationsDataHandler> callback)
    {
        super(service, callback);
    }

    public void setEmergencyLocationSupportNeeded(boolean needed)
    {
        mEmergencyLocationSupportNeeded = needed;
    }

    @Override
    public boolean isEmergencyLocationSupportNeeded()
    {
        return mEmergencyLocationSupportNeeded;
    }
}
