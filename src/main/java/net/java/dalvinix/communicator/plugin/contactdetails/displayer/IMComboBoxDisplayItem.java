package net.java.dalvinix.communicator.plugin.contactdetails.displayer;

/**
 * An item is either an IM address, whose text is the address, or an action entry with a listener
 * and no address.
 */
public class IMComboBoxDisplayItem 
{
    private final String mText;
    private final String mPopupText;
    private final Runnable mOnSelectedListener;
    private final String mImAddress;
 
    /**
     * Creates a new IM item for the specified IM address. This will be used
     * to display both in the combo box and when popped up.
     * 
     * @param address The IM address to use.
     */
    public IMComboBoxDisplayItem(String address)
    {
        // Both texts come from the address, and there is no listener, so onSelected does nothing.
        this(address, null, null, true);
    }
    
    /**
     * Creates a new IM combo box item that to add an IM address.
     * 
     * @param text The text of the item when not popped up.
     * @param popupText The text of the item when popped up (can be null).
     * @param onSelectedListener The listener to call when the item is selected.
     */
    public IMComboBoxDisplayItem(String text,
                                 String popupText,
                                 Runnable onSelectedListener)
    {
        // Action entries always return null from getIMAddress, which is how callers tell them
        // apart.
        this(text, popupText, onSelectedListener, false);
    }
    
    
    private IMComboBoxDisplayItem(String text,
                                  String popupText,
                                  Runnable onSelectedListener,
                                  boolean isImAddress)
    {
        mText = text;
        // A null popup text falls back to the collapsed text, so getPopupText never adds a null
        // beyond a null text.
        mPopupText = (popupText == null) ? text : popupText;
        mOnSelectedListener = onSelectedListener;
        // Non-null only for address items.
        mImAddress = (isImAddress) ? mText : null;
    }
    
    /**
     * The text to show when the combo box is collapsed.
     * 
     * @return The collapsed text.
     */
    public String getText()
    {
        return mText;
    }
    
    /**
     * The text to show when the combo box is popped up.
     * 
     * @return The popup text.
     */
    public String getPopupText()
    {
        return mPopupText;
    }
    
    /**
     * The IM account represented by the item. If null, then it is just an
     * item to add an IM address.
     * 
     * @return The IM account represented by the item.
     */
    public String getIMAddress()
    {
        return mImAddress;
    }
    
    /**
     * Called when the item is selected from the combo box.
     */
    public void onSelected()
    {
        if (mOnSelectedListener != null)
        {
            mOnSelectedListener.run();
        }
    }
}
