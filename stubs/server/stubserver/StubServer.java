/*
 * Stand-in for the app's server, which can't be had: XMPP (c2s with the custom components
 * addressed as <name>.<domain>), the HTTP file server (uploads, downloads, org file) and the
 * JSON-RPC service (http and https). Listens on 127.0.0.1 only and computes every answer from its
 * own small in-memory data (Data), seeded from the constants below.
 */
package stubserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StubServer {
	/** The loopback address it listens on (-Dstubserver.address, default 127.0.0.1). */
	public static final String ADDRESS = System.getProperty("stubserver.address", "127.0.0.1");

	/**
	 * Seeded users: username, password, name, mobile, English name, SIP account, minutes of calls
	 * out of the company left (-1: no limit).
	 */
	public static final String[][] SEED_USERS = {
		{"alice", "alice123", "Alice Zhang", "13800000001", "Alice", "8001", "-1"},
		{"bob", "bob12345", "Bob Li", "13800000002", "Bob", "8002", "120"},
		{"carol", "carol123", "Carol Wang", "13800000003", "Carol", "8003", "-1"},
		{"dave", "dave1234", "Dave Chen", "13800000004", "Dave", "8004", "0"},
	};
	/** The seeded tenement (alice super admin, carol admin; alice, bob, carol members; dave is free). */
	public static final String SEED_TENEMENT = "T1";
	/** Node of the seeded room (alice admin, bob and carol members) on jeconference.<domain>. */
	public static final String SEED_ROOM = "devteam";
	public static final String DEFAULT_DOMAIN = "eim.local";
	/** The file HTTP port main() uses. */
	public static final int DEFAULT_FILE_PORT = 9095;
	/** With -Dstubserver.debug=true every stanza in and out is logged. */
	static final boolean DEBUG = Boolean.getBoolean("stubserver.debug");

	final String domain;
	final Data data;
	final Components components;
	private ServerSocket xmppSocket;
	private Http http;
	private final Map<String, List<Session>> sessions = new LinkedHashMap<String, List<Session>>();
	private final Map<String, List<El>> offline = new LinkedHashMap<String, List<El>>();
	private volatile boolean stopped;

	private StubServer(String domain) {
		this.domain = domain;
		this.data = new Data(domain);
		this.components = new Components(this);
	}

	public static StubServer start(String domain, int xmppPort, int httpPort, int rpcHttpPort, int rpcHttpsPort)
			throws IOException {
		final StubServer s = new StubServer(domain);
		InetAddress local = InetAddress.getByName(ADDRESS);
		s.xmppSocket = new ServerSocket();
		s.xmppSocket.setReuseAddress(true);
		s.xmppSocket.bind(new InetSocketAddress(local, xmppPort));
		s.http = new Http(s, local, httpPort, rpcHttpPort, rpcHttpsPort);
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!s.stopped) {
					try {
						Socket socket = s.xmppSocket.accept();
						socket.setTcpNoDelay(true);
						Thread t = new Thread(new Session(s, socket), "stub-xmpp-session");
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						if (!s.stopped) {
							log("accept: " + e);
						}
					}
				}
			}
		}, "stub-xmpp-accept");
		accept.setDaemon(true);
		accept.start();
		log("domain " + domain + ", xmpp " + s.getXmppPort() + ", files " + s.getHttpPort() + ", rpc "
				+ s.getRpcHttpPort() + "/" + s.getRpcHttpsPort());
		return s;
	}

	public void stop() {
		stopped = true;
		try {
			xmppSocket.close();
		} catch (IOException e) {
			// closing anyway
		}
		http.stop();
		for (Session session : allSessions()) {
			session.close("system-shutdown");
		}
	}

	public String getDomain() {
		return domain;
	}

	public int getXmppPort() {
		return xmppSocket.getLocalPort();
	}

	public int getHttpPort() {
		return http.filePort();
	}

	public int getRpcHttpPort() {
		return http.rpcPort();
	}

	/** -1 when no https key could be made. */
	public int getRpcHttpsPort() {
		return http.rpcsPort();
	}

	public String jid(String username) {
		return data.jid(username);
	}

	/** The current password of a user (it changes with modifyPwd and the reset RPC). */
	public String password(String username) {
		Data.User u = data.users.get(username);
		return u == null ? null : u.password;
	}

	/** Offers the client this version from now on, with extControl "default" (optional) or "force". */
	public void offerVersion(String version, String extControl) {
		http.offeredVersion = version;
		http.offeredControl = extControl;
	}

	/** The version offered to clients and its extControl. */
	String[] offered() {
		return new String[] {http.offeredVersion, http.offeredControl};
	}

	/** Makes the user change the password at the next login, as for the accounts the server makes. */
	public void forcePasswordChange(String username) {
		synchronized (data) {
			data.users.get(username).forcePwdChange = true;
		}
	}

	/** The JSON-RPC calls taken so far, in order, each as its scheme and method ("https utils.client.modifyPwd"). */
	public List<String> rpcCalls() {
		synchronized (data) {
			return new ArrayList<String>(http.rpcCalls);
		}
	}

	/** Sets, as the company's admin would, a member's work telephone in the seeded tenement; colleagues are told. */
	public void setWorkTelephone(String username, String telephone) {
		synchronized (data) {
			data.tenements.get(SEED_TENEMENT).telephones.put(username, telephone);
			components.vcardChanged(data.users.get(username));
		}
	}

	/** The last verification code issued for an auth key (phone or e-mail) by the RPC. */
	public String authCode(String authKey) {
		return http.authCode(authKey);
	}

	public static void main(String[] args) throws Exception {
		String domain = args.length > 0 ? args[0] : DEFAULT_DOMAIN;
		start(domain, 5222, DEFAULT_FILE_PORT, 9090, 9091);
		Thread.currentThread().join();
	}

	static void log(String s) {
		System.err.println("[stubserver] " + s);
	}

	// ---- sessions and routing

	private synchronized List<Session> allSessions() {
		List<Session> all = new ArrayList<Session>();
		for (List<Session> l : sessions.values()) {
			all.addAll(l);
		}
		return all;
	}

	synchronized List<Session> sessionsOf(String username) {
		List<Session> l = sessions.get(username);
		return l == null ? new ArrayList<Session>() : new ArrayList<Session>(l);
	}

	boolean online(String username) {
		for (Session s : sessionsOf(username)) {
			if (s.available) {
				return true;
			}
		}
		return false;
	}

	void bound(Session s) {
		Session old = null;
		synchronized (this) {
			List<Session> l = sessions.get(s.username);
			if (l == null) {
				l = new ArrayList<Session>();
				sessions.put(s.username, l);
			}
			for (Session x : l) {
				if (x.fullJid.equals(s.fullJid)) {
					old = x;
				}
			}
			l.remove(old);
			l.add(s);
		}
		if (old != null) {
			old.close("conflict");
		}
	}

	void ended(Session s) {
		boolean wasAvailable = s.available;
		synchronized (this) {
			List<Session> l = sessions.get(s.username);
			if (l == null || !l.remove(s)) {
				return;
			}
		}
		if (wasAvailable) {
			s.available = false;
			El p = new El("presence").a("type", "unavailable").a("from", s.fullJid);
			broadcastPresence(s, p);
		}
	}

	void presence(Session s, El p) {
		String to = p.attr("to");
		String type = p.attr("type");
		if (to != null && !to.equals(domain)) {
			deliver(to, p);
			return;
		}
		if (type != null && !type.equals("unavailable")) {
			return;
		}
		s.available = type == null;
		broadcastPresence(s, p);
		if (s.available && !s.sentFirstPresence) {
			s.sentFirstPresence = true;
			List<El> queued;
			synchronized (this) {
				queued = offline.remove(s.username);
			}
			if (queued != null) {
				for (El m : queued) {
					s.send(m);
				}
			}
		}
	}

	/** Sends a presence to the user's own sessions and to those who watch the user. */
	private void broadcastPresence(Session s, El p) {
		for (String watcher : watchersOf(s.username)) {
			for (Session w : sessionsOf(watcher)) {
				El copy = p.copy().a("to", w.fullJid);
				w.send(copy);
			}
		}
	}

	private List<String> watchersOf(String username) {
		List<String> list = new ArrayList<String>();
		list.add(username);
		synchronized (data) {
			for (Data.User u : data.users.values()) {
				if (!u.username.equals(username) && u.watching.contains(username)) {
					list.add(u.username);
				}
			}
		}
		return list;
	}

	/**
	 * Delivers a stanza to a jid on the main domain: a full jid to that session (else as to the
	 * bare jid), a bare jid to each available session; a message for a user with none is kept
	 * until the user's next presence.
	 */
	void deliver(String to, El stanza) {
		Data.User u = data.user(to);
		if (u == null) {
			return;
		}
		if (to.indexOf('/') > 0) {
			for (Session s : sessionsOf(u.username)) {
				if (s.fullJid.equals(to)) {
					s.send(stanza);
					return;
				}
			}
		}
		boolean sent = false;
		for (Session s : sessionsOf(u.username)) {
			if (s.available || !stanza.name.equals("message")) {
				s.send(stanza);
				sent = true;
			}
		}
		if (!sent && stanza.name.equals("message")) {
			El stored = stanza.copy();
			if (stored.child("delay") == null) {
				stored.add(new El("delay", "urn:xmpp:delay").a("from", domain)
						.a("stamp", Data.utc(System.currentTimeMillis())));
			}
			synchronized (this) {
				List<El> l = offline.get(u.username);
				if (l == null) {
					l = new ArrayList<El>();
					offline.put(u.username, l);
				}
				l.add(stored);
			}
		}
	}

	/** Sends a server event from <sub>.<domain> to a user, kept for pullNotification too. */
	void push(String username, String sub, String ns, El event) {
		El m = new El("message").a("type", "normal").a("from", sub + "." + domain).a("to", data.jid(username))
				.a("id", data.nextId("ev"));
		implied(m.add(new El("jeEvent", ns).add(event)));
		synchronized (data) {
			Data.Arch a = new Data.Arch();
			a.time = System.currentTimeMillis();
			a.id = m.attr("id");
			a.from = m.attr("from");
			a.to = username;
			a.peerKey = ns;
			a.msg = m;
			data.notes.add(a);
		}
		deliver(m.attr("to"), m);
	}

	void message(Session s, El m) {
		String to = m.attr("to");
		if (to == null || "error".equals(m.attr("type"))) {
			return;
		}
		String bareTo = Data.bare(to);
		String server = bareTo.substring(bareTo.indexOf('@') + 1);
		if (bareTo.indexOf('@') < 0) {
			components.message(s, m);
			return;
		}
		boolean content = m.child("body") != null || m.child("x") != null;
		if (server.equals("jeconference." + domain)) {
			components.roomMessage(s, m);
		} else if (server.equals(domain)) {
			if (data.user(bareTo) == null) {
				return;
			}
			if (content) {
				implied(m);
				archive(m, s.fullJid, bareTo, false);
				for (Session other : sessionsOf(s.username)) {
					if (other != s && other.available) {
						other.send(m.copy().a("to", other.fullJid));
					}
				}
			}
			deliver(to, m);
		} else if (content) {
			archive(m, s.fullJid, bareTo, false);
			components.accountMessage(s, m);
		}
		if (content && m.attr("id") != null) {
			El ack = new El("message").a("from", "jemessage." + domain).a("to", s.fullJid);
			ack.add(new El("received", "urn:xmpp:receipts").a("id", m.attr("id")));
			s.send(ack);
		}
	}

	/**
	 * Adds what a sent message implies for its receivers: the time the server took it (a
	 * urn:xmpp:delay stamp, which the client's Message reads as its stamp) and, when the body holds
	 * a smiley code such as [smiley_str_12], the smiley packet property.
	 */
	El implied(El m) {
		if (m.child("delay") == null) {
			m.add(new El("delay", "urn:xmpp:delay").a("from", domain).a("stamp", Data.utc(System.currentTimeMillis())));
		}
		String body = m.ct("body");
		if (body != null && body.matches("(?s).*\\[smiley_str_[0-9]{1,2}\\].*") && m.child("properties") == null) {
			El props = new El("properties", "http://www.jivesoftware.com/xmlns/xmpp/properties");
			El prop = props.k("property");
			prop.kt("name", "smiley");
			prop.k("value").a("type", "boolean").t("true");
			m.add(props);
		}
		return m;
	}

	void archive(El m, String from, String to, boolean room) {
		Data.Arch a = new Data.Arch();
		a.time = System.currentTimeMillis();
		a.id = m.attr("id") == null ? data.nextId("m") : m.attr("id");
		a.from = from;
		a.to = to;
		a.room = room;
		a.msg = m.copy();
		a.msg.attrs.put("from", from);
		a.msg.attrs.put("to", to);
		if (a.msg.child("delay") == null) {
			a.msg.add(new El("delay", "urn:xmpp:delay").a("from", domain).a("stamp", Data.utc(a.time)));
		}
		synchronized (data) {
			data.archive.add(a);
		}
	}

	void iq(Session s, El iq) {
		String to = iq.attr("to");
		String type = iq.attr("type");
		if ("result".equals(type) || "error".equals(type)) {
			if (to != null && data.user(to) != null) {
				deliver(to, iq);
			}
			return;
		}
		if (to != null && to.indexOf('@') > 0 && Data.bare(to).endsWith("@" + domain)) {
			if (to.indexOf('/') > 0 && iq.child("vCard") == null) {
				Data.User u = data.user(to);
				for (Session t : u == null ? new ArrayList<Session>() : sessionsOf(u.username)) {
					if (t.fullJid.equals(to)) {
						t.send(iq);
						return;
					}
				}
				reply(s, iq, null, "service-unavailable");
				return;
			}
		}
		try {
			El child = components.iq(s, iq);
			reply(s, iq, child, null);
		} catch (Components.Err e) {
			reply(s, iq, null, e.getMessage(), e.text);
		}
	}

	void reply(Session s, El iq, El child, String errorCondition) {
		reply(s, iq, child, errorCondition, null);
	}

	/** Answers an iq with a result holding child, or an error of that condition and text (if not null). */
	void reply(Session s, El iq, El child, String errorCondition, String text) {
		El r = new El("iq").a("id", iq.attr("id")).a("to", s.fullJid == null ? null : iq.attr("from"));
		String from = iq.attr("to");
		r.a("from", from);
		if (errorCondition == null) {
			r.a("type", "result").add(child);
		} else {
			r.a("type", "error");
			if (iq.first() != null) {
				r.add(iq.first().copy());
			}
			String etype = "not-authorized".equals(errorCondition) ? "auth"
					: "not-acceptable".equals(errorCondition) || "bad-request".equals(errorCondition) ? "modify" : "cancel";
			r.k("error").a("type", etype).a("code", code(errorCondition))
					.add(new El(errorCondition, "urn:ietf:params:xml:ns:xmpp-stanzas"))
					.add(text == null ? null : new El("text", "urn:ietf:params:xml:ns:xmpp-stanzas").t(text));
		}
		s.send(r);
	}

	private static String code(String condition) {
		String[][] codes = {{"bad-request", "400"}, {"not-authorized", "401"}, {"forbidden", "403"},
			{"item-not-found", "404"}, {"not-allowed", "405"}, {"not-acceptable", "406"}, {"conflict", "409"},
			{"internal-server-error", "500"}, {"feature-not-implemented", "501"}, {"service-unavailable", "503"}};
		for (String[] c : codes) {
			if (c[0].equals(condition)) {
				return c[1];
			}
		}
		return "500";
	}

	int offlineCount(String username) {
		synchronized (this) {
			List<El> l = offline.get(username);
			return l == null ? 0 : l.size();
		}
	}

	synchronized void purgeOffline(String username) {
		offline.remove(username);
	}

	/** The size of an uploaded log file of that name, -1 when there is none. */
	long logSize(String fileName) {
		return http.logSize(fileName);
	}

	boolean checkAuthCode(String key, String code) {
		return http.checkAuthCode(key, code);
	}

	String fileBase() {
		return "http://" + ADDRESS + ":" + getHttpPort();
	}
}
