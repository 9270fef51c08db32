// Site stand-in: a small working replacement of the dating site that both apps (AtrafMain, AtrafGirlsMain) talk to,
// which cannot be had. JDK 17 only, run from the repo root with `java stubs/server/SiteServer.java`.
// It serves http on port 80 and https on port 443 for every host name in stubs/hosts (the same paths on every host),
// makes a self-signed certificate for those names with keytool when target/site/keystore.p12 is missing (the test JVM
// trusts target/site/truststore.p12, password "changeit"), prints "site ready" once both ports listen, and stops when
// killed. A second start finds port 80 taken, says so and exits 0.
// State is loaded at each start from stubs/server/members.txt, messages.txt and languages.xml and then lives in memory.
// Feeds are XML as the app's PageLoader reads them (records "iphoneLogin", "entry", "message"; fields as child elements;
// non-record fields before the first record); web pages are plain small HTML; pictures are generated PNGs.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {
	static final String DIR = "stubs/server/", SITE = "target/site/", PASS = "changeit";
	static final String CHAT = "http://mobile.chatsite.example", PICS = "http://images.photoshare.example/pics/", EXTRA = "https://www.app-host.example";
	static final int PAGE = 5;	// conversations a page of the Messages feed
	static final long BOOST = 3 * 60 * 1000;
	static final List<Map<String, String>> members = new ArrayList<>();
	static final List<Msg> msgs = new ArrayList<>();
	static final Map<String, byte[]> uploads = new HashMap<>();	// uploaded pictures by picture id
	static final long now0 = System.currentTimeMillis();
	static String languages;

	static class Msg {
		int id; String from, to, text; long t; boolean read, archived; int type = -1;
		List<String> pics = new ArrayList<>(); Set<String> hidden = new HashSet<>(), saved = new HashSet<>();
	}

	static class Req {
		String method, host, path, file, self, type = "text/html; charset=utf-8", location;
		Map<String, String> q = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>();
		byte[] bin;
		String p(String k) { return q.getOrDefault(k, ""); }
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress(80), 50);
		} catch (BindException e) {
			if (!String.valueOf(e.getMessage()).contains("in use")) throw e;
			System.out.println("site already running: port 80 is in use");
			return;
		}
		load();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(certificate())) { ks.load(in, PASS.toCharArray()); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", SiteServer::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("site ready");
		System.out.flush();
	}

	// --- data ---

	static void load() throws Exception {
		for (String line : Files.readAllLines(Path.of(DIR + "members.txt"))) {
			if (line.isBlank() || line.startsWith("#")) continue;
			Map<String, String> m = new LinkedHashMap<>();
			for (String kv : line.split(";")) {
				int i = kv.indexOf('=');
				if (i > 0) m.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
			}
			m.put("pictures", ids(m.get("pictures"), ""));
			m.put("private", ids(m.get("private"), "p"));
			m.put("updated", "" + (now0 - 60000L * (long) num(m.getOrDefault("updated", "10000"))));
			members.add(m);
		}
		for (String line : Files.readAllLines(Path.of(DIR + "messages.txt"))) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			Msg m = add(find(f[0]).get("membercode"), find(f[1]).get("membercode"), f[4]);
			m.t = now0 - 60000L * Long.parseLong(f[2].trim());
			m.read = f[3].contains("r");
			m.archived = f[3].contains("a");
			if (f.length > 5) for (String p : list(f[5])) m.pics.add(m.from + "-" + p);
			if (!m.pics.isEmpty()) m.type = 0;
		}
		languages = Files.readString(Path.of(DIR + "languages.xml"));
	}

	// "3" gives "1,2,3" (with prefix "p": "p1,p2,p3"); a list stays as it is
	static String ids(String v, String prefix) {
		if (v == null || !v.matches("\\d+")) return v == null ? "" : v;
		List<String> l = new ArrayList<>();
		for (int i = 1; i <= Integer.parseInt(v); i++) l.add(prefix + i);
		return String.join(",", l);
	}

	static List<String> list(String v) {
		return v == null ? new ArrayList<>() : Arrays.stream(v.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toCollection(ArrayList::new));
	}

	static List<String> list(Map<String, String> m, String k) { return list(m.get(k)); }

	static double num(String s) {
		try { return Double.parseDouble(s.trim()); } catch (Exception e) { return Double.NaN; }
	}

	static Map<String, String> find(String nick) {
		return members.stream().filter(m -> m.get("nick").equalsIgnoreCase(nick.trim())).findFirst().orElse(null);
	}

	static Map<String, String> byMc(String mc) {
		return members.stream().filter(m -> m.get("membercode").equals(mc)).findFirst().orElse(null);
	}

	static Map<String, String> member(String msw, String mc) {
		Map<String, String> m = byMc(mc);
		return m != null && m.get("MSW").equals(msw) ? m : null;
	}

	static Msg add(String from, String to, String text) {
		Msg m = new Msg();
		m.id = msgs.size() + 1; m.from = from; m.to = to; m.text = text; m.t = System.currentTimeMillis();
		msgs.add(m);
		return m;
	}

	// messages of me that I have not deleted, with other (any member when null)
	static List<Msg> visible(Map<String, String> me, String other) {
		String mc = me.get("membercode");
		return msgs.stream().filter(m -> (m.from.equals(mc) || m.to.equals(mc)) && !m.hidden.contains(mc)
				&& (other == null || m.from.equals(other) || m.to.equals(other))).collect(Collectors.toList());
	}

	static long unread(Map<String, String> me, String other) {
		return visible(me, other).stream().filter(m -> m.to.equals(me.get("membercode")) && !m.read).count();
	}

	// --- http ---

	static void handle(HttpExchange x) {
		try {
			Req r = new Req();
			r.method = x.getRequestMethod();
			r.host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":.*", "");
			r.path = x.getRequestURI().getPath();
			r.file = r.path.substring(r.path.lastIndexOf('/') + 1).toLowerCase();
			String raw = x.getRequestURI().getRawQuery();
			r.self = (x instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + r.host + r.path + (raw == null ? "" : "?" + raw);
			form(r.q, raw);
			byte[] body = x.getRequestBody().readAllBytes();
			String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
			if (ct.startsWith("multipart/")) multipart(r, body, ct);
			else if (ct.contains("form-urlencoded")) form(r.q, new String(body, StandardCharsets.UTF_8));
			String out;
			int code = 200;
			try {
				synchronized (members) { out = route(r); }
				if (out == null && r.bin == null) { code = 404; out = "not found"; }
			} catch (Exception e) {
				e.printStackTrace();
				code = 500; out = "error: " + e;
			}
			if (r.location != null) code = 302;
			if (out != null && out.startsWith("<?xml")) r.type = "text/xml; charset=utf-8";
			byte[] b = r.bin != null ? r.bin : out.getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", r.type);
			if (r.location != null) x.getResponseHeaders().set("Location", r.location);
			x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			x.getResponseBody().write(b);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			x.close();
		}
	}

	static void form(Map<String, String> q, String s) {
		if (s == null) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty()) q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
	}

	static String dec(String s) {
		try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
	}

	static void multipart(Req r, byte[] body, String ct) {
		byte[] sep = ("--" + ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		for (int i = indexOf(body, sep, 0), next; i >= 0; i = next) {
			int s = i + sep.length, h = indexOf(body, "\r\n\r\n".getBytes(), s);
			next = indexOf(body, sep, s);
			if (next < 0 || h < 0 || h > next) break;
			String head = new String(body, s, h - s, StandardCharsets.UTF_8);
			String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
			byte[] data = Arrays.copyOfRange(body, h + 4, Math.max(h + 4, next - 2));
			if (head.contains("filename=")) r.files.put(name, data);
			else r.q.put(name, new String(data, StandardCharsets.UTF_8).trim());
		}
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	static final Set<String> PUBLIC = Set.of("", "languages.xml", "checklogin.aspx", "getnewmessagesnumber.aspx", "exitsignmember.aspx",
			"registration-languages.aspx", "registrationdone", "forgot.aspx", "takanon.asp", "landing.aspx", "photoswipe.aspx");

	static String route(Req r) throws Exception {
		Map<String, String> me = member(r.p("a"), r.p("b"));
		String f = r.file;
		if (f.endsWith(".png") || f.endsWith(".jpg")) return picture(r, f.substring(0, f.length() - 4));
		if (me == null && !PUBLIC.contains(f))
			return f.contains("xml") || f.contains("ajax") || f.contains("message") ? feed("result", el("requestStatus", "FAILED")) : page("Not logged in", "<p>Please log in again.</p>");
		Map<String, String> o = byMc(r.p("membercode"));
		switch (f) {
		case "languages.xml":
			r.type = "text/xml; charset=utf-8";
			return languages;
		case "checklogin.aspx":
			return login(r);
		case "exitsignmember.aspx":
			if (me != null) me.put("online", "0");
			return "OK";
		case "getnewmessagesnumber.aspx":
			return me == null ? "0" : "" + unread(me, null);
		case "profilexml.aspx":
			return profile(r, me);
		case "nearmexml.aspx": case "nearme360xml.aspx": case "onlinexml.aspx": case "tracksxml.aspx": case "favoritesxml.aspx":
		case "friendsxml.aspx": case "updatesxml.aspx": case "searchxml.aspx":
			return list(r, me, f.replace("xml.aspx", ""));
		case "messagesxml.aspx":
			return conversations(r, me);
		case "memberdetailsmessagesxml.aspx": case "memberdetailsmessages.aspx":
			return chat(r, me, o);
		case "sendmessage.aspx":
			return send(r, me, o);
		case "savemessage.aspx": case "deletemessage.aspx": {
			Msg m = visible(me, null).stream().filter(x -> ("" + x.id).equals(r.p("id"))).findFirst().orElse(null);
			if (m == null) return feed("result", el("failureMessage", t(me, "No such message", "ההודעה לא נמצאה")));
			if (f.startsWith("delete")) {
				m.hidden.add(me.get("membercode"));
				return "True";
			}
			m.saved.add(me.get("membercode"));
			r.type = "text/xml; charset=utf-8";
			return "<successMessage><![CDATA[" + t(me, "The message was saved", "ההודעה נשמרה") + "]]></successMessage>";
		}
		case "deletearchive.aspx":
			if (o != null) visible(me, o.get("membercode")).stream().filter(m -> m.archived).forEach(m -> m.hidden.add(me.get("membercode")));
			return "True";
		case "messageattachedphoto.aspx":
			return attach(r, me, o);
		case "rightboostajax.aspx":
			return boost(me);
		case "addmemberphotoiphone.aspx":
			return addPhoto(r, me);
		default:
			return pages(r, me, o);
		}
	}

	// --- feeds ---

	static String el(String k, Object v) {
		String s = String.valueOf(v == null ? "" : v);
		return "<" + k + ">" + (s.matches("(?s).*[<>&].*") ? "<![CDATA[" + s.replace("]]>", "]] >") + "]]>" : s) + "</" + k + ">";
	}

	static String feed(String root, String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + root + " xmlns:im=\"http://iphone.dating-site.example/ns/im\">" + body + "</" + root + ">\n";
	}

	static String login(Req r) {
		Map<String, String> m = r.q.containsKey("username") ? find(r.p("username")) : member(r.p("a"), r.p("b"));
		if (m != null && r.q.containsKey("username") && !m.get("password").equals(r.p("password"))) m = null;
		if (m == null) return "ERROR";
		double lat = num(r.p("latitude")), lon = num(r.p("longitude"));
		if (!Double.isNaN(lat) && !Double.isNaN(lon) && (lat != 0 || lon != 0)) {
			m.put("latitude", "" + lat);
			m.put("longitude", "" + lon);
		}
		m.put("online", "1");
		m.put("phoneTalken", r.p("phoneTalken"));
		StringBuilder b = new StringBuilder("<iphoneLogin>");
		b.append(el("siteAudience", m.get("audience"))).append(el("membercode", m.get("membercode"))).append(el("MSW", m.get("MSW")));
		b.append(el("membername", m.get("nick"))).append(el("language", m.get("language")));
		for (String k : new String[] { "showAdvertisements", "show360Flag", "updateMembersProfileInfoTags", "alertGeoLoc" })
			b.append(el(k, m.getOrDefault(k, "0")));
		b.append(el("activateGoogleGeoLocApi", "0"));
		for (String k : new String[] { "loginAdvertisementPic", "loginAdvertisementUrl" })
			if (!m.getOrDefault(k, "").isEmpty()) b.append(el(k, m.get(k)));
		return feed("login", b + "</iphoneLogin>\n");
	}

	static String profile(Req r, Map<String, String> me) {
		if (r.q.containsKey("profileTextLine") && r.p("submitForm").equalsIgnoreCase("true")) sentence(me, r.p("profileTextLine"));
		return feed("feed", "<entry>" + el("membername", me.get("nick")) + el("regionName", me.get("region")) + el("picName", pic(me))
				+ el("profileUrl", profileUrl(me, me)) + el("counterPics", list(me, "pictures").size()) + el("maxUploadPics", me.get("maxUploadPics"))
				+ el("membercode", me.get("membercode")) + el("online", me.get("online"))
				+ "<im:profileTextLine><![CDATA[" + me.getOrDefault("sentence", "") + "]]></im:profileTextLine></entry>\n");
	}

	static void sentence(Map<String, String> me, String s) {
		s = s.trim().replace("]]>", "]] >");
		me.put("sentence", s.length() > 50 ? s.substring(0, 50) : s);
		me.put("updated", "" + System.currentTimeMillis());
	}

	// where the viewer is: the URL's latitude/longitude, else where the viewer last logged in
	static double[] at(Req r, Map<String, String> me) {
		double lat = num(r.p("latitude")), lon = num(r.p("longitude"));
		if (Double.isNaN(lat) || Double.isNaN(lon) || lat == 0 && lon == 0) return new double[] { num(me.get("latitude")), num(me.get("longitude")) };
		return new double[] { lat, lon };
	}

	static double dist(double[] at, Map<String, String> m) {
		double lat = num(m.get("latitude")), lon = num(m.get("longitude"));
		double dLat = Math.toRadians(lat - at[0]), dLon = Math.toRadians(lon - at[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(at[0])) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));	// NaN where a position is unknown
	}

	static Comparator<Map<String, String>> byDistance(double[] at) {
		return Comparator.comparingDouble(m -> Double.isNaN(dist(at, m)) ? Double.MAX_VALUE : dist(at, m));
	}

	// the member lists: Near me, Near me 360, Online, Tracks, Favorites, Friends, Updates, Search
	static String list(Req r, Map<String, String> me, String kind) {
		double[] at = at(r, me);
		List<Map<String, String>> l;
		if (kind.equals("tracks") || kind.equals("favorites") || kind.equals("friends"))
			l = list(me, kind.equals("tracks") ? "visitors" : kind).stream().map(SiteServer::find).filter(Objects::nonNull).collect(Collectors.toList());
		else
			l = members.stream().filter(m -> m != me && m.get("audience").equals(me.get("audience"))).collect(Collectors.toList());
		String pre = "";
		switch (kind) {
		case "nearme":
			l.sort(byDistance(at));
			break;
		case "nearme360":	// within 50 km, and those whose position is unknown
			l.removeIf(m -> dist(at, m) > 50);
			l.sort(byDistance(at));
			break;
		case "online": {
			String region = me.getOrDefault("searchRegion", "All");
			l.removeIf(m -> !"1".equals(m.get("online")) || !region.equals("All") && !region.equals(m.get("region")));
			l.sort(Comparator.comparingLong((Map<String, String> m) -> -(long) num(m.getOrDefault("boostAt", "0"))).thenComparing(byDistance(at)));
			pre = el("searchTextLine", t(me, "Online now: " + l.size() + "\nRegion: " + region, "מחוברים עכשיו: " + l.size() + "\nאזור: " + (region.equals("All") ? "הכל" : region))) + "\n";
			break;
		}
		case "updates":
			l.sort(Comparator.comparingDouble(m -> -num(m.get("updated"))));
			break;
		case "search":
			l.removeIf(m -> !m.get("nick").toLowerCase().contains(r.p("q").trim().toLowerCase()));
			break;
		}
		StringBuilder b = new StringBuilder(pre);
		for (Map<String, String> m : l)
			b.append(entry(me, m, at, !kind.equals("updates") ? "" : el("wideImg", PICS + m.get("membercode") + "-w.png")
					+ el("sentence", m.get("sentence")) + el("updateDate", date((long) num(m.get("updated")), me))));
		return feed("feed", b.toString());
	}

	static String entry(Map<String, String> me, Map<String, String> m, double[] at, String extra) {
		double d = dist(at, m);
		return "<entry>" + el("name", m.get("nick")) + el("image", pic(m)) + el("url", profileUrl(me, m)) + el("online", m.get("online"))
				+ el("distance", Double.isNaN(d) ? "" : String.format(Locale.US, "%.1f km", d)) + el("region", m.get("region"))
				+ el("membercode", m.get("membercode")) + el("latitude", m.get("latitude")) + el("longitude", m.get("longitude"))
				+ extra + "</entry>\n";
	}

	// the Messages feed: one row per conversation, newest first, PAGE rows a page
	static String conversations(Req r, Map<String, String> me) {
		String mc = me.get("membercode");
		if (!r.p("gmt").isEmpty()) me.put("gmt", r.p("gmt"));
		Map<String, Msg> last = new HashMap<>();
		for (Msg m : visible(me, null)) last.merge(m.from.equals(mc) ? m.to : m.from, m, (a, b) -> a.t >= b.t ? a : b);
		List<Msg> l = last.values().stream().sorted(Comparator.comparingLong(m -> -m.t)).collect(Collectors.toList());
		int page = Math.max(1, (int) num(r.p("page").isEmpty() ? "1" : r.p("page")));
		StringBuilder b = new StringBuilder();
		for (Msg m : l.subList(Math.min(l.size(), (page - 1) * PAGE), Math.min(l.size(), page * PAGE))) {
			Map<String, String> o = byMc(m.from.equals(mc) ? m.to : m.from);
			b.append(entry(me, o, at(r, me), el("urlXMLmessage", chatUrl(me, o) + "&gmt=" + me.getOrDefault("gmt", "0"))
					+ el("lastMessage", m.text.isEmpty() ? t(me, "[picture]", "[תמונה]") : m.text) + el("messageDate", date(m.t, me))
					+ el("newMessages", unread(me, o.get("membercode"))) + el("outbox", m.from.equals(mc) ? "True" : "False")));
		}
		return feed("feed", b.toString());
	}

	// the chat feed of me with o; &archive=1 gives the archived messages
	static String chat(Req r, Map<String, String> me, Map<String, String> o) {
		if (o == null) return feed("messages", el("requestStatus", "FAILED"));
		String mc = me.get("membercode"), oc = o.get("membercode"), auth = auth(me) + "&membercode=" + oc;
		if (!r.p("gmt").isEmpty()) me.put("gmt", r.p("gmt"));
		boolean archive = r.p("archive").equals("1");
		List<Msg> conv = visible(me, oc);
		conv.sort(Comparator.comparingLong(m -> -m.t));
		List<String> priv = list(me, "private");
		StringBuilder b = new StringBuilder();
		b.append(el("membername", o.get("nick"))).append(el("online", o.get("online")));
		b.append(el("picName", pic(o) + priv.stream().map(p -> "," + PICS + mc + "-" + p + ".png").collect(Collectors.joining())));
		if (!priv.isEmpty()) b.append(el("picId", String.join(",", priv)));
		b.append(el("profileLink", profileUrl(me, o))).append(el("sendMessageAction", CHAT + "/messages/sendMessage.aspx?" + auth));
		b.append(el("requestStatus", "OK"));
		if (!archive && conv.stream().anyMatch(m -> m.archived)) {
			b.append(el("messagesArchiveShowButtonLink", chatUrl(me, o) + "&archive=1"));
			b.append(el("deleteArchivedMessages", CHAT + "/messages/deleteArchive.aspx?" + auth));
		}
		switch (o.getOrDefault("chat", "")) {
		case "disable": b.append(el("sendMessageDisable", t(me, o.get("nick") + " does not accept messages", o.get("nick") + " אינו מקבל הודעות"))); break;
		case "redirect": b.append(el("redirectUrl", extraUrl(me))); break;
		case "link": b.append(el("sendMessageLink", CHAT + "/messages/writeMessage.aspx?" + auth)); break;
		case "album": b.append(el("sendAlbumPicLink", CHAT + "/messages/sendAlbumPic.aspx?" + auth)); break;
		}
		b.append("\n");
		for (Msg m : conv) {
			if (m.archived != archive) continue;
			b.append("<message>").append(el("content", m.text)).append(el("outbox", m.from.equals(mc) ? "True" : "False"));
			if (m.to.equals(mc) && !m.read) b.append(el("newmessage", "1"));
			b.append(el("messageDate", date(m.t, me)));
			b.append(el("savemsg", CHAT + "/messages/saveMessage.aspx?" + auth(me) + "&id=" + m.id));
			b.append(el("deletemsg", CHAT + "/messages/deleteMessage.aspx?" + auth(me) + "&id=" + m.id));
			if (m.type >= 0) {
				String urls = m.pics.stream().map(p -> PICS + p + ".png").collect(Collectors.joining());
				b.append(el("messageAttachedType", m.type)).append(el("picNameSmall", urls)).append(el("picNameLarge", urls));
			}
			b.append("</message>\n");
			if (m.to.equals(mc)) m.read = true;
		}
		return feed("messages", b.toString());
	}

	static String send(Req r, Map<String, String> me, Map<String, String> o) {
		String text = r.p("messageText").trim();
		List<String> pics = list(r.p("messagePictures"));
		pics.retainAll(list(me, "private"));
		if (o == null || "disable".equals(o.get("chat")))
			return feed("result", el("requestAlert", t(me, "This member does not accept messages", "המשתמש אינו מקבל הודעות")));
		if (text.isEmpty() && pics.isEmpty()) return feed("result", el("requestAlert", t(me, "The message is empty", "ההודעה ריקה")));
		Msg m = add(me.get("membercode"), o.get("membercode"), text);
		for (String p : pics) m.pics.add(m.from + "-" + p);
		if (!pics.isEmpty()) m.type = 0;
		return feed("result", el("requestStatus", "OK"));
	}

	// a picture sent in a chat (multipart: UploadFile1, a, b, messageAttachedType; membercode of the other member in the URL)
	static String attach(Req r, Map<String, String> me, Map<String, String> o) {
		byte[] img = r.files.get("UploadFile1");
		if (o == null || img == null || img.length == 0) return feed("result", el("requestStatus", "FAILED"));
		Msg m = add(me.get("membercode"), o.get("membercode"), "");
		m.type = (int) num(r.p("messageAttachedType").isEmpty() ? "2" : r.p("messageAttachedType"));
		uploads.put("m" + m.id + "-1", img);
		m.pics.add("m" + m.id + "-1");
		return feed("result", el("requestStatus", "OK") + el("picNameSmall", PICS + m.pics.get(0) + ".png"));
	}

	static String boost(Map<String, String> me) {
		long now = System.currentTimeMillis(), last = (long) num(me.getOrDefault("boostAt", "0"));
		String b;
		if (now - last < BOOST) {
			long min = (BOOST - (now - last)) / 60000 + 1;
			b = el("failureMessage", t(me, "You can boost again in " + min + " minutes", "ניתן להקפיץ שוב בעוד " + min + " דקות"));
			if ("1".equals(me.get("boostRedirect"))) b += el("redirectUrl", extraUrl(me));
		} else {
			me.put("boostAt", "" + now);
			b = el("successMessage", t(me, "Your profile was boosted to the top of the Online list", "הפרופיל שלך הוקפץ לראש רשימת המחוברים"));
		}
		return feed("boost", "<entry>" + b + "</entry>\n");
	}

	// a profile picture (multipart: UploadFile1, a, b)
	static String addPhoto(Req r, Map<String, String> me) {
		byte[] img = r.files.get("UploadFile1");
		List<String> p = list(me, "pictures");
		String title = t(me, "Pictures", "תמונות");
		if (img == null || img.length == 0) return page(title, "<p>" + t(me, "No picture was sent", "לא נשלחה תמונה") + "</p>");
		if (p.size() >= num(me.get("maxUploadPics"))) return page(title, "<p>" + t(me, "You have reached the picture limit", "הגעת למספר התמונות המרבי") + "</p>");
		int k = p.stream().filter(s -> s.matches("\\d+")).mapToInt(Integer::parseInt).max().orElse(0) + 1;
		uploads.put(me.get("membercode") + "-" + k, img);
		p.add("" + k);
		me.put("pictures", String.join(",", p));
		me.put("updated", "" + System.currentTimeMillis());
		return page(title, "<p>" + t(me, "The picture was added", "התמונה נוספה") + " (" + p.size() + "/" + me.get("maxUploadPics") + ")</p>");
	}

	// --- pictures ---

	static String pic(Map<String, String> m) {
		List<String> p = list(m, "pictures");
		return PICS + (p.isEmpty() ? "nopic" : m.get("membercode") + "-" + p.get(0)) + ".png";
	}

	static String picture(Req r, String id) throws Exception {
		byte[] up = uploads.get(id);
		if (up != null) {
			r.bin = up;
			r.type = up.length > 1 && up[0] == (byte) 0x89 && up[1] == 'P' ? "image/png" : "image/jpeg";
			return "";
		}
		Color c;
		int w = 240, h = 240;
		String[] p = id.split("-", 2);
		Map<String, String> m = byMc(p[0]);
		if (r.path.startsWith("/ads/")) {
			if (members.stream().noneMatch(x -> x.getOrDefault("loginAdvertisementPic", "").endsWith(r.path))) return null;
			c = new Color(0xff8800); w = 480; h = 800;
		} else if (id.equals("nopic")) {
			c = Color.LIGHT_GRAY;
		} else if (m != null && p.length == 2 && (p[1].equals("w") || list(m, "pictures").contains(p[1]) || list(m, "private").contains(p[1]))) {
			int k = p[1].matches("p?\\d+") ? Integer.parseInt(p[1].replace("p", "")) : 0;
			c = Color.getHSBColor(members.indexOf(m) * 0.29f % 1, p[1].startsWith("p") ? 0.35f : 0.8f, 0.95f - 0.09f * (k % 6));
			if (p[1].equals("w")) { w = 640; h = 320; }
		} else return null;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		r.bin = out.toByteArray();
		r.type = "image/png";
		return "";
	}

	// --- web pages ---

	static String t(Map<String, String> me, String en, String he) {
		return me != null && "HE".equals(me.get("language")) ? he : en;
	}

	static String h(Object o) {
		return String.valueOf(o == null ? "" : o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + h(title)
				+ "</title></head>\n<body>\n" + body + "\n</body></html>\n";
	}

	static String a(String href, String text) {
		return "<p><a href=\"" + h(href) + "\">" + h(text) + "</a></p>\n";
	}

	static String auth(Map<String, String> me) {
		return "a=" + me.get("MSW") + "&b=" + me.get("membercode");
	}

	static String web(Map<String, String> me) {
		return me.get("audience").equals("girls") ? "http://www.site.example" : "http://www.dating-site.example";
	}

	static String profileUrl(Map<String, String> me, Map<String, String> m) {
		return web(me) + "/members/memberDetails.aspx?" + auth(me) + "&membercode=" + m.get("membercode");
	}

	static String chatUrl(Map<String, String> me, Map<String, String> m) {
		return CHAT + "/members/memberDetailsMessagesXML.aspx?" + auth(me) + "&membercode=" + m.get("membercode");
	}

	static String extraUrl(Map<String, String> me) {
		return EXTRA + ("HE".equals(me.get("language")) ? "/upgradeVipMembers" : "/upgradeMembers") + "/upgradeDescPopUp.asp?" + auth(me);
	}

	static String date(long t, Map<String, String> me) {
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		double gmt = num(me.getOrDefault("gmt", "0"));	// minutes west of UTC, as the app sends it
		return f.format(new Date(t - 60000L * (long) (Double.isNaN(gmt) ? 0 : gmt)));
	}

	// a form over fields of me ("key|label" or "key|label|option,option"); a POST stores them
	static String settings(Req r, Map<String, String> me, String title, String doneTitle, String... fields) {
		if (r.method.equals("POST")) {
			for (String f : fields) {
				String k = f.split("\\|")[0], v = r.p(k).trim();
				if (!r.q.containsKey(k) || k.equals("password") && v.length() < 4) continue;
				if (k.equals("sentence")) sentence(me, v);
				else me.put(k, v);
			}
			return page(doneTitle, "<p>" + t(me, "Saved", "נשמר") + "</p>");
		}
		StringBuilder b = new StringBuilder("<form method=\"post\">\n");
		for (String f : fields) {
			String[] p = f.split("\\|");
			String v = me.getOrDefault(p[0], "");
			b.append("<p><label>").append(h(p[1])).append(" ");
			if (p.length > 2) {
				b.append("<select name=\"").append(p[0]).append("\">");
				for (String o : p[2].split(",")) b.append("<option").append(o.equals(v) ? " selected" : "").append(">").append(h(o)).append("</option>");
				b.append("</select>");
			} else b.append("<input name=\"").append(p[0]).append("\" value=\"").append(h(v)).append("\"").append(p[0].equals("sentence") ? " maxlength=\"50\"" : "").append(">");
			b.append("</label></p>\n");
		}
		return page(title, b + "<p><input type=\"submit\" value=\"" + t(me, "Save", "שמור") + "\"></p></form>");
	}

	static String pages(Req r, Map<String, String> me, Map<String, String> o) {
		String close = "http://mobile.example/travels/closeUIWebView";
		switch (r.file) {
		case "":
			return page("Dating site", "<p>The dating site stand-in.</p>");
		case "memberdetails.aspx":
			return o == null ? null : profilePage(r, me, o);
		case "favorite.aspx": {
			if (o == null) return null;
			List<String> l = list(me, "favorites");
			if (!l.remove(o.get("nick"))) l.add(0, o.get("nick"));
			me.put("favorites", String.join(",", l));
			r.location = profileUrl(me, o);
			return "";
		}
		case "photoswipe.aspx":
			return page("", "<img src=\"" + h(r.p("pic")) + "\" width=\"100%\">");
		case "editaccount.aspx":
			return settings(r, me, t(me, "Account details", "פרטי חשבון"), t(me, "Account details", "פרטי חשבון"), "region|" + t(me, "Region", "אזור"), "password|" + t(me, "New password", "סיסמה חדשה"));
		case "editprofile.aspx":
			return settings(r, me, t(me, "Personal profile", "פרופיל אישי"), t(me, "Personal profile", "פרופיל אישי"), "sentence|" + t(me, "Profile sentence", "משפט פרופיל"));
		case "searchsettings.aspx": {
			String regions = members.stream().filter(m -> m.get("audience").equals(me.get("audience"))).map(m -> m.get("region")).distinct().collect(Collectors.joining(","));
			return settings(r, me, t(me, "Search settings", "הגדרות חיפוש"), "goToOnlineIphoneApp", "searchRegion|" + t(me, "Region", "אזור") + "|All," + regions);
		}
		case "surfsettings.aspx":
			return settings(r, me, t(me, "Settings", "הגדרות"), t(me, "Settings", "הגדרות"), "surfHidden|" + t(me, "Browse without leaving tracks", "גלישה בלי להשאיר עקבות") + "|no,yes");
		case "edittags.aspx": {
			String s = settings(r, me, t(me, "Profile tags", "תגיות פרופיל"), t(me, "Profile tags", "תגיות פרופיל"), "tags|" + t(me, "Tags (comma separated)", "תגיות (מופרדות בפסיק)"));
			if (r.method.equals("POST")) me.put("updateMembersProfileInfoTags", "0");
			return s;
		}
		case "editpictures.aspx": {
			List<String> p = list(me, "pictures");
			if (r.q.containsKey("delete_picture")) {
				if (p.remove(r.p("delete_picture"))) uploads.remove(me.get("membercode") + "-" + r.p("delete_picture"));
				me.put("pictures", String.join(",", p));
				r.location = web(me) + "/membersNew/editPictures.aspx?" + auth(me);
				return "";
			}
			StringBuilder b = new StringBuilder("<p>" + p.size() + " / " + me.get("maxUploadPics") + "</p>\n");
			for (String k : p)
				b.append("<p><img src=\"").append(PICS).append(me.get("membercode")).append("-").append(k).append(".png\" width=\"96\" height=\"96\"> ")
						.append("<a href=\"").append(h(web(me) + "/membersNew/editPictures.aspx?" + auth(me) + "&delete_picture=" + k)).append("\">").append(t(me, "Delete", "מחק")).append("</a></p>\n");
			b.append(a(web(me) + "/membersNew/addNewPicture.aspx?" + auth(me), t(me, "Add a new picture", "הוסף תמונה חדשה")));
			return page(t(me, "Update pictures", "עדכון תמונות"), b.toString());
		}
		case "addnewpicture.aspx":
			return page(t(me, "New picture", "תמונה חדשה"), "<form method=\"post\" enctype=\"multipart/form-data\" action=\"https://images.photoshare.example/membersNew/addMemberPhotoIphone.aspx\">"
					+ "<input type=\"hidden\" name=\"a\" value=\"" + h(me.get("MSW")) + "\"><input type=\"hidden\" name=\"b\" value=\"" + h(me.get("membercode")) + "\">"
					+ "<p><input type=\"file\" name=\"UploadFile1\" accept=\"image/*\"></p><p><input type=\"submit\" value=\"" + t(me, "Upload", "העלה") + "\"></p></form>");
		case "banner.aspx":
			if (!"1".equals(me.get("showAdvertisements"))) return page("", "");
			return page("", a(EXTRA + "/ads/landing.aspx?ad=banner&opensafari=1", t(me, "Summer nights at the beach bar", "לילות קיץ בבר על החוף"))
					+ a(extraUrl(me) + "&buyextra=true", t(me, "No more ads: go extra", "בלי פרסומות: שדרג לאקסטרה")));
		case "upgradedescpopup.asp":
			return page(t(me, "Extra", "אקסטרה"), "<p>" + t(me, "Extra members browse without ads, see who viewed them and boost to the top.",
					"חברי אקסטרה גולשים בלי פרסומות, רואים מי צפה בהם ומוקפצים לראש הרשימה.") + "</p>\n" + a(extraUrl(me) + "&buyExtra=True", t(me, "Buy extra", "שדרג לאקסטרה")));
		case "chatroom.aspx": {
			List<Map<String, String>> l = members.stream().filter(m -> m != me && "1".equals(m.get("online")) && m.get("audience").equals(me.get("audience"))).collect(Collectors.toList());
			StringBuilder b = new StringBuilder("<p>" + t(me, "In the room: ", "בחדר: ") + l.size() + "</p>\n");
			for (Map<String, String> m : l) b.append(a(profileUrl(me, m), m.get("nick") + " (" + m.get("region") + ")"));
			return page(t(me, "Chat room", "חדר צ'אט"), b.toString());
		}
		case "savedmessages.aspx": {
			StringBuilder b = new StringBuilder();
			for (Msg m : visible(me, null)) {
				if (m.saved.contains(me.get("membercode")))
					b.append("<p><b>").append(h(byMc(m.from).get("nick"))).append("</b> ").append(date(m.t, me)).append("<br>").append(h(m.text)).append("</p>\n");
			}
			return page(t(me, "Saved messages", "הודעות שמורות"), b.length() == 0 ? "<p>" + t(me, "No saved messages", "אין הודעות שמורות") + "</p>" : b.toString());
		}
		case "writemessage.aspx":
			return o == null ? null : page(o.get("nick"), "<form method=\"post\" action=\"" + h(CHAT + "/messages/sendMessage.aspx?" + auth(me) + "&membercode=" + o.get("membercode"))
					+ "\"><p><textarea name=\"messageText\"></textarea></p><p><input type=\"submit\" value=\"" + t(me, "Send", "שלח") + "\"></p></form>");
		case "sendalbumpic.aspx":
			return o == null ? null : page(o.get("nick"), "<form method=\"post\" enctype=\"multipart/form-data\" action=\"" + h("http://images.chatsite.example/membersNew/messageAttachedPhoto.aspx?membercode=" + o.get("membercode"))
					+ "\"><input type=\"hidden\" name=\"a\" value=\"" + h(me.get("MSW")) + "\"><input type=\"hidden\" name=\"b\" value=\"" + h(me.get("membercode"))
					+ "\"><input type=\"hidden\" name=\"messageAttachedType\" value=\"2\"><p><input type=\"file\" name=\"UploadFile1\" accept=\"image/*\"></p><p><input type=\"submit\" value=\""
					+ t(me, "Send", "שלח") + "\"></p></form>");
		case "locationpopup.aspx":
			if (r.q.containsKey("update")) {
				me.put("alertGeoLoc", "0");
				if (!Double.isNaN(num(r.p("latitude"))) && !Double.isNaN(num(r.p("longitude")))) { me.put("latitude", r.p("latitude")); me.put("longitude", r.p("longitude")); }
				return page(t(me, "Travelling", "בטיול"), "<p>" + t(me, "Your location was updated.", "המיקום שלך עודכן.") + "</p>\n" + a(close, t(me, "Close", "סגור")));
			}
			return page(t(me, "Travelling", "בטיול"), "<p>" + t(me, "It looks like you are away from " + me.get("region") + ". Show members near you now?",
					"נראה שאתה רחוק מ" + me.get("region") + ". להציג משתמשים קרובים אליך עכשיו?") + "</p>\n" + a(r.self + "&update=1", t(me, "Yes", "כן")) + a(close, t(me, "Not now", "לא עכשיו")));
		case "registration-languages.aspx":
			return register(r);
		case "registrationdone":
			return page("Registration", "<p>Registration complete.</p>");
		case "forgot.aspx": {
			String nick = r.p("nick").trim(), msg = "";
			Map<String, String> m = nick.isEmpty() ? null : find(nick);
			if (!nick.isEmpty())
				msg = "<p>" + h(m == null ? "No member has the nick " + nick + "." : "A password reminder was sent to the e-mail address of " + m.get("nick") + ".") + "</p>\n";
			return page("Forgot password", msg + "<form method=\"post\"><p><label>Nick <input name=\"nick\"></label></p><p><input type=\"submit\" value=\"Send\"></p></form>");
		}
		case "takanon.asp":
			return page("Terms of use", "<p>Members must be 18 or older, treat others with respect and post only their own pictures.</p>");
		case "landing.aspx":
			return page("Ad", "<p>Summer nights at the beach bar: two drinks for one all week.</p>");
		}
		return null;
	}

	static String profilePage(Req r, Map<String, String> me, Map<String, String> o) {
		boolean self = me == o;
		if (!self && !"yes".equals(me.get("surfHidden"))) {	// a visit leaves a track
			List<String> v = list(o, "visitors");
			v.remove(me.get("nick"));
			v.add(0, me.get("nick"));
			o.put("visitors", String.join(",", v));
		}
		List<String> pics = list(o, "pictures").stream().map(k -> PICS + o.get("membercode") + "-" + k + ".png").collect(Collectors.toList());
		StringBuilder b = new StringBuilder("<input type=\"hidden\" id=\"open-pics-app-swap\" value=\"0\">\n");
		b.append("<input type=\"hidden\" id=\"picData\" value=\"").append(h(pics.stream().map(p -> "," + p).collect(Collectors.joining()))).append("\">\n");
		b.append("<input type=\"hidden\" id=\"titleData\" value=\"");
		for (int i = 0; i < pics.size(); i++) b.append(h("<br>" + o.get("nick") + " " + (i + 1) + "/" + pics.size()));
		b.append("\">\n<h1>").append(h(o.get("nick"))).append("</h1>\n<p>").append(h(o.get("region"))).append(" · ")
				.append("1".equals(o.get("online")) ? t(me, "online", "מחובר") : t(me, "offline", "לא מחובר"));
		double d = dist(at(r, me), o);
		if (!self && !Double.isNaN(d)) b.append(" · ").append(String.format(Locale.US, "%.1f km", d));
		b.append("</p>\n<p>").append(h(o.get("sentence"))).append("</p>\n");
		if (!list(o, "tags").isEmpty()) b.append("<p>").append(h(String.join(" · ", list(o, "tags")))).append("</p>\n");
		for (String p : pics)
			b.append("<a href=\"").append(h(web(me) + "/members/PhotoSwipe.aspx?pic=" + p)).append("\"><img src=\"").append(h(p)).append("\" width=\"96\" height=\"96\"></a>\n");
		if (self) {
			b.append(a(web(me) + "/membersNew/editPictures.aspx?" + auth(me), t(me, "My pictures", "התמונות שלי")));
			b.append(a(web(me) + "/members/editProfile.aspx?" + auth(me), t(me, "Edit profile", "עריכת פרופיל")));
		} else {
			b.append(a(CHAT + "/members/memberDetailsMessages.aspx?" + auth(me) + "&membercode=" + o.get("membercode"), t(me, "Send a message", "שלח הודעה")));
			b.append(a(web(me) + "/members/favorite.aspx?" + auth(me) + "&membercode=" + o.get("membercode"),
					list(me, "favorites").contains(o.get("nick")) ? t(me, "Remove from favorites", "הסר מהפייבוריטים") : t(me, "Add to favorites", "הוסף לפייבוריטים")));
		}
		return page(o.get("nick"), b.toString());
	}

	// registration: a member from nick and password, then a redirect handing MSW and membercode to the app
	static String register(Req r) {
		String aud = r.p("siteAudience").equals("girls") ? "girls" : "atraf", nick = r.p("nick").trim(), err = "";
		if (r.q.containsKey("nick")) {
			if (!nick.matches("[^;,|=<>&\"\\s]{3,20}")) err = "A nick has 3 to 20 letters or digits.";
			else if (find(nick) != null) err = "The nick " + nick + " is taken.";
			else if (r.p("password").length() < 4) err = "A password has at least 4 characters.";
			else {
				Map<String, String> m = new LinkedHashMap<>();
				String mc = "" + (members.stream().mapToInt(x -> Integer.parseInt(x.get("membercode"))).max().orElse(100000) + 1);
				String msw = String.format("%08X", new Random().nextInt());
				m.put("nick", nick); m.put("password", r.p("password")); m.put("audience", aud);
				m.put("language", r.p("language").equals("HE") ? "HE" : "EN"); m.put("region", r.p("region").trim().isEmpty() ? "Tel Aviv" : r.p("region").trim());
				m.put("latitude", ""); m.put("longitude", ""); m.put("online", "0"); m.put("pictures", ""); m.put("private", ""); m.put("maxUploadPics", "6");
				m.put("sentence", ""); m.put("membercode", mc); m.put("MSW", msw); m.put("showAdvertisements", "0"); m.put("show360Flag", "0");
				m.put("updateMembersProfileInfoTags", "1"); m.put("alertGeoLoc", "0"); m.put("updated", "" + System.currentTimeMillis());
				members.add(m);
				r.location = "http://app.service.example/main/registrationDone?msw=" + msw + "&mc=" + mc;
				return "";
			}
		}
		return page(aud.equals("girls") ? "AG Registration" : "Registration", (err.isEmpty() ? "" : "<p>" + h(err) + "</p>\n")
				+ "<form method=\"post\"><p><label>Nick <input name=\"nick\" value=\"" + h(nick) + "\"></label></p>"
				+ "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
				+ "<p><label>Language <select name=\"language\"><option>EN</option><option>HE</option></select></label></p>"
				+ "<p><label>Region <input name=\"region\"></label></p><p><input type=\"submit\" value=\"Join\"></p></form>");
	}

	// --- certificate ---

	// the keystore for https, made with keytool when missing, with the trust store the test JVM uses
	static String certificate() throws Exception {
		String ks = SITE + "keystore.p12", ts = SITE + "truststore.p12", crt = SITE + "site.crt";
		if (new File(ks).exists() && new File(ts).exists()) return ks;
		new File(SITE).mkdirs();
		new File(ks).delete();
		new File(ts).delete();
		String san = Files.readAllLines(Path.of("stubs/hosts")).stream().filter(l -> !l.startsWith("#") && !l.isBlank())
				.flatMap(l -> Arrays.stream(l.trim().split("\\s+")).skip(1)).map(n -> "dns:" + n).collect(Collectors.joining(","));
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		keytool(keytool, "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=dating site stand-in",
				"-ext", "SAN=" + san + ",ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", ks, "-storepass", PASS, "-keypass", PASS);
		keytool(keytool, "-exportcert", "-rfc", "-alias", "site", "-file", crt, "-keystore", ks, "-storepass", PASS);
		keytool(keytool, "-importcert", "-noprompt", "-alias", "site", "-file", crt, "-storetype", "PKCS12", "-keystore", ts, "-storepass", PASS);
		return ks;
	}

	static void keytool(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
	}
}
