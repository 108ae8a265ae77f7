package com.meldevo.m11.util;

/**
 * Stand-in for the service's own Base64 class (the service's library isn't available here):
 * standard Base64, done by the JDK, as m11.cfg and HTTP Basic authorization need it.
 */
public class Base64
{
	public static char[] encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	public static byte[] decode(char[] data)
	{
		return java.util.Base64.getDecoder().decode(new String(data));
	}
}
