/*
 * Non-blocking UDP endpoint driven by a selector. open binds a DatagramChannel and registers it
 * for reads. on_selected copies each received datagram out of a reused buffer and passes it to Do,
 * addressed to signal_on_receive, which hands it to the observer. Opening, sending and delivery
 * assert they run on the object's own thread, and I/O failures are reported through
 * _signal_on_error.
 */
package it.dravatia.mammooth;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;

public final class UDPChannel extends Channel {
	private DatagramChannel channel_;
	/**
	 * 65535 bytes holds any UDP payload whole. The buffer is shared by every receive, which is why
	 * data is copied out before being handed on.
	 */
	private ByteBuffer read_buffer_ = ByteBuffer.allocate(65535);
	public static interface Observer extends Channel.Observer {
		void on_receive(UDPChannel c,byte[] data,InetAddress sender_address,int sender_port);
	}
	protected void clear()
	{
		try {
			if(channel_ != null) channel_.close();
			}
		catch (IOException e) {
			e.printStackTrace();
			}
		channel_ = null;
	}
	protected DatagramChannel get_selectable_channel() {
		return channel_;
	}
	public InetAddress get_local_address()
	{
		return (channel_ != null) ? channel_.socket().getLocalAddress() : null;
	}
	public int get_local_port()
	{
		return (channel_ != null) ? channel_.socket().getLocalPort() : 0;
	}
	protected Object Execute(Method m,Object[] params)
	{
		Object res = null;
		try {
			res = m.invoke(this, params);
			}
		catch (Exception e)
			{e.printStackTrace();}
		return res;
	}
	protected void on_selected(int ops)
	{
		try {
			assert (ops & SelectionKey.OP_READ) != 0;
			// Resets the position to 0 so each datagram is written from the start with the full
			// capacity available.
			read_buffer_.clear();
			SocketAddress sa = channel_.receive(read_buffer_);
			// In non-blocking mode receive returns null when no datagram is waiting.
			if (sa == null)
				return;
			// Zero-length datagrams are dropped and never reach the observer.
			if (read_buffer_.position() == 0)
				return;
			InetAddress address = ((InetSocketAddress)sa).getAddress();
			int port = ((InetSocketAddress)sa).getPort();
			byte[] data = new byte[read_buffer_.position()];
			read_buffer_.position(0);
			read_buffer_.get(data, 0, data.length);
			Do(_signal_on_receive,data,address,port);
			}
		catch (IOException e) {
			// A read failure unregisters the channel before the error is signalled, so the
			// selector stops selecting it.
			selector_.Unregister(this);
			Do(_signal_on_error,e);
			}
	}
	private static Method _signal_on_receive;
	static {
		try {
			// The port parameter is looked up as Integer, so signal_on_receive must keep the boxed
			// type for this lookup to find it.
			_signal_on_receive = UDPChannel.class.getDeclaredMethod("signal_on_receive", byte[].class,InetAddress.class,Integer.class);
			}
		catch (NoSuchMethodException e)
			{e.printStackTrace();}
		}
	private void signal_on_receive(byte[] data,InetAddress address,Integer port)
	{
		assert(IsInThreadCall());
		((Observer)observer_).on_receive(this, data, address, port);
	}
	public<T extends ActiveObject & Observer> UDPChannel(T shared_observer)
	{
		super(shared_observer);
	}
	public boolean open()
	{
		return open(0);
	}
	public boolean open(int port)
	{
		return open("0.0.0.0",port);
	}
	public boolean open(String mask,int port)
	{
		assert(IsInThreadCall());
		// Returns false without changes if a channel is already open.
		if (channel_ != null)
			return false;
		try {
			channel_ = DatagramChannel.open();
			// Port 0 lets the system choose a free port, which get_local_port then reports.
			channel_.socket().bind(new InetSocketAddress(mask,port));
			// Non-blocking mode is required before a channel can be registered with a selector.
			channel_.configureBlocking(false);
			selector_.Register(this,SelectionKey.OP_READ);
			return true;
			}
		catch (IOException e) {
			// On failure the half-opened channel is closed and nulled, so a later open can retry.
			selector_.Unregister(this);
			clear();
			return false;
			}
	}
	public void send_to(byte[] data,InetAddress address,int port)
	{
		assert(IsInThreadCall());
		try {
			channel_.send(ByteBuffer.wrap(data),new InetSocketAddress(address,port));
			}
		catch (IOException e) {
			// The error is not delivered inline; it goes through a zero-delay one-shot timer.
			SetTimer(0,false,_signal_on_error,e);
			}
	}
	public void send_to(String data,InetAddress address,int port)
	{
		assert(IsInThreadCall());
		// getBytes uses the platform default charset.
		send_to(data.getBytes(),address,port);
	}
}
