package com.limit.sak.util;

public class NumAByteArray
{
	/** 8 bytes, high byte first (as DataOutputStream.writeLong writes them). */
	public static long byteToLong(byte[] b)
	{
		long l = 0;
		for (int i = 0; i < 8; i++)
		{
			l = (l << 8) | (b[i] & 0xff);
		}
		return l;
	}
}
