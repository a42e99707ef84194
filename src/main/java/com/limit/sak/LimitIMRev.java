/*
 * Runs one IM client connection. Begin starts a daemon thread that connects, sends the login frame
 * and then reads frames until an exception, passing each one to handle. SEND frames are written
 * and queued in pending under the same lock, so each RES answer is matched to the oldest queued
 * send. close fails whatever is still queued, with a synthetic JSON result. The session key from
 * LOGIN_OK is used to encrypt outgoing text and to decrypt incoming text.
 */
package com.limit.sak;

import com.limit.sak.listener.OnGetFFListener;
import com.limit.sak.listener.OnGetFFSListener;
import com.limit.sak.listener.OnGetMsgListener;
import com.limit.sak.listener.OnGetMsgSListener;
import com.limit.sak.listener.OnGetMsgStateListener;
import com.limit.sak.listener.OnGetNoticeListener;
import com.limit.sak.listener.OnSendImageListener;
import com.limit.sak.listener.OnSendListener;
import com.limit.sak.listener.OnStateChangeListener;
import com.limit.sak.socket.SakIMBean;
import com.limit.sak.socket.SakIMUdpTempBean;
import com.limit.sak.socket.SakMsgBean;
import com.limit.sak.util.AES;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * IM client: one TCP connection, a reader thread, frames as in SakIMBean.
 * States: -1 stopped, -2 login refused, 1 connecting, 3 logging in, 5 connected and logged in.
 */
public class LimitIMRev
{
	public String loginName;
	public String password;
	/**
	 * Session key: empty until LOGIN_OK sets it. SendMsg encrypts with it and SakMsgBean.read
	 * decrypts with it.
	 */
	public String true_code = "";

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private String ip;
	private int port;
	private String imei;
	private volatile int state = -1;
	private volatile boolean keepAlive = false;
	/**
	 * Counts PONG frames, so Alive can tell whether an answer came after its own PING.
	 */
	private volatile long pongs = 0;
	private Socket sock = null;
	private DataOutputStream out = null;
	private Timer timer = null;
	/**
	 * Sends that await a RES, oldest first. Its monitor also serializes writes to out, so the
	 * queue order always equals the wire order.
	 */
	private final ArrayDeque<SakIMUdpTempBean> pending = new ArrayDeque<SakIMUdpTempBean>();

	private OnStateChangeListener onStateChangeListener;
	private OnSendListener onSendListener;
	private OnSendImageListener onSendImageListener;
	private OnGetMsgListener onGetMsgListener;
	private OnGetMsgSListener onGetMsgSListener;
	private OnGetFFListener onGetFFListener;
	private OnGetFFSListener onGetFFSListener;
	private OnGetMsgStateListener onGetMsgStateListener;
	private OnGetNoticeListener onGetNoticeListener;

	public LimitIMRev(String ip, String port, String loginName, String password, String imei)
	{
		this.ip = ip;
		// A port that is not a number throws NumberFormatException here.
		this.port = Integer.parseInt(port);
		this.loginName = loginName;
		this.password = password;
		this.imei = imei;
	}

	public void setOnStateChangeListener(OnStateChangeListener l)
	{
		onStateChangeListener = l;
	}

	public void setOnSendListener(OnSendListener l)
	{
		onSendListener = l;
	}

	public void setOnSendImageListener(OnSendImageListener l)
	{
		onSendImageListener = l;
	}

	public void setOnGetMsgListener(OnGetMsgListener l)
	{
		onGetMsgListener = l;
	}

	public void setOnGetMsgSListener(OnGetMsgSListener l)
	{
		onGetMsgSListener = l;
	}

	public void setOnGetFFListener(OnGetFFListener l)
	{
		onGetFFListener = l;
	}

	public void setOnGetFFSListener(OnGetFFSListener l)
	{
		onGetFFSListener = l;
	}

	public void setOnGetMsgStateListener(OnGetMsgStateListener l)
	{
		onGetMsgStateListener = l;
	}

	public void setOnGetNoticeListener(OnGetNoticeListener l)
	{
		onGetNoticeListener = l;
	}

	public int getState()
	{
		return state;
	}

	/** true: the client keeps the connection alive by itself (a heartbeat every 30 s). */
	public void setI_long(boolean b)
	{
		keepAlive = b;
	}

	/**
	 * The listener runs only on a real change, on the calling thread, while this monitor is held.
	 */
	private synchronized void setState(int ns)
	{
		int os = state;
		state = ns;
		if (os != ns && onStateChangeListener != null)
		{
			onStateChangeListener.stateChange(os, ns);
		}
	}

	public void Begin()
	{
		synchronized (this)
		{
			// States 1, 3 and 5 mean a connection is already running; -1 and -2 allow a restart.
			if (state >= 0)
				return;
			// With sock cleared, a late close of the previous socket no longer matches and is
			// ignored.
			sock = null;
			setState(1);
		}
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				work();
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void End()
	{
		// If the socket is not connected yet, sock is null and close(null, -1) still moves the
		// state to -1. work() then sees state < 0 after connecting and drops the new socket.
		close(sock, -1);
	}

	/** Heartbeat; with wait, returns once the server answered (at most 10 s). */
	public void Alive(boolean wait)
	{
		// The count is taken before the PING, so a PONG that arrives before the wait still counts.
		long n = pongs;
		send(new SakIMBean(SakIMBean.PING, new byte[0]), false);
		if (wait)
		{
			synchronized (this)
			{
				try
				{
					// The wait happens only when no PONG has come and the client is logged in. It
					// ends on notifyAll from the PONG branch or after 10 s.
					if (pongs == n && state == 5)
						wait(10000);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	public void SendMsg(long uid, String text)
	{
		try
		{
			// The payload is the UTF-8 bytes of the Base64 text that AES.encrypt returns.
			SendData(uid, 1, AES.encrypt(text.getBytes("UTF-8"), true_code).getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void SendVoice(long uid, byte[] voice)
	{
		SendData(uid, 2, voice);
	}

	public void SendExp(long uid, String exp)
	{
		SendData(uid, 3, exp.getBytes(UTF8));
	}

	public void SendImage(long uid, byte[] small, byte[] big)
	{
		// For example, a 100-byte small image and a 2000-byte big one give a 2104-byte payload.
		// answer() splits it the same way.
		SendData(uid, 4, ByteBuffer.allocate(4 + small.length + big.length).putInt(small.length).put(small).put(big)
				.array());
	}

	public void SendLocation(long uid, String loc)
	{
		SendData(uid, 5, loc.getBytes(UTF8));
	}

	/** Tells the server that message mid from uid was read (the server finds the message by its mid). */
	public void SendRead(long uid, long mid)
	{
		SendFFRead(mid);
	}

	public void SendFFRead(long mid)
	{
		send(new SakIMBean(SakIMBean.READ, ByteBuffer.allocate(8).putLong(mid).array()), false);
	}

	private void SendData(long uid, int type, byte[] payload)
	{
		// SEND data: an 8-byte uid and 1 type byte (9 bytes in all), then the payload.
		byte[] b = ByteBuffer.allocate(9 + payload.length).putLong(uid).put((byte) type).put(payload).array();
		send(new SakIMBean(SakIMBean.SEND, b), true);
	}

	private void send(SakIMBean f, boolean keep)
	{
		// The socket is taken before writing, so a failure closes the connection this write used,
		// not a newer one.
		Socket s = sock;
		SakIMUdpTempBean t = keep ? new SakIMUdpTempBean(f) : null;
		try
		{
			synchronized (pending)
			{
				f.write(out);
				if (keep)
					pending.add(t);
			}
		}
		catch (Exception e)
		{
			// A failed write never reached pending, so it is reported failed right here.
			if (keep)
				answer(t, failed());
			if (s != null)
				close(s, -1);
		}
	}

	private void work()
	{
		Socket s = null;
		try
		{
			// The connect blocks. End may run meanwhile, hence the state check below.
			s = new Socket(ip, port);
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			synchronized (this)
			{
				if (state < 0)
				{
					s.close();
					return;
				}
				sock = s;
				out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
				// sock, out and state 3 are set under one lock, so End and send see them together.
				setState(3);
			}
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			o.writeUTF(loginName);
			o.writeUTF(password);
			o.writeUTF(imei);
			send(new SakIMBean(SakIMBean.LOGIN, b.toByteArray()), false);
			// The loop ends only by an exception, such as end of stream, a socket closed by close,
			// or a bad frame.
			while (true)
			{
				handle(s, SakIMBean.read(in));
			}
		}
		catch (Exception e)
		{
		}
		// After LOGIN_FAIL the state is already -2, so this close finds state < 0 and leaves -2 in
		// place.
		close(s, -1);
	}

	private void handle(Socket s, SakIMBean f) throws Exception
	{
		byte t = f.getType();
		if (t == SakIMBean.LOGIN_OK)
		{
			true_code = f.in().readUTF();
			synchronized (this)
			{
				// Daemon timer: first run after 30 s, then every 30 s. A PING goes out only if
				// keepAlive is set when it fires.
				timer = new Timer(true);
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						if (keepAlive)
							Alive(false);
					}
				}, 30000, 30000);
				setState(5);
			}
		}
		else if (t == SakIMBean.LOGIN_FAIL)
		{
			// Closing the socket makes the reader's next read throw, which ends work().
			close(s, -2);
		}
		else if (t == SakIMBean.PONG)
		{
			synchronized (this)
			{
				pongs++;
				notifyAll();
			}
		}
		else if (t == SakIMBean.RES)
		{
			SakIMUdpTempBean sent;
			synchronized (pending)
			{
				// Answers are matched by order alone: each RES takes the oldest queued send.
				sent = pending.poll();
			}
			answer(sent, f.in().readUTF());
		}
		else if (t == SakIMBean.MSG)
		{
			for (SakMsgBean m : SakMsgBean.read(f, true_code))
			{
				// Type 7 goes to the FF listener, 112 and 113 to the state listener, and
				// everything else to the message listener, one call per message.
				if (m.getType() == 7)
				{
					if (onGetFFListener != null)
						onGetFFListener.getFF(m);
				}
				else if (m.getType() == 112 || m.getType() == 113)
				{
					if (onGetMsgStateListener != null)
						onGetMsgStateListener.getMsgState(m);
				}
				else if (onGetMsgListener != null)
				{
					onGetMsgListener.getMsg(m);
				}
			}
		}
		else if (t == SakIMBean.MSGS)
		{
			// MSGS is split only into type 7 and the rest, so here 112 and 113 go with the
			// ordinary messages.
			ArrayList<SakMsgBean> msgs = new ArrayList<SakMsgBean>();
			ArrayList<SakMsgBean> ffs = new ArrayList<SakMsgBean>();
			for (SakMsgBean m : SakMsgBean.read(f, true_code))
			{
				(m.getType() == 7 ? ffs : msgs).add(m);
			}
			if (!msgs.isEmpty() && onGetMsgSListener != null)
				onGetMsgSListener.getMsgS(msgs.toArray(new SakMsgBean[0]));
			if (!ffs.isEmpty() && onGetFFSListener != null)
				onGetFFSListener.getFFS(ffs.toArray(new SakMsgBean[0]));
		}
		else if (t == SakIMBean.NOTICE)
		{
			DataInputStream i = f.in();
			int[] notice = new int[]
			{ i.readInt(), i.readInt() };
			if (onGetNoticeListener != null)
				onGetNoticeListener.getNotice(notice);
		}
	}

	private void answer(SakIMUdpTempBean sent, String res)
	{
		// The stored SEND data is parsed back: the uid, then the type byte read at the if.
		ByteBuffer d = ByteBuffer.wrap(sent.turnToSakIMBean().getData());
		long uid = d.getLong();
		if (d.get() == 4)
		{
			byte[] small = new byte[d.getInt()];
			d.get(small);
			byte[] big = new byte[d.remaining()];
			d.get(big);
			if (onSendImageListener != null)
				onSendImageListener.onSendImage(res, uid, small, big);
		}
		else if (onSendListener != null)
		{
			onSendListener.onSend(res, sent);
		}
	}

	/**
	 * A failure result in the same JSON shape, with mid 0, success false and the current local
	 * time.
	 */
	private String failed()
	{
		return "{\"mid\":0,\"time\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
				+ "\",\"success\":false}";
	}

	/** Closes connection s; if it is the current one, the state becomes ns and unanswered sends fail. */
	private void close(Socket s, int ns)
	{
		// The socket is closed outside the lock, so a reader blocked on it gets an exception.
		if (s != null)
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
			}
		}
		SakIMUdpTempBean[] lost;
		synchronized (this)
		{
			// Only the current connection changes state, and only once: a second close sees state
			// < 0.
			if (s != sock || state < 0)
				return;
			// Cancelling the timer stops the heartbeat for this connection.
			if (timer != null)
				timer.cancel();
			setState(ns);
			synchronized (pending)
			{
				// The queue is taken and cleared under both locks. Listeners are called only after
				// the locks are released.
				lost = pending.toArray(new SakIMUdpTempBean[0]);
				pending.clear();
			}
		}
		for (SakIMUdpTempBean t : lost)
		{
			answer(t, failed());
		}
	}
}
