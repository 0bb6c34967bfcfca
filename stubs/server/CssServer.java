/*
 * Stand-in for the app's web server, which can't be had here: a small working replacement on the
 * JDK's com.sun.net.httpserver that answers the scripts the app asks, computing
 * every answer from the data of stubs/members.csv. Start it with `java stubs/server/CssServer.java`
 * from the project's folder; it listens at the app_url of src/main/res/values/strings.xml.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the CSV's month, country, member and bonus records into maps, then links each member to
 * its sponsor so the tree can be walked. handle answers the login script first, setting a session
 * cookie on a correct password or ending the session on LOGOUT. Any other request without a known
 * session gets LOGOUT true. Paths under /css/ioc/ and /bonus/ get a PDF built from the data, and
 * every other script gets JSON figures summed by recursion over the downline. An unknown script
 * gets 404 and a RuntimeException gets 500.
 */
public class CssServer {

	public static final int PORT = 18080;
	static final String SESSION = "CSSSESSID";

	static class Member {
		String code, name, password, sponsor, country, joined, status;
		int[] pv = new int[2]; // by month position: 0 the current month, 1 the previous one
		int accu, promo;
		Member up;
		List<Member> down = new ArrayList<>();
	}

	final String[] months = new String[2];
	String runDate;
	final Map<String, String> countries = new LinkedHashMap<>();
	final Map<String, Boolean> prevMonthOpen = new HashMap<>();
	final Map<String, Member> members = new LinkedHashMap<>();
	final List<String[]> bonuses = new ArrayList<>();
	final Map<String, String> sessions = new ConcurrentHashMap<>();
	private HttpServer http;

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT, Paths.get(args.length > 1 ? args[1] : "stubs/members.csv"));
		System.out.println("CSS stand-in server on http://localhost:" + (args.length > 0 ? args[0] : PORT) + "/css");
	}

	public static CssServer start(int port, Path data) throws IOException {
		CssServer server = new CssServer();
		server.load(data);
		server.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.http.createContext("/", server::handle);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	void load(Path data) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			String[] f = line.split(",");
			switch (f[0]) {
			case "month":
				months[0] = f[1];
				months[1] = f[2];
				runDate = f[3];
				break;
			case "country":
				countries.put(f[1], f[2]);
				prevMonthOpen.put(f[1], Boolean.parseBoolean(f[3]));
				break;
			case "member":
				Member m = new Member();
				m.code = f[1];
				m.name = f[2];
				m.password = f[3];
				m.sponsor = f[4];
				m.country = f[5];
				m.joined = f[6];
				m.status = f[7];
				m.pv[1] = Integer.parseInt(f[8]);
				m.pv[0] = Integer.parseInt(f[9]);
				m.accu = Integer.parseInt(f[10]);
				m.promo = Integer.parseInt(f[11]);
				members.put(m.code, m);
				break;
			case "bonus":
				bonuses.add(new String[] { f[1], f[2], f[3] });
				break;
			}
		}
		for (Member m : members.values()) {
			m.up = members.get(m.sponsor);
			if (m.up != null) {
				m.up.down.add(m);
			}
		}
	}

	// ---------- figures, all computed from the data ----------

	/** The member's own PV plus its whole downline's, for the month position. */
	int gpv(Member m, int month) {
		int sum = m.pv[month];
		for (Member d : m.down) {
			sum += gpv(d, month);
		}
		return sum;
	}

	int accuGpv(Member m) {
		int sum = m.accu;
		for (Member d : m.down) {
			sum += accuGpv(d);
		}
		return sum;
	}

	boolean anyInLine(Member head, Predicate<Member> test) {
		if (test.test(head)) {
			return true;
		}
		for (Member d : head.down) {
			if (anyInLine(d, test)) {
				return true;
			}
		}
		return false;
	}

	/** The number of lines (a direct downline member and all below it) holding a member of the status. */
	int lines(Member m, String status) {
		int n = 0;
		for (Member d : m.down) {
			if (anyInLine(d, x -> x.status.equals(status))) {
				n++;
			}
		}
		return n;
	}

	int depth(Member m, Member top) {
		int gen = 0;
		for (Member x = m; x != top; x = x.up) {
			gen++;
		}
		return gen;
	}

	/** The member's whole downline, by generation and then by code. */
	List<Member> downline(Member top) {
		List<Member> all = new ArrayList<>();
		List<Member> level = new ArrayList<>(top.down);
		while (!level.isEmpty()) {
			level.sort((a, b) -> a.code.compareTo(b.code));
			all.addAll(level);
			List<Member> next = new ArrayList<>();
			for (Member m : level) {
				next.addAll(m.down);
			}
			level = next;
		}
		return all;
	}

	// ---------- the scripts ----------

	void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&");
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			String session = parse(cookie == null ? "" : cookie, ";").get(SESSION);
			String path = ex.getRequestURI().normalize().getPath();
			if (path.equals("/css/login_120907.php")) {
				login(ex, form, session);
			} else if (session == null || !sessions.containsKey(session)) {
				send(ex, 200, "application/json", json(Map.of("LOGOUT", true)).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/css/ioc/") || path.startsWith("/bonus/")) {
				byte[] pdf = pdfFor(path);
				send(ex, pdf == null ? 404 : 200, "application/pdf", pdf == null ? new byte[0] : pdf);
			} else {
				Object answer = answer(path.substring(path.lastIndexOf('/') + 1), form);
				if (answer == null) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					send(ex, 200, "application/json", json(answer).getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	void login(HttpExchange ex, Map<String, String> form, String session) throws IOException {
		Map<String, Object> answer = new LinkedHashMap<>();
		Member m = members.get(form.get("loginname"));
		if ("true".equals(form.get("LOGOUT"))) {
			if (session != null) {
				sessions.remove(session);
			}
			answer.put("LOGOUT", true);
		} else if (m != null && m.password.equals(form.get("txt_passwd"))) {
			byte[] id = new byte[16];
			new SecureRandom().nextBytes(id);
			String newSession = hex(id);
			sessions.put(newSession, m.code);
			ex.getResponseHeaders().add("Set-Cookie", "LOGIN=" + hmac(m.password, m.code) + "; Path=/");
			ex.getResponseHeaders().add("Set-Cookie", SESSION + "=" + newSession + "; Path=/");
			answer.put("LOGOUT", false);
		} else {
			answer.put("LOGOUT", true);
			answer.put("msg", "Invalid member code or password.");
		}
		send(ex, 200, "application/json", json(answer).getBytes(StandardCharsets.UTF_8));
	}

	Object answer(String script, Map<String, String> form) {
		Member me = members.get(form.get("member"));
		if (me == null) {
			return Map.of("msg", "Member not found.");
		}
		int month = "1".equals(form.get("month_pos")) ? 1 : 0;
		switch (script) {
		case "qsaqsd.php":
			return summary(me);
		case "gpv_infr.php":
			return rows(form, select(me, form, 0), "asofdate", m -> gpvRow(me, m));
		case "ppv_funt.php":
			return rows(form, select(me, form, month), "prerundate", m -> ppvRow(me, m, month));
		case "membpvdet1.php":
			Member d = members.get(form.get("dmember"));
			return d == null || !downline(me).contains(d) ? Map.of("msg", "Member not found.") : detail(d, month);
		case "bonus_stm.php":
			Map<String, Map<String, Object>> byCountry = new LinkedHashMap<>();
			for (String[] b : bonuses) {
				if (b[0].equals(me.code)) {
					Map<String, Object> country = byCountry.computeIfAbsent(b[1], c -> new LinkedHashMap<>(Map.of("country_name", countries.get(c))));
					String key = b[2].replace("-", "");
					country.put(key, List.of(b[2], "bonus/" + me.code + "-" + b[1] + "-" + key + ".pdf"));
				}
			}
			return byCountry;
		case "ioc_hrc.php":
			return me.down.isEmpty() ? Map.of("count", 0) : Map.of("count", 1, "iochrc", "ioc/" + me.code + "-IOC-Hierarchy.pdf");
		default:
			return null;
		}
	}

	Map<String, Object> summary(Member me) {
		Map<String, Object> a = new LinkedHashMap<>();
		a.put("qstatus", me.status);
		a.put("dlqsa", lines(me, "QSA"));
		a.put("dlqsd", lines(me, "QSD"));
		a.put("memcode", me.code);
		a.put("memname", me.name);
		a.put("countnewmemb", downline(me).stream().filter(m -> m.joined.equals(months[0])).count());
		a.put("ppv", me.pv[0]);
		a.put("dgpv", gpv(me, 0) - me.pv[0]);
		a.put("pgpv", gpv(me, 0));
		a.put("pv_run_time", runDate);
		a.put("ppv_prev_month_status", prevMonthOpen.get(me.country));
		a.put("month_list", Map.of("0", months[0], "1", months[1]));
		a.put("country_pv", me.country);
		List<List<String>> list = new ArrayList<>();
		countries.forEach((code, name) -> list.add(List.of(code, name)));
		a.put("country_list", list);
		return a;
	}

	/** The downline rows that the form's filters keep, in list order. */
	List<Member> select(Member me, Map<String, String> form, int month) {
		List<Member> rows = new ArrayList<>();
		String gene = form.get("gene"), ctr = form.get("ctr"), filtby = form.get("filtby"), srcopt = form.get("srcopt");
		String srctxt = form.getOrDefault("srctxt", "").trim().toLowerCase();
		for (Member m : downline(me)) {
			boolean keep = (gene == null || depth(m, me) == Integer.parseInt(gene)) && (ctr == null || ctr.equals(m.country));
			if ("2".equals(filtby)) { // Members With PPV
				keep &= m.pv[month] > 0;
			} else if ("3".equals(filtby)) { // Members Without PPV
				keep &= m.pv[month] == 0;
			} else if ("4".equals(filtby)) { // QSA / QSD Members
				keep &= !m.status.equals("-");
			}
			if ("1".equals(srcopt)) { // Member Code
				keep &= m.code.equalsIgnoreCase(srctxt);
			} else if ("2".equals(srcopt)) { // Member Name
				keep &= m.name.toLowerCase().contains(srctxt);
			}
			if (keep) {
				rows.add(m);
			}
		}
		return rows;
	}

	Object rows(Map<String, String> form, List<Member> rows, String dateName, Function<Member, Map<String, Object>> row) {
		if (form.containsKey("count")) {
			return Map.of("count", rows.size(), dateName, runDate);
		}
		int from = Integer.parseInt(form.get("row"));
		if (!form.containsKey("rowcount")) {
			return from < rows.size() ? row.apply(rows.get(from)) : Map.of();
		}
		List<Object> page = new ArrayList<>();
		for (int r = from; r < Math.min(rows.size(), from + Integer.parseInt(form.get("rowcount"))); r++) {
			Map<String, Object> one = row.apply(rows.get(r));
			one.put("row", r);
			page.add(one);
		}
		return page;
	}

	Map<String, Object> common(Member me, Member m) {
		Map<String, Object> a = new LinkedHashMap<>();
		a.put("gen", depth(m, me));
		a.put("code", m.code);
		a.put("name", m.name);
		return a;
	}

	Map<String, Object> gpvRow(Member me, Member m) {
		Map<String, Object> a = common(me, m);
		a.put("pern_pv", m.pv[0]);
		a.put("group_pv", gpv(m, 0));
		a.put("accu_gpv", accuGpv(m));
		a.put("stt", m.status);
		return sponsor(a, m);
	}

	Map<String, Object> ppvRow(Member me, Member m, int month) {
		Map<String, Object> a = common(me, m);
		a.put("current_month_pern_ppv", m.pv[month]);
		a.put("personal_gpv", gpv(m, month));
		a.put("accumulated_gpv_uptodate", accuGpv(m));
		a.put("dgpv", gpv(m, month) - m.pv[month]);
		a.put("stt", m.status);
		return sponsor(a, m);
	}

	Map<String, Object> sponsor(Map<String, Object> a, Member m) {
		a.put("sponsor", m.sponsor);
		a.put("sponsor_name", m.up == null ? "" : m.up.name);
		return a;
	}

	Map<String, Object> detail(Member d, int month) {
		Map<String, Object> a = new LinkedHashMap<>();
		a.put("bonus_month", months[month]);
		a.put("code", d.code);
		a.put("name", d.name);
		a.put("registered_country", countries.get(d.country));
		sponsor(a, d);
		a.put("qstatus", d.status);
		a.put("accu_gpv", accuGpv(d));
		a.put("accu_promopv", d.promo);
		a.put("dgpv", gpv(d, month) - d.pv[month]);
		a.put("qsa", lines(d, "QSA"));
		a.put("qsd", lines(d, "QSD"));
		a.put("pre_run_data_as_of_date", runDate);
		List<List<Object>> pv = new ArrayList<>();
		for (int mp = 1; mp >= 0; mp--) {
			if (d.pv[mp] > 0) {
				pv.add(List.of(months[mp], d.pv[mp], gpv(d, mp)));
			}
		}
		a.put("memdatapv", pv);
		return a;
	}

	/** A statement at /bonus/MEMBER-COUNTRY-yyyyMM.pdf, a hierarchy at /css/ioc/MEMBER-IOC-Hierarchy.pdf. */
	byte[] pdfFor(String path) {
		String file = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("/bonus/")) {
			for (String[] b : bonuses) {
				if (file.equals(b[0] + "-" + b[1] + "-" + b[2].replace("-", "") + ".pdf")) {
					Member m = members.get(b[0]);
					return pdf("Bonus Statement " + b[2], m.code + " " + m.name, countries.get(b[1]));
				}
			}
			return null;
		}
		Member m = members.get(file.replace("-IOC-Hierarchy.pdf", ""));
		if (m == null || m.down.isEmpty()) {
			return null;
		}
		List<String> lines = new ArrayList<>(List.of("IOC Hierarchy " + months[0], m.code + " " + m.name));
		for (Member d : downline(m)) {
			lines.add("Gen " + depth(d, m) + ": " + d.code + " " + d.name);
		}
		return pdf(lines.toArray(new String[0]));
	}

	/** A one-page PDF showing the lines of text. */
	static byte[] pdf(String... lines) {
		StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 780 Td 16 TL");
		for (String line : lines) {
			text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
		}
		text.append(" ET");
		String[] objects = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
			"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
			"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder out = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objects.length; i++) {
			offsets.add(out.length());
			out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = out.length();
		out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			out.append(String.format("%010d 00000 n \n", offset));
		}
		out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return out.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	// ---------- plumbing ----------

	static Map<String, String> parse(String text, String separator) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : text.split(separator)) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq).trim(), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1).trim(), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static String json(Object value) {
		if (value instanceof Map) {
			StringBuilder s = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				s.append(s.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
			}
			return s.append('}').toString();
		}
		if (value instanceof Collection) {
			StringBuilder s = new StringBuilder("[");
			for (Object item : (Collection<?>) value) {
				s.append(s.length() > 1 ? "," : "").append(json(item));
			}
			return s.append(']').toString();
		}
		if (value instanceof String) {
			return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		return String.valueOf(value);
	}

	static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			s.append(String.format("%02x", b));
		}
		return s.toString();
	}

	/** The lowercase hex HMAC-SHA512 of the data keyed by the key. */
	static String hmac(String key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA512");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
			return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
