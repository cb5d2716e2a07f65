/*
 * Wraps a listening TCP socket as an actor that shares its observer's processor. listen binds and
 * registers for accept. On an accept event the Selector drops the key and calls on_selected, which
 * queues signal_on_incoming_connection so the observer is told on its own processor. The observer
 * then calls accept with a free TCPChannel; that takes the pending socket and registers for accept
 * again, and until then no further connections are reported.
 */
package it.dravatia.mammooth;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public final class TCPServerChannel extends Channel {

	public interface Observer extends  Channel.Observer {
		void on_incoming_connection(TCPServerChannel s);
	}
	private ServerSocketChannel channel_;
	
	@Override
	public InetAddress get_local_address() { return channel_ != null ? channel_.socket().getInetAddress() : null; }

	@Override
	public int get_local_port() { return channel_ != null ? channel_.socket().getLocalPort() : 0; }

	@Override
	protected SelectableChannel get_selectable_channel() { return channel_; }

	@Override
	protected void on_selected(int selected_ops) {
		assert ((selected_ops & SelectionKey.OP_ACCEPT) != 0);
		Do(_signal_on_incoming_connection);
	}
	
	private static Method _signal_on_incoming_connection;
	static {
		try {
			_signal_on_incoming_connection = TCPServerChannel.class.getDeclaredMethod("signal_on_incoming_connection");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	public <T extends ActiveObject & Observer> TCPServerChannel(T shared) {
		super(shared);
	}
	
	private void signal_on_incoming_connection() {
		assert IsInThreadCall();
		((Observer)observer_).on_incoming_connection(this); 
	}

	public void listen(InetAddress mask, int port) {
		assert IsInThreadCall(); 
		if (channel_ != null) close();
		try {
			channel_ = ServerSocketChannel.open();
			channel_.configureBlocking(false);
			SocketAddress sa = null;
			// A null address binds to all local addresses.
			if (mask != null)
				sa = new InetSocketAddress(mask, port);
			else
				sa = new InetSocketAddress(port);
			channel_.socket().bind(sa);
			selector_.Register(this, SelectionKey.OP_ACCEPT);
		} catch (java.io.IOException e) { 
			// Runs inline, since listen is already on the processor.
			signal_on_error(e); 
		}
	}

	public void accept(TCPChannel channel) { 
		assert IsInThreadCall();
		try {
			try {
				SocketChannel sc = channel_.accept();
				boolean taken = false;
				try {
					channel.accept(sc);
					taken = true;
				} finally {
					// If the TCPChannel refuses the socket, it is closed here so it is not left
					// open with no owner.
					if (!taken && sc != null) sc.close();
				}
			} finally {
				// Runs on success or failure, so one failed accept does not stop later connections
				// from being reported.
				selector_.Register(this, SelectionKey.OP_ACCEPT);
			}
		} catch (IOException e) {
			try {
				// Resolved by name up the class chain to Channel.signal_on_error; on this thread
				// Do runs it inline.
				Do("signal_on_error", e);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		} 
	}

	@Override
	protected Object Execute(java.lang.reflect.Method m, Object[] params) {
		Object res = null;
		try {
			res = m.invoke(this, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}


}
