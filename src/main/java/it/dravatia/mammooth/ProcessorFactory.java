package it.dravatia.mammooth;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 *	factory class used to produce and memorize processor by tag
 *
 */
public class ProcessorFactory {
	/**
	 * This map is read and written only inside the synchronized static methods; MakeProcessor does
	 * not touch it.
	 */
	private static HashMap<String, VirtualProcessor> processors_ = new HashMap<String, VirtualProcessor>();
	private static AtomicInteger count_ = new AtomicInteger(0);
	
	/**
	 * Produces a processors associated to its unique name
	 * 
	 * @param poolName the name
	 * @return the vp reference
	 */
	public synchronized static VirtualProcessor GetProcessor(String poolName)
	{
		// Only the reuse path adds a reference here; a fresh processor is returned as constructed.
		if (processors_.containsKey(poolName))
		{
			VirtualProcessor p = processors_.get(poolName);
			p.add_reference();
			return p;
		}
		VirtualProcessor processor = new VirtualProcessor(poolName);
		processors_.put(poolName, processor);
		return processor; 
	}

	/**
	 * Allocate a new vp anyway (single-sharing)
	 * @param poolName
	 * @return the vp reference
	 * @see ActiveObject.Policy
	 */
	public static VirtualProcessor MakeProcessor(String poolName)
	{
		// For example, "Foo" becomes "Foo#1", then "Foo#2"; the counter is global across all
		// names.
		return new VirtualProcessor(poolName+"#"+count_.incrementAndGet()); 
	}
	
	/**
	 * Decrement the vp number of references
	 * @param p the vp refer
	 */
	public synchronized static void Release(VirtualProcessor p)
	{
		for (Map.Entry<String, VirtualProcessor> e : processors_.entrySet())
		{
			if (p == e.getValue())
			{
				// When the last reference goes, the processor is terminated and its name freed, so
				// a later GetProcessor with that name builds a new one.
				if (p.remove_reference() == 0){
					p.terminate();
					processors_.remove(e.getKey());
				}
				return;
			}
		}
		// Processors from MakeProcessor are not in the map and are handled by the reference count
		// alone.
		if (p.remove_reference() == 0)
			p.terminate();
	}
}
