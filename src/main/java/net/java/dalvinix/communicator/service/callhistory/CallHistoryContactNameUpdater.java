/*
 * Maps each call to a contact label in one shared table guarded by the instance lock; callers set
 * a label, read it back when recording history, then remove it, since nothing else drops entries.
 */
package net.java.dalvinix.communicator.service.callhistory;

import java.util.HashMap;

import net.java.dalvinix.communicator.service.protocol.Call;

/**
 * Keeps the contact label to use for each call, so that the call history
 * can record it.
 */
public class CallHistoryContactNameUpdater
{
    private HashMap<Call, String> contactLabelMap =
        new HashMap<Call, String>();
     
    /**
     * Created lazily under the class lock by getInstance; objects made with the public constructor
     * keep their own separate maps.
     */
    private static CallHistoryContactNameUpdater s_updater = null;
    
    public CallHistoryContactNameUpdater()      
    {
    }
        
    public static synchronized CallHistoryContactNameUpdater getInstance()
    {
        if(s_updater==null)
            s_updater = new CallHistoryContactNameUpdater();
        return s_updater;
    }
    
    /**
     * A second set for the same call replaces the earlier label.
     */
    public synchronized void set(Call call, String contactLabel)
    {
        contactLabelMap.put(call, contactLabel);
    }
    
    /**
     * Returns null both for an unknown call and for a call stored with a null label.
     */
    public synchronized String get(Call call)
    {
        if(contactLabelMap.containsKey(call))
            return contactLabelMap.get(call);
        return null;
    }
    
    public synchronized void remove(Call call)
    {
        if(contactLabelMap.containsKey(call))
            contactLabelMap.remove(call);
    }
}
