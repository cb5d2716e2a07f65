package net.java.dalvinix.communicator.service.gui;

import net.java.dalvinix.communicator.service.protocol.OperationSet;

/**
 * A contact as shown in the contact list.
 */
public interface UIContact
{
    /**
     * Returns what the entry stands for (a meta contact, a source
     * contact...).
     *
     * @return the descriptor
     */
    Object getDescriptor();

    /**
     * Returns the name to show.
     *
     * @return the name
     */
    String getDisplayName();

    /**
     * Returns the detail to use by default for an operation.
     *
     * @param opSetClass the operation set the detail is for
     * @return the detail, or null
     */
    UIContactDetail getDefaultContactDetail(Class<? extends OperationSet> opSetClass);
}
