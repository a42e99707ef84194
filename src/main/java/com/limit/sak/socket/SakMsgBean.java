package com.limit.sak.socket;

import com.limit.sak.util.AES;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message as received. Types: 1 text, 2 voice, 3 expression, 4 image, 5 location, 6 rich text, 7 news,
 * 112 delivered, 113 read (mid is then the sender's own message, from the target).
 */
public class SakMsgBean
{
	private long mid;
	private long from;
	private byte type;
	private String time;
	private String text = "";
	private byte[] img = null;
	private boolean off;

	public long getMid()
	{
		return mid;
	}

	public long getFrom()
	{
		return from;
	}

	public byte getType()
	{
		return type;
	}

	public String getTime()
	{
		return time;
	}

	public String getText()
	{
		return text;
	}

	public byte[] getImg()
	{
		return img;
	}

	public boolean isOff()
	{
		return off;
	}

	/** One item on the wire: long mid, long from, byte type, UTF time, int length, payload as sent. */
	public static void write(DataOutputStream o, long mid, long from, byte type, String time, byte[] body)
			throws IOException
	{
		o.writeLong(mid);
		o.writeLong(from);
		o.writeByte(type);
		o.writeUTF(time);
		o.writeInt(body.length);
		o.write(body);
	}

	/** Reads a MSG/MSGS frame's items; text (type 1) is decrypted with the session key. */
	public static SakMsgBean[] read(SakIMBean f, String key) throws Exception
	{
		DataInputStream i = f.in();
		SakMsgBean[] r = new SakMsgBean[i.readInt()];
		for (int n = 0; n < r.length; n++)
		{
			SakMsgBean b = new SakMsgBean();
			b.mid = i.readLong();
			b.from = i.readLong();
			b.type = i.readByte();
			b.time = i.readUTF();
			b.off = f.getType() == SakIMBean.MSGS;
			byte[] body = new byte[i.readInt()];
			i.readFully(body);
			if (b.type == 1)
			{
				b.text = new String(AES.decrypt(new String(body, "UTF-8"), key), "UTF-8");
			}
			else if (b.type == 2)
			{
				b.img = body;
			}
			else if (b.type == 4)
			{
				// payload: int length of the small image, small image, big image; the small one is kept
				DataInputStream p = new DataInputStream(new ByteArrayInputStream(body));
				b.img = new byte[p.readInt()];
				p.readFully(b.img);
			}
			else
			{
				b.text = new String(body, "UTF-8");
			}
			r[n] = b;
		}
		return r;
	}
}
