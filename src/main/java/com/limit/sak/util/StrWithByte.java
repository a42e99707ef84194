/*
 * Parses hex, two characters per byte; an odd last character is dropped.
 */
package com.limit.sak.util;

public class StrWithByte
{
	public static byte[] hexStrToBytes(String s)
	{
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
		{
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
