package net.java.dalvinix.communicator.plugin.contactmerger;

import java.util.HashMap;
import java.util.HashSet;

/*
 * Simple class to allow mapping of a key to multiple values
 */
public class MultiMap<T, V> extends HashMap<T, HashSet<V>>
{
    /**
     * The map hands out only copies of its value sets, so callers cannot change the stored
     * mappings directly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Add another mapping for a key
     *
     * @param key
     * @param value
     * @return the copy of the mapping after the add
     */
    public HashSet<V> add(T key, V value)
    {
        HashSet<V> currentValues;
        currentValues = super.get(key);

        if (currentValues == null)
        {
            currentValues = new HashSet<V>();
            put(key,  currentValues);
        }

        currentValues.add(value);

        // A copy is returned, so changing it does not alter the stored set.
        return (new HashSet<V>(currentValues));
    }

    @Override
    public HashSet<V> get(Object key)
    {
        HashSet<V> value = super.get(key);
        // An absent key gives null rather than an empty set. removeValue keeps this reliable by
        // never leaving an empty set stored.
        HashSet<V> valueCopy = (value == null) ? null : new HashSet<V>(value);
        return (valueCopy);
    }

    public boolean removeValue(T key, V value)
    {
        boolean removed;
        HashSet<V> currentValues = super.get(key);

        if (currentValues == null)
        {
            removed = false;
        }
        else
        {
            removed = currentValues.remove(value);
            // When the last value is removed, the key is dropped as well, so an empty set is never
            // kept under a key.
            if (currentValues.isEmpty())
            {
                remove(key);
            }
        }

        return removed;
    }
}
