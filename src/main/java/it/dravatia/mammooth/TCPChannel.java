/*
 * Wraps one non-blocking TCP socket as an actor that shares its observer's virtual processor. The
 * Selector's thread calls on_selected, which reads the socket and queues signal_* methods with Do,
 * so the observer is called on the shared processor; send, connect and close must run there too.
 * Bytes the socket does not take at once wait in write_buffer_ until a writable event flushes
 * them, and a connect timeout is a timer job that closes the channel.
 */
package it.dravatia.mammooth;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public final class TCPChannel extends Channel {

	public interface Observer extends  Channel.Observer {
		void on_receive(TCPChannel c, byte[] data);
		void on_connection(TCPChannel c);
		void on_timeout(TCPChannel c);
		void on_close(TCPChannel c);
	}

	private SocketChannel channel_;
	private java.nio.ByteBuffer read_buffer_;
	private java.nio.ByteBuffer write_buffer_; /** < Bytes a write left unsent, written when the socket is writable again */
	private int timeout_timer;
	
	public <T extends ActiveObject & Observer> TCPChannel(T shared_observer) {
		super(shared_observer);
		// Each read delivers at most 65535 bytes, so a larger burst reaches the observer as
		// several on_receive calls.
		read_buffer_ = java.nio.ByteBuffer.allocate(65535);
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


	@Override
	public InetAddress get_local_address() { return channel_ != null ? channel_.socket().getLocalAddress() : null; }

	@Override
	public int get_local_port() {return channel_ != null ? channel_.socket().getLocalPort() : 0; }

	@Override
	protected SelectableChannel get_selectable_channel() { return channel_; }

	@Override
	protected void clear() {
		try {
			if (channel_ != null)
				channel_.close();
		} catch (IOException ex) {}
		channel_ = null;
		write_buffer_ = null;
	}

	@Override
	protected void on_selected(int ops) {
		try {
			// A zero from Selector means its handler failed, so this takes the same
			// unregister-and-report path as a read error.
			if (ops == 0) throw new java.io.IOException("Selector exception");
			// Write interest is dropped until the channel's processor has written the unsent bytes,
			// which asks for it again if some are still left.
			if ((ops & SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE) {
				selector_.Register(this, SelectionKey.OP_READ);
				Do(_signal_on_writable);
			}
			if ((ops & SelectionKey.OP_READ) == SelectionKey.OP_READ) {
				read_buffer_.clear();
				int read = channel_.read(read_buffer_);
				if (read < 0) {
					selector_.Unregister(this); 
					Do(_signal_on_close);
				} else if (read > 0) {
					byte[] data = new byte[read];
					// read leaves the position after the last byte read, so it is reset to 0 to
					// copy bytes 0 to read-1 into a fresh array the observer can keep while the
					// buffer is reused.
					read_buffer_.position(0);
					read_buffer_.get(data, 0, read);
					Do(_signal_on_receive, new Object[] { data });				
				}
			} else if ((ops & SelectionKey.OP_CONNECT) == SelectionKey.OP_CONNECT) {
				// Reached only when READ is not also ready; a failed connect throws here and is
				// reported through on_error.
				channel_.finishConnect(); 
				Do(_signal_on_connection);
			}
		} catch (IOException e) { 
			selector_.Unregister(this);
			Do(_signal_on_error, e);
		}
	}

	/**
	 * A finished connect cancels the pending timeout so it cannot close the now open socket.
	 */
	private void signal_on_connection() { assert IsInThreadCall(); StopTimer(timeout_timer); ((Observer)observer_).on_connection(this); }
	private void signal_on_writable() {
		assert IsInThreadCall();
		if (write_buffer_ == null) return; // clear() drops it with the socket
		try {
			// write takes as many bytes as the socket buffer accepts and advances the position, so
			// remaining counts what is still unsent.
			channel_.write(write_buffer_);
			if (!write_buffer_.hasRemaining()) write_buffer_ = null;
			else selector_.Register(this, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
		} catch (IOException e) { 	SetTimer(0, false, _signal_on_error, e); }
	}
	private void signal_on_receive(byte[] data) { assert IsInThreadCall(); ((Observer)observer_).on_receive(this, data); }
	private void signal_on_close() { assert IsInThreadCall(); clear(); ((Observer)observer_).on_close(this); }
	/**
	 * The channel is closed before the observer hears of the timeout, so the observer already sees
	 * it closed.
	 */
	private void signal_on_timeout() { assert IsInThreadCall(); close(); ((Observer)observer_).on_timeout(this); }

	protected void accept(SocketChannel channel) throws IOException {
		// Only an unused channel takes a socket, and the socket must be non-blocking before it can
		// be registered with a selector.
		if (channel_ != null) throw new IOException("TCPChannel.accept: channel already in use");
		channel.configureBlocking(false);
		channel_ = channel;
		selector_.Register(this, SelectionKey.OP_READ);
	}

	public void send(byte[] data) {
		assert IsInThreadCall();
		// Data goes after any bytes still unsent; what a write leaves is kept for the next writable
		// event. Write errors are delivered through a zero-delay timer, so the observer is not called
		// from inside send.
		write_buffer_ = write_buffer_ == null ? ByteBuffer.wrap(data)
			: ByteBuffer.allocate(write_buffer_.remaining() + data.length).put(write_buffer_).put(data).flip();
		// Example: with 10 bytes still unsent and 5 new bytes, the new buffer holds 15, flipped to
		// position 0 and limit 15, and the write is tried at once. wrap shares the caller's array,
		// so it must stay unchanged until it has been sent.
		signal_on_writable();
	}

	public void send(String data) { assert IsInThreadCall(); send(data.getBytes()); }

	@Override
	public void close() {
		assert IsInThreadCall();
		if (channel_ == null) return;
		super.close();
		StopTimer(timeout_timer);
	}

	public boolean connect(InetAddress address, int port) {
		assert IsInThreadCall();
		if (channel_ != null)
			return false;
		try {
			channel_ = SocketChannel.open();
			channel_.configureBlocking(false);
			// The socket is registered for OP_CONNECT once connect is called, as an unconnected
			// socket would be reported ready; Selector changes the interest to read after the
			// connect is handled.
			channel_.connect(new InetSocketAddress(address, port));
			selector_.Register(this, SelectionKey.OP_CONNECT);
			return true;
		} catch (IOException e) { 
			// On failure the socket is unregistered and closed, and false is returned without
			// telling the observer.
			if (channel_ != null)
				selector_.Unregister(this);
			clear();
			return false;
		}
	}

	public boolean connect(String host, int port) {
		assert IsInThreadCall();
		try {
			return connect(InetAddress.getByName(host), port); 
		} catch (java.net.UnknownHostException e) {
			// The error reaches on_error through a zero-delay timer job, after connect has already
			// returned false.
			SetTimer(0, false, _signal_on_error, e);
			return false;
		}
	}
	
	public boolean connect(InetAddress address, int port, long timeout) {
		boolean r = connect(address, port);
		if (r) {
			// Example: a timeout of 5000 fires signal_on_timeout 5000 ms later unless
			// signal_on_connection or close stops it first, using the id kept here.
			timeout_timer = SetTimer(timeout, false, _signal_on_timeout);
		}
		return r;
	}

	public boolean connect(String host, int port, long timeout) {
		assert IsInThreadCall();
		try {
			return connect(java.net.InetAddress.getByName(host), port, timeout); 
		} catch (java.net.UnknownHostException e) {
			SetTimer(0, false, _signal_on_error, e);
			return false;
		}
	}

	public boolean is_connected() { assert IsInThreadCall(); return channel_ != null ? channel_.isConnected() : false; }
	public InetAddress get_remote_address() { assert IsInThreadCall(); return channel_ != null ? channel_.socket().getInetAddress() : null; }
	public int get_remote_port() { assert IsInThreadCall(); return channel_ != null ? channel_.socket().getPort() : 0; }
	
	private static Method _signal_on_connection, _signal_on_receive, _signal_on_close, _signal_on_timeout, _signal_on_writable;
	static {
		try {
			_signal_on_connection = TCPChannel.class.getDeclaredMethod("signal_on_connection");
			_signal_on_close = TCPChannel.class.getDeclaredMethod("signal_on_close");
			_signal_on_timeout = TCPChannel.class.getDeclaredMethod("signal_on_timeout");
			_signal_on_writable = TCPChannel.class.getDeclaredMethod("signal_on_writable");
			_signal_on_receive = TCPChannel.class.getDeclaredMethod("signal_on_receive", byte[].class);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
}
