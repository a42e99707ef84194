package com.limit.sak.socket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One frame of the IM protocol: int length of data, byte type, data.
 * Client to server: LOGIN (UTF name, UTF password, UTF imei), PING, SEND (long target uid, byte msg type, payload),
 * READ (long mid). Server to client: LOGIN_OK (UTF session key), LOGIN_FAIL, PONG, RES (UTF json answer to a SEND),
 * MSG / MSGS (int count, items as SakMsgBean.write; MSGS is what waited while offline), NOTICE (int, int).
 */
public class SakIMBean
{
	public static final byte LOGIN = 1, PING = 2, SEND = 3, READ = 4;
	public static final byte LOGIN_OK = 11, LOGIN_FAIL = 12, PONG = 13, RES = 14, MSG = 15, MSGS = 16, NOTICE = 17;

	private byte type;
	private byte[] data;

	public SakIMBean(byte type, byte[] data)
	{
		this.type = type;
		this.data = data;
	}

	public byte getType()
	{
		return type;
	}

	public byte[] getData()
	{
		return data;
	}

	public DataInputStream in()
	{
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	public void write(DataOutputStream o) throws IOException
	{
		o.writeInt(data.length);
		o.writeByte(type);
		o.write(data);
		o.flush();
	}

	public static SakIMBean read(DataInputStream i) throws IOException
	{
		byte[] d = new byte[i.readInt()];
		byte t = i.readByte();
		i.readFully(d);
		return new SakIMBean(t, d);
	}
}
