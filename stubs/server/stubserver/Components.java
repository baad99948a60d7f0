/*
 * Stand-in for the app's server (XMPP, file HTTP, JSON-RPC): the server's own IQs (ping, disco,
 * vCard, roster) and the components addressed as <name>.<domain> (jeorganization, jemessage,
 * jeutils, jeprivacy, jeconference, jesubscribe, jeprivatecontact, jepublic, jeapp, jefeedback,
 * jeVFS, cti). Requests are told apart by the namespace of their jeExtension and the name of its
 * first child; each answer is computed from Data, and the events the change causes are pushed.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Components {

	static final String E = "http://ejiahe.com/eim";
	static final String ORG = "je:eim:org", UTILS = E + "/utils", PRIV = E + "/privacy", SCHED = E + "/schedule",
			PRIVILEGES = E + "/privacy/privileges", MSG = E + "/jemessage", STATE = E + "/jemessage/state",
			ROOM = E + "/chatRoom", CTI = E + "/cti", SUB = E + "/subscribe", TOP = E + "/topContact",
			PUB = E + "/public", APP = "je:eim:app", FEED = E + "/feedback", FS = E + "/filesystem",
			FRIEND = "je:eim:friend", OLD_ORG = E + "/organization", SIMPLE = E + "/simpleservice", VERSION = E + "/version";

	/** An error reply of this condition (the message), with an optional text. */
	static final class Err extends Exception {
		private static final long serialVersionUID = 1L;
		/** The error's text for the user, or null. */
		final String text;

		Err(String condition) {
			this(condition, null);
		}

		Err(String condition, String text) {
			super(condition);
			this.text = text;
		}
	}

	/** Answered by a result without a child (no provider of the client runs on it). */
	static final El NONE = new El("none");

	private final StubServer srv;
	private final Data d;

	Components(StubServer srv) {
		this.srv = srv;
		this.d = srv.data;
	}

	// ---- entry points

	El iq(Session s, El iq) throws Err {
		El c = iq.first();
		if (c == null) {
			throw new Err("bad-request");
		}
		synchronized (d) {
			if (!"jeExtension".equals(c.name)) {
				return core(s, iq, c);
			}
			El op = c.first();
			if (op == null) {
				throw new Err("bad-request");
			}
			El r = jeExtension(s, c.ns, op, "set".equals(iq.attr("type")));
			return r == NONE ? null : r == null ? new El("jeExtension", c.ns) : new El("jeExtension", c.ns).add(r);
		}
	}

	private El core(Session s, El iq, El c) throws Err {
		String ns = c.ns == null ? "" : c.ns;
		if (ns.equals("urn:xmpp:ping") || ns.equals("urn:ietf:params:xml:ns:xmpp-session")) {
			return null;
		}
		if (ns.equals(FS) && c.name.equals("downloadToken")) {
			El r = Files.handle(srv, d.users.get(s.username), c);
			return new El(c.name, ns).a("token", r.attr("token"));
		}
		// The roster is always answered empty in this stub, whatever friends the user has, whereas
		// an XMPP server following RFC 6121 returns the items of the user's stored roster.
		if (ns.equals("jabber:iq:roster")) {
			return new El("query", ns);
		}
		if (ns.equals("http://jabber.org/protocol/disco#items")) {
			return new El("query", ns).a("node", c.attr("node"));
		}
		if (ns.equals("http://jabber.org/protocol/disco#info")) {
			El q = new El("query", ns).a("node", c.attr("node"));
			q.k("identity").a("category", "server").a("type", "im").a("name", "stub");
			for (String f : new String[] {ns, "http://jabber.org/protocol/disco#items", "urn:xmpp:ping", "vcard-temp",
				"urn:xmpp:receipts", "http://jabber.org/protocol/offline", "msgoffline", "jabber:iq:roster"}) {
				q.k("feature").a("var", f);
			}
			if ("http://jabber.org/protocol/offline".equals(c.attr("node"))) {
				El x = q.add(new El("x", "jabber:x:data").a("type", "result")).kids.get(q.kids.size() - 1);
				x.k("field").a("var", "FORM_TYPE").a("type", "hidden").kt("value", c.attr("node"));
				x.k("field").a("var", "number_of_messages").kt("value", srv.offlineCount(s.username));
			}
			return q;
		}
		if (ns.equals("http://jabber.org/protocol/offline")) {
			if (c.child("purge") != null) {
				srv.purgeOffline(s.username);
			}
			return null;
		}
		if (ns.equals("vcard-temp")) {
			String to = iq.attr("to");
			Data.User u = to == null || to.equals(d.domain) ? d.users.get(s.username) : d.user(to);
			if (u == null) {
				throw new Err("item-not-found");
			}
			if ("set".equals(iq.attr("type"))) {
				if (u != d.users.get(s.username)) {
					throw new Err("forbidden");
				}
				// Here only the fields present in the sent vCard change and all others keep their
				// values, whereas under XEP-0054 a vCard set replaces the whole stored vCard.
				setVcardTemp(u, c);
				return null;
			}
			El v = new El("vCard", ns);
			v.kt("NICKNAME", u.name).kt("FN", u.name).kt("NOTE", u.signature).kt("ROLE", u.gender);
			v.k("TEL").kt("CELL", u.mobile);
			v.k("EMAIL").kt("USERID", u.email);
			if (!u.avatar.isEmpty()) {
				v.k("PHOTO").kt("EXTVAL", u.avatar);
			}
			return v;
		}
		throw new Err("service-unavailable");
	}

	private void setVcardTemp(Data.User u, El v) {
		if (v.ct("NICKNAME") != null) {
			u.name = v.ct("NICKNAME");
		}
		if (v.ct("NOTE") != null) {
			u.signature = v.ct("NOTE");
		}
		if (v.ct("ROLE") != null) {
			u.gender = v.ct("ROLE");
		}
		El photo = v.child("PHOTO");
		if (photo != null && photo.ct("EXTVAL") != null) {
			u.avatar = photo.ct("EXTVAL");
		}
		El x = v.child("X-JE");
		if (x != null && x.ct("ENGLISHNAME") != null) {
			u.englishName = x.ct("ENGLISHNAME");
		}
		for (El el : v.deep("USERID", new ArrayList<El>())) {
			u.email = el.text();
		}
		for (El el : v.deep("NUMBER", new ArrayList<El>())) {
			u.mobile = el.text();
		}
		vcardChanged(u);
	}

	private El jeExtension(Session s, String ns, El op, boolean set) throws Err {
		Data.User me = d.users.get(s.username);
		String n = op.name;
		if (ORG.equals(ns)) {
			return org(s, me, op);
		} else if (OLD_ORG.equals(ns) && n.equals("getHeadImg")) {
			// OrgExtensionProvider: user@jid with the image URL as EXTVAL
			El r = new El(n);
			for (El x : op.all("user")) {
				Data.User u = d.user(x.attr("jid"));
				if (u != null) {
					El user = r.k("user").a("jid", d.jid(u.username));
					if (!u.avatar.isEmpty()) {
						user.kt("EXTVAL", u.avatar);
					}
				}
			}
			return r;
		} else if (FRIEND.equals(ns)) {
			return friend(me, op);
		} else if (UTILS.equals(ns)) {
			return utils(me, op);
		} else if (PRIV.equals(ns)) {
			return privacy(s, me, op);
		} else if (SCHED.equals(ns)) {
			return schedule(me, op);
		} else if (PRIVILEGES.equals(ns) && n.equals("isChatAvailable")) {
			El r = new El(n);
			for (El w : op.kids) {
				String jid = w.attr("jid");
				boolean ok = w.name.equals("withChatRoom") ? d.rooms.containsKey(jid)
						&& d.rooms.get(jid).members.containsKey(d.jid(me.username)) : d.user(jid) != null;
				r.k(w.name).a("jid", jid).a("isAvailable", ok);
			}
			return r;
		} else if (MSG.equals(ns)) {
			return Archive.handle(srv, me, op);
		} else if (ROOM.equals(ns)) {
			return Rooms.handle(srv, me, op);
		} else if (CTI.equals(ns)) {
			return Cti.handle(srv, me, op);
		} else if (SUB.equals(ns)) {
			return subscribe(me, op);
		} else if (TOP.equals(ns)) {
			return topContacts(me, op);
		} else if (PUB.equals(ns)) {
			return publicAccounts(me, op);
		} else if (APP.equals(ns)) {
			return apps(me, op);
		} else if (FEED.equals(ns) && n.equals("createFeedBack")) {
			El f = op.child("feedback");
			d.feedback.add(me.username + ": " + (f == null ? op.text() : f.ct("type") + " " + f.ct("body")));
			return new El(n);
		} else if (FS.equals(ns)) {
			return Files.handle(srv, me, op);
		} else if (SIMPLE.equals(ns) && (n.equals("externalLinkCMS") || n.equals("externalLink"))) {
			String key = op.ct("actionKey") == null ? n : op.ct("actionKey");
			String q = op.ct("publicAccountId") == null ? "" : "?publicAccountId=" + op.ct("publicAccountId");
			return new El(n).kt("url", srv.fileBase() + "/pages/" + key + q);
		} else if (VERSION.equals(ns) && n.equals("queryVersion")) {
			return new El(n).kt("version", srv.offered()[0]).kt("downloadURL", srv.fileBase() + "/pages/download")
					.kt("extControl", srv.offered()[1]);
		}
		throw new Err("feature-not-implemented");
	}

	// ---- jeorganization (je:eim:org)

	private El org(Session s, Data.User me, El op) throws Err {
		String n = op.name;
		if (n.equals("getTenements")) {
			El r = new El(n);
			boolean deps = !"false".equals(op.attr("includeDeps"));
			for (Data.Tenement t : d.tenementsOf(me.username)) {
				r.add(d.tenementEl(t, deps));
			}
			return r;
		} else if (n.equals("getTenement")) {
			Data.Tenement t = d.tenements.get(op.attr("id"));
			if (t == null || !(d.members(t).contains(me.username) || t.invited.contains(me.username))) {
				throw new Err("item-not-found");
			}
			return new El(n).add(d.tenementEl(t, !"false".equals(op.attr("includeDeps"))));
		} else if (n.equals("downloadOrg3")) {
			Set<String> ids = null;
			if ("custom".equals(op.attr("type"))) {
				ids = new LinkedHashSet<String>();
				for (El dep : op.all("department")) {
					ids.add(dep.attr("id"));
				}
			}
			El r = new El(n);
			if (ids != null && ids.isEmpty()) {
				return r.kt("downloadURL", "");
			}
			Data.FileRec f = Files.newFile(d, "org", me.username, "org.tar.gz");
			try {
				f.data = d.orgFile(d.tenementsOf(me.username), ids);
			} catch (java.io.IOException e) {
				throw new Err("internal-server-error");
			}
			f.size = f.data.length;
			f.done = true;
			return r.kt("downloadURL", srv.fileBase() + "/org/" + f.id + ".tar.gz");
		} else if (n.equals("getVCard")) {
			El r = new El(n).a("withDn", op.attr("withDn"));
			for (El user : op.all("user")) {
				Data.User u = user.attr("jid") != null ? d.user(user.attr("jid")) : search(user.attr("key"));
				if (u != null) {
					r.k("user").a("jid", d.jid(u.username)).a("version", u.version);
					r.add(d.vcardEl(u));
				}
			}
			return r;
		} else if (n.equals("getVCards")) {
			long since = Data.parseTime(op.ct("startTime"));
			long until = op.ct("endTime") == null ? Long.MAX_VALUE : Data.parseTime(op.ct("endTime"));
			String tid = "tenement".equals(op.ct("scope")) ? op.ct("tenementId") : null;
			Set<String> people = new LinkedHashSet<String>(d.colleagues(me.username));
			people.addAll(me.friends);
			List<Data.User> changed = new ArrayList<Data.User>();
			for (String p : people) {
				Data.User u = d.users.get(p);
				boolean inScope = tid == null || (d.tenements.containsKey(tid) && d.members(d.tenements.get(tid)).contains(p));
				if (u != null && inScope && u.modified > since && u.modified <= until) {
					changed.add(u);
				}
			}
			List<Data.User> page = page(changed, op.ct("startIndex"), op.ct("maxNumber"));
			El r = new El(n).kt("count", changed.size());
			for (Data.User u : page) {
				r.k("user").a("jid", d.jid(u.username)).a("version", u.version).a("mainVersion", u.mainVersion);
				if (!"false".equals(op.ct("includeVCard"))) {
					r.add(d.vcardEl(u));
				}
			}
			return r;
		} else if (n.equals("updateVCard")) {
			for (El item : op.kids) {
				String key = item.attr("id") != null ? item.attr("id") : item.attr("name") != null ? item.attr("name")
						: item.attr("key") != null ? item.attr("key") : item.name;
				String value = item.attr("value") != null ? item.attr("value") : item.text();
				setField(me, key, value);
			}
			vcardChanged(me);
			return new El(n).a("version", me.version);
		} else if (n.toLowerCase().contains("avatar")) {
			String url = op.attr("url") != null ? op.attr("url") : op.attr("avatar");
			if (url == null) {
				url = op.text().isEmpty() && op.first() != null ? op.first().text() : op.text();
			}
			me.avatar = url;
			vcardChanged(me);
			return new El(n);
		} else if (n.equals("bindAuthKey")) {
			String mobile = op.ct("newMobile");
			if (mobile == null || !srv.checkAuthCode(mobile, op.ct("authCode"))) {
				throw new Err("not-acceptable");
			}
			if (d.findUser(mobile) != null && d.findUser(mobile) != me) {
				throw new Err("conflict");
			}
			me.mobile = mobile;
			vcardChanged(me);
			return new El(n);
		} else if (n.equals("invite")) {
			Data.Tenement t = tenement(op);
			if (!isAdmin(t, me)) {
				throw new Err("forbidden");
			}
			El r = new El(n);
			for (El user : op.all("user")) {
				Data.User u = user.attr("jid") != null ? d.user(user.attr("jid")) : d.findUser(user.attr("mobile"));
				if (u == null && user.attr("mobile") != null) {
					// a new person gets an account named after the number, with the number as the
					// first password, which must be changed at the first login
					u = d.addUser("u" + user.attr("mobile"), user.attr("mobile"),
							user.attr("name") == null ? user.attr("mobile") : user.attr("name"), user.attr("mobile"));
					u.forcePwdChange = true;
				}
				if (u == null || d.members(t).contains(u.username)) {
					continue;
				}
				t.invited.add(u.username);
				r.k("user").a("jid", d.jid(u.username));
				El ev = new El("invite");
				ev.k("tenement").a("id", t.id).a("name", t.name).a("creationDate", t.creationDate)
						.a("userCount", d.members(t).size());
				ev.k("admin").a("jid", d.jid(me.username)).a("name", me.name);
				srv.push(u.username, "jeorganization", ORG, ev);
			}
			return r;
		} else if (n.equals("acceptInvite") || n.equals("refuseInvite")) {
			Data.Tenement t = tenement(op);
			if (!t.invited.remove(me.username)) {
				throw new Err("item-not-found");
			}
			El admin = op.child("admin");
			String adminJid = admin == null || admin.attr("jid") == null ? t.superAdmin : admin.attr("jid");
			if (n.equals("acceptInvite")) {
				Data.Dept root = t.depts.get(0);
				root.members.add(me.username);
				root.version++;
				d.touch(me);
				for (String m : d.members(t)) {
					if (!m.equals(me.username)) {
						srv.push(m, "jeorganization", ORG, new El("updateTenement").add(new El("tenement").a("id", t.id)));
					}
				}
			}
			El ev = new El(n);
			ev.k("tenement").a("id", t.id).a("name", t.name);
			ev.k("operator").a("jid", d.jid(me.username)).a("from", d.jid(me.username)).t(d.jid(me.username));
			ev.k("admin").a("jid", adminJid).a("name", d.user(adminJid) == null ? "" : d.user(adminJid).name);
			Data.User a = d.user(adminJid);
			if (a != null) {
				srv.push(a.username, "jeorganization", ORG, ev);
			}
			El done = new El("do" + Character.toUpperCase(n.charAt(0)) + n.substring(1));
			done.kids.addAll(ev.copy().kids);
			srv.push(me.username, "jeorganization", ORG, done);
			return new El(n);
		} else if (n.equals("createTenement")) {
			Data.Tenement t = new Data.Tenement();
			t.id = d.freshId("T", d.tenements.keySet());
			t.name = op.ct("name") == null || op.ct("name").isEmpty() ? me.name : op.ct("name");
			t.shortName = t.name;
			t.sipCode = String.valueOf(1000 + d.tenements.size());
			t.creationDate = Data.utc(System.currentTimeMillis());
			t.superAdmin = d.jid(me.username);
			Data.Dept root = new Data.Dept();
			root.id = d.freshId("G", d.deptIds());
			root.parentId = "";
			root.name = t.name;
			root.members.add(me.username);
			t.depts.add(root);
			d.tenements.put(t.id, t);
			d.touch(me);
			El ev = new El("createTenement");
			ev.k("tenement").a("id", t.id).a("name", t.name).a("CreationDate", t.creationDate);
			// the operator's jid is the acting session's own (full) jid, which it compares with its user
			ev.k("operator").a("jid", s.fullJid).a("from", d.jid(me.username));
			srv.push(me.username, "jeorganization", ORG, ev);
			return new El(n).add(d.tenementEl(t, true));
		} else if (n.equals("deleteTenement")) {
			Data.Tenement t = tenement(op);
			if (!d.jid(me.username).equals(t.superAdmin)) {
				throw new Err("forbidden");
			}
			d.tenements.remove(t.id);
			for (String m : d.members(t)) {
				El ev = new El(n);
				ev.k("tenement").a("id", t.id).a("name", t.name);
				ev.k("operator").a("jid", s.fullJid).a("from", d.jid(me.username));
				srv.push(m, "jeorganization", ORG, ev);
			}
			return new El(n);
		} else if (n.equals("exitTenement")) {
			Data.Tenement t = tenement(op);
			if (d.jid(me.username).equals(t.superAdmin)) {
				throw new Err("not-allowed");
			}
			if (!d.members(t).contains(me.username)) {
				throw new Err("item-not-found");
			}
			for (Data.Dept dep : t.depts) {
				if (dep.members.remove(me.username)) {
					dep.version++;
				}
			}
			t.admins.remove(d.jid(me.username));
			for (String m : d.members(t)) {
				El ev = new El(n);
				ev.k("tenement").a("id", t.id).a("name", t.name);
				ev.k("user").a("jid", d.jid(me.username)).a("name", me.name);
				srv.push(m, "jeorganization", ORG, ev);
			}
			El ev = new El("doExitTenement");
			ev.k("tenement").a("id", t.id).a("name", t.name);
			ev.k("operator").a("jid", d.jid(me.username)).a("from", d.jid(me.username));
			srv.push(me.username, "jeorganization", ORG, ev);
			return new El(n);
		} else if (n.equals("getFullDepartment")) {
			El user = op.child("user");
			Data.User u = user == null ? me : d.user(user.attr("jid"));
			El ten = op.child("tenement");
			El r = new El(n);
			if (u != null) {
				for (Data.Tenement t : d.tenementsOf(u.username)) {
					if (ten == null || t.id.equals(ten.attr("id"))) {
						for (String path : d.deptPaths(t, u.username)) {
							r.kt("department", path);
						}
					}
				}
			}
			return r;
		}
		throw new Err("feature-not-implemented");
	}

	private Data.Tenement tenement(El op) throws Err {
		El te = op.child("tenement");
		Data.Tenement t = te == null ? null : d.tenements.get(te.attr("id"));
		if (t == null) {
			throw new Err("item-not-found");
		}
		return t;
	}

	private boolean isAdmin(Data.Tenement t, Data.User u) {
		String jid = d.jid(u.username);
		return jid.equals(t.superAdmin) || t.admins.contains(jid);
	}

	private Data.User search(String key) {
		Data.User u = d.findUser(key);
		if (u == null && key != null) {
			for (Data.User x : d.users.values()) {
				if (x.name.equalsIgnoreCase(key)) {
					return x;
				}
			}
		}
		return u;
	}

	private void setField(Data.User u, String key, String value) {
		if (value == null) {
			return;
		}
		if (key.equals("name") || key.equals("nickName")) {
			u.name = value;
		} else if (key.equals("englishName")) {
			u.englishName = value;
		} else if (key.equals("gender") || key.equals("sex")) {
			u.gender = value;
		} else if (key.equals("signature")) {
			u.signature = value;
		} else if (key.equals("email")) {
			u.email = value;
		} else if (key.equals("avatar")) {
			u.avatar = value;
		} else if (key.equals("mobile")) {
			u.mobile = value;
		}
	}

	/** Bumps the user's vCard versions and tells colleagues and friends. */
	void vcardChanged(Data.User u) {
		d.touch(u);
		Set<String> people = new LinkedHashSet<String>(d.colleagues(u.username));
		people.addAll(u.friends);
		for (String p : people) {
			El ev = new El("vCardUpdated");
			ev.k("user").a("jid", d.jid(u.username)).a("mainVersion", u.mainVersion).a("version", u.version);
			srv.push(p, "jeorganization", ORG, ev);
		}
	}

	static <T> List<T> page(List<T> all, String startIndex, String maxNumber) {
		int start = parseInt(startIndex, 0);
		int max = parseInt(maxNumber, Integer.MAX_VALUE);
		if (start >= all.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(all.subList(start, (int) Math.min(all.size(), (long) start + max)));
	}

	static int parseInt(String s, int dflt) {
		try {
			return s == null || s.trim().isEmpty() ? dflt : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	// ---- friends (je:eim:friend)

	private El friend(Data.User me, El op) throws Err {
		String n = op.name;
		String myJid = d.jid(me.username);
		if (n.equals("getFriends")) {
			List<String> fr = page(new ArrayList<String>(me.friends), op.ct("startIndex"), op.ct("maxNumber"));
			El r = new El(n);
			r.kt("totalItems", me.friends.size());
			El items = r.k("items");
			for (String f : fr) {
				items.k("friend").a("jid", d.jid(f));
			}
			return r;
		} else if (n.equals("getApplyList") || n.toLowerCase().contains("applylist")) {
			long since = Data.parseTime(op.ct("timestamp") == null ? op.attr("timestamp") : op.ct("timestamp"));
			El r = new El("getApplyList");
			for (Data.Apply a : d.applies) {
				if ((a.from.equals(me.username) || a.to.equals(me.username)) && a.time >= since) {
					r.k("friendApply").a("from", d.jid(a.from)).a("to", d.jid(a.to)).a("applyStatus", a.status)
							.a("modificationTime", Data.utc(a.time)).a("isChecked", a.checked);
				}
			}
			return r;
		}
		El r = new El(n);
		for (El user : op.all("user")) {
			Data.User u = user.attr("jid") != null ? d.user(user.attr("jid")) : d.findUser(user.attr("mobile"));
			if (u == null || u == me) {
				continue;
			}
			String uJid = d.jid(u.username);
			if (n.equals("apply")) {
				if (me.friends.contains(u.username)) {
					continue;
				}
				Data.Apply a = apply(me.username, u.username, true);
				a.status = "apply";
				a.time = System.currentTimeMillis();
				a.checked = false;
				friendEvent(u.username, "apply", null, myJid);
				friendEvent(me.username, "doApply", myJid, uJid);
			} else if (n.equals("acceptApply") || n.equals("refuseApply") || n.equals("cancelApply")) {
				boolean cancel = n.equals("cancelApply");
				Data.Apply a = cancel ? apply(me.username, u.username, false) : apply(u.username, me.username, false);
				if (a == null) {
					throw new Err("item-not-found");
				}
				a.status = n.equals("acceptApply") ? "accept" : cancel ? "cancel" : "refuse";
				a.time = System.currentTimeMillis();
				if (n.equals("acceptApply")) {
					me.friends.add(u.username);
					u.friends.add(me.username);
				}
				String up = Character.toUpperCase(n.charAt(0)) + n.substring(1);
				friendEvent(u.username, n, null, myJid);
				friendEvent(me.username, "do" + up, myJid, uJid);
			} else if (n.equals("delFriends")) {
				me.friends.remove(u.username);
				u.friends.remove(me.username);
				friendEvent(u.username, "delFriend", null, myJid);
				friendEvent(me.username, "doDelFriends", myJid, uJid);
			} else {
				throw new Err("feature-not-implemented");
			}
			r.k("user").a("jid", uJid);
		}
		return r;
	}

	private Data.Apply apply(String from, String to, boolean create) {
		for (Data.Apply a : d.applies) {
			if (a.from.equals(from) && a.to.equals(to)) {
				return a;
			}
		}
		if (!create) {
			return null;
		}
		Data.Apply a = new Data.Apply();
		a.from = from;
		a.to = to;
		d.applies.add(a);
		return a;
	}

	/** A friend event; operator (the acting user) for the do* forms, then the user concerned. */
	private void friendEvent(String username, String name, String operator, String userJid) {
		El ev = new El(name);
		if (operator != null) {
			ev.k("operator").a("from", operator).a("jid", operator);
		}
		ev.k("user").a("jid", userJid);
		srv.push(username, "jeorganization", FRIEND, ev);
	}

	// ---- jeutils

	private El utils(Data.User me, El op) throws Err {
		String n = op.name;
		if (n.equals("getTime")) {
			return new El(n).kt("UTC", Data.utc(System.currentTimeMillis()));
		} else if (n.equals("getPromotionItems")) {
			// the platform's partners (the seeded public accounts), a page each, paged as asked
			List<Data.Pub> all = new ArrayList<Data.Pub>(d.pubs.values());
			El r = new El(n).kt("totalItems", all.size());
			int start = parseInt(op.ct("startIndex"), 0);
			for (int i = start; i < all.size() && i < start + parseInt(op.ct("maxNumber"), 20); i++) {
				Data.Pub p = all.get(i);
				r.k("promotionItem").kt("id", "P" + (i + 1)).kt("name", p.name).kt("icon", "")
						.kt("url", srv.fileBase() + "/pages/" + p.jid.substring(0, p.jid.indexOf('@')))
						.kt("creationDate", p.creationDate);
			}
			return r;
		} else if (n.equals("isAuthKeyRegistered") || n.equals("getUsersWithAuthKey")) {
			// each asked phone number: its user (name, and in jid the user id the client puts its
			// domain after), and whether one is registered
			boolean all = n.equals("isAuthKeyRegistered");
			El r = new El(n);
			for (El x : op.all("user")) {
				String phone = x.attr("authPhone");
				Data.User u = phone == null || phone.isEmpty() ? null : d.findUser(phone);
				if (u == null && !all) {
					continue;
				}
				r.k("user").a("name", u == null ? x.attr("name") : u.name).a("jid", u == null ? "" : u.username)
						.a("authPhone", phone).a("isRegistered", u != null)
						.a("isInvited", u != null && d.colleagues(me.username).contains(u.username));
			}
			return r;
		} else if (n.equals("createUsers")) {
			// accounts named after the phone number, all with one first password that must be
			// changed at the first login; numbers already registered are left out
			String password = Data.sha256("init/" + me.username + "/" + System.nanoTime()).substring(0, 8);
			El r = new El(n).kt("password", password);
			for (El x : op.all("user")) {
				String phone = x.attr("authPhone");
				if (phone == null || phone.isEmpty() || d.findUser(phone) != null) {
					continue;
				}
				String name = x.attr("name") == null || x.attr("name").isEmpty() ? phone : x.attr("name");
				Data.User u = d.addUser("u" + phone, password, name, phone);
				u.forcePwdChange = true;
				r.k("user").a("name", u.name).a("jid", d.jid(u.username)).a("authPhone", phone);
			}
			return r;
		} else if (n.equals("isLogFileExist")) {
			El r = new El(n);
			for (El f : op.all("file")) {
				long have = srv.logSize(f.attr("name"));
				long want = parseLong(f.attr("size"), -1);
				r.k("file").a("name", f.attr("name")).a("exist", have >= 0 && (want < 0 || want == have));
			}
			return r;
		} else if (n.equals("queryUserBaseInfo")) {
			El user = op.child("user");
			String key = user == null ? op.ct("key") : user.attr("key");
			List<Data.User> found = new ArrayList<Data.User>();
			for (Data.User u : d.users.values()) {
				if (key != null && !key.isEmpty() && u != me && (u.username.contains(key.toLowerCase())
						|| u.name.toLowerCase().contains(key.toLowerCase()) || key.equals(u.mobile))) {
					found.add(u);
				}
			}
			El r = new El(n).kt("totalItems", found.size());
			for (Data.User u : page(found, op.ct("startIndex"), op.ct("maxNumber"))) {
				r.k("user").a("jid", d.jid(u.username)).a("name", u.name).a("description", u.signature);
			}
			return r;
		}
		throw new Err("feature-not-implemented");
	}

	// ---- jeprivacy (privacy, schedule)

	private El privacy(Session s, Data.User me, El op) throws Err {
		String n = op.name;
		if (n.equals("getSystemProperty")) {
			El r = new El(n);
			List<String> keys = new ArrayList<String>();
			for (El p : op.all("property")) {
				keys.add(p.attr("key"));
			}
			if (op.attr("key") != null) {
				keys.add(op.attr("key"));
			}
			if (keys.isEmpty()) {
				keys.addAll(systemProperties(me).keySet());
			}
			Map<String, String> props = systemProperties(me);
			for (String k : keys) {
				r.k("property").a("key", k).a("value", props.containsKey(k) ? props.get(k) : "");
			}
			return r;
		} else if (n.equals("isForcePwdChange")) {
			return new El(n).kt("isForce", me.forcePwdChange)
					.kt("text", me.forcePwdChange ? "The first password must be changed" : "");
		} else if (n.equals("isFirstLogin")) {
			return new El(n).kt("changed", me.pwdChanged);
		} else if (n.equals("modifyPwd")) {
			String old = op.ct("oldPwd");
			String pwd = op.ct("newPwd");
			if (old == null || !old.equals(me.password)) {
				throw new Err("not-authorized");
			}
			if (Http.isWeak(pwd) || pwd.equals(old)) {
				throw new Err("not-acceptable", "At least 8 characters, both letters and digits, not the old password");
			}
			me.password = pwd;
			me.pwdChanged = true;
			me.forcePwdChange = false;
			for (Session other : srv.sessionsOf(me.username)) {
				if (other != s) {
					other.close("not-authorized");
				}
			}
			return new El(n);
		}
		throw new Err("feature-not-implemented");
	}

	Map<String, String> systemProperties(Data.User me) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("client.secretKey", me.secretKey);
		p.put("plugin.eim.virtualFS.offline.maxUploadFileSize", String.valueOf(Files.MAX_SIZE));
		p.put("plugin.eim.virtualFS.chatRoomShared.maxUploadFileSize", String.valueOf(Files.MAX_SIZE));
		p.put("client.oauth.userIdentify", Data.sha256("oauth/" + me.username).substring(0, 16));
		p.put("client.eim.virtualFS.mobile.wifiNoticeFileSize", String.valueOf(10 * 1024 * 1024));
		return p;
	}

	private El schedule(Data.User me, El op) throws Err {
		String n = op.name;
		if (n.equals("queryAll")) {
			long from = parseLong(op.ct("startTime"), 0);
			long to = parseLong(op.ct("endTime"), Long.MAX_VALUE);
			El r = new El(n);
			for (Data.Schedule sc : d.schedules.values()) {
				if ((sc.operator.equals(d.jid(me.username)) || sc.receivers.contains(d.jid(me.username)))
						&& sc.time >= from && sc.time <= to) {
					r.add(scheduleEl("schedule", sc));
				}
			}
			return r;
		}
		Data.Schedule sc;
		if (n.equals("addSchedule")) {
			sc = new Data.Schedule();
			sc.id = d.nextId("sch");
			sc.operator = d.jid(me.username);
			d.schedules.put(sc.id, sc);
		} else if (n.equals("modifySchedule") || n.equals("deleteSchedule")) {
			sc = d.schedules.get(op.ct("id") == null ? op.attr("id") : op.ct("id"));
			if (sc == null) {
				throw new Err("item-not-found");
			}
			if (!sc.operator.equals(d.jid(me.username))) {
				throw new Err("forbidden");
			}
		} else {
			throw new Err("feature-not-implemented");
		}
		Set<String> told = new LinkedHashSet<String>(sc.receivers);
		if (n.equals("deleteSchedule")) {
			d.schedules.remove(sc.id);
		} else {
			sc.time = parseLong(op.ct("scheduleTime"), sc.time);
			sc.remindPreTime = parseLong(op.ct("remindPreTime"), sc.remindPreTime);
			sc.isReminded = parseInt(op.ct("isReminded"), sc.isReminded);
			if (op.ct("content") != null) {
				sc.content = op.ct("content");
			}
			El rec = op.child("receivers");
			if (rec != null) {
				sc.receivers.clear();
				for (El x : rec.all("receiver")) {
					sc.receivers.add(x.text());
				}
			}
			told.addAll(sc.receivers);
		}
		told.add(sc.operator);
		for (String jid : told) {
			Data.User u = d.user(jid);
			if (u != null) {
				srv.push(u.username, "jeprivacy", SCHED, scheduleEl(n, sc));
			}
		}
		return NONE;
	}

	private El scheduleEl(String name, Data.Schedule sc) {
		El e = new El(name).kt("id", sc.id).kt("scheduleTime", sc.time).kt("remindPreTime", sc.remindPreTime)
				.kt("isReminded", sc.isReminded).kt("content", sc.content).kt("operator", sc.operator);
		El rec = e.k("receivers");
		for (String r : sc.receivers) {
			rec.kt("receiver", r);
		}
		return e;
	}

	static long parseLong(String s, long dflt) {
		try {
			return s == null || s.trim().isEmpty() ? dflt : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return Data.parseTime(s) == 0 ? dflt : Data.parseTime(s);
		}
	}

	// ---- jesubscribe

	private El subscribe(Data.User me, El op) throws Err {
		String n = op.name;
		Set<String> who = new LinkedHashSet<String>();
		for (El x : op.kids) {
			if (x.name.equals("chatRoom")) {
				Data.Room room = d.rooms.get(x.attr("jid"));
				if (room != null) {
					for (String m : room.members.keySet()) {
						who.add(d.user(m).username);
					}
				}
			} else {
				Data.User u = x.attr("username") != null ? d.users.get(x.attr("username").toLowerCase())
						: d.user(x.attr("jid") != null ? x.attr("jid") : x.text());
				if (u != null) {
					who.add(u.username);
				}
			}
		}
		if (n.equals("getPresences") || n.equals("subscribe")) {
			if (n.equals("subscribe")) {
				me.watching.addAll(who);
			}
			El r = new El(n);
			for (String w : who) {
				presences(r, w);
			}
			return r;
		} else if (n.equals("unsubscribe") || n.equals("unSubscribe")) {
			me.watching.removeAll(who);
			return new El(n);
		} else if (n.toLowerCase().contains("vcard")) {
			El r = new El(n);
			for (String w : who) {
				Data.User u = d.users.get(w);
				r.k("user").a("jid", d.jid(w)).a("mainVersion", u.mainVersion).a("version", u.version);
			}
			return r;
		}
		throw new Err("feature-not-implemented");
	}

	/** One user element per available session, or the bare jid as unavailable. */
	private void presences(El r, String username) {
		boolean any = false;
		for (Session s : srv.sessionsOf(username)) {
			if (s.available) {
				r.k("user").a("jid", s.fullJid).a("show", "");
				any = true;
			}
		}
		if (!any) {
			r.k("user").a("jid", d.jid(username)).a("show", "unavailable");
		}
	}

	// ---- top contacts (jeprivatecontact)

	private El topContacts(Data.User me, El op) throws Err {
		String n = op.name;
		String lower = n.toLowerCase();
		List<String> jids = new ArrayList<String>();
		for (El x : op.kids) {
			String jid = x.attr("jid") != null ? x.attr("jid") : x.text();
			if (!jid.isEmpty()) {
				jids.add(jid);
			}
		}
		if (lower.contains("version")) {
			return new El(n).kt("version", me.topVersion);
		} else if (lower.startsWith("get") || lower.startsWith("query")) {
			El r = new El(n).kt("version", me.topVersion);
			for (String jid : me.topContacts) {
				r.k("user").a("jid", jid);
			}
			return r;
		} else if (lower.startsWith("add") || lower.startsWith("del") || lower.startsWith("remove")) {
			boolean add = lower.startsWith("add");
			for (String jid : jids) {
				me.topContacts.remove(jid);
				if (add) {
					me.topContacts.add(0, jid);
				}
			}
			me.topVersion++;
			El ev = new El(n).kt("version", me.topVersion);
			for (String jid : jids) {
				ev.k("user").a("jid", jid);
			}
			srv.push(me.username, "jeprivatecontact", TOP, ev);
			return new El(n).kt("version", me.topVersion);
		}
		throw new Err("feature-not-implemented");
	}

	// ---- jepublic

	private El publicAccounts(Data.User me, El op) throws Err {
		String n = op.name;
		List<Data.Pub> mine = new ArrayList<Data.Pub>();
		for (Data.Pub p : d.pubs.values()) {
			for (Data.Tenement t : d.tenementsOf(me.username)) {
				if (t.id.equals(p.tenementId)) {
					mine.add(p);
				}
			}
		}
		if (n.equals("getPublicAccounts") || n.equals("getPublicAccount")) {
			Set<String> wanted = new LinkedHashSet<String>();
			for (El x : op.all("publicAccount")) {
				wanted.add(x.attr("jid"));
			}
			El r = new El(n);
			for (Data.Pub p : mine) {
				if (n.equals("getPublicAccounts") || wanted.contains(p.jid)) {
					El e = r.k("publicAccount").a("jid", p.jid);
					e.kt("name", p.name).kt("icon", "").kt("type", p.type).kt("description", p.description)
							.kt("creationDate", p.creationDate).kt("modificationDate", p.creationDate)
							.kt("tenementId", p.tenementId).kt("isInteractive", true).kt("isPresenceEnabled", false);
					for (String a : p.admins) {
						e.kt("admin", a);
					}
				}
			}
			return r;
		} else if (n.equals("getPresences")) {
			El r = new El(n);
			for (El x : op.all("publicAccount")) {
				Data.Pub p = d.pubs.get(x.attr("jid"));
				r.k("publicAccount").a("jid", p == null ? x.attr("jid") : p.jid + "/service").a("show", p == null ? "unavailable" : "");
			}
			return r;
		} else if (n.equals("getSubscribers")) {
			El x = op.child("publicAccount");
			Data.Pub p = x == null ? null : d.pubs.get(x.attr("jid"));
			if (p == null) {
				throw new Err("item-not-found");
			}
			El r = new El(n);
			r.k("publicAccount").a("jid", p.jid);
			Data.Tenement t = d.tenements.get(p.tenementId);
			if (t != null) {
				for (String m : d.members(t)) {
					r.k("user").a("jid", d.jid(m)).a("name", d.users.get(m).name);
				}
			}
			return r;
		}
		throw new Err("feature-not-implemented");
	}

	/**
	 * The admin console publishes an article through a public account: each member of the account's
	 * tenement gets it as a news rich message from the account. False if there is no such account.
	 */
	boolean pushNews(String node, String title, String desc, String url) {
		List<String> to = new ArrayList<String>();
		Data.Pub p;
		synchronized (d) {
			p = d.pubs.get(node + "@jepublic." + d.domain);
			Data.Tenement t = p == null ? null : d.tenements.get(p.tenementId);
			if (t == null) {
				return false;
			}
			to.addAll(d.members(t));
		}
		for (String u : to) {
			El m = new El("message").a("type", "chat").a("from", p.jid).a("to", d.jid(u)).a("id", d.nextId("news"));
			El x = new El("x", "je:x:richMsg");
			x.k("item").a("type", "news").k("articles").k("article").kt("title", title).kt("desc", desc).kt("url", url)
					.kt("picUrl", "");
			m.add(x);
			srv.implied(m);
			srv.archive(m, p.jid, u, false);
			srv.deliver(d.jid(u), m);
		}
		return true;
	}

	// ---- jeapp

	private El apps(Data.User me, El op) throws Err {
		String n = op.name;
		if (n.equals("getAllAppInfos")) {
			El r = new El(n);
			for (Data.App a : d.apps.values()) {
				for (Data.Tenement t : d.tenementsOf(me.username)) {
					if (t.id.equals(a.tenementId)) {
						El e = r.k("app").a("jid", a.jid);
						String node = a.jid.substring(0, a.jid.indexOf('@'));
						e.kt("order", a.order).kt("tenementId", a.tenementId).kt("name", a.name).kt("desc", a.desc)
								.kt("icon", srv.fileBase() + "/pages/icon/" + node)
								.kt("url", srv.fileBase() + "/pages/app?app=" + node + "#chat_redirect")
								.kt("modificationDate", a.modificationDate);
						e.k("availableClientType").k("TYPE_AVAILABLE_PHONE");
						e.kt("isNotify", false).kt("label", 0).kt("isNew", !a.readBy.contains(me.username));
					}
				}
			}
			return r;
		} else if (n.equals("readApps")) {
			for (El x : op.all("app")) {
				String id = x.attr("agentId") != null ? x.attr("agentId") : x.attr("jid");
				for (Data.App a : d.apps.values()) {
					if (a.jid.equals(id) || a.jid.startsWith(id + "@")) {
						a.readBy.add(me.username);
					}
				}
			}
			return new El(n);
		}
		throw new Err("feature-not-implemented");
	}

	// ---- messages to the components

	void message(Session s, El m) {
		String to = Data.bare(m.attr("to"));
		synchronized (d) {
			if (to.equals("jemessage." + d.domain)) {
				for (El ev : m.all("jeEvent")) {
					if (STATE.equals(ev.ns)) {
						Archive.markProcessed(srv, s.username, ev);
					}
				}
			}
		}
	}

	void roomMessage(Session s, El m) {
		synchronized (d) {
			Rooms.message(srv, s, m);
		}
	}

	/** A message to a public account or app is kept; an account's admins get it to answer. */
	void accountMessage(Session s, El m) {
		Data.Pub p;
		synchronized (d) {
			p = d.pubs.get(Data.bare(m.attr("to")));
		}
		if (p == null) {
			return;
		}
		for (String admin : p.admins) {
			if (!admin.equals(d.jid(s.username))) {
				El copy = m.copy().a("to", admin);
				copy.attrs.put("from", p.jid + "/" + d.jid(s.username));
				srv.deliver(admin, copy);
			}
		}
	}

	static final Comparator<Data.Arch> BY_TIME = new Comparator<Data.Arch>() {
		@Override
		public int compare(Data.Arch a, Data.Arch b) {
			return a.time < b.time ? -1 : a.time > b.time ? 1 : 0;
		}
	};

	static void sort(List<Data.Arch> l, boolean asc) {
		Collections.sort(l, BY_TIME);
		if (!asc) {
			Collections.reverse(l);
		}
	}
}
