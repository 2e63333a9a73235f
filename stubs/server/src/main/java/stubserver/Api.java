/*
 * Stand-in for the app's server (stubs/server, for the tests and the README's start): the 34
 * endpoints the app calls and the web app center page, each answered from the Family state.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Family.Activity;
import stubserver.Family.App;
import stubserver.Family.Device;
import stubserver.Family.User;

/**
 * Answers each Request by its path while holding the lock on the shared Family object, so route
 * and every handler it calls read and change that state one call at a time. Paths under /api/mca/
 * and the logout path first need a known token, and get or post rejects the wrong HTTP method.
 * Handlers check their parameters through helpers that throw Failure with a code. call wraps a
 * handler's result as {code, data} or a Failure as {code, message}, and turns a RuntimeException
 * into UNKNOWN. A Reply, such as a PNG icon or the HTML page, is sent as it is without the
 * wrapper.
 */
final class Api {

	/** An answer with a code other than success (codes as in the app's Constants). */
	static final class Failure extends Exception {
		final String code;

		Failure(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	static final class Reply {
		final String type;
		final byte[] body;

		Reply(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	static final class Request {
		final String method, path, rawQuery, body, token;
		private Map<String, String> query, form;

		Request(String method, String path, String rawQuery, String body, String token) {
			this.method = method;
			this.path = path;
			this.rawQuery = rawQuery == null ? "" : rawQuery;
			this.body = body == null ? "" : body;
			this.token = token;
		}

		/** A query parameter, else a field of a form body. */
		String param(String name) {
			if (query == null) {
				query = decodePairs(rawQuery);
				String b = body.trim();
				form = b.startsWith("{") || b.startsWith("[") ? new HashMap<String, String>() : decodePairs(body);
			}
			return query.containsKey(name) ? query.get(name) : form.get(name);
		}
	}

	static final String OK = "10000", UNKNOWN = "10001", BAD = "10002", BAD_FORMAT = "10004", BAD_METHOD = "10005",
			NOT_FOUND = "10006", DENIED = "11002", BAD_TOKEN = "11005", NO_EMAIL = "02.001", BAD_PASSWORD = "02.002";

	private final Family f;
	private final String baseUrl;
	private final SecureRandom random = new SecureRandom();

	Api(Family f, String baseUrl) {
		this.f = f;
		this.baseUrl = baseUrl;
	}

	Reply call(Request r) {
		JSONObject env;
		synchronized (f) {
			try {
				Object data = route(r, System.currentTimeMillis());
				if (data instanceof Reply) {
					return (Reply) data;
				}
				env = new JSONObject().put("code", OK);
				if (data != null) {
					env.put("data", data);
				}
			} catch (Failure e) {
				env = new JSONObject().put("code", e.code).put("message", e.getMessage());
			} catch (RuntimeException e) {
				e.printStackTrace();
				env = new JSONObject().put("code", UNKNOWN).put("message", String.valueOf(e));
			}
		}
		return new Reply("application/json; charset=UTF-8", utf8(env.toString()));
	}

	private Object route(Request r, long now) throws Failure {
		String p = r.path;
		if (p.startsWith("/api/mca/") || p.equals("/api/auth/v1/login/logout")) {
			if (r.token == null || !f.tokens.containsKey(r.token.trim())) {
				throw new Failure(BAD_TOKEN, "missing or invalid access token");
			}
		}
		switch (p) {
		// auth and system
		case "/api/auth/v1/login/regular":
			return login(post(r));
		case "/api/auth/v1/login/logout":
			f.tokens.remove(post(r).token.trim());
			return null;
		case "/api/system/v1/settings/get-preferred-api-url":
			get(r);
			return baseUrl;
		case "/api/zaldania/v1/users/email-reset-password":
			return resetPassword(post(r));
		// users
		case "/api/mca/v1/users/set-password":
			return setPassword(post(r));
		case "/api/mca/v1/users/create":
			return createUser(post(r));
		case "/api/mca/v1/users/delete": {
			User u = user(intParam(post(r), "userId"));
			if (u.perm("SUPER_USER")) {
				throw bad("the account's super user can't be deleted");
			}
			f.deleteUser(u);
			return null;
		}
		case "/api/mca/v1/users/get-by-id":
			return f.userJson(user(intParam(get(r), "userId")));
		case "/api/mca/v1/users/update":
			return updateUser(post(r));
		case "/api/mca/v1/users/list-all": {
			List<JSONObject> all = new ArrayList<JSONObject>();
			for (User u : f.users.values()) {
				all.add(f.userJson(u));
			}
			return page(get(r), all);
		}
		case "/api/mca/v1/users/list-for-device": {
			JSONArray arr = new JSONArray();
			for (int id : device(intParam(get(r), "deviceId")).allowed) {
				User u = f.users.get(id);
				arr.put(f.userJson(u).put("admin", u.perm("MCA_ACCESS")));
			}
			return arr;
		}
		case "/api/mca/v1/users/get-avatar":
			return png(colour(user(intParam(get(r), "userId")).id));
		// devices
		case "/api/mca/v1/devices/allow-users":
			return allowUsers(post(r));
		case "/api/mca/v1/devices/get-current-user": {
			Device d = device(intParam(get(r), "deviceId"));
			return d.online && d.currentUserId != null ? (Object) d.currentUserId : JSONObject.NULL;
		}
		case "/api/mca/v1/devices/list-all": {
			List<JSONObject> all = new ArrayList<JSONObject>();
			for (Device d : f.devices.values()) {
				all.add(Family.deviceJson(d));
			}
			return page(get(r), all);
		}
		case "/api/mca/v1/devices/has-usage-restrictions": {
			JSONArray ids = bodyArray(post(r)), out = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				int id = toInt(ids.opt(i), "device id");
				if (f.devices.containsKey(id) && f.deviceHasRestrictions(id)) {
					out.put(id);
				}
			}
			return out;
		}
		case "/api/mca/v1/devices/get-usage-restrictions":
			get(r);
			return Family.restrictionsJson(f.restrictions.get(Family.key(device(intParam(r, "deviceId")).id,
					user(intParam(r, "userId")).id)));
		case "/api/mca/v1/devices/set-usage-restrictions":
			post(r);
			return setRestrictions(Family.key(device(intParam(r, "deviceId")).id, user(intParam(r, "userId")).id),
					bodyArray(r));
		case "/api/mca/v1/commands/send":
			return sendCommands(bodyArray(post(r)), now);
		// applications
		case "/api/mca/v1/applications/list-for-device-user":
			return appsForUser(get(r));
		case "/api/mca/v1/applications/list-all-for-device": {
			Device d = device(intParam(get(r), "deviceId"));
			List<JSONObject> all = new ArrayList<JSONObject>();
			for (App a : f.apps.values()) {
				if (!"LOCAL".equals(a.type) || d.installed.contains(a.id)) {
					all.add(Family.appJson(a));
				}
			}
			return page(r, all);
		}
		case "/api/mca/v1/applications/list-all": {
			List<JSONObject> all = new ArrayList<JSONObject>();
			for (App a : f.apps.values()) {
				all.add(Family.appJson(a));
			}
			return page(get(r), all);
		}
		case "/api/mca/v1/applications/allow-for-user-device":
			return allowApps(bodyObject(post(r)));
		case "/api/mca/v1/applications/create-web":
			return createWebApp(post(r), now);
		case "/api/mca/v1/applications/set-usage-restrictions":
			post(r);
			return setRestrictions(Family.key(device(intParam(r, "deviceId")).id, user(intParam(r, "userId")).id,
					app(intParam(r, "appId")).id), bodyArray(r));
		case "/api/mca/v1/applications/get-small-icon":
			return png(colour(app(intParam(get(r), "applicationId")).id));
		case "/api/mca/v1/applications/find-web-application-icon":
			return webAppIcon(get(r));
		// activities and reports
		case "/api/mca/v1/activities/history/get-detailed-activities":
			return history(get(r), now);
		case "/api/mca/v1/activities/time/get-top-level-activities":
			return topLevel(get(r), true, now);
		case "/api/mca/v1/activities/frequency/get-top-level-activities":
			return topLevel(get(r), false, now);
		case "/api/mca/v1/activities/total/get-top-level-activities":
			return totalPerWeekday(get(r), now);
		case "/api/mca/v1/activities/time/get-last-week-activities":
			return lastWeek(get(r), true, now);
		case "/api/mca/v1/activities/frequency/get-last-week-activities":
			return lastWeek(get(r), false, now);
		case "/api/mca/v1/activities/total/get-five-topmost-activities":
			return fiveTopmost(get(r), now);
		// the page AppsFragment opens in a WebView
		case "/wac/index.html":
			return webAppCenter(get(r));
		default:
			throw new Failure(NOT_FOUND, "no such path: " + p);
		}
	}

	// ---- auth ----

	private Object login(Request r) throws Failure {
		String email = str(r, "email"), password = str(r, "password");
		User u = f.userByEmail(email);
		if (u == null) {
			throw new Failure(NO_EMAIL, "unknown email");
		}
		if (!u.password.equals(password)) {
			throw new Failure(BAD_PASSWORD, "wrong password");
		}
		if (!u.perm("SUPER_USER") && !u.perm("MCA_ACCESS")) {
			throw new Failure(DENIED, "this user may not use the parent's app");
		}
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder token = new StringBuilder();
		for (byte x : b) {
			token.append(String.format("%02x", x & 0xff));
		}
		f.tokens.put(token.toString(), u.id);
		return new JSONObject().put("accessToken", token.toString()).put("user", f.userJson(u));
	}

	private Object resetPassword(Request r) throws Failure {
		User u = f.userByEmail(str(r, "email"));
		if (u == null) {
			throw new Failure(NO_EMAIL, "unknown email");
		}
		f.passwordResets.add(u.email);
		return null;
	}

	// ---- users ----

	private Object setPassword(Request r) throws Failure {
		User u = user(intParam(r, "userId"));
		String password = r.param("password");
		if (password == null || (password.isEmpty() && u.perm("SUPER_USER"))) {
			throw bad("password is required");
		}
		u.password = password;
		return null;
	}

	private Object createUser(Request r) throws Failure {
		JSONObject b = bodyObject(r);
		User u = new User();
		u.firstName = firstName(b);
		u.email = email(b.opt("email"), u);
		u.lastName = b.optString("lastName", "").trim();
		u.age = b.optInt("age");
		u.locale = locale(b.opt("locale"), "en_US");
		u.profileId = b.opt("profileId") instanceof Number ? Integer.valueOf(b.optInt("profileId")) : null;
		u.password = b.optString("password", "");
		Family.setPermissions(u, b.optJSONObject("permissions"), false);
		u.id = f.users.isEmpty() ? 1 : Collections.max(f.users.keySet()) + 1;
		f.users.put(u.id, u);
		// the app reads the new id with getString
		return Integer.toString(u.id);
	}

	private Object updateUser(Request r) throws Failure {
		JSONObject b = bodyObject(r);
		User u = user(toInt(b.opt("userId"), "userId"));
		String first = b.has("firstName") ? firstName(b) : u.firstName;
		String email = b.has("email") ? email(b.opt("email"), u) : u.email;
		u.firstName = first;
		u.email = email;
		if (b.has("lastName")) {
			u.lastName = b.optString("lastName", "").trim();
		}
		if (b.has("age")) {
			u.age = b.optInt("age");
		}
		if (b.has("locale")) {
			u.locale = locale(b.opt("locale"), u.locale);
		}
		if (b.has("profileId")) {
			u.profileId = b.opt("profileId") instanceof Number ? Integer.valueOf(b.optInt("profileId")) : null;
		}
		Family.setPermissions(u, b.optJSONObject("permissions"), false);
		return null;
	}

	private static String firstName(JSONObject b) throws Failure {
		String s = b.optString("firstName", "").trim();
		if (s.isEmpty()) {
			throw bad("firstName is required");
		}
		return s;
	}

	private String email(Object value, User self) throws Failure {
		String e = value == null || value == JSONObject.NULL ? "" : value.toString().trim();
		if (e.isEmpty()) {
			if (self.perm("SUPER_USER")) {
				throw bad("the super user needs an email");
			}
			return e;
		}
		if (e.indexOf('@') < 1 || e.indexOf('@') == e.length() - 1) {
			throw bad("not an email address: " + e);
		}
		User other = f.userByEmail(e);
		if (other != null && other != self) {
			throw bad("email already in use: " + e);
		}
		return e;
	}

	private static String locale(Object value, String otherwise) {
		return value instanceof String && !((String) value).trim().isEmpty() ? ((String) value).trim() : otherwise;
	}

	// ---- devices ----

	/** Replaces the device's allowed users; each one's admin flag is its MCA_ACCESS permission. */
	private Object allowUsers(Request r) throws Failure {
		Device d = device(intParam(r, "deviceId"));
		JSONArray b = bodyArray(r);
		Map<Integer, Boolean> list = new LinkedHashMap<Integer, Boolean>();
		for (int i = 0; i < b.length(); i++) {
			JSONObject o = b.optJSONObject(i);
			if (o == null) {
				throw bad("entry " + i + " is not an object");
			}
			int id = user(toInt(o.opt("userId"), "userId")).id;
			// a user listed twice keeps the first entry
			if (!list.containsKey(id)) {
				list.put(id, o.optBoolean("admin"));
			}
		}
		d.allowed.clear();
		d.allowed.addAll(list.keySet());
		for (Map.Entry<Integer, Boolean> e : list.entrySet()) {
			f.users.get(e.getKey()).perms.put("MCA_ACCESS", e.getValue());
		}
		return null;
	}

	/** Replaces (or, with an empty array, removes) one device or app limit. */
	private Object setRestrictions(String key, JSONArray b) throws Failure {
		TreeMap<Integer, Integer> days = new TreeMap<Integer, Integer>();
		for (int i = 0; i < b.length(); i++) {
			JSONObject o = b.optJSONObject(i);
			int day = o == null ? -1 : Family.dayIndex(o.optString("dayOfWeek", ""));
			if (day < 0) {
				throw bad("entry " + i + " has no valid dayOfWeek");
			}
			int minutes = toInt(o.opt("allowedUsageTime"), "allowedUsageTime");
			if (minutes < 0 || minutes > 24 * 60) {
				throw bad("allowedUsageTime must be 0..1440 minutes");
			}
			days.put(day, minutes);
		}
		if (days.isEmpty()) {
			f.restrictions.remove(key);
		} else {
			f.restrictions.put(key, days);
		}
		return null;
	}

	private Object sendCommands(JSONArray b, long now) throws Failure {
		if (b.length() == 0) {
			throw bad("no command");
		}
		List<JSONObject> cmds = new ArrayList<JSONObject>();
		for (int i = 0; i < b.length(); i++) {
			JSONObject o = b.optJSONObject(i);
			if (o == null) {
				throw bad("entry " + i + " is not an object");
			}
			device(toInt(o.opt("deviceId"), "deviceId"));
			user(toInt(o.opt("userId"), "userId"));
			String name = o.optString("name", "");
			if (!name.equals("logout") && !name.equals("killApplication") && !name.equals("killBrowser")) {
				throw bad("unknown command: " + name);
			}
			cmds.add(o);
		}
		for (JSONObject o : cmds) {
			Device d = device(toInt(o.opt("deviceId"), "deviceId"));
			int userId = toInt(o.opt("userId"), "userId");
			String name = o.optString("name", ""), param = o.optString("parameters", "").trim();
			f.commands.add(new JSONObject(o.toString()).put("receivedGmt", (int) (now / 1000)));
			if (name.equals("logout")) {
				f.logout(d, userId, now);
				continue;
			}
			for (Activity a : f.activities) {
				if (a.deviceId != d.id || a.userId != userId || !a.running) {
					continue;
				}
				// killApplication names the app by id (as the app sends it) or by its program name
				boolean hit = name.equals("killBrowser") ? a.url != null
						: a.appId != null && (param.equals(a.appId.toString())
								|| (f.apps.containsKey(a.appId) && f.apps.get(a.appId).parameters.equalsIgnoreCase(param)));
				if (hit) {
					f.stop(a, now);
				}
			}
		}
		return null;
	}

	// ---- applications ----

	private Object appsForUser(Request r) throws Failure {
		Device d = device(intParam(r, "deviceId"));
		User u = user(intParam(r, "userId"));
		List<JSONObject> all = new ArrayList<JSONObject>();
		List<Integer> ids = f.allowedApps.get(Family.key(d.id, u.id));
		for (int id : ids == null ? Collections.<Integer> emptyList() : ids) {
			App a = f.apps.get(id);
			if (a != null) {
				all.add(new JSONObject().put("application", Family.appJson(a)).put("appTimeRestrictions",
						Family.restrictionsJson(f.restrictions.get(Family.key(d.id, u.id, id)))));
			}
		}
		return page(r, all);
	}

	/** Replaces the apps the user may run on the device. */
	private Object allowApps(JSONObject b) throws Failure {
		Device d = device(toInt(b.opt("deviceId"), "deviceId"));
		User u = user(toInt(b.opt("userId"), "userId"));
		JSONArray arr = b.optJSONArray("appIds");
		if (arr == null) {
			throw bad("appIds is required");
		}
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < arr.length(); i++) {
			App a = app(toInt(arr.opt(i), "appIds"));
			if ("LOCAL".equals(a.type) && !d.installed.contains(a.id)) {
				throw bad(a.displayName + " is not installed on " + d.description);
			}
			if (!ids.contains(a.id)) {
				ids.add(a.id);
			}
		}
		f.allowedApps.put(Family.key(d.id, u.id), ids);
		return null;
	}

	private Object createWebApp(Request r, long now) throws Failure {
		String url = str(r, "applicationUrl").trim(), name = str(r, "displayName").trim();
		if (!url.contains("://")) {
			url = "http://" + url;
		}
		String scheme = url.substring(0, url.indexOf("://")).toLowerCase(Locale.ROOT);
		if (!(scheme.equals("http") || scheme.equals("https")) || host(url).isEmpty() || url.contains(" ")) {
			throw bad("not a web address: " + url);
		}
		App a = new App();
		a.id = Collections.max(f.apps.keySet()) + 1;
		a.displayName = name;
		a.type = "WEB";
		a.parameters = url;
		a.custom = true;
		a.modified = now;
		f.apps.put(a.id, a);
		return Family.appJson(a);
	}

	private Object webAppIcon(Request r) throws Failure {
		// webAppUrl is the last parameter: the rest of the query, decoded
		int i = r.rawQuery.indexOf("webAppUrl=");
		String h = i < 0 ? "" : host(decode(r.rawQuery.substring(i + "webAppUrl=".length())));
		if (h.isEmpty() || h.equals("null")) {
			throw bad("webAppUrl is required");
		}
		App web = f.webAppForHost(h);
		return png(colour(web != null ? web.id : h.hashCode()));
	}

	// ---- activities and reports ----

	private Object history(Request r, long now) throws Failure {
		User u = user(intParam(r, "userId"));
		Integer deviceId = r.param("deviceId") == null ? null : Integer.valueOf(device(intParam(r, "deviceId")).id);
		List<Activity> list = new ArrayList<Activity>();
		for (Activity a : f.activities) {
			if (a.userId == u.id && (deviceId == null || a.deviceId == deviceId)) {
				list.add(a);
			}
		}
		// running first, then newest first: the app takes the first entry as the current one
		Collections.sort(list, new Comparator<Activity>() {
			public int compare(Activity x, Activity y) {
				return x.running != y.running ? (x.running ? -1 : 1) : Long.compare(y.start, x.start);
			}
		});
		JSONArray arr = new JSONArray();
		for (Activity a : list) {
			arr.put(f.activityJson(a, now));
		}
		return arr;
	}

	/** The user's activities on the device over the last seven days (today and the six before). */
	private List<Activity> week(Device d, User u, long now) {
		long from = Family.weekStart(d, now);
		List<Activity> list = new ArrayList<Activity>();
		for (Activity a : f.activities) {
			if (a.deviceId == d.id && a.userId == u.id && a.start >= from && a.start <= now) {
				list.add(a);
			}
		}
		return list;
	}

	static String groupId(Activity a) {
		return a.appId != null ? "LOCAL_APP:" + a.appId : "URL:" + host(a.url);
	}

	private JSONArray ranked(List<Activity> list, boolean byTime, int limit, long now) {
		final Map<String, Integer> value = new HashMap<String, Integer>();
		final Map<String, Activity> sample = new LinkedHashMap<String, Activity>();
		for (Activity a : list) {
			String g = groupId(a);
			Integer v = value.get(g);
			value.put(g, (v == null ? 0 : v) + (byTime ? f.minutes(a, now) : 1));
			if (!sample.containsKey(g)) {
				sample.put(g, a);
			}
		}
		List<String> groups = new ArrayList<String>(sample.keySet());
		Collections.sort(groups, new Comparator<String>() {
			public int compare(String x, String y) {
				int c = value.get(y).compareTo(value.get(x));
				return c != 0 ? c : f.displayName(sample.get(x)).compareToIgnoreCase(f.displayName(sample.get(y)));
			}
		});
		JSONArray arr = new JSONArray();
		for (String g : groups.subList(0, Math.min(limit, groups.size()))) {
			Activity a = sample.get(g);
			JSONObject o = new JSONObject().put("groupId", g).put("activityType", a.appId != null ? "LOCAL_APP" : "URL")
					.put("activityValue", value.get(g).intValue()).put("displayName", f.displayName(a));
			if (a.appId != null) {
				o.put("applicationId", a.appId);
			} else {
				App web = f.webAppForHost(host(a.url));
				o.put("domainName", host(a.url));
				if (web != null) {
					o.put("applicationId", web.id);
				}
			}
			arr.put(o);
		}
		return arr;
	}

	private Object topLevel(Request r, boolean byTime, long now) throws Failure {
		return ranked(week(device(intParam(r, "deviceId")), user(intParam(r, "userId")), now), byTime,
				Integer.MAX_VALUE, now);
	}

	private Object totalPerWeekday(Request r, long now) throws Failure {
		Device d = device(intParam(r, "deviceId"));
		int[] minutes = new int[7];
		for (Activity a : week(d, user(intParam(r, "userId")), now)) {
			minutes[weekday(a.start, d.zone())] += f.minutes(a, now);
		}
		JSONArray arr = new JSONArray();
		for (int i = 0; i < 7; i++) {
			arr.put(new JSONObject().put("dayOfWeek", Family.DAYS[i]).put("activityValue", minutes[i]));
		}
		return arr;
	}

	/** One group's minutes or launches on each of the last seven days, oldest first. */
	private Object lastWeek(Request r, boolean byTime, long now) throws Failure {
		Device d = device(intParam(r, "deviceId"));
		User u = user(intParam(r, "userId"));
		String g = str(r, "groupId");
		if (!g.matches("LOCAL_APP:\\d+|URL:.+")) {
			throw bad("unknown groupId: " + g);
		}
		ZoneId z = d.zone();
		long today = Family.localDay(now, z);
		int[] values = new int[7];
		for (Activity a : week(d, u, now)) {
			int slot = (int) (Family.localDay(a.start, z) - (today - 6));
			if (groupId(a).equals(g) && slot >= 0 && slot < 7) {
				values[slot] += byTime ? f.minutes(a, now) : 1;
			}
		}
		JSONArray arr = new JSONArray();
		for (int i = 0; i < 7; i++) {
			int weekday = LocalDate.ofEpochDay(today - 6 + i).getDayOfWeek().getValue() % 7;
			arr.put(new JSONObject().put("dayOfWeek", Family.DAYS[weekday]).put("activityValue", values[i]));
		}
		return new JSONObject().put("groupId", g).put("activities", arr);
	}

	private Object fiveTopmost(Request r, long now) throws Failure {
		Device d = device(intParam(r, "deviceId"));
		User u = user(intParam(r, "userId"));
		int day = Family.dayIndex(str(r, "dayOfWeek"));
		if (day < 0) {
			throw bad("dayOfWeek must be SUNDAY..SATURDAY");
		}
		List<Activity> onDay = new ArrayList<Activity>();
		for (Activity a : week(d, u, now)) {
			if (weekday(a.start, d.zone()) == day) {
				onDay.add(a);
			}
		}
		return ranked(onDay, true, 5, now);
	}

	/** 0 for Sunday .. 6 for Saturday. */
	static int weekday(long millis, ZoneId z) {
		return Instant.ofEpochMilli(millis).atZone(z).getDayOfWeek().getValue() % 7;
	}

	private Object webAppCenter(Request r) throws Failure {
		String t = r.param("t");
		if (t == null || !f.tokens.containsKey(t.trim())) {
			throw new Failure(BAD_TOKEN, "missing or invalid access token");
		}
		StringBuilder html = new StringBuilder(
				"<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Web App Center</title></head>\n"
						+ "<body><h1>Web App Center</h1>\n<ul>\n");
		for (App a : f.apps.values()) {
			if ("WEB".equals(a.type)) {
				html.append("<li><a href=\"").append(escape(a.parameters)).append("\">").append(escape(a.displayName))
						.append("</a>").append(a.custom ? " (custom)" : "").append("</li>\n");
			}
		}
		return new Reply("text/html; charset=UTF-8", utf8(html.append("</ul>\n</body></html>\n").toString()));
	}

	// ---- helpers ----

	private static Request get(Request r) throws Failure {
		return method(r, "GET");
	}

	private static Request post(Request r) throws Failure {
		return method(r, "POST");
	}

	private static Request method(Request r, String m) throws Failure {
		if (!m.equals(r.method)) {
			throw new Failure(BAD_METHOD, r.path + " takes " + m);
		}
		return r;
	}

	static Failure bad(String message) {
		return new Failure(BAD, message);
	}

	private static String str(Request r, String name) throws Failure {
		String v = r.param(name);
		if (v == null || v.trim().isEmpty()) {
			throw bad(name + " is required");
		}
		return v;
	}

	private static int intParam(Request r, String name) throws Failure {
		return toInt(str(r, name), name);
	}

	/** An id or number sent as a JSON number or as decimal text. */
	static int toInt(Object v, String name) throws Failure {
		if (v instanceof Integer || v instanceof Long) {
			return ((Number) v).intValue();
		}
		if (v instanceof String) {
			try {
				return Integer.parseInt(((String) v).trim());
			} catch (NumberFormatException e) {
				// falls through
			}
		}
		throw bad(name + " must be a whole number");
	}

	private User user(int id) throws Failure {
		User u = f.users.get(id);
		if (u == null) {
			throw new Failure(NOT_FOUND, "no user " + id);
		}
		return u;
	}

	private Device device(int id) throws Failure {
		Device d = f.devices.get(id);
		if (d == null) {
			throw new Failure(NOT_FOUND, "no device " + id);
		}
		return d;
	}

	private App app(int id) throws Failure {
		App a = f.apps.get(id);
		if (a == null) {
			throw new Failure(NOT_FOUND, "no application " + id);
		}
		return a;
	}

	private static JSONObject bodyObject(Request r) throws Failure {
		try {
			return new JSONObject(r.body);
		} catch (Exception e) {
			throw new Failure(BAD_FORMAT, "the body must be a JSON object");
		}
	}

	private static JSONArray bodyArray(Request r) throws Failure {
		try {
			return new JSONArray(r.body);
		} catch (Exception e) {
			throw new Failure(BAD_FORMAT, "the body must be a JSON array");
		}
	}

	/** {list:[...]} for page (from 0) and count, both optional. */
	private static JSONObject page(Request r, List<JSONObject> all) throws Failure {
		int page = r.param("page") == null ? 0 : intParam(r, "page");
		int count = r.param("count") == null ? Integer.MAX_VALUE : intParam(r, "count");
		if (page < 0 || count <= 0) {
			throw bad("page must be >= 0 and count > 0");
		}
		long from = Math.min((long) page * count, all.size());
		JSONArray list = new JSONArray();
		for (JSONObject o : all.subList((int) from, (int) Math.min(from + count, all.size()))) {
			list.put(o);
		}
		return new JSONObject().put("list", list).put("total", all.size());
	}

	static String host(String url) {
		if (url == null) {
			return "";
		}
		String s = url.trim();
		int i = s.indexOf("://");
		s = i >= 0 ? s.substring(i + 3) : s;
		for (char c : new char[] { '/', '?', '#' }) {
			s = s.indexOf(c) >= 0 ? s.substring(0, s.indexOf(c)) : s;
		}
		s = s.substring(s.lastIndexOf('@') + 1);
		return (s.indexOf(':') >= 0 ? s.substring(0, s.indexOf(':')) : s).toLowerCase(Locale.ROOT);
	}

	static Map<String, String> decodePairs(String s) {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : s.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return m;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** One plain colour per id: hues spread by the golden angle, bright enough for a dark outline. */
	static int colour(int id) {
		float h = (float) (((id * 137.508) % 360 + 360) % 360) / 60f, s = 0.6f, v = 0.85f;
		int sector = (int) h % 6;
		float fr = h - (int) h, p = v * (1 - s), q = v * (1 - s * fr), t = v * (1 - s * (1 - fr));
		float[][] rgb = { { v, t, p }, { q, v, p }, { p, v, t }, { p, q, v }, { t, p, v }, { v, p, q } };
		float[] c = rgb[sector];
		return (Math.round(c[0] * 255) << 16) | (Math.round(c[1] * 255) << 8) | Math.round(c[2] * 255);
	}

	/** A 48x48 PNG of one colour, written by hand (no AWT, so headless-safe). */
	static Reply png(int rgb) {
		int size = 48;
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			for (int y = 0; y < size; y++) {
				z.write(0); // filter: none
				for (int x = 0; x < size; x++) {
					z.write(rgb >> 16);
					z.write(rgb >> 8);
					z.write(rgb);
				}
			}
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			byte[] ihdr = { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 }; // 8-bit RGB
			chunk(out, "IHDR", ihdr);
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return new Reply("image/png", out.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(int32(data.length));
		out.write(t);
		out.write(data);
		out.write(int32(crc.getValue()));
	}

	private static byte[] int32(long v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}
}
