package com.limit.sak.socket;

import java.util.Arrays;

/** A sent packet (type byte + data), kept until the server answers it. */
public class SakIMUdpTempBean
{
	private byte[] packet;

	public SakIMUdpTempBean(SakIMBean b)
	{
		packet = new byte[b.getData().length + 1];
		packet[0] = b.getType();
		System.arraycopy(b.getData(), 0, packet, 1, b.getData().length);
	}

	public SakIMBean turnToSakIMBean()
	{
		return new SakIMBean(packet[0], Arrays.copyOfRange(packet, 1, packet.length));
	}
}
