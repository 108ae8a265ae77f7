package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Hashtable;

/**
 * Stand-in for the service's own SecureHttpTransportAdapter (the service's library isn't
 * available here): reads the management card's control set over HTTP, with Basic authorization
 * by the user name and the phrase.
 */
public class SecureHttpTransportAdapter
{
	public static final String ControlSetPath = "/controlset";

	InetAddress host;
	Integer port;
	String user;
	String phrase;

	public SecureHttpTransportAdapter(InetAddress host, Integer port, String user, String phrase)
	{
		this.host = host;
		this.port = port;
		this.user = user;
		this.phrase = phrase;
	}

	/** The control set's key=value lines. A SecurityException when the card refuses the
	*	user and phrase (401), an IOException when it can't be read.
	*/
	public Hashtable getControlSet() throws IOException
	{
		URL url = new URL("http", host.getHostAddress(), port.intValue(), ControlSetPath);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		String authorization = user + ":" + phrase;
		connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(authorization.getBytes("ISO8859_1"))));
		int code = connection.getResponseCode();
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
		{
			throw new SecurityException("The management card refused " + user + " (401)");
		}
		if (code != HttpURLConnection.HTTP_OK)
		{
			throw new IOException("The management card answered " + code);
		}
		Hashtable controlSet = new Hashtable();
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO8859_1"));
		String line;
		while ((line = reader.readLine()) != null)
		{
			int index = line.indexOf('=');
			if (index > 0)
			{
				controlSet.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
			}
		}
		reader.close();
		return controlSet;
	}
}
