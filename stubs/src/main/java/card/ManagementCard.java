package card;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Stand-in for the network management card, the device that this host registers with to
 * receive its shutdown events. It listens on 127.0.0.1 only and logs each request and answer.
 *
 *	java card.ManagementCard <http port> <user> <phrase> <report port> <clients>
 *
 * GET /controlset, with Basic authorization user:phrase (else 401), answers a fresh CS=<hex>.
 * POST /Forms/macontrol1 with macontrol1_config_client_1=<ip>,FFFF,<md5> (URL encoded) is
 * accepted when <md5> is the MD5 of "macontrol1_config_client_1=<ip>,FFFF," + CS + user + phrase;
 * the ip joins the client list while the list has room. After each accepted post the card sends
 * its configuration packet by UDP to 127.0.0.1 on the report port, once a second for 30 seconds:
 * MACONFIG, PC=127.0.0.1, CL=00 while the list has room (else CL=01), and each client as
 * 8 upper-case hex digits.
 */
public class ManagementCard implements HttpHandler, Runnable
{
	static final String Address = "127.0.0.1";
	static final String ClientKey = "macontrol1_config_client_1=";
	static final long ReportMilliseconds = 30000;

	int httpPort;
	String user;
	String phrase;
	int reportPort;
	int maximumClients;

	Vector clients = new Vector();
	String controlSet = null;
	long reportUntil = 0;
	Thread reporter = null;
	SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception
	{
		if (args.length != 5)
		{
			System.out.println("usage: java card.ManagementCard <http port> <user> <phrase> <report port> <clients>");
			System.exit(1);
		}
		new ManagementCard(Integer.parseInt(args[0]), args[1], args[2],
			Integer.parseInt(args[3]), Integer.parseInt(args[4])).start();
	}

	public ManagementCard(int httpPort, String user, String phrase, int reportPort, int maximumClients)
	{
		this.httpPort = httpPort;
		this.user = user;
		this.phrase = phrase;
		this.reportPort = reportPort;
		this.maximumClients = maximumClients;
	}

	public void start() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(Address, httpPort), 0);
		server.createContext("/controlset", this);
		server.createContext("/Forms/macontrol1", this);
		server.start();
		log("listening on " + Address + ":" + httpPort + ", reporting to port " + reportPort
			+ ", room for " + maximumClients + " clients");
	}

	public void handle(HttpExchange exchange)
	{
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
		int code;
		String answer;
		try {
			if (exchange.getRequestURI().getPath().equals("/controlset"))
			{
				String expected = "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + phrase).getBytes("ISO8859_1"));
				if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization")))
				{
					exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"card\"");
					code = 401;
					answer = "Unauthorized";
				}
				else
				{
					byte[] bytes = new byte[8];
					random.nextBytes(bytes);
					synchronized (this)
					{
						controlSet = hex(bytes);
					}
					code = 200;
					answer = "CS=" + controlSet;
				}
			}
			else if (exchange.getRequestMethod().equals("POST"))
			{
				String body = URLDecoder.decode(read(exchange.getRequestBody()), "ISO8859_1");
				request = request + " " + body;
				String client = signedClient(body);
				if (client == null)
				{
					code = 403;
					answer = "Forbidden";
				}
				else
				{
					code = 200;
					answer = addClient(client);
				}
			}
			else
			{
				code = 404;
				answer = "Not found";
			}
		} catch (Exception e) {
			code = 400;
			answer = e.toString();
		}
		log(request + " -> " + code + " " + answer);
		try {
			byte[] bytes = (answer + "\n").getBytes("ISO8859_1");
			exchange.sendResponseHeaders(code, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			log("answer not sent: " + e);
		}
	}

	/** The client's address when the body is signed right with the last control set, else null.
	*/
	synchronized String signedClient(String body) throws Exception
	{
		int signatureIndex = body.lastIndexOf(',') + 1;
		if (controlSet == null || !body.startsWith(ClientKey) || signatureIndex <= 0)
		{
			return null;
		}
		String signed = body.substring(0, signatureIndex);
		if (!md5(signed + controlSet + user + phrase).equals(body.substring(signatureIndex).toLowerCase()))
		{
			return null;
		}
		String value = signed.substring(ClientKey.length());
		return value.substring(0, value.indexOf(','));
	}

	/** Adds the client while the list has room, and reports for the next 30 seconds.
	*/
	synchronized String addClient(String client)
	{
		String answer;
		hex(client);	// only IPv4 addresses can be listed
		if (clients.contains(client))
		{
			answer = client + " is already listed";
		}
		else if (clients.size() < maximumClients)
		{
			clients.addElement(client);
			answer = client + " added";
		}
		else
		{
			answer = "the list is full";
		}
		reportUntil = System.currentTimeMillis() + ReportMilliseconds;
		if (reporter == null)
		{
			reporter = new Thread(this);
			reporter.start();
		}
		return answer;
	}

	/** Sends the configuration packet once a second until 30 seconds after the last post.
	*/
	public void run()
	{
		try {
			DatagramSocket socket = new DatagramSocket();
			while (true)
			{
				byte[] packet;
				synchronized (this)
				{
					if (System.currentTimeMillis() >= reportUntil)
					{
						reporter = null;
						break;
					}
					packet = configurationPacket().getBytes("ISO8859_1");
				}
				socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(Address), reportPort));
				Thread.sleep(1000);
			}
			socket.close();
			log("report sent to port " + reportPort + " for 30 seconds");
		} catch (Exception e) {
			log("report failed: " + e);
			synchronized (this)
			{
				reporter = null;
			}
		}
	}

	String configurationPacket()
	{
		StringBuffer packet = new StringBuffer("MACONFIG\n");
		packet.append("PC=").append(Address).append("\n");
		packet.append(clients.size() < maximumClients ? "CL=00\n" : "CL=01\n");
		for (int i = 0; i < clients.size(); i++)
		{
			packet.append(hex((String) clients.elementAt(i))).append("\n");
		}
		return packet.toString();
	}

	/** 127.0.0.1 gives 7F000001.
	*/
	static String hex(String address)
	{
		StringTokenizer parts = new StringTokenizer(address, ".");
		if (parts.countTokens() != 4)
		{
			throw new IllegalArgumentException("not an IPv4 address: " + address);
		}
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++)
		{
			bytes[i] = (byte) Integer.parseInt(parts.nextToken());
		}
		return hex(bytes).toUpperCase();
	}

	static String hex(byte[] bytes)
	{
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			hex.append(Character.forDigit((bytes[i] >> 4) & 0x0f, 16));
			hex.append(Character.forDigit(bytes[i] & 0x0f, 16));
		}
		return hex.toString();
	}

	static String md5(String text) throws Exception
	{
		return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("ISO8859_1")));
	}

	static String read(InputStream in) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while ((count = in.read(buffer)) > 0)
		{
			bytes.write(buffer, 0, count);
		}
		return bytes.toString("ISO8859_1");
	}

	static void log(String message)
	{
		System.out.println(new Date() + " card: " + message);
	}
}
