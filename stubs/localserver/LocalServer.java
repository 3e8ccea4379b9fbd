// Stand-in for the app's own servers (main, grid, TripRoulette, shared-trip hosts) and the outside services it calls (URL shortener, Twitter OAuth/REST): keeps everything in memory, serves 127.0.0.1:443 (TLS) and :80.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Answers the calls of ZaldeDor, DownloadTask, GoogleUrlShortenerAPI and twitter4j. Every user
 * lives on grid alias {@link #ALIAS}. Tests: {@link #start()}, {@link #stop()}, and the readers
 * below (outbox, readings, channel, metadata, tweets; publish stands for the editorial step after a
 * Discover submission).
 */
public final class LocalServer {
	public static final String ALIAS = "grid1";
	private static final String GRID = "https://" + ALIAS + ".grid-service.example/GridWebApp";
	private static final String TRACKS = "https://" + ALIAS + ".tracks-host.example/GridWebApp";
	private static final String SHORT = "https://www.googleapis.com/urlshortener/s/";
	private static final char[] PASS = "changeit".toCharArray();
	private static final long CHAT_TIMEOUT = 30000;
	private static final String[] FILES = { "GPS", "Comment", "MetaBlog", "Headings", "ThPicture", "ThVideo", "Picture", "Audio", "Video" };

	/** One activation mail, kept instead of being sent. */
	public static final class Mail {
		public final String to, subject, body, link;
		Mail(String to, String subject, String body, String link) {
			this.to = to; this.subject = subject; this.body = body; this.link = link;
		}
	}

	private static final class Account {
		String customer, buyer, pwd, app, token;
		boolean activated;
		final Map<String, String> meta = new HashMap<>();
		final Map<String, Channel> channels = new LinkedHashMap<>();
	}

	private static final class Channel {
		String id, app, quantities = "", mime;
		int type, pointSize = 1, version;
		final TreeMap<Double, Point> points = new TreeMap<>();
	}

	private static final class Point {
		double[] values;
		String text, ext, mime;
		byte[] data;
	}

	/** A request token (callback, then verifier and name once signed in) or an access token (name, userId). */
	private static final class OAuthToken {
		String callback, verifier, name, userId;
	}

	private static final class Reading {
		String id;
		Account owner;
		Element el;
		double modified, published;
		final Channel chat = new Channel();
		final Map<String, Integer> served = new HashMap<>(); // chat version last answered to each listener
	}

	private static final Object LOCK = new Object();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, Account> accounts = new HashMap<>();
	private static final Map<String, Reading> readings = new LinkedHashMap<>();
	private static final Map<String, Account> reservedIds = new HashMap<>();
	private static final List<Mail> outbox = new ArrayList<>();
	private static final List<String> shortUrls = new ArrayList<>();
	private static final Map<String, OAuthToken> oauthTokens = new HashMap<>();
	private static final List<String> tweets = new ArrayList<>();
	private static long nextId = System.currentTimeMillis() / 1000;
	private static HttpsServer https;
	private static HttpServer http;
	private static ExecutorService pool;
	private static boolean running, echo;

	private LocalServer() {
	}

	public static void main(String[] args) throws Exception {
		echo = true;
		start();
		System.out.println("LocalServer listening on https://127.0.0.1:443 and http://127.0.0.1:80");
		System.out.println("  main server  https://www.app-server.example/MainWebApp (QA http://qa-server.example/MainWebApp, Test https://test-server.example/MainWebApp)");
		System.out.println("  grid         " + GRID + "   shared files " + TRACKS);
		System.out.println("  TripRoulette https://www.app-server.example/TripRoulette   shortener https://www.googleapis.com/urlshortener/v1/url");
		System.out.println("  Twitter      https://api.twitter-service.example/   outbox: activation mails are printed below");
	}

	/** Binds 127.0.0.1:443 and :80; the key store is -Dlocalserver.keystore (default target/localserver.p12). */
	public static void start() throws Exception {
		synchronized (LOCK) {
			if (running) return;
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("localserver.keystore", "target/localserver.p12"))) {
				ks.load(in, PASS);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(ks, PASS);
			SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(kmf.getKeyManagers(), null, null);
			// SunJSSE sets up its named groups once per JVM from the providers present at that time. With
			// Conscrypt first (a Robolectric sandbox) that set-up fails and every handshake is reset, so
			// the first provider is moved aside while the first engine is made.
			Provider first = Security.getProviders()[0];
			boolean foreign = !first.getName().equals("SUN");
			if (foreign) Security.removeProvider(first.getName());
			try {
				ssl.createSSLEngine();
			} finally {
				if (foreign) Security.insertProviderAt(first, 1);
			}
			InetAddress lo = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
			pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "localserver");
				t.setDaemon(true);
				return t;
			});
			https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
			for (HttpServer s : new HttpServer[] { https, http }) {
				s.createContext("/", LocalServer::handle);
				s.setExecutor(pool);
				s.start();
			}
			running = true;
		}
	}

	/** Stops both listeners and forgets everything held. */
	public static void stop() {
		synchronized (LOCK) {
			if (!running) return;
			running = false;
			LOCK.notifyAll();
			https.stop(0);
			http.stop(0);
			pool.shutdownNow();
			for (Map<?, ?> m : List.of(accounts, readings, reservedIds, oauthTokens)) m.clear();
			outbox.clear();
			shortUrls.clear();
			tweets.clear();
		}
	}

	public static List<Mail> outbox() {
		synchronized (LOCK) {
			return new ArrayList<>(outbox);
		}
	}

	/** Reading id to the reading XML that GetSharedReading answers. */
	public static Map<String, String> readings() {
		synchronized (LOCK) {
			Map<String, String> res = new LinkedHashMap<>();
			for (Reading r : readings.values()) res.put(r.id, readingXml(r));
			return res;
		}
	}

	/** Every point of a user's channel in the .ch JSON form, or null when there is no such channel. */
	public static String channel(String buyerId, String channelId) {
		synchronized (LOCK) {
			Account a = accounts.get(buyerId);
			Channel c = a == null ? null : a.channels.get(channelId);
			return c == null ? null : chJson(c, c.points, null);
		}
	}

	public static String metadata(String buyerId, String key) {
		synchronized (LOCK) {
			Account a = accounts.get(buyerId);
			return a == null ? null : a.meta.get(key);
		}
	}

	/** "screen_name: text" of every status posted. */
	public static List<String> tweets() {
		synchronized (LOCK) {
			return new ArrayList<>(tweets);
		}
	}

	/** Lists a reading among the published trips (what the editors do with a Discover submission). */
	public static boolean publish(String readingId) {
		synchronized (LOCK) {
			Reading r = readings.get(readingId);
			if (r != null && r.published == 0) r.published = now();
			return r != null;
		}
	}

	// HTTP plumbing

	private static final class Answer {
		int code = 200;
		String type = "text/xml; charset=UTF-8", location;
		byte[] data;
	}

	private static Answer answer(int code, String type, byte[] data) {
		Answer a = new Answer();
		a.code = code;
		a.type = type;
		a.data = data;
		return a;
	}

	private static Answer xml(String s) {
		return answer(200, "text/xml; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Answer text(String s) {
		return answer(200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Answer html(int code, String body) {
		return answer(code, "text/html; charset=UTF-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static Answer error(int code, String msg) {
		return answer(code, "text/xml; charset=UTF-8", ("<error msg=\"" + esc(msg) + "\"/>").getBytes(StandardCharsets.UTF_8));
	}

	private static Answer success(String msg) {
		return xml("<success message=\"" + esc(msg) + "\"/>");
	}

	private static Answer redirect(int code, String location) {
		Answer a = answer(code, "text/plain", new byte[0]);
		a.location = location;
		return a;
	}

	private static void handle(HttpExchange ex) {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Answer a;
			synchronized (LOCK) {
				try {
					a = route(ex, ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), body);
				} catch (Exception e) {
					a = error(400, "Bad request: " + e);
				}
			}
			if (a.location != null) ex.getResponseHeaders().set("Location", a.location);
			ex.getResponseHeaders().set("Content-Type", a.type);
			ex.sendResponseHeaders(a.code, a.data.length == 0 ? -1 : a.data.length);
			if (a.data.length > 0) ex.getResponseBody().write(a.data);
		} catch (Throwable t) {
			if (running) t.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> res = new HashMap<>();
		if (raw == null || raw.isEmpty()) return res;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) res.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
		}
		return res;
	}

	private static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static Answer route(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws Exception {
		if (path.startsWith("/TripRoulette/")) {
			String rest = path.substring("/TripRoulette/".length());
			int i = rest.indexOf('/');
			Reading r = i < 0 ? null : readings.get(rest.substring(0, i));
			return r == null || r.published == 0 ? html(404, "Unknown trip") : tripFile(r, rest.substring(i + 1), false);
		}
		if (path.startsWith("/urlshortener/")) return shortener(path, body);
		if (path.startsWith("/oauth/") || path.startsWith("/1.1/")) return twitter(ex, path, q, body);
		String[] seg = path.split("/");
		String op = seg.length < 2 ? "" : seg[seg.length - 2] + "/" + seg[seg.length - 1];
		switch (op) {
		case "user/GetAccountActivationStatus": {
			Account a = accounts.get(q.get("buyerId"));
			int status = a == null || !a.customer.equals(q.get("customerId")) ? 0 : a.activated ? 2 : 1;
			return success(Integer.toString(status));
		}
		case "user/CreateNewBuyer": {
			String buyer = q.get("buyerId");
			if (buyer == null || q.get("pwd") == null || q.get("customerId") == null) return error(400, "Missing parameter");
			if (accounts.containsKey(buyer)) return error(409, "User already exists");
			Account a = new Account();
			a.customer = q.get("customerId");
			a.buyer = buyer;
			a.pwd = q.get("pwd");
			a.app = q.get("appId");
			a.meta.put("Email", q.getOrDefault("email", buyer));
			if (q.get("locale") != null) a.meta.put("UserLocale", q.get("locale"));
			a.meta.put("Region", q.get("region"));
			accounts.put(buyer, a);
			return success("User created");
		}
		case "user/SendActivationEmail": {
			Account a = accounts.get(q.get("buyerId"));
			if (a == null || !a.customer.equals(q.get("customerId"))) return error(404, "Unknown user");
			if (a.activated) return error(409, "Account already activated");
			a.token = newToken();
			String link = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host")
					+ "/MainWebApp/actions/ActivateAccount?token=" + a.token;
			Mail m = new Mail(a.meta.get("Email"), "Activate your account",
					"Hello,\n\nplease open this link to activate your account " + a.buyer + ":\n" + link + "\n", link);
			outbox.add(m);
			if (echo) System.out.println("MAIL to " + m.to + ": " + m.subject + "\n" + m.body);
			return success("Activation mail sent");
		}
		case "actions/ActivateAccount":
			for (Account a : accounts.values()) {
				if (a.token != null && a.token.equals(q.get("token"))) {
					a.activated = true;
					a.token = null;
					return html(200, "Account " + esc(a.buyer) + " activated.");
				}
			}
			return html(404, "Unknown or used activation link.");
		case "triproulette/GetPublishedTrips":
			return xml(publishedTrips());
		case "reading/GetSharedReading": {
			Reading r = readings.get(q.get("id"));
			return r == null ? error(404, "Unknown Reading") : xml(readingXml(r));
		}
		case "teldafen/DownloadSharedReadingFile": {
			Reading r = readings.get(q.get("id"));
			return r == null || q.get("file") == null ? html(404, "Unknown trip") : tripFile(r, q.get("file"), true);
		}
		case "teldafen/GetTripCover": {
			Reading r = readings.get(q.get("tripId"));
			Point p = r == null ? null : point(r.owner, "ThPicture", cover(r));
			return p == null ? html(404, "No cover") : answer(200, p.mime, p.data);
		}
		case "teldafen/RTChatListen":
			return listen(q, q.containsKey("buyerId") ? q.get("buyerId") : ex.getRemoteAddress().getAddress().getHostAddress());
		case "actions/SharedReadingSite": {
			Reading r = readings.get(q.get("id"));
			return r == null ? html(404, "Unknown trip") : html(200, "<h1>" + esc(child(r.el, "alias")) + "</h1><p>A trip shared by "
					+ esc(r.owner.buyer) + "</p>");
		}
		default:
			break;
		}
		Account a = accounts.get(q.get("buyerId"));
		if (a == null || !a.customer.equals(q.get("customerId")) || !a.pwd.equals(q.get("pwd")) || !a.activated)
			return error(403, "Invalid credentials");
		switch (op) {
		case "user/GetUserGrid":
			return text(GRID);
		case "user/MetaData":
			switch (q.getOrDefault("op", "")) {
			case "0":
				return text(a.meta.getOrDefault(q.get("propertyId"), ""));
			case "1":
				a.meta.put(q.get("propertyId"), q.getOrDefault("propertyValue", ""));
				return success("Property stored");
			case "2":
				a.meta.remove(q.get("propertyId"));
				return success("Property deleted");
			default:
				return error(400, "Unknown op");
			}
		case "channel/GetChannels": {
			StringBuilder sb = new StringBuilder("<channels>");
			for (Channel c : a.channels.values()) {
				sb.append("<channel id=\"").append(esc(c.id)).append("\" dataId=\"").append(esc(a.customer + "@@" + a.buyer + "@@" + c.app + "@@" + c.id))
						.append("\" app=\"").append(esc(c.app)).append("\">").append(prop("DataType", c.type)).append(prop("DataPointSize", c.pointSize));
				if (!c.quantities.isEmpty()) sb.append(prop("Quantities", c.quantities));
				if (c.mime != null) sb.append(prop("mimeType", c.mime));
				sb.append("</channel>");
			}
			return xml(sb.append("</channels>").toString());
		}
		case "channel/CreateChannels": {
			Element root = parse(body);
			int n = 0;
			for (Element ch : children(root, "channel")) {
				Map<String, String> p = new HashMap<>();
				for (Element e : children(ch, "property")) p.put(e.getAttribute("name"), e.getAttribute("value"));
				String id = p.get("DataId");
				if (id == null || a.channels.containsKey(id)) continue;
				Channel c = new Channel();
				c.id = id;
				c.app = root.getAttribute("applicationId");
				c.type = Integer.parseInt(p.getOrDefault("DataType", "0"));
				c.pointSize = Integer.parseInt(p.getOrDefault("DataPointSize", "1"));
				c.quantities = p.getOrDefault("Quantities", "");
				c.mime = p.get("mimeType");
				a.channels.put(id, c);
				n++;
			}
			return success(n + " channels created");
		}
		case "data/SendValues": {
			StringBuilder sb = new StringBuilder();
			for (Element op1 : children(parse(body), "channel")) sb.append(sb.length() > 0 ? "|" : "").append(sendValues(a.channels.get(op1.getAttribute("channelId")), op1));
			return text(sb.toString());
		}
		case "data/SendBinaryFile": {
			Channel c = a.channels.get(q.get("channelId"));
			if (c == null || c.type != 4) return text("Unknown binary channel " + q.get("channelId"));
			if (!"0".equals(q.get("op"))) return text("Unsupported operation");
			double abs = Double.parseDouble(q.get("abs"));
			if (!c.points.isEmpty() && abs <= c.points.lastKey()) return text("Abscissa out of mnemo bounds (last is " + c.points.lastKey() + ")");
			String mime = q.getOrDefault("mime", "bin#application/octet-stream");
			Point p = new Point();
			p.values = new double[] { abs };
			p.ext = mime.contains("#") ? mime.substring(0, mime.indexOf('#')) : "bin";
			p.mime = mime.substring(mime.indexOf('#') + 1);
			p.data = body;
			c.points.put(abs, p);
			return text("success");
		}
		case "data/ReadLastValue": {
			Channel c = a.channels.get(q.get("channelId"));
			return c == null ? error(404, "Unknown channel") : xml(dataset(c, c.points.isEmpty() ? c.points : c.points.tailMap(c.points.lastKey(), true)));
		}
		case "reading/RetrieveReadingId": {
			String id = Long.toString(nextId++);
			reservedIds.put(id, a);
			return text(id);
		}
		case "reading/SubmitReading": {
			Element el = parse(body);
			String id = el.getAttribute("id");
			if (id.isEmpty()) id = Long.toString(nextId++);
			Reading r = readings.get(id);
			Account owner = r != null ? r.owner : reservedIds.getOrDefault(id, a);
			if (owner != a) return error(403, "Unknown Reading");
			if (r == null) {
				r = new Reading();
				r.id = id;
				r.owner = a;
				r.chat.type = 6;
				readings.put(id, r);
			}
			el.setAttribute("id", id);
			r.el = el;
			r.modified = now();
			if (r.published == 0 && Boolean.parseBoolean(el.getAttribute("isPublic"))) r.published = r.modified;
			reservedIds.remove(id);
			return text(id);
		}
		case "reading/DeleteReading": {
			Reading r = readings.get(q.get("id"));
			if (r == null || r.owner != a) return error(404, "Unknown Reading");
			readings.remove(r.id);
			r.chat.version++;
			LOCK.notifyAll();
			return success("Reading deleted");
		}
		case "teldafen/SendRTChatMessage": {
			Reading r = readings.get(q.get("id"));
			if (r == null) return error(404, "Unknown Reading");
			for (Element op1 : children(parse(body), "channel")) {
				if ("3".equals(op1.getAttribute("operation"))) {
					addPoints(r.chat, op1);
				} else if ("2".equals(op1.getAttribute("operation"))) {
					r.chat.points.subMap(Double.parseDouble(op1.getAttribute("from")), true, Double.parseDouble(op1.getAttribute("to")), true).clear();
				}
			}
			r.chat.version++;
			LOCK.notifyAll();
			return success("Chat updated");
		}
		default:
			return error(404, "Unknown service " + path);
		}
	}

	// Channels and values

	private static String prop(String name, Object value) {
		return "<property name=\"" + name + "\" value=\"" + esc(String.valueOf(value)) + "\"/>";
	}

	/** One SendValues token: "success" or the error text. */
	private static String sendValues(Channel c, Element op) {
		if (c == null) return "Unknown channel " + op.getAttribute("channelId");
		switch (op.getAttribute("operation")) {
		case "0": {
			TreeMap<Double, Point> pts = new TreeMap<>();
			String err = points(c, op, pts);
			if (err != null) return err;
			if (!pts.isEmpty() && !c.points.isEmpty() && pts.firstKey() <= c.points.lastKey())
				return "Abscissa out of mnemo bounds (last is " + c.points.lastKey() + ")";
			c.points.putAll(pts);
			return "success";
		}
		case "1": {
			if (op.getAttribute("from").isEmpty() || op.getAttribute("to").isEmpty()) return "Invalid interval";
			double from = Double.parseDouble(op.getAttribute("from")), to = Double.parseDouble(op.getAttribute("to"));
			if (from > to) return "Invalid interval";
			TreeMap<Double, Point> pts = new TreeMap<>();
			String err = points(c, op, pts);
			if (err != null) return err;
			if (!pts.isEmpty() && (pts.firstKey() < from || pts.lastKey() > to)) return "Invalid interval";
			c.points.subMap(from, true, to, true).clear();
			c.points.putAll(pts);
			return "success";
		}
		default:
			return "Unsupported operation";
		}
	}

	/** Reads the values (and comments) of an operation; numerical channels carry pointSize values per point. */
	private static String points(Channel c, Element op, TreeMap<Double, Point> res) {
		String v = op.getAttribute("values").trim();
		String[] tok = v.isEmpty() ? new String[0] : v.split("\\s+");
		List<Element> comments = children(op, "comments");
		int size = c.type == 0 ? c.pointSize : 1;
		if (tok.length % size != 0 || (c.type != 0 && c.type != 4 && comments.size() != tok.length)) return "Invalid values count";
		for (int i = 0; i < tok.length; i += size) {
			Point p = new Point();
			p.values = new double[size];
			for (int j = 0; j < size; j++) p.values[j] = Double.parseDouble(tok[i + j]);
			if (c.type != 0 && c.type != 4) p.text = comments.get(i).getTextContent();
			if (res.containsKey(p.values[0]) || (!res.isEmpty() && p.values[0] < res.lastKey())) return "Abscissa out of mnemo bounds (not increasing)";
			res.put(p.values[0], p);
		}
		return null;
	}

	private static void addPoints(Channel c, Element op) {
		TreeMap<Double, Point> pts = new TreeMap<>();
		if (points(c, op, pts) == null) c.points.putAll(pts);
	}

	/** A TKDataSet: numerical values, then the text or the "ext;mime;url" of binary points. */
	private static String dataset(Channel c, Map<Double, Point> pts) {
		boolean bin = c.type == 4, obj = c.type != 0;
		StringBuilder sb = new StringBuilder("<dataset count=\"").append(pts.size()).append("\" pointSize=\"").append(c.type == 0 ? c.pointSize : 1)
				.append("\" objectSize=\"").append(obj ? 1 : 0).append('"');
		if (bin) sb.append(" objectTypes=\"").append(esc(c.mime == null ? "application/octet-stream" : c.mime)).append('"');
		sb.append('>');
		int i = 0;
		for (Point p : pts.values()) {
			sb.append("<point index=\"").append(i++).append("\" values=\"").append(values(p)).append('"');
			if (obj) {
				sb.append("><object objectIndex=\"0\" objectValue=\"").append(esc(bin ? p.ext + ";" + p.mime + ";" + c.id + "/" + p.values[0] + "." + p.ext : p.text))
						.append("\"/></point>");
			} else {
				sb.append("/>");
			}
		}
		return sb.append("</dataset>").toString();
	}

	private static String values(Point p) {
		StringBuilder sb = new StringBuilder();
		for (double d : p.values) sb.append(sb.length() > 0 ? " " : "").append(d);
		return sb.toString();
	}

	/** Answers at once on the first call or when the listener has not seen the last change, else waits for one. */
	private static Answer listen(Map<String, String> q, String listener) throws InterruptedException {
		Reading r = readings.get(q.get("id"));
		if (r == null) return error(404, "Unknown Reading");
		int version = r.served.getOrDefault(listener, -1);
		if (!"true".equals(q.get("values")) && version == r.chat.version) {
			long end = System.currentTimeMillis() + CHAT_TIMEOUT, left;
			while (running && r.chat.version == version && (left = end - System.currentTimeMillis()) > 0) LOCK.wait(left);
			if (r.chat.version == version) return error(200, "timeout");
		}
		r.served.put(listener, r.chat.version);
		return xml(dataset(r.chat, r.chat.points));
	}

	// Readings, published and shared trips

	private static double now() {
		return System.currentTimeMillis() / 1000.0;
	}

	private static double range(Reading r, String attr) {
		List<Element> d = children(r.el, "listeningDescriptorData");
		String v = d.isEmpty() ? "" : d.get(0).getAttribute(attr);
		return v.isEmpty() ? 0 : Double.parseDouble(v);
	}

	/** The owner's points of a channel inside the reading's from..to. */
	private static NavigableMap<Double, Point> inRange(Reading r, String channelId) {
		Channel c = r.owner.channels.get(channelId);
		return c == null ? new TreeMap<>() : c.points.subMap(range(r, "from"), true, Math.max(range(r, "from"), range(r, "to")), true);
	}

	private static Point point(Account a, String channelId, double abs) {
		Channel c = a.channels.get(channelId);
		return c == null ? null : c.points.get(abs);
	}

	/** The reading's cover abscissa, else its first thumbnail, else 0. */
	private static double cover(Reading r) {
		String v = r.el.getAttribute("coverImageAbs");
		double abs = v.isEmpty() ? 0 : Double.parseDouble(v);
		if (abs > 0 && point(r.owner, "ThPicture", abs) != null) return abs;
		NavigableMap<Double, Point> th = inRange(r, "ThPicture");
		return th.isEmpty() ? 0 : th.firstKey();
	}

	private static String readingXml(Reading r) {
		Element el = (Element) r.el.cloneNode(true);
		el.setAttribute("pictureCount", Integer.toString(inRange(r, "Picture").size()));
		el.setAttribute("videoCount", Integer.toString(inRange(r, "Video").size()));
		el.setAttribute("audioCount", Integer.toString(inRange(r, "Audio").size()));
		el.setAttribute("commentCount", Integer.toString(inRange(r, "Comment").size()));
		el.setAttribute("coverImageAbs", Double.toString(cover(r)));
		el.setAttribute("lastModified", Double.toString(r.modified));
		StringBuilder sb = new StringBuilder();
		write(el, sb);
		return sb.toString();
	}

	private static String publishedTrips() {
		StringBuilder sb = new StringBuilder("<publishedTrips>");
		for (Reading r : readings.values()) {
			if (r.published == 0) continue;
			int size = 0;
			for (String ch : new String[] { "ThPicture", "ThVideo", "Picture", "Audio", "Video" })
				for (Point p : inRange(r, ch).values()) size += p.data == null ? 0 : p.data.length;
			double north = 0, south = 0, west = 0, east = 0;
			boolean first = true;
			for (Point p : inRange(r, "GPS").values()) {
				if (p.values.length < 3) continue;
				double lon = p.values[1], lat = p.values[2];
				north = first ? lat : Math.max(north, lat);
				south = first ? lat : Math.min(south, lat);
				east = first ? lon : Math.max(east, lon);
				west = first ? lon : Math.min(west, lon);
				first = false;
			}
			sb.append("<publishedTrip id=\"").append(esc(r.id)).append("\" userId=\"").append(esc(r.owner.buyer)).append("\" tripId=\"").append(esc(r.id))
					.append("\" language=\"").append(esc(r.owner.meta.getOrDefault("UserLocale", "en")))
					.append("\" pictureCount=\"").append(inRange(r, "Picture").size()).append("\" videoCount=\"").append(inRange(r, "Video").size())
					.append("\" audioCount=\"").append(inRange(r, "Audio").size()).append("\" commentCount=\"").append(inRange(r, "Comment").size())
					.append("\" publicationDate=\"").append(r.published).append("\" start=\"").append(range(r, "from")).append("\" end=\"").append(range(r, "to"))
					.append("\" rank=\"").append(r.el.getAttribute("rank").isEmpty() ? "0" : r.el.getAttribute("rank")).append("\" zipFileByteSize=\"").append(size)
					.append("\" coverPictureAbscissa=\"").append(cover(r)).append("\" sponsored=\"false\">");
			sb.append("<description>").append(cdata(child(r.el, "comment"))).append("</description><alias>").append(cdata(child(r.el, "alias"))).append("</alias>");
			sb.append("<boundingBox north=\"").append(north).append("\" south=\"").append(south).append("\" west=\"").append(west).append("\" east=\"").append(east).append("\"/>");
			String cat = child(r.el, "category");
			if (!cat.isEmpty()) sb.append("<category label=\"").append(esc(cat)).append("\" code=\"").append(esc(cat)).append("\" isActive=\"true\"/>");
			sb.append("</publishedTrip>");
		}
		return sb.append("</publishedTrips>").toString();
	}

	/** "<channel>.ch" in the JSON form of PublishedTripDataManager, or a binary "<channel>/<abs>.<ext>". */
	private static Answer tripFile(Reading r, String file, boolean shared) {
		int slash = file.indexOf('/');
		if (slash < 0 && file.endsWith(".ch")) {
			String id = file.substring(0, file.length() - 3);
			Channel c = r.owner.channels.get(id);
			if (c == null && !List.of(FILES).contains(id)) return html(404, "Unknown file");
			String base = shared ? TRACKS + "/teldafen/DownloadSharedReadingFile?id=" + r.id + "&file=" : "";
			String json = c == null ? "{\"pointSize\":1,\"objectSize\":0,\"count\":0,\"rows\":[]}" : chJson(c, inRange(r, id), base);
			return answer(200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
		}
		int dot = file.lastIndexOf('.');
		NavigableMap<Double, Point> pts = slash < 0 || dot < slash ? null : inRange(r, file.substring(0, slash));
		Point p = null;
		try {
			p = pts == null ? null : pts.get(Double.parseDouble(file.substring(slash + 1, dot)));
		} catch (NumberFormatException e) {
			// not an abscissa
		}
		return p == null || p.data == null ? html(404, "Unknown file") : answer(200, p.mime, p.data);
	}

	/** Binary rows name their file after base (a relative name when base is "", else a full URL). */
	private static String chJson(Channel c, Map<Double, Point> pts, String base) {
		boolean obj = c.type != 0;
		int size = c.type == 0 ? c.pointSize : 1;
		StringBuilder sb = new StringBuilder("{\"pointSize\":").append(size).append(",\"objectSize\":").append(obj ? 1 : 0)
				.append(",\"count\":").append(pts.size()).append(",\"rows\":[");
		int i = 0;
		for (Point p : pts.values()) {
			sb.append(i > 0 ? "," : "").append("{\"abs\":").append(p.values[0]);
			for (int j = 1; j < size; j++) sb.append(",\"val").append(j).append("\":").append(p.values[j]);
			if (obj) {
				String name = c.id + "/" + p.values[0] + "." + p.ext;
				String s = transfert(c.type == 4 ? p.ext + ";" + p.mime + ";" + (base == null ? name : base + name) : p.text);
				sb.append(",\"obj0\":\"").append(jsonEsc(s)).append('"');
			}
			sb.append(",\"index\":").append(i++).append('}');
		}
		return sb.append("]}").toString();
	}

	/** The escaping that EscapeChars.fromTransfert reads back. */
	private static String transfert(String s) {
		StringBuilder sb = new StringBuilder();
		for (char ch : (s == null ? "" : s).toCharArray()) {
			switch (ch) {
			case '&': sb.append("&#038;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\t': sb.append("&#009;"); break;
			case '\n': sb.append("&#010;"); break;
			case '\r': sb.append("&#011;"); break;
			default: sb.append(ch < ' ' ? ' ' : ch);
			}
		}
		return sb.toString();
	}

	// URL shortener (Google's v1 API) and Twitter (OAuth 1.0a and statuses/update)

	private static Answer shortener(String path, byte[] body) {
		if (path.equals("/urlshortener/v1/url")) {
			String json = new String(body, StandardCharsets.UTF_8);
			String longUrl = jsonString(json, "longUrl");
			if (longUrl == null) return answer(400, "application/json", "{\"error\":{\"code\":400,\"message\":\"Required longUrl\"}}".getBytes(StandardCharsets.UTF_8));
			shortUrls.add(longUrl);
			// Short URLs are SHORT followed by a running number from 1, which the branch below
			// maps back by index, unlike the short codes the real service hands out.
			String id = SHORT + shortUrls.size();
			return answer(200, "application/json; charset=UTF-8", ("{\"kind\":\"urlshortener#url\",\"id\":\"" + id + "\",\"longUrl\":\""
					+ jsonEsc(longUrl) + "\"}").getBytes(StandardCharsets.UTF_8));
		}
		String n = path.substring(path.lastIndexOf('/') + 1);
		int i = n.matches("\\d{1,9}") ? Integer.parseInt(n) : 0;
		return i < 1 || i > shortUrls.size() ? html(404, "Unknown short URL") : redirect(301, shortUrls.get(i - 1));
	}

	/** The value of a string member of a flat JSON object. */
	private static String jsonString(String json, String key) {
		int i = json.indexOf("\"" + key + "\"");
		i = i < 0 ? -1 : json.indexOf('"', json.indexOf(':', i) + 1);
		if (i < 0) return null;
		StringBuilder sb = new StringBuilder();
		for (i++; i < json.length() && json.charAt(i) != '"'; i++) {
			char c = json.charAt(i);
			if (c == '\\') {
				c = json.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
					i += 4;
				} else if ("nrtbf".indexOf(c) >= 0) {
					c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static Answer twitter(HttpExchange ex, String path, Map<String, String> q, byte[] body) {
		Map<String, String> params = query(new String(body, StandardCharsets.UTF_8));
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth ")) {
			for (String kv : auth.substring(6).split(",")) {
				int i = kv.indexOf('=');
				if (i > 0) params.put(kv.substring(0, i).trim(), dec(kv.substring(i + 1).trim().replace("\"", "")));
			}
		}
		OAuthToken t = oauthTokens.get(params.getOrDefault("oauth_token", q.getOrDefault("oauth_token", "")));
		// The secret is never stored, and no request signature is checked anywhere below, where
		// Twitter verifies the OAuth signature of each call.
		String token = newToken(), secret = newToken();
		switch (path) {
		case "/oauth/request_token":
			// Twitter also answers error 32 for a bad signature or timestamp; here only a missing
			// consumer key or callback gives it.
			if (params.get("oauth_consumer_key") == null || params.get("oauth_callback") == null) return twitterError(401, 32, "Could not authenticate you.");
			t = new OAuthToken();
			t.callback = params.get("oauth_callback");
			oauthTokens.put(token, t);
			return text("oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
		case "/oauth/authorize":
		case "/oauth/authenticate": {
			if (t == null || t.callback == null) return html(404, "Unknown or expired request token.");
			String name = q.getOrDefault("screen_name", "").trim();
			// Any screen name typed into this form signs in, with no password, where Twitter asks
			// the user to log in to an existing account.
			if (name.isEmpty()) {
				return html(200, "<form action=\"" + path + "\" method=\"get\"><input type=\"hidden\" name=\"oauth_token\" value=\"" + esc(q.get("oauth_token"))
						+ "\"/>Sign in as <input name=\"screen_name\"/><input type=\"submit\" value=\"Authorize app\"/></form>");
			}
			t.name = name;
			t.verifier = newToken();
			return redirect(302, t.callback + (t.callback.contains("?") ? "&" : "?") + "oauth_token=" + q.get("oauth_token") + "&oauth_verifier=" + t.verifier);
		}
		case "/oauth/access_token": {
			if (t == null || t.verifier == null || !t.verifier.equals(params.get("oauth_verifier"))) return twitterError(401, 89, "Invalid or expired token.");
			oauthTokens.values().remove(t);
			OAuthToken at = new OAuthToken();
			at.name = t.name;
			// The user id comes from the name: 1000 plus the low 16 bits of its hash, so it lies
			// in 1000..66535 and a name always gets the same id. For "ab" the hash is 97*31+98 =
			// 3105, giving 4105.
			at.userId = Integer.toString(1000 + (t.name.hashCode() & 0xffff));
			oauthTokens.put(at.userId + "-" + token, at);
			return text("oauth_token=" + at.userId + "-" + token + "&oauth_token_secret=" + secret + "&user_id=" + at.userId + "&screen_name=" + at.name);
		}
		case "/1.1/statuses/update.json": {
			if (t == null || t.userId == null) return twitterError(401, 89, "Invalid or expired token.");
			String status = params.getOrDefault("status", q.get("status"));
			// Any non-empty text is accepted, repeats included, where Twitter refuses a duplicate
			// status with 403 and error 187.
			if (status == null || status.isEmpty()) return twitterError(403, 170, "Missing required parameter: status.");
			tweets.add(t.name + ": " + status);
			String date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
			// Status ids run from 100001 upward, one per post kept since start, unlike the ids
			// Twitter assigns.
			long id = 100000L + tweets.size();
			String json = "{\"created_at\":\"" + date + "\",\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":\"" + jsonEsc(status)
					+ "\",\"source\":\"web\",\"truncated\":false,\"user\":{\"id\":" + t.userId + ",\"id_str\":\"" + t.userId + "\",\"name\":\"" + jsonEsc(t.name)
					+ "\",\"screen_name\":\"" + jsonEsc(t.name) + "\",\"created_at\":\"" + date + "\"}}";
			return answer(200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
		}
		default:
			return twitterError(404, 34, "Sorry, that page does not exist.");
		}
	}

	private static String newToken() {
		return Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
	}

	private static String jsonEsc(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < ' ') sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}

	private static Answer twitterError(int code, int err, String msg) {
		return answer(code, "application/json; charset=UTF-8", ("{\"errors\":[{\"message\":\"" + msg + "\",\"code\":" + err + "}]}").getBytes(StandardCharsets.UTF_8));
	}

	// XML helpers

	private static Element parse(byte[] body) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> res = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) res.add((Element) n);
		}
		return res;
	}

	private static String child(Element parent, String name) {
		List<Element> l = children(parent, name);
		return l.isEmpty() ? "" : l.get(0).getTextContent();
	}

	private static String cdata(String s) {
		return "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
	}

	/** Serializes a DOM element without adding whitespace. */
	private static void write(Node n, StringBuilder sb) {
		if (n.getNodeType() == Node.CDATA_SECTION_NODE) {
			sb.append(cdata(n.getNodeValue()));
		} else if (n.getNodeType() == Node.TEXT_NODE) {
			sb.append(esc(n.getNodeValue()));
		} else if (n.getNodeType() == Node.ELEMENT_NODE) {
			sb.append('<').append(n.getNodeName());
			NamedNodeMap attrs = n.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) sb.append(' ').append(attrs.item(i).getNodeName()).append("=\"").append(esc(attrs.item(i).getNodeValue())).append('"');
			if (n.getFirstChild() == null) {
				sb.append("/>");
				return;
			}
			sb.append('>');
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) write(c, sb);
			sb.append("</").append(n.getNodeName()).append('>');
		}
	}
}
