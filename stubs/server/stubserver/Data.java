/*
 * Stand-in for the app's server (XMPP, file HTTP, JSON-RPC): the in-memory data (users,
 * tenements and departments, rooms, public accounts, apps, files, archive, friends, schedules,
 * conferences), seeded from StubServer's constants, and the views of it that the replies use
 * (vCards, tenement lists, the org file).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

final class Data {

	static final class User {
		String username, password, name, englishName = "", mobile, email = "", gender = "1",
				signature = "", sip = "", avatar = "", status = "normal", secretKey;
		int version = 1, mainVersion = 1, callMinutes = -1;
		long modified = System.currentTimeMillis();
		boolean forcePwdChange, pwdChanged;
		final Set<String> friends = new LinkedHashSet<String>();
		final List<String> topContacts = new ArrayList<String>();
		int topVersion = 1;
		final Set<String> watching = new LinkedHashSet<String>();
	}

	static final class Tenement {
		String id, name, shortName, sipCode, creationDate, superAdmin, status = "active";
		boolean voiceGateway;
		final Set<String> admins = new LinkedHashSet<String>();
		final List<Dept> depts = new ArrayList<Dept>();
		final Map<String, String> positions = new LinkedHashMap<String, String>();
		final Map<String, String> telephones = new LinkedHashMap<String, String>();
		final Set<String> invited = new LinkedHashSet<String>();
	}

	static final class Dept {
		String id, parentId, name;
		int version = 1, order;
		final List<String> members = new ArrayList<String>();
	}

	static final class Room {
		String jid, subject, description = "", icon = "", creationDate, modificationDate;
		boolean inviteEnabled = true, exitEnabled = true, confEnabled = true;
		final Map<String, String> members = new LinkedHashMap<String, String>();
	}

	static final class Pub {
		String jid, name, description, type, tenementId, creationDate;
		final List<String> admins = new ArrayList<String>();
	}

	static final class App {
		String jid, name, desc, url, tenementId, modificationDate;
		int order;
		final Set<String> readBy = new LinkedHashSet<String>();
	}

	static final class FileRec {
		String id, name, digest, mime, sender, receiver, room, kind, creationDate, status = "active";
		long size;
		byte[] data;
		boolean done;
		int downloadCount;
		final Set<String> processedBy = new LinkedHashSet<String>();
		final Set<String> deletedBy = new LinkedHashSet<String>();
	}

	static final class Arch {
		long time;
		String id, from, to, peerKey;
		El msg;
		boolean room;
		final Set<String> processedBy = new LinkedHashSet<String>();
		final Set<String> deletedBy = new LinkedHashSet<String>();
	}

	static final class Apply {
		String from, to, status = "apply";
		long time = System.currentTimeMillis();
		boolean checked;
	}

	static final class Schedule {
		String id, content, operator;
		long time, remindPreTime;
		int isReminded;
		final List<String> receivers = new ArrayList<String>();
	}

	static final class Conf {
		String serial, id, subject, chairman, chatRoomId, type = "1", startTime;
		/** state: 0 running, 1 booked (before its start), 3 over */
		int state = 1, duration, version = 1, lastPart;
		final List<Map<String, String>> parts = new ArrayList<Map<String, String>>();
	}

	final String domain;
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Tenement> tenements = new LinkedHashMap<String, Tenement>();
	final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
	final Map<String, Pub> pubs = new LinkedHashMap<String, Pub>();
	final Map<String, App> apps = new LinkedHashMap<String, App>();
	final Map<String, FileRec> files = new LinkedHashMap<String, FileRec>();
	final List<Arch> archive = new ArrayList<Arch>();
	/** Server events sent to users (peerKey holds the event's namespace), for pullNotification. */
	final List<Arch> notes = new ArrayList<Arch>();
	final List<Apply> applies = new ArrayList<Apply>();
	final Map<String, Schedule> schedules = new LinkedHashMap<String, Schedule>();
	final Map<String, Conf> confs = new LinkedHashMap<String, Conf>();
	final Map<String, String> tokens = new LinkedHashMap<String, String>();
	final List<String> feedback = new ArrayList<String>();
	private final Map<String, Integer> seqs = new LinkedHashMap<String, Integer>();

	Data(String domain) {
		this.domain = domain;
		String now = utc(System.currentTimeMillis());
		for (String[] u : StubServer.SEED_USERS) {
			User user = addUser(u[0], u[1], u[2], u[3]);
			user.englishName = u[4];
			user.sip = u[5];
			user.callMinutes = Integer.parseInt(u[6]);
		}
		Tenement t = new Tenement();
		t.id = StubServer.SEED_TENEMENT;
		t.name = "Demo Corp";
		t.shortName = "Demo";
		t.sipCode = "1000";
		t.voiceGateway = true;
		t.creationDate = now;
		t.superAdmin = jid("alice");
		t.admins.add(jid("carol"));
		tenements.put(t.id, t);
		Dept root = dept(t, "G1", "", "Demo Corp", 0);
		Dept dev = dept(t, "G2", "G1", "Development", 1);
		Dept sales = dept(t, "G3", "G1", "Sales", 2);
		root.members.add("alice");
		dev.members.add("alice");
		dev.members.add("bob");
		sales.members.add("carol");
		t.positions.put("alice", "Director");
		t.positions.put("bob", "Engineer");
		t.positions.put("carol", "Sales Manager");
		Room room = new Room();
		room.jid = StubServer.SEED_ROOM + "@jeconference." + domain;
		room.subject = "Dev team";
		room.creationDate = now;
		room.modificationDate = now;
		room.members.put(jid("alice"), "admin");
		room.members.put(jid("bob"), "member");
		room.members.put(jid("carol"), "member");
		rooms.put(room.jid, room);
		addPub("news", "Company News", "News of Demo Corp", t.id);
		addPub("customerservice", "Customer Service", "Ask us anything", t.id);
		App app = new App();
		app.jid = "notice@jeapp." + domain;
		app.name = "Notices";
		app.desc = "Company notices";
		app.tenementId = t.id;
		app.order = 1;
		app.modificationDate = now;
		apps.put(app.jid, app);
	}

	private Dept dept(Tenement t, String id, String parent, String name, int order) {
		Dept d = new Dept();
		d.id = id;
		d.parentId = parent;
		d.name = name;
		d.order = order;
		t.depts.add(d);
		return d;
	}

	private void addPub(String node, String name, String desc, String tid) {
		Pub p = new Pub();
		p.jid = node + "@jepublic." + domain;
		p.name = name;
		p.description = desc;
		p.type = "service";
		p.tenementId = tid;
		p.creationDate = utc(System.currentTimeMillis());
		p.admins.add(jid("alice"));
		pubs.put(p.jid, p);
	}

	User addUser(String username, String password, String name, String mobile) {
		User u = new User();
		u.username = username;
		u.password = password;
		u.name = name;
		u.mobile = mobile;
		u.email = username + "@mail." + domain;
		u.secretKey = sha256(username + "/" + System.nanoTime()).substring(0, 32);
		users.put(username, u);
		return u;
	}

	/** prefix1, prefix2, ... counted for each prefix. */
	synchronized String nextId(String prefix) {
		Integer n = seqs.get(prefix);
		n = n == null ? 1 : n + 1;
		seqs.put(prefix, n);
		return prefix + n;
	}

	/** The next prefixN that is not in used (seeded ids share the prefixes). */
	String freshId(String prefix, Set<String> used) {
		String id = nextId(prefix);
		while (used.contains(id)) {
			id = nextId(prefix);
		}
		return id;
	}

	/** The ids of the departments of every tenement. */
	Set<String> deptIds() {
		Set<String> ids = new LinkedHashSet<String>();
		for (Tenement t : tenements.values()) {
			for (Dept d : t.depts) {
				ids.add(d.id);
			}
		}
		return ids;
	}

	String jid(String username) {
		return username + "@" + domain;
	}

	/** The user of a jid on the main domain (any resource), or null. */
	User user(String jid) {
		if (jid == null) {
			return null;
		}
		String bare = bare(jid);
		int at = bare.indexOf('@');
		if (at < 0 || !bare.substring(at + 1).equals(domain)) {
			return users.get(bare.toLowerCase());
		}
		return users.get(bare.substring(0, at).toLowerCase());
	}

	/** Finds a user by username, mobile or jid. */
	User findUser(String key) {
		if (key == null) {
			return null;
		}
		User u = user(key);
		if (u != null) {
			return u;
		}
		for (User x : users.values()) {
			if (key.equals(x.mobile)) {
				return x;
			}
		}
		return null;
	}

	static String bare(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	static String utc(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	/** Parses the UTC format, or epoch millis; 0 when empty or unreadable. */
	static long parseTime(String s) {
		if (s == null || s.trim().isEmpty()) {
			return 0;
		}
		s = s.trim();
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			// not millis
		}
		String[] forms = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss"};
		for (String form : forms) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(form);
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				return f.parse(s).getTime();
			} catch (java.text.ParseException e) {
				// next form
			}
		}
		return 0;
	}

	static String sha256(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The tenements the user is a member of. */
	List<Tenement> tenementsOf(String username) {
		List<Tenement> list = new ArrayList<Tenement>();
		for (Tenement t : tenements.values()) {
			if (members(t).contains(username)) {
				list.add(t);
			}
		}
		return list;
	}

	Set<String> members(Tenement t) {
		Set<String> set = new LinkedHashSet<String>();
		for (Dept d : t.depts) {
			set.addAll(d.members);
		}
		return set;
	}

	/** The usernames who share a tenement with this user, the user included. */
	Set<String> colleagues(String username) {
		Set<String> set = new LinkedHashSet<String>();
		for (Tenement t : tenementsOf(username)) {
			set.addAll(members(t));
		}
		set.add(username);
		return set;
	}

	/** Marks a user's vCard changed. */
	void touch(User u) {
		u.version++;
		u.mainVersion++;
		u.modified = System.currentTimeMillis();
	}

	El tenementEl(Tenement t, boolean withDeps) {
		El e = new El("tenement").a("id", t.id);
		e.kt("sipCode", t.sipCode).kt("name", t.name).kt("shortName", t.shortName)
				.kt("isVoiceGatawayEnabled", t.voiceGateway).kt("creationDate", t.creationDate)
				.kt("userCount", members(t).size()).kt("status", t.status).kt("icon", "");
		e.k("superAdmin").a("jid", t.superAdmin);
		for (String admin : t.admins) {
			e.k("admin").a("jid", admin);
		}
		if (withDeps) {
			El deps = e.k("departments");
			for (Dept d : t.depts) {
				deps.k("department").a("id", d.id).a("parentId", d.parentId).a("name", d.name)
						.a("version", d.version).a("memberCount", d.members.size()).a("order", d.order);
			}
		}
		return e;
	}

	/** The org vCard (je:eim:org form) of a user. */
	El vcardEl(User u) {
		El v = new El("vCard");
		v.kt("name", u.name).kt("englishName", u.englishName).kt("avatar", u.avatar).kt("gender", u.gender)
				.kt("signature", u.signature).kt("full_py", u.username).kt("short_py", u.username.substring(0, 1))
				.kt("sipAccount", u.sip).kt("mobile", u.mobile).kt("email", u.email);
		for (Tenement t : tenementsOf(u.username)) {
			El te = v.k("tenement").a("id", t.id);
			te.kt("org", t.name).kt("orgunit", deptName(t, u.username)).kt("position", pos(t, u.username))
					.kt("telephone", tel(t, u.username)).kt("workEmail", u.email).kt("extTelephone", "")
					.kt("jobNumber", "").kt("memberStatus", "normal").kt("icon", "");
			te.k("ext");
		}
		return v;
	}

	private String tel(Tenement t, String username) {
		String p = t.telephones.get(username);
		return p == null ? "" : p;
	}

	private String pos(Tenement t, String username) {
		String p = t.positions.get(username);
		return p == null ? "" : p;
	}

	/** The deepest department of the user in the tenement. */
	String deptName(Tenement t, String username) {
		String name = "";
		for (Dept d : t.depts) {
			if (d.members.contains(username)) {
				name = d.name;
			}
		}
		return name;
	}

	/** Paths such as Demo Corp/Development of each department the user is in. */
	List<String> deptPaths(Tenement t, String username) {
		List<String> paths = new ArrayList<String>();
		for (Dept d : t.depts) {
			if (d.members.contains(username)) {
				String path = d.name;
				Dept p = parent(t, d);
				while (p != null) {
					path = p.name + "/" + path;
					p = parent(t, p);
				}
				paths.add(path);
			}
		}
		return paths;
	}

	private Dept parent(Tenement t, Dept d) {
		for (Dept p : t.depts) {
			if (p.id.equals(d.parentId)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * The org file: a tar.gz holding one JSON file per tenement with the departments asked for
	 * (all when ids is null) and their members' user records.
	 */
	byte[] orgFile(Collection<Tenement> ts, Set<String> ids) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		for (Tenement t : ts) {
			List<Object> deps = new ArrayList<Object>();
			Set<String> people = new LinkedHashSet<String>();
			for (Dept d : t.depts) {
				if (ids != null && !ids.contains(d.id)) {
					continue;
				}
				List<Object> jids = new ArrayList<Object>();
				for (String m : d.members) {
					jids.add(jid(m));
					people.add(m);
				}
				deps.add(Json.obj("id", d.id, "name", d.name, "version", String.valueOf(d.version), "members", jids));
			}
			List<Object> us = new ArrayList<Object>();
			for (String m : people) {
				us.add(userJson(users.get(m)));
			}
			byte[] body = Json.write(Json.obj("departments", deps, "users", us)).getBytes(StandardCharsets.UTF_8);
			tarEntry(gz, t.id + ".json", body);
		}
		gz.write(new byte[1024]);
		gz.finish();
		return bytes.toByteArray();
	}

	private Map<String, Object> userJson(User u) {
		List<Object> ts = new ArrayList<Object>();
		for (Tenement t : tenementsOf(u.username)) {
			ts.add(Json.obj("tenementId", t.id, "org", t.name, "orgunit", deptName(t, u.username),
					"position", pos(t, u.username), "telephone", tel(t, u.username), "extTelephone", "",
					"workEmail", u.email, "jobNumber", "", "memberStatus", "normal", "metas", new ArrayList<Object>(),
					"ext", new ArrayList<Object>()));
		}
		return Json.obj("jid", jid(u.username), "version", String.valueOf(u.version),
				"mainVersion", String.valueOf(u.mainVersion), "name", u.name, "englishName", u.englishName,
				"avatar", u.avatar, "gender", u.gender, "signature", u.signature, "full_py", u.username,
				"short_py", u.username.substring(0, 1), "sipAccount", u.sip, "mobile", u.mobile,
				"email", u.email, "metas", new ArrayList<Object>(), "tenements", ts);
	}

	/** Writes one ustar entry (header, body, padding to 512). */
	private static void tarEntry(java.io.OutputStream out, String name, byte[] body) throws IOException {
		byte[] h = new byte[512];
		put(h, 0, name);
		put(h, 100, "0000644");
		put(h, 108, "0000000");
		put(h, 116, "0000000");
		put(h, 124, String.format("%011o", body.length));
		put(h, 136, String.format("%011o", System.currentTimeMillis() / 1000));
		for (int k = 148; k < 156; k++) {
			h[k] = ' ';
		}
		h[156] = '0';
		put(h, 257, "ustar");
		put(h, 263, "00");
		int sum = 0;
		for (byte b : h) {
			sum += b & 0xff;
		}
		put(h, 148, String.format("%06o", sum));
		h[154] = 0;
		h[155] = ' ';
		out.write(h);
		out.write(body);
		out.write(new byte[(512 - body.length % 512) % 512]);
	}

	private static void put(byte[] h, int off, String s) {
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(b, 0, h, off, b.length);
	}
}
