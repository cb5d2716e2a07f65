package net.java.dalvinix.communicator.plugin.otr;

/**
 * Maps the values of {@link OtrBuddyAuthenticationDialog.ActionComboBoxItemIndex}
 * to the case numbers used when switching over them.
 */
class OtrBuddyAuthenticationDialogActionComboBoxItemIndexSwitchMap
{
    /**
     * Indexed by ordinal and sized from values() when the class loads, so constants added or
     * reordered later still get a slot; unmapped ones stay 0.
     */
    static final int[] ACTION_COMBO_BOX_ITEM_INDEX
        = new int[OtrBuddyAuthenticationDialog.ActionComboBoxItemIndex.values().length];

    static
    {
        // A constant missing at runtime is skipped and keeps case number 0.
        try
        {
            ACTION_COMBO_BOX_ITEM_INDEX[OtrBuddyAuthenticationDialog.ActionComboBoxItemIndex.I_HAVE.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            ACTION_COMBO_BOX_ITEM_INDEX[OtrBuddyAuthenticationDialog.ActionComboBoxItemIndex.I_HAVE_NOT.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex) {}
    }
}
