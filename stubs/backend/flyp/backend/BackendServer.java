// Stands in for the app's REST backend, which can't be had: serves every path that FlypAPI and
// VolleyBackend call (under api/v0/), keeping its state in memory; seed data comes from seed.json.
// Payments are a billing service here that always declines (402): nothing in it marks a persona paid.
// Each reply carries X-Android-Response-Source ("NETWORK <status>"), as Android's HTTP stack adds it
// on a phone; the JVM's stack, which the app uses under Robolectric, does not.
package flyp.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Serves the app's HTTP API from memory: handle parses each exchange into a Req, then calls route
 * while holding the lock on state, so routes and the State methods they use run one at a time.
 * route tries method and path patterns in order, and Req.is records each "*" segment in args. The
 * open routes come first; every later one needs the X-Flyp-User-ID and X-Flyp-Auth-Token headers
 * to match a token made by issueToken. A Fail thrown anywhere becomes its status with an "error"
 * body, and any other runtime exception becomes a 500. A Raw result is sent as it is, and any
 * other result is written as JSON. State keeps users, personas, contacts, greetings and comms in
 * maps and lists keyed by ids from id(), and tests read and change these directly.
 */
public class BackendServer {

	public static final String PREFIX = "/api/v0/";
	private static final DateTimeFormatter ISO = DateTimeFormatter
			.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final Pattern ESCAPE = Pattern.compile("\\\\(\\\\|u([0-9A-Fa-f]{4}))");

	public final State state;
	private final HttpServer http;

	public BackendServer(int port) throws IOException {
		this(port, Paths.get(System.getProperty("backend.seed", "stubs/backend/seed.json")));
	}

	public BackendServer(int port, Path seed) throws IOException {
		state = new State(new JsonParser().parse(Files.readString(seed)).getAsJsonObject());
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
	}

	public BackendServer start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The value for the app's backend URL property. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + PREFIX;
	}

	/** The PIN last texted to an E.164 number. */
	public String pin(String number) {
		synchronized (state) {
			return state.pins.get(number);
		}
	}

	public static void main(String[] args) throws IOException {
		BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
		System.out.println("Backend stand-in at " + server.getBaseUrl());
	}

	public static String date(long millis) {
		return ISO.format(Instant.ofEpochMilli(millis));
	}

	/** An error answer: the status and the "error" text of its body. */
	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String error) {
			super(error);
			this.code = code;
		}
	}

	/** A non-JSON answer. */
	record Raw(String type, byte[] data) {
	}

	/** One request: method, path below the prefix, query, body, and the wildcards of the last match. */
	static class Req {
		final String method, path, body;
		final Map<String, String> query = new HashMap<>();
		final HttpExchange ex;
		String[] args;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod();
			String p = ex.getRequestURI().getRawPath();
			path = p.startsWith(PREFIX) ? p.substring(PREFIX.length()) : "";
			String q = ex.getRequestURI().getRawQuery();
			if (q != null) for (String kv : q.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) query.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
			}
			body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}

		boolean is(String m, String pattern) {
			String[] want = pattern.split("/"), got = path.split("/");
			if (!method.equals(m) || want.length != got.length) return false;
			List<String> found = new ArrayList<>();
			for (int i = 0; i < want.length; i++) {
				if (want[i].equals("*")) found.add(dec(got[i]));
				else if (!want[i].equals(got[i])) return false;
			}
			args = found.toArray(new String[0]);
			return true;
		}

		JsonElement json() {
			if (body.isBlank()) return new JsonObject();
			try {
				return new JsonParser().parse(body);
			} catch (RuntimeException e) {
				throw new Fail(400, "invalid_json");
			}
		}

		JsonObject obj() {
			JsonElement e = json();
			if (!e.isJsonObject()) throw new Fail(400, "invalid_json");
			return e.getAsJsonObject();
		}

		static String dec(String s) {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		Object out;
		try {
			Req r = new Req(ex);
			String host = ex.getRequestHeaders().getFirst("Host");
			synchronized (state) {
				out = route(r, "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + PREFIX);
			}
		} catch (Fail f) {
			code = f.code;
			out = obj("error", f.getMessage());
		} catch (RuntimeException e) {
			code = 500;
			out = obj("error", String.valueOf(e));
		}
		Raw raw = out instanceof Raw ? (Raw) out
				: new Raw("application/json; charset=utf-8", GSON.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8));
		ex.getResponseHeaders().set("Content-Type", raw.type);
		ex.getResponseHeaders().set("X-Android-Response-Source", "NETWORK " + code);
		ex.sendResponseHeaders(code, raw.data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(raw.data);
		}
		ex.close();
	}

	private Object route(Req r, String base) {
		State s = state;
		JsonObject seed = s.seed;
		// Open routes: the splash asks these before there is a user.
		if (r.is("GET", "version/minimum/supported")) return obj("version", seed.get("minVersion").getAsString());
		if (r.is("GET", "location/country/ip-address")) return s.country(seed.get("ipCountry").getAsString());
		if (r.is("GET", "countries/supported")) return obj("countries", seed.get("countries"));
		if (r.is("GET", "plan")) {
			JsonArray a = new JsonArray();
			for (JsonElement p : seed.getAsJsonArray("plans")) {
				String sys = r.query.get("systemId");
				if (sys == null || sys.equals(str(p.getAsJsonObject(), "systemId"))) a.add(plan(p.getAsJsonObject(), base));
			}
			return a;
		}
		if (r.is("GET", "plan/*")) return plan(s.plan(r.args[0]), base);
		if (r.is("GET", "image/*")) return new Raw("image/png", png());
		if (r.is("GET", "media/*")) {
			byte[] m = s.media.get(r.args[0]);
			if (m == null) throw new Fail(404, "not_found");
			return new Raw("audio/wav", m);
		}
		if (r.is("GET", "terms")) return new Raw("text/html; charset=utf-8",
				("<html><body><p>" + str(seed, "terms") + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
		if (r.is("POST", "validate/request")) {
			String number = str(r.obj(), "number");
			if (number == null || !number.matches("\\+\\d{8,15}")) throw new Fail(400, "invalid_number");
			String token = s.requestPin(number);
			return obj("validationToken", token, "validationCode", token);
		}
		if (r.is("POST", "validate/complete")) {
			JsonObject b = r.obj();
			String[] v = s.validations.get(str(b, "validationToken", "validationCode"));
			String number = str(b, "number");
			if (v == null || (number != null && !number.equals(v[0]))) throw new Fail(401, "invalid_validation_token");
			if (!v[1].equals(str(b, "pin"))) throw new Fail(401, "invalid_pin");
			s.validations.values().remove(v);
			JsonObject user = s.addUser(v[0]);
			return obj("userId", str(user, "userId"), "authToken", s.issueToken(str(user, "userId")));
		}

		// Every other route needs the issued token.
		String uid = r.ex.getRequestHeaders().getFirst("X-Flyp-User-ID");
		String token = r.ex.getRequestHeaders().getFirst("X-Flyp-Auth-Token");
		if (uid == null || token == null || !uid.equals(s.tokens.get(token))) throw new Fail(401, "unauthorized");
		JsonObject user = s.users.get(uid);

		if (r.path.startsWith("user/") && !r.path.split("/")[1].equals(uid)) throw new Fail(403, "forbidden");
		if (r.is("POST", "user/*")) {
			JsonObject b = r.obj();
			user.addProperty("email", str(b, "email"));
			user.add("isEmail", b.get("isEmail"));
			return user;
		}
		if (r.is("GET", "user/*/persona")) {
			boolean full = !"personas".equals(r.query.get("outputSelector"));
			JsonArray a = new JsonArray();
			s.personasOf(uid).forEach(p -> a.add(s.personaJson(p, full)));
			return a;
		}
		if (r.is("GET", "user/*/available-products")) {
			JsonArray a = new JsonArray();
			for (JsonElement e : seed.getAsJsonArray("products")) {
				JsonObject p = e.getAsJsonObject().deepCopy();
				p.add("SKU", p.get("sku"));
				a.add(p);
			}
			return a;
		}
		if (r.is("GET", "user/*/resynch")) return obj("resynch", user.get("resynch"));
		if (r.is("POST", "user/*/resynch")) {
			JsonObject o = obj("resynch", user.get("resynch"));
			user.addProperty("resynch", false);
			return o;
		}
		if (r.is("GET", "user/*/conversation")) return feed(r, s.personasOf(uid).stream()
				.map(p -> str(p, "id")).collect(Collectors.toList()), null);
		if (r.is("GET", "user/*/paymentMethod")) {
			JsonArray a = new JsonArray();
			s.paymentMethods.values().stream().filter(m -> uid.equals(str(m, "userId"))).forEach(a::add);
			return a;
		}
		if (r.is("POST", "user/*/device-token")) {
			String t = str(r.obj(), "deviceToken");
			if (t == null) throw new Fail(400, "missing_device_token");
			s.deviceTokens.computeIfAbsent(uid, k -> new ArrayList<>()).add(t);
			return new JsonObject();
		}

		if (r.is("POST", "persona")) {
			JsonObject b = r.obj();
			return s.personaJson(s.createPersona(uid, str(b, "systemPlanId", "planId"), str(b, "number")), true);
		}
		if (r.path.startsWith("persona/")) {
			JsonObject p = s.personas.get(Req.dec(r.path.split("/")[1]));
			if (p == null) throw new Fail(404, "error_persona_does_not_exist");
			if (!uid.equals(str(p, "userId"))) throw new Fail(403, "error_persona_does_not_belong_auth_user");
			String pid = str(p, "id");
			if (r.is("GET", "persona/*")) return s.personaJson(p, !"personas".equals(r.query.get("outputSelector")));
			if (r.is("POST", "persona/*")) {
				JsonObject b = r.obj();
				String status = str(b, "status");
				if (status != null && !status.matches("available|donotdisturb")) throw new Fail(400, "invalid_status");
				for (String k : new String[] {"name", "status", "colorIndex"})
					if (str(b, k) != null) p.addProperty(k, str(b, k));
				return s.personaJson(p, true);
			}
			if (r.is("GET", "persona/*/conversation")) return feed(r, List.of(pid), null);
			if (r.is("POST", "persona/*/swap/check") || r.is("POST", "persona/*/swap")) {
				if (s.expired(p)) throw new Fail(403, "PersonaExpired");
				if (p.get("inactive").getAsBoolean()) throw new Fail(403, "persona_number_swap_disabled");
				if (r.path.endsWith("check")) return new JsonObject();
				String number = str(r.obj(), "swapNumber");
				if (number == null || !s.offered.containsKey(number) || !s.numberFree(number))
					throw new Fail(409, "persona_number_swap_failed");
				p.addProperty("number", number);
				s.users.get(uid).addProperty("resynch", true);
				return s.personaJson(p, true);
			}
			if (r.is("POST", "persona/*/contact/groups")) return s.saveContacts(p, r.json());
			if (r.is("DELETE", "persona/*/contact")) {
				String ids = r.query.get("contactIds");
				if (ids != null) for (String id : ids.split(",")) {
					if (id.isEmpty()) continue;
					JsonObject c = s.contact(pid, id);
					c.addProperty("name", str(c, "number"));
					c.addProperty("visible", false);
					c.add("groupId", JsonNull.INSTANCE);
					c.addProperty("blocked", false);
				}
				String keep = r.query.get("contactId");
				if (keep != null && !keep.isEmpty()) s.contact(pid, keep).addProperty("visible", true);
				return new JsonObject();
			}
			if (r.is("GET", "persona/*/contact/*")) return s.contact(pid, r.args[1]);
			if (r.is("GET", "persona/*/contact/*/conversation")) {
				s.contact(pid, r.args[1]);
				return feed(r, List.of(pid), r.args[1]);
			}
			if (r.is("POST", "persona/*/contact/*/conversation")) {
				JsonObject c = s.contact(pid, r.args[1]), b = r.obj();
				if (s.expired(p) || p.get("inactive").getAsBoolean()) throw new Fail(402, "PersonaExpired");
				String type = str(b, "commType");
				if (type == null || !type.startsWith("outbound ")) throw new Fail(400, "invalid_comm_type");
				String content = str(b, "content");
				return s.addComm(pid, str(c, "id"), type, type.equals("outbound text") ? unescape(content) : content);
			}
			if (r.is("DELETE", "persona/*/contact/*/conversation")) {
				s.contact(pid, r.args[1]);
				s.comms.removeIf(c -> pid.equals(str(c, "personaId")) && r.args[1].equals(str(c, "contactId")));
				return new JsonObject();
			}
			if (r.is("POST", "persona/*/greeting/slot/*") || r.is("DELETE", "persona/*/greeting/slot/*")) {
				List<JsonObject> slots = s.greetings.get(pid);
				int slot = slotIndex(r.args[1], slots.size());
				JsonObject g = r.method.equals("DELETE") ? s.defaultGreeting(pid, slot) : r.obj();
				g.addProperty("id", str(slots.get(slot), "id"));
				g.addProperty("personaId", pid);
				if (g.has("audio")) {
					s.media.put(str(g, "id"), Base64.getDecoder().decode(g.remove("audio").getAsString()));
					g.addProperty("path", base + "media/" + str(g, "id"));
				}
				slots.set(slot, g);
				return g;
			}
		}

		if (r.is("GET", "purchase/available-phone-numbers")) {
			String area = r.query.getOrDefault("searchval", "");
			if (area.isEmpty()) area = str(seed.getAsJsonArray("plans").get(0).getAsJsonObject(), "areaCode");
			if (!area.matches("\\d{3}")) throw new Fail(400, "invalid_area_code");
			JsonArray a = new JsonArray();
			int limit = Integer.parseInt(r.query.getOrDefault("limit", "5"));
			for (int i = 0; i < limit; i++) a.add(s.offer("+1", area));
			return a;
		}
		if (r.is("POST", "purchase/validate") || r.is("POST", "purchase/upgrade")) {
			JsonObject b = r.obj();
			if (str(b, "purchaseToken") == null) throw new Fail(400, "missing_purchase_token");
			throw new Fail(402, "payment_declined");
		}
		if (r.is("GET", "payment/key")) return obj("key", str(seed, "paymentKey"));
		if (r.is("POST", "payment/create")) {
			JsonObject b = r.obj(), p = s.personas.get(str(b, "personaId"));
			if (p == null || !uid.equals(str(p, "userId"))) throw new Fail(404, "error_persona_does_not_exist");
			String pm = str(b, "paymentMethodId");
			if (pm != null) s.paymentMethod(uid, pm);
			else s.savePaymentMethod(uid, b);
			throw new Fail(402, "card_declined");
		}
		if (r.is("POST", "payment/*")) {
			JsonObject m = s.paymentMethod(uid, r.args[0]);
			r.obj().entrySet().forEach(e -> m.add(e.getKey(), e.getValue()));
			m.addProperty("id", r.args[0]);
			m.addProperty("userId", uid);
			return m;
		}
		if (r.is("POST", "call-action/*")) {
			JsonObject b = r.obj();
			if (!b.has("action")) throw new Fail(400, "missing_action");
			b.addProperty("parkedCallId", r.args[0]);
			b.addProperty("userId", uid);
			s.callActions.add(b);
			return new JsonObject();
		}
		if (r.is("POST", "mms/*")) {
			s.ownComm(uid, r.args[0]);
			JsonElement b = r.body.startsWith("{") ? r.json() : null;
			String mime = b != null && b.isJsonObject() && b.getAsJsonObject().has("mime")
					? str(b.getAsJsonObject(), "mime") : r.body;
			// A MIME message has headers; anything else is taken as base64 of one.
			byte[] data = mime.contains(":") ? mime.getBytes(StandardCharsets.UTF_8) : Base64.getMimeDecoder().decode(mime);
			s.mms.put(r.args[0], data);
			return new JsonObject();
		}
		if (r.is("GET", "mms/*")) {
			s.ownComm(uid, r.args[0]);
			byte[] m = s.mms.get(r.args[0]);
			if (m == null) throw new Fail(404, "mms_not_found");
			return new Raw("text/plain; charset=utf-8", m);
		}
		throw new Fail(404, "not_found");
	}

	/**
	 * A sent text as typed: the app sends emoji as backslash-u escapes and doubles backslashes
	 * (EmojiHandler.encodeJava), its transport form.
	 */
	static String unescape(String text) {
		return text == null ? null : ESCAPE.matcher(text).replaceAll(m -> Matcher.quoteReplacement(
				m.group(2) == null ? "\\" : String.valueOf((char) Integer.parseInt(m.group(2), 16))));
	}

	private static int slotIndex(String slot, int size) {
		try {
			int i = Integer.parseInt(slot);
			if (i >= 0 && i < size) return i;
		} catch (NumberFormatException e) {
			// answered below
		}
		throw new Fail(404, "invalid_slot");
	}

	/**
	 * Conversations of the personas (the latest text of each), or with a contact id every text
	 * with that contact; start/direction/limit page them by updatedAt, newest first.
	 */
	private JsonArray feed(Req r, List<String> pids, String contactId) {
		Map<String, JsonObject> pick = new LinkedHashMap<>();
		for (JsonObject c : state.comms) { // comms are kept in time order
			if (!pids.contains(str(c, "personaId"))) continue;
			if (contactId != null && !contactId.equals(str(c, "contactId"))) continue;
			pick.put(contactId != null ? str(c, "id") : str(c, "personaId") + "/" + str(c, "contactId"), c);
		}
		List<JsonObject> list = new ArrayList<>(pick.values());
		list.sort(Comparator.comparing(c -> str(c, "updatedAt")));
		String start = r.query.get("start");
		boolean older = "older".equals(r.query.get("direction"));
		if (start != null) {
			String at = date(Long.parseLong(start));
			list.removeIf(c -> older ? str(c, "updatedAt").compareTo(at) >= 0 : str(c, "updatedAt").compareTo(at) <= 0);
		}
		int limit = Integer.parseInt(r.query.getOrDefault("limit", "1000"));
		// Newer pages run on from start; otherwise the newest come first.
		if (start != null && !older) list = list.subList(0, Math.min(limit, list.size()));
		else list = list.subList(Math.max(0, list.size() - limit), list.size());
		JsonArray a = new JsonArray();
		for (int i = list.size() - 1; i >= 0; i--) a.add(list.get(i));
		return a;
	}

	private static JsonObject plan(JsonObject p, String base) {
		JsonObject o = aliases(p.deepCopy());
		for (String k : new String[] {"flagUrl", "logoUrl", "tosUrl"})
			if (!str(o, k).contains("://")) o.addProperty(k, base + str(o, k));
		return o;
	}

	/** Adds an "isX" twin to each boolean "x", for either getter spelling of the pojos. */
	static JsonObject aliases(JsonObject o) {
		for (String k : new ArrayList<>(o.keySet())) {
			JsonElement v = o.get(k);
			if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean())
				o.add("is" + Character.toUpperCase(k.charAt(0)) + k.substring(1), v);
		}
		return o;
	}

	private static byte[] png() {
		BufferedImage img = new BufferedImage(32, 20, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 32; x++) for (int y = 0; y < 20; y++) img.setRGB(x, y, 0x3F51B5);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	static String str(JsonObject o, String... keys) {
		for (String k : keys) {
			JsonElement e = o.get(k);
			if (e != null && !e.isJsonNull()) return e.getAsString();
		}
		return null;
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
		return o;
	}

	/**
	 * All the stand-in knows, built by the requests so far. Tests may read it and add to it (a
	 * paid persona is one whose "inactive" is false and "expiration" lies ahead; only test code
	 * sets those).
	 */
	public static class State {
		public final JsonObject seed;
		public final Map<String, JsonObject> users = new LinkedHashMap<>();
		public final Map<String, String> tokens = new HashMap<>(); // auth token -> user id
		final Map<String, String[]> validations = new HashMap<>(); // validation token -> number, PIN
		public final Map<String, String> pins = new HashMap<>(); // number -> last PIN texted
		public final Map<String, JsonObject> personas = new LinkedHashMap<>();
		public final Map<String, JsonObject> contacts = new LinkedHashMap<>();
		public final List<JsonObject> comms = new ArrayList<>();
		public final Map<String, byte[]> mms = new HashMap<>(); // comm id -> MIME message
		public final Map<String, List<JsonObject>> greetings = new HashMap<>(); // persona id -> slots
		public final Map<String, JsonObject> paymentMethods = new LinkedHashMap<>();
		public final List<JsonObject> callActions = new ArrayList<>();
		public final Map<String, List<String>> deviceTokens = new HashMap<>(); // user id -> tokens
		public final Map<String, byte[]> media = new HashMap<>();
		final Map<String, String> offered = new HashMap<>(); // number -> area code
		private final SecureRandom random = new SecureRandom();
		private int seq;
		private long last;

		State(JsonObject seed) {
			this.seed = seed;
		}

		String id(String kind) {
			return kind + "-" + (++seq);
		}

		/** Now, always later than the time handed out before, so feeds page without gaps. */
		String now() {
			last = Math.max(System.currentTimeMillis(), last + 1);
			return date(last);
		}

		JsonObject country(String iso2) {
			for (JsonElement c : seed.getAsJsonArray("countries"))
				if (iso2.equals(str(c.getAsJsonObject(), "iso2"))) return c.getAsJsonObject();
			throw new Fail(404, "country_not_found");
		}

		JsonObject plan(String planId) {
			for (JsonElement p : seed.getAsJsonArray("plans"))
				if (str(p.getAsJsonObject(), "systemPlanId").equals(planId)) return p.getAsJsonObject();
			throw new Fail(404, "plan_not_found");
		}

		/** Makes a PIN for the number and texts it (prints it); returns the validation token. */
		synchronized String requestPin(String number) {
			String pin = String.format("%04d", random.nextInt(10000)), token = UUID.randomUUID().toString();
			validations.put(token, new String[] {number, pin});
			pins.put(number, pin);
			System.out.println("SMS to " + number + ": Your Solo verification code is " + pin);
			return token;
		}

		/** The user owning the number, made on first sign-up. */
		public synchronized JsonObject addUser(String number) {
			for (JsonObject u : users.values()) if (number.equals(str(u, "number"))) return u;
			JsonObject u = obj("userId", id("user"), "number", number, "resynch", false);
			users.put(str(u, "userId"), u);
			return u;
		}

		public synchronized String issueToken(String userId) {
			String token = UUID.randomUUID().toString();
			tokens.put(token, userId);
			return token;
		}

		List<JsonObject> personasOf(String uid) {
			return personas.values().stream().filter(p -> uid.equals(str(p, "userId"))).collect(Collectors.toList());
		}

		boolean expired(JsonObject p) {
			return str(p, "expiration").compareTo(date(System.currentTimeMillis())) <= 0;
		}

		boolean numberFree(String number) {
			return personas.values().stream().noneMatch(p -> number.equals(str(p, "number")));
		}

		/** A fresh number in the area code, not held by any persona. */
		String offer(String dial, String area) {
			String n;
			do n = dial + area + (2000000 + random.nextInt(8000000)); while (!numberFree(n) || offered.containsKey(n));
			offered.put(n, area);
			return n;
		}

		/**
		 * A persona on the plan, as creation leaves it: unpaid (inactive, expiring at once), with
		 * the default greetings. An empty number lets the stand-in pick one in the plan's area.
		 */
		public synchronized JsonObject createPersona(String userId, String planId, String number) {
			JsonObject plan = plan(planId);
			if (!plan.get("available").getAsBoolean()) throw new Fail(400, "plan_not_available");
			if (number == null || number.isEmpty()) number = offer(str(plan, "dial"), str(plan, "areaCode"));
			else if (!offered.containsKey(number) || !numberFree(number)) throw new Fail(409, "number_not_available");
			String created = now(), id = id("persona");
			JsonObject p = obj("id", id, "userId", userId, "name", "", "number", number,
					"countryCode", str(plan, "countryCode"), "planId", planId, "colorIndex",
					String.valueOf(personasOf(userId).size() + 1), "status", "available", "subscriptionId", null,
					"sku", "", "service", "", "createdAt", created, "expiration", created, "inactive", true);
			personas.put(id, p);
			List<JsonObject> slots = new ArrayList<>();
			greetings.put(id, slots);
			for (int i = 0; i < seed.getAsJsonArray("greetings").size(); i++) {
				slots.add(defaultGreeting(id, i));
				slots.get(i).addProperty("id", id("greeting"));
			}
			users.get(userId).addProperty("resynch", true);
			return p;
		}

		JsonObject defaultGreeting(String pid, int slot) {
			JsonObject g = seed.getAsJsonArray("greetings").get(slot).getAsJsonObject().deepCopy();
			g.addProperty("personaId", pid);
			return g;
		}

		/** The persona as the app reads it; the full form carries its greetings and contacts. */
		JsonObject personaJson(JsonObject p, boolean full) {
			JsonObject o = p.deepCopy();
			o.addProperty("expired", expired(p));
			o.addProperty("trial", "trial".equals(str(p, "subscriptionId")));
			aliases(o);
			if (full) {
				JsonArray g = new JsonArray(), c = new JsonArray();
				greetings.get(str(p, "id")).forEach(g::add);
				contacts.values().stream().filter(x -> str(p, "id").equals(str(x, "personaId"))).forEach(c::add);
				o.add("greetings", g);
				o.add("contacts", c);
			}
			return o;
		}

		JsonObject contact(String pid, String id) {
			JsonObject c = contacts.get(id);
			if (c == null || !pid.equals(str(c, "personaId"))) throw new Fail(404, "contact_not_found");
			return c;
		}

		/** The number in E.164, read with the country's dial code when it has no "+". */
		String e164(String number, String iso2) {
			if (number == null) throw new Fail(400, "missing_number");
			String digits = number.replaceAll("[^0-9]", "");
			if (number.trim().startsWith("+")) return "+" + digits;
			String dial = str(country(iso2), "dialCode").substring(1);
			return "+" + (digits.length() > 10 && digits.startsWith(dial) ? digits : dial + digits.replaceFirst("^0+", ""));
		}

		/** Creates or updates contacts: an array of groups, each an array of contacts (or one contact). */
		JsonArray saveContacts(JsonObject persona, JsonElement body) {
			if (!body.isJsonArray()) throw new Fail(400, "expected_array");
			String pid = str(persona, "id");
			JsonArray out = new JsonArray();
			for (JsonElement g : body.getAsJsonArray()) {
				JsonArray group = g.isJsonArray() ? g.getAsJsonArray() : new JsonArray();
				if (g.isJsonObject()) group.add(g);
				String gid = null;
				for (JsonElement e : group) {
					JsonObject in = e.getAsJsonObject();
					String number = e164(str(in, "number"), str(in, "countryCode") != null ? str(in, "countryCode") : str(persona, "countryCode"));
					JsonObject c = str(in, "id") != null ? contact(pid, str(in, "id")) : contactFor(pid, number);
					if (gid == null) gid = str(in, "groupId") != null ? str(in, "groupId") : id("group");
					c.addProperty("name", str(in, "name") != null ? str(in, "name") : number);
					c.addProperty("number", number);
					c.addProperty("phoneType", str(in, "phoneType") != null ? str(in, "phoneType") : "mobile");
					c.addProperty("blocked", in.has("blocked") && in.get("blocked").getAsBoolean());
					c.addProperty("visible", !in.has("visible") || in.get("visible").getAsBoolean());
					c.addProperty("groupId", gid);
					out.add(c);
				}
			}
			return out;
		}

		/** The persona's contact for the number, made hidden (an unsaved number) if there is none. */
		public synchronized JsonObject contactFor(String pid, String number) {
			for (JsonObject c : contacts.values())
				if (pid.equals(str(c, "personaId")) && number.equals(str(c, "number"))) return c;
			String id = id("contact");
			JsonObject c = obj("id", id, "personaId", pid, "groupId", null, "name", number, "number", number,
					"bridgeNumber", str(seed, "bridgePrefix") + String.format("%04d", seq), "phoneType", "mobile",
					"blocked", false, "visible", false, "createdAt", now());
			contacts.put(id, c);
			return c;
		}

		public synchronized JsonObject addComm(String pid, String contactId, String commType, String content) {
			String at = now();
			JsonObject c = obj("id", id("comm"), "personaId", pid, "contactId", contactId, "commType", commType,
					"content", content, "createdAt", at, "updatedAt", at);
			comms.add(c);
			return c;
		}

		/** What the carrier delivers to a persona's number: a text, MMS, call or voicemail from a number. */
		public synchronized JsonObject receive(String pid, String fromNumber, String commType, String content) {
			return addComm(pid, str(contactFor(pid, fromNumber), "id"), commType, content);
		}

		void ownComm(String uid, String commId) {
			for (JsonObject c : comms)
				if (commId.equals(str(c, "id")) && uid.equals(str(personas.get(str(c, "personaId")), "userId"))) return;
			throw new Fail(404, "comm_not_found");
		}

		JsonObject paymentMethod(String uid, String id) {
			JsonObject m = paymentMethods.get(id);
			if (m == null || !uid.equals(str(m, "userId"))) throw new Fail(404, "payment_method_not_found");
			return m;
		}

		/**
		 * Keeps the card as a saved payment method (its last four digits, never the number or CVV),
		 * named by its brand, or "Card", and those digits.
		 */
		void savePaymentMethod(String uid, JsonObject purchase) {
			JsonObject card = purchase.has("billingInfo") ? purchase.getAsJsonObject("billingInfo") : purchase;
			String number = str(card, "cardNumber");
			if (number == null) throw new Fail(400, "missing_card");
			String id = id("pm"), digits = number.replaceAll("[^0-9]", "");
			String last4 = digits.substring(Math.max(0, digits.length() - 4));
			String brand = digits.startsWith("4") ? "Visa" : digits.matches("5[1-5].*") ? "Mastercard"
					: digits.matches("3[47].*") ? "American Express" : "Card";
			paymentMethods.put(id, obj("id", id, "userId", uid, "name", brand + " " + last4, "last4", last4,
					"expiryMonth", str(card, "expiryMonth"), "expiryYear", str(card, "expiryYear"),
					"holderName", str(card, "name"), "country", str(card, "country")));
		}
	}
}
