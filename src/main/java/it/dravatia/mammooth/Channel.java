package it.dravatia.mammooth;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.channels.SelectableChannel;

/**
 * 
 * Class representing a network channel abstraction for different protocols
 * Its derived classes are to be used as wrapper to network socket, and the
 * parent class must be shared by the other one
 * 
 */
public abstract class Channel extends ActiveObject {

	/**
	 * Ids start at 1 and grow by one with each channel constructed.
	 */
	static int Id_ = 0;
	public final int id_;
	
	protected Observer observer_;
	protected static Selector selector_; /** < Global selector */
	
	<T extends ActiveObject & Observer> Channel(T shared_observer) {
		// A channel always runs on its observer's processor, so observer callbacks and channel
		// methods go to the same processor.
		super(shared_observer);
		synchronized (Channel.class) { id_ = ++Id_; }
		observer_ = shared_observer;

		// Lazily create the selector shared by all channels
		synchronized (Channel.class) {
			if (selector_ == null) {
				try {
					selector_ = new Selector();
				} catch (java.io.IOException e) {
					// A failure to open the selector is not thrown from the constructor; it reaches
					// the observer's on_error through a queued signal_on_error.
					Do(_signal_on_error, e);
				}
			}
		}
	}

	protected abstract SelectableChannel get_selectable_channel();
	protected abstract void on_selected(int ready_ops);
	public abstract InetAddress get_local_address();
	public abstract int get_local_port();

	void clear() {}
	
	protected static java.lang.reflect.Method _signal_on_error;
	static {
		try {
			_signal_on_error = Channel.class.getDeclaredMethod("signal_on_error", java.io.IOException.class);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	
	protected void external_on_error(java.io.IOException e) { 	
		Do(_signal_on_error, e);
	}
	
	protected void signal_on_error(java.io.IOException e) { 
		assert IsInThreadCall();
		clear();
		observer_.on_error(this, e);
	}

	public static void Close() { selector_.close(); selector_.Release(); }
	
	public void close() {
		assert IsInThreadCall();
		// A channel without a socket counts as closed, and there is nothing to unregister.
		if (get_selectable_channel() == null) return;

		// Unregister has to run while the socket is still set, because DoUnregister finds the key
		// through get_selectable_channel(), which clear() nulls in subclasses.
		selector_.Unregister(this);
		try {
			get_selectable_channel().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		clear();
	}
	
	public boolean is_closed() { 
		return get_selectable_channel() != null ? !get_selectable_channel().isOpen() : true; 
	}
	
	public interface Observer {
		public void on_error(Channel c, java.io.IOException err);
	}
}
