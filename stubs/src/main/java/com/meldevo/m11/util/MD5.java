package com.meldevo.m11.util;

import java.security.MessageDigest;

/**
 * Stand-in for the service's own MD5 class (the service's library isn't available here):
 * the JDK's MD5 digest of the text given, as lower-case hex.
 */
public class MD5
{
	MessageDigest digest;

	public void Init()
	{
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	public void Update(String text)
	{
		try {
			digest.update(text.getBytes("ISO8859_1"));
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	public String asHex()
	{
		byte[] hash = digest.digest();
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < hash.length; i++)
		{
			hex.append(Character.forDigit((hash[i] >> 4) & 0x0f, 16));
			hex.append(Character.forDigit(hash[i] & 0x0f, 16));
		}
		return hex.toString();
	}
}
