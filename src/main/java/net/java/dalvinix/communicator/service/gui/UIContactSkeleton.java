package net.java.dalvinix.communicator.service.gui;

import net.java.dalvinix.communicator.service.protocol.OperationSet;

/**
 * A contact list entry with no data: every method returns null. Tests
 * extend it to make entries with only the behaviour they need.
 */
public class UIContactSkeleton
    implements UIContact
{
    @Override
    public Object getDescriptor()
    {
        return null;
    }

    @Override
    public String getDisplayName()
    {
        return null;
    }

    @Override
    public UIContactDetail getDefaultContactDetail(Class<? extends OperationSet> opSetClass)
    {
        return null;
    }
}
