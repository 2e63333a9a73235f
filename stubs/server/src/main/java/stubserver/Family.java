/*
 * Stand-in for the app's server (stubs/server, for the tests and the README's start): the family
 * account's state in memory, loaded from seed.json, with the JSON shapes the app reads.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the account's state in memory: users, devices and apps in TreeMaps by id, activities, sent
 * commands, reset requests and tokens. load reads seed JSON, and parse turns its relative times
 * (daysAgo, minutesAgo, modifiedDaysAgo) into epoch millis against the given now. Allowed apps and
 * limits are keyed by strings that key() builds as "device:user" or "device:user:app", and
 * deleteUser and deviceHasRestrictions take those keys apart again. A running activity's minutes
 * are worked out from now until stop stores them. The class has no locking of its own; Api locks
 * on the instance.
 */
final class Family {

	/** The order the app sends and reads weekdays in: index 0 is SUNDAY. */
	static final String[] DAYS = { "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY" };
	static final String[] PERMISSIONS = { "SUPER_USER", "MCA_ACCESS", "WAC_ACCESS", "WAC_RESTRICTIONS", "ADVANCED_BROWSER" };

	static final class User {
		int id;
		String email = "", password = "", firstName = "", lastName = "", locale = "en_US";
		int age;
		Integer profileId;
		boolean headlessDefault;
		final Map<String, Boolean> perms = new LinkedHashMap<String, Boolean>();

		boolean perm(String name) {
			return Boolean.TRUE.equals(perms.get(name));
		}
	}

	static final class Device {
		int id;
		String description, timeZone;
		boolean headless, online;
		Integer currentUserId;
		final List<Integer> installed = new ArrayList<Integer>();
		final List<Integer> allowed = new ArrayList<Integer>();

		ZoneId zone() {
			try {
				return ZoneId.of(timeZone);
			} catch (Exception e) {
				return ZoneId.of("UTC");
			}
		}
	}

	static final class App {
		int id;
		String displayName, type, parameters;
		boolean custom;
		long modified;
	}

	static final class Activity {
		int deviceId, userId;
		Integer appId;
		String url;
		long start;
		int minutes;
		boolean running;
	}

	final Map<Integer, User> users = new TreeMap<Integer, User>();
	final Map<Integer, Device> devices = new TreeMap<Integer, Device>();
	final Map<Integer, App> apps = new TreeMap<Integer, App>();
	/** "device:user" -> allowed application ids. */
	final Map<String, List<Integer>> allowedApps = new HashMap<String, List<Integer>>();
	/** "device:user" (device limit) or "device:user:app" (app limit) -> day index -> minutes. */
	final Map<String, TreeMap<Integer, Integer>> restrictions = new HashMap<String, TreeMap<Integer, Integer>>();
	final List<Activity> activities = new ArrayList<Activity>();
	/** Every command sent to a device, as received, with the time it came in. */
	final List<JSONObject> commands = new ArrayList<JSONObject>();
	/** Emails a password reset was asked for. */
	final List<String> passwordResets = new ArrayList<String>();
	/** access token -> id of the user who signed in with it. */
	final Map<String, Integer> tokens = new HashMap<String, Integer>();

	static Family load(InputStream in, long now) throws IOException {
		if (in == null) {
			throw new IOException("seed.json is not on the classpath");
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		in.close();
		try {
			return parse(new JSONObject(new String(buf.toByteArray(), "UTF-8")), now);
		} catch (Exception e) {
			throw new IOException("bad seed.json: " + e, e);
		}
	}

	private static Family parse(JSONObject seed, long now) throws Exception {
		Family f = new Family();
		JSONArray a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			User u = new User();
			u.id = o.getInt("userId");
			u.email = o.optString("email", "");
			u.password = o.optString("password", "");
			u.firstName = o.getString("firstName");
			u.lastName = o.optString("lastName", "");
			u.age = o.optInt("age");
			u.locale = o.optString("locale", "en_US");
			u.profileId = o.isNull("profileId") ? null : Integer.valueOf(o.getInt("profileId"));
			u.headlessDefault = o.optBoolean("headlessDefaultUser");
			setPermissions(u, o.optJSONObject("permissions"), true);
			f.users.put(u.id, u);
		}
		a = seed.getJSONArray("devices");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Device d = new Device();
			d.id = o.getInt("deviceId");
			d.description = o.getString("description");
			d.timeZone = o.optString("deviceTimeZone", "UTC");
			d.headless = o.optBoolean("headless");
			d.online = o.optBoolean("online");
			d.currentUserId = o.isNull("currentUserId") ? null : Integer.valueOf(o.getInt("currentUserId"));
			ints(o.optJSONArray("installedApps"), d.installed);
			ints(o.optJSONArray("allowedUsers"), d.allowed);
			f.devices.put(d.id, d);
		}
		a = seed.getJSONArray("applications");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			App app = new App();
			app.id = o.getInt("applicationId");
			app.displayName = o.getString("displayName");
			app.type = o.getString("type");
			app.parameters = o.optString("parameters", "");
			app.custom = o.optBoolean("customWebApplication");
			app.modified = now - o.optInt("modifiedDaysAgo") * 86400000L;
			f.apps.put(app.id, app);
		}
		a = seed.getJSONArray("allowedApps");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			List<Integer> ids = new ArrayList<Integer>();
			ints(o.getJSONArray("appIds"), ids);
			f.allowedApps.put(key(o.getInt("deviceId"), o.getInt("userId")), ids);
		}
		a = seed.getJSONArray("usageRestrictions");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			JSONObject m = o.getJSONObject("minutes");
			TreeMap<Integer, Integer> days = new TreeMap<Integer, Integer>();
			for (Iterator<String> it = m.keys(); it.hasNext();) {
				String day = it.next();
				days.put(dayIndex(day), m.getInt(day));
			}
			String k = o.has("appId") ? key(o.getInt("deviceId"), o.getInt("userId"), o.getInt("appId"))
					: key(o.getInt("deviceId"), o.getInt("userId"));
			f.restrictions.put(k, days);
		}
		a = seed.getJSONArray("activities");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Activity act = new Activity();
			act.deviceId = o.getInt("deviceId");
			act.userId = o.getInt("userId");
			act.appId = o.has("applicationId") ? Integer.valueOf(o.getInt("applicationId")) : null;
			act.url = o.has("url") ? o.getString("url") : null;
			act.start = now - o.optInt("daysAgo") * 86400000L - o.optInt("minutesAgo") * 60000L;
			act.minutes = o.optInt("minutes");
			act.running = o.optBoolean("running");
			f.activities.add(act);
		}
		return f;
	}

	private static void ints(JSONArray a, List<Integer> into) throws Exception {
		for (int i = 0; a != null && i < a.length(); i++) {
			into.add(a.getInt(i));
		}
	}

	static String key(int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			sb.append(sb.length() == 0 ? "" : ":").append(id);
		}
		return sb.toString();
	}

	/** "SUNDAY", "Sunday" or "sunday" -> 0; a Turkish-locale "FRİDAY" is read as FRIDAY too; else -1. */
	static int dayIndex(String name) {
		String n = name == null ? "" : name.trim().replace('\u0130', 'I').replace('\u0131', 'i').toUpperCase(Locale.ROOT);
		for (int i = 0; i < DAYS.length; i++) {
			if (DAYS[i].equals(n)) {
				return i;
			}
		}
		return -1;
	}

	/** Copies the permission flags given; SUPER_USER only from the seed, and all five always present. */
	static void setPermissions(User u, JSONObject p, boolean fromSeed) {
		if (p != null) {
			for (Iterator<String> it = p.keys(); it.hasNext();) {
				String k = it.next();
				if (fromSeed || !"SUPER_USER".equals(k)) {
					u.perms.put(k, p.optBoolean(k));
				}
			}
		}
		for (String k : PERMISSIONS) {
			if (!u.perms.containsKey(k)) {
				u.perms.put(k, false);
			}
		}
	}

	User userByEmail(String email) {
		for (User u : users.values()) {
			if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email.trim())) {
				return u;
			}
		}
		return null;
	}

	App webAppForHost(String host) {
		for (App a : apps.values()) {
			if ("WEB".equals(a.type) && host.equalsIgnoreCase(Api.host(a.parameters))) {
				return a;
			}
		}
		return null;
	}

	int minutes(Activity a, long now) {
		return a.running ? (int) Math.max(0, (now - a.start) / 60000) : a.minutes;
	}

	void stop(Activity a, long now) {
		if (a.running) {
			a.minutes = minutes(a, now);
			a.running = false;
		}
	}

	/** Ends the user's use of the device: nobody is current and the user's running activities stop. */
	void logout(Device d, int userId, long now) {
		if (d.currentUserId != null && d.currentUserId == userId) {
			d.currentUserId = null;
		}
		for (Activity a : activities) {
			if (a.deviceId == d.id && a.userId == userId) {
				stop(a, now);
			}
		}
	}

	void deleteUser(User u) {
		users.remove(u.id);
		for (Device d : devices.values()) {
			d.allowed.remove(Integer.valueOf(u.id));
			if (d.currentUserId != null && d.currentUserId == u.id) {
				d.currentUserId = null;
			}
		}
		// keys are "device:user" and "device:user:app"
		String id = Integer.toString(u.id);
		for (Iterator<String> it = allowedApps.keySet().iterator(); it.hasNext();) {
			if (it.next().split(":")[1].equals(id)) {
				it.remove();
			}
		}
		for (Iterator<String> it = restrictions.keySet().iterator(); it.hasNext();) {
			if (it.next().split(":")[1].equals(id)) {
				it.remove();
			}
		}
		for (Iterator<Activity> it = activities.iterator(); it.hasNext();) {
			if (it.next().userId == u.id) {
				it.remove();
			}
		}
		tokens.values().remove(Integer.valueOf(u.id));
	}

	boolean deviceHasRestrictions(int deviceId) {
		String prefix = deviceId + ":";
		for (Map.Entry<String, TreeMap<Integer, Integer>> e : restrictions.entrySet()) {
			// a device limit's key has one colon: "device:user"
			if (e.getKey().startsWith(prefix) && e.getKey().indexOf(':', prefix.length()) < 0 && !e.getValue().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/** Start of the day six days before today on the device: the report window is those seven days. */
	static long weekStart(Device d, long now) {
		ZoneId z = d.zone();
		return LocalDate.ofEpochDay(localDay(now, z) - 6).atStartOfDay(z).toInstant().toEpochMilli();
	}

	static long localDay(long millis, ZoneId z) {
		return Instant.ofEpochMilli(millis).atZone(z).toLocalDate().toEpochDay();
	}

	// ---- the JSON shapes the app parses ----

	JSONObject userJson(User u) {
		JSONObject p = new JSONObject();
		for (Map.Entry<String, Boolean> e : u.perms.entrySet()) {
			p.put(e.getKey(), e.getValue().booleanValue());
		}
		return new JSONObject().put("userId", u.id).put("passwordRequired", !u.password.isEmpty())
				.put("email", u.email).put("firstName", u.firstName).put("lastName", u.lastName)
				.put("fullName", (u.firstName + " " + u.lastName).trim()).put("age", u.age).put("locale", u.locale)
				.put("profileId", u.profileId == null ? JSONObject.NULL : u.profileId)
				.put("avatarResourceId", u.id).put("headlessDefaultUser", u.headlessDefault).put("permissions", p);
	}

	static JSONObject deviceJson(Device d) {
		return new JSONObject().put("deviceId", d.id).put("description", d.description)
				.put("deviceTimeZone", d.timeZone).put("headless", d.headless).put("online", d.online);
	}

	static JSONObject appJson(App a) {
		return new JSONObject().put("applicationId", a.id).put("displayName", a.displayName).put("type", a.type)
				.put("parameters", a.parameters).put("smallIconResourceId", a.id)
				.put("lastModifiedGmt", (int) (a.modified / 1000)).put("customWebApplication", a.custom);
	}

	String displayName(Activity a) {
		if (a.appId != null) {
			App app = apps.get(a.appId);
			return app == null ? "Application " + a.appId : app.displayName;
		}
		App web = webAppForHost(Api.host(a.url));
		return web == null ? Api.host(a.url) : web.displayName;
	}

	JSONObject activityJson(Activity a, long now) {
		return new JSONObject().put("deviceId", a.deviceId)
				.put("applicationId", a.appId == null ? JSONObject.NULL : a.appId)
				.put("displayName", displayName(a)).put("startTimeGmt", (int) (a.start / 1000))
				.put("activityType", a.appId != null ? "LOCAL_APP" : "URL").put("durationMinutes", minutes(a, now))
				.put("fullUrl", a.url == null ? JSONObject.NULL : a.url).put("running", a.running);
	}

	static JSONArray restrictionsJson(TreeMap<Integer, Integer> days) {
		JSONArray arr = new JSONArray();
		if (days != null) {
			for (Map.Entry<Integer, Integer> e : days.entrySet()) {
				arr.put(new JSONObject().put("dayOfWeek", DAYS[e.getKey()]).put("allowedUsageTime", e.getValue().intValue()));
			}
		}
		return arr;
	}
}
