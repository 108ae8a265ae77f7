package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.arch.datasource.SetResult;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the service's own HttpFormPoster (the service's library isn't available here):
 * a thread that posts a form body to the URL and records the answer in the SetResult.
 */
public class HttpFormPoster extends Thread
{
	URL url;
	String body;
	SetResult result;

	public HttpFormPoster(URL url, String body, SetResult result)
	{
		this.url = url;
		this.body = body;
		this.result = result;
	}

	public void run()
	{
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("ISO8859_1"));
			out.close();
			synchronized (result)
			{
				result.responseCode = connection.getResponseCode();
				result.message = connection.getResponseMessage();
			}
			connection.disconnect();
		} catch (Exception e) {
			synchronized (result)
			{
				result.responseCode = -1;
				result.message = e.toString();
			}
		}
	}
}
