/*
 * Runs one NIO selector as an actor. Start blocks in select, passes each ready key's operations to
 * its Channel's on_selected, then queues itself again, so jobs queued in the meantime run between
 * two selects. Register, Unregister and close queue their work as Future jobs, wake select so the
 * processor thread can run them, and block on the result.
 */
package it.dravatia.mammooth;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Selector extends ActiveObject {

	private AbstractSelector selector_;
	private HashMap<SelectionKey, Channel> channel_map_;
	
	protected Selector() throws java.io.IOException {
		selector_ = SelectorProvider.provider().openSelector();
		channel_map_ =  new HashMap<SelectionKey, Channel>();
		Do(_start);
	}
	
	/**
	 * Registering on the selector's own thread keeps SelectableChannel.register from blocking
	 * behind a running select; called from that thread, FutureDo runs the job inline.
	 */
	protected boolean Register(Channel channel, Integer ops) {
		try {
			Future<Boolean> r = FutureDo(_doRegister, channel, ops);
			selector_.wakeup();
			return r.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	private Boolean DoRegister(Channel channel, Integer ops) {
		SelectableChannel selctable = channel.get_selectable_channel();
		try {
			// For a channel that is already registered, register returns the same key with the new
			// interest set, so this call also switches interest, as TCPChannel does between read
			// and read-write.
			channel_map_.put(selctable.register(selector_, ops), channel);
		} catch (java.nio.channels.ClosedChannelException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	protected boolean Unregister(Channel channel) {
		try {
			Future<Boolean> r = FutureDo(_doUnregister, channel);
			selector_.wakeup();
			return r.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	protected Boolean DoUnregister(Channel channel) {
		if (channel.get_selectable_channel() == null) return false;
		SelectionKey k = channel.get_selectable_channel().keyFor(selector_);
		if (k != null) {
			if (k.isValid()) k.cancel();
			return channel_map_.remove(k) == channel;
		} else {
			// No key for this selector: look the channel up by value
			boolean found = false; 
			for (Iterator<Map.Entry<SelectionKey, Channel>> entry_it = channel_map_.entrySet().iterator(); entry_it.hasNext();) {
				Map.Entry<SelectionKey, Channel> e = entry_it.next();
				if (e.getValue() == channel) {
					entry_it.remove();
					found = true;
				}
			}
			return found;
		}
	}

	private void Start() {
		if (!selector_.isOpen()) return;
		try {
			int selected = selector_.select();
			if (selected > 0)
			{
				Set<SelectionKey> selected_keys = selector_.selectedKeys();
				Iterator<SelectionKey> key_it = selected_keys.iterator();
				while (key_it.hasNext())
				{
					SelectionKey k = key_it.next();
					Channel c = null;
					try {
						c = channel_map_.get(k);
						assert c != null;
						// Example: ready READ|WRITE with interest READ gives READ.
						int ops = k.readyOps() & k.interestOps();
						// Accepting keys are dropped; the server channel registers again after accept
						if ((ops & SelectionKey.OP_ACCEPT) == SelectionKey.OP_ACCEPT)
						{
							channel_map_.remove(k);
							k.cancel();
						}	

						c.on_selected(ops);

						// Once connected, switch the key to read interest
						if ((ops & SelectionKey.OP_CONNECT) == SelectionKey.OP_CONNECT)
							k.interestOps(SelectionKey.OP_READ);

					} catch (Exception ex) {
						key_it.remove();
						channel_map_.remove(k);
						if (c != null) {
							// The error is queued to the channel's processor, then on_selected(0)
							// lets the channel run its own failure path.
							c.external_on_error(new java.io.IOException(ex.toString()));
							c.on_selected(0);
						}
					}
				}
				// The selector never removes keys from this set, so without clearing it each key
				// would be handled again after the next select.
				selected_keys.clear();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// SetTimer always queues the job, whereas Do would run Start inline here and recurse
		// without letting queued jobs run; once the selector is closed, Start returns early and
		// the loop ends.
		SetTimer(0, false, _start);
	}
	
	protected boolean close() { 
		Future<Boolean> f = FutureDo(_doClose);
		selector_.wakeup();
		try {
			return f.get();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		return false;
	}
	private boolean do_close() {
		try {
			selector_.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Gives up this selector's processor reference.
		Release();
		return true;
	}
	
	private static Method _doRegister, _doUnregister, _start, _doClose;
	
	static {
		try {
			_doRegister = Selector.class.getDeclaredMethod("DoRegister", Channel.class, Integer.class);
		    _doUnregister = Selector.class.getDeclaredMethod("DoUnregister", Channel.class);
		    _start = Selector.class.getDeclaredMethod("Start");
		    _doClose = Selector.class.getDeclaredMethod("do_close");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}	

	@Override
	protected Object Execute(Method m, Object[] params) {
		Object res = null;
		try {
			res = m.invoke(this, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
}
