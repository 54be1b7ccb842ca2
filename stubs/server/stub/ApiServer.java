// Stand-in for the app's web service (stubs/): an in-memory replacement used by tests and the start example;
// run alone with `java stubs/server/stub/ApiServer.java PORT`.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class ApiServer
{
	public final List<String> mails = Collections.synchronizedList(new ArrayList<String>());
	public final Map<String, String> locations = Collections.synchronizedMap(new HashMap<String, String>());
	private final Map<String, String> clients = new HashMap<>(); // imei -> clientId
	private final Map<String, String> imeis = new HashMap<>(); // clientId -> imei
	private final Map<String, String> addresses = new HashMap<>(); // deviceId -> last address
	private final Map<String, String> mailTo = new HashMap<>(); // deviceId -> confirmed address
	private final Map<String, String> passwords = new HashMap<>(); // email -> password
	private final Map<String, String[]> tokens = new HashMap<>(); // token -> {deviceId or null, address}
	private final Set<String> verified = new HashSet<>(); // deviceId + "\n" + address
	private final Set<String> accounts = new HashSet<>(); // confirmed account emails
	private HttpServer server;

	public static ApiServer start(int port) throws IOException
	{
		final ApiServer s = new ApiServer();
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.createContext("/api/", new HttpHandler()
		{
			public void handle(HttpExchange x) throws IOException
			{
				Map<String, String> p = parse(x.getRequestURI().getRawQuery());
				p.putAll(parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				String r = s.call(x.getRequestURI().getPath().substring(5), p);
				send(x, r == null ? 404 : 200, r == null ? json("error", "unknown method") : r, "application/json");
			}
		});
		s.server.createContext("/confirm", new HttpHandler()
		{
			public void handle(HttpExchange x) throws IOException
			{
				boolean ok = s.confirm(parse(x.getRequestURI().getRawQuery()).get("token"));
				send(x, ok ? 200 : 404, ok ? "confirmed" : "unknown token", "text/plain");
			}
		});
		s.server.start();
		return s;
	}

	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		System.out.println("API at " + start(Integer.parseInt(args[0])).url());
	}

	private synchronized String call(String m, Map<String, String> p)
	{
		String email = p.getOrDefault("email", "").trim();
		String dev = p.getOrDefault("deviceId", "");
		switch (m)
		{
		case "registerDevice":
			String imei = p.getOrDefault("imei", "");
			String id = clients.get(imei);
			if (id == null)
			{
				id = "client-" + (clients.size() + 1);
				clients.put(imei, id);
				imeis.put(id, imei);
			}
			return json("clientId", id);
		case "sendVerificationCode":
			if (email.isEmpty())
				email = p.getOrDefault("defaultEmail", "").trim();
			if (email.isEmpty())
				return json("success", false);
			addresses.put(dev, email);
			mail(email, "Confirm your address", new String[] {dev, email});
			return json("success", true, "verified", verified.contains(dev + "\n" + email));
		case "checkEmailVerification":
			if (email.isEmpty())
				email = addresses.get(dev);
			return json("verified", email != null && verified.contains(dev + "\n" + email));
		case "login":
			String pw = p.getOrDefault("password", "");
			if (email.isEmpty() || pw.isEmpty())
				return json("success", false);
			String old = passwords.putIfAbsent(email, pw);
			if (old == null)
				mail(email, "Confirm your account", new String[] {null, email});
			else if (!old.equals(pw))
				return json("success", false);
			return json("success", true, "confirmed", accounts.contains(email));
		case "checkAccount":
			return json("confirmed", accounts.contains(email));
		case "alarm":
			String im = imeis.get(p.get("clientId"));
			if (im == null)
				return json("success", false);
			String to = mailTo.get(im);
			if (to != null)
				mail(to, "ALARM", null);
			return json("success", true, "mailed", to != null);
		case "location":
			locations.put(p.get("clientId"), p.get("latitude") + "," + p.get("longitude"));
			return json("success", true);
		default:
			return null;
		}
	}

	private synchronized boolean confirm(String token)
	{
		String[] t = token == null ? null : tokens.get(token);
		if (t == null)
			return false;
		if (t[0] == null)
			accounts.add(t[1]);
		else
		{
			verified.add(t[0] + "\n" + t[1]);
			mailTo.put(t[0], t[1]);
		}
		return true;
	}

	private void mail(String to, String subject, String[] what)
	{
		String line = "MAIL to " + to + ": " + subject;
		if (what != null)
		{
			String t = UUID.randomUUID().toString();
			tokens.put(t, what);
			line += " http://127.0.0.1:" + server.getAddress().getPort() + "/confirm?token=" + t;
		}
		System.out.println(line);
		mails.add(line);
	}

	private static Map<String, String> parse(String s)
	{
		Map<String, String> m = new HashMap<>();
		for (String kv : s == null ? new String[0] : s.split("&"))
		{
			int i = kv.indexOf('=');
			if (!kv.isEmpty())
				m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
		return m;
	}

	private static String dec(String s)
	{
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String json(Object... kv)
	{
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
		{
			Object v = kv[i + 1];
			b.append(i > 0 ? "," : "").append(quote(kv[i])).append(':').append(v instanceof String ? quote(v) : v);
		}
		return b.append('}').toString();
	}

	private static String quote(Object s)
	{
		return '"' + s.toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	private static void send(HttpExchange x, int code, String text, String type) throws IOException
	{
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
		x.close();
	}
}
