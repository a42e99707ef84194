// Stand-in for the app's IM server (its chat server can't be had): speaks the wire format of com.limit.sak.LimitIMRev
// on 127.0.0.1, logs users in against the HTTP stand-in's users, routes messages, keeps them for offline users.
package stubserver;

import com.limit.sak.socket.SakIMBean;
import com.limit.sak.socket.SakMsgBean;
import com.limit.sak.util.AES;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/*
 * Stand-in for the app's IM (chat) server, which can't be had. Speaks the protocol of the client library
 * com.limit.sak.LimitIMRev (frames: SakIMBean, message items: SakMsgBean) on 127.0.0.1:port.
 * Logs users in through Users (the HTTP backend stand-in's accounts; refused login: LOGIN_FAIL), hands out a
 * session key (text travels AES-encrypted with it), assigns mids and times, routes messages to the online target or
 * keeps them until the target's next login (one MSGS batch), tells the sender 112 when delivered and 113 when read,
 * tells an older connection of the same user that it was replaced (NOTICE) and closes it, answers heartbeats, and
 * publishes news items (type 7) on publishNews. All state in memory.
 */
public class ImServer
{
	public interface Users
	{
		/** uid, or -1 when refused */
		long login(String loginName, String password);
	}

	/** type 1: body is the plain text; 112/113: mid is the sender's message, from is its target */
	record Item(long mid, long from, long to, byte type, String time, byte[] body)
	{
	}

	private final int port;
	private final Users users;
	private ServerSocket ss;
	private final Map<Long, Conn> online = new HashMap<>();
	private final Map<Long, List<Item>> waiting = new HashMap<>();
	private final Map<Long, Item> items = new HashMap<>();
	private long lastMid = 0;

	public ImServer(int port, Users users)
	{
		this.port = port;
		this.users = users;
	}

	public void start() throws IOException
	{
		ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress("127.0.0.1", port));
		daemon(() -> {
			try
			{
				while (true)
					daemon(new Conn(ss.accept()));
			}
			catch (IOException e)
			{
			}
		});
	}

	public synchronized void publishNews(long fromUid, long[] toUids, String text)
	{
		for (long to : toUids)
			deliver(add(fromUid, to, (byte) 7, text.getBytes(UTF_8)));
	}

	public synchronized void stop()
	{
		try
		{
			ss.close();
		}
		catch (IOException e)
		{
		}
		for (Conn c : online.values())
			c.close();
		online.clear();
	}

	private static void daemon(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static byte[] utf(String s) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new DataOutputStream(b).writeUTF(s);
		return b.toByteArray();
	}

	private Item add(long from, long to, byte type, byte[] body)
	{
		Item it = new Item(++lastMid, from, to, type, now(), body);
		items.put(it.mid(), it);
		return it;
	}

	/** to the online target, else kept for its next login; a delivered message tells its sender 112 */
	private void deliver(Item it)
	{
		Conn t = online.get(it.to());
		if (t != null && t.push(SakIMBean.MSG, List.of(it)))
		{
			if (it.type() < 100)
				state(it, 112);
		}
		else
		{
			waiting.computeIfAbsent(it.to(), k -> new ArrayList<>()).add(it);
		}
	}

	private void state(Item it, int type)
	{
		deliver(new Item(it.mid(), it.to(), it.from(), (byte) type, now(), new byte[0]));
	}

	class Conn implements Runnable
	{
		final Socket s;
		DataOutputStream out;
		long uid = -1;
		String key;
		String imei;

		Conn(Socket s)
		{
			this.s = s;
		}

		public void run()
		{
			try
			{
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
				SakIMBean f = SakIMBean.read(in);
				if (f.getType() != SakIMBean.LOGIN)
					return;
				DataInputStream d = f.in();
				String name = d.readUTF();
				String pwd = d.readUTF();
				imei = d.readUTF();
				long u = users.login(name, pwd);
				if (u < 0)
				{
					write(SakIMBean.LOGIN_FAIL, new byte[0]);
					return;
				}
				login(u);
				while (true)
					handle(SakIMBean.read(in));
			}
			catch (IOException e)
			{
			}
			finally
			{
				close();
				synchronized (ImServer.this)
				{
					if (online.get(uid) == this)
						online.remove(uid);
				}
			}
		}

		private void login(long u) throws IOException
		{
			synchronized (ImServer.this)
			{
				Conn old = online.put(u, this);
				if (old != null)
				{
					old.push(SakIMBean.NOTICE, ByteBuffer.allocate(8).putInt(1).putInt(imei.hashCode()).array());
					old.close();
				}
				uid = u;
				key = Long.toHexString(new SecureRandom().nextLong());
				write(SakIMBean.LOGIN_OK, utf(key));
				List<Item> w = waiting.get(u);
				if (w != null && push(SakIMBean.MSGS, w))
				{
					waiting.remove(u);
					for (Item it : w)
						if (it.type() < 100)
							state(it, 112);
				}
			}
		}

		private void handle(SakIMBean f) throws IOException
		{
			DataInputStream d = f.in();
			synchronized (ImServer.this)
			{
				if (f.getType() == SakIMBean.PING)
				{
					write(SakIMBean.PONG, new byte[0]);
				}
				else if (f.getType() == SakIMBean.SEND)
				{
					long to = d.readLong();
					byte type = d.readByte();
					byte[] body = d.readAllBytes();
					Item it = null;
					try
					{
						it = add(uid, to, type, type == 1 ? AES.decrypt(new String(body, UTF_8), key) : body);
					}
					catch (Exception e)
					{
					}
					write(SakIMBean.RES, utf("{\"mid\":" + (it != null ? it.mid() : 0) + ",\"time\":\""
							+ (it != null ? it.time() : now()) + "\",\"success\":" + (it != null) + "}"));
					if (it != null)
						deliver(it);
				}
				else if (f.getType() == SakIMBean.READ)
				{
					Item it = items.get(d.readLong());
					if (it != null && it.to() == uid)
						state(it, 113);
				}
			}
		}

		private void write(byte type, byte[] data) throws IOException
		{
			new SakIMBean(type, data).write(out);
		}

		/** MSG/MSGS with the items (text encrypted with this session's key); false when the connection failed */
		boolean push(byte type, List<Item> l)
		{
			try
			{
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream o = new DataOutputStream(b);
				o.writeInt(l.size());
				for (Item it : l)
					SakMsgBean.write(o, it.mid(), it.from(), it.type(), it.time(),
							it.type() == 1 ? AES.encrypt(it.body(), key).getBytes(UTF_8) : it.body());
				return push(type, b.toByteArray());
			}
			catch (Exception e)
			{
				return false;
			}
		}

		boolean push(byte type, byte[] data)
		{
			try
			{
				write(type, data);
				return true;
			}
			catch (IOException e)
			{
				close();
				return false;
			}
		}

		void close()
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
