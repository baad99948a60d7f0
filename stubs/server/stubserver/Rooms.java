/*
 * Stand-in for the app's server (XMPP, file HTTP, JSON-RPC): jeconference, the chat rooms
 * (create, look up, invite and remove members, admins, privileges, exit, delete), their shared
 * files and their messages, with the events each change pushes to the members.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Rooms {

	private static final String SUB = "jeconference";

	private Rooms() {
	}

	static El handle(StubServer srv, Data.User me, El op) throws Components.Err {
		Data d = srv.data;
		String n = op.name;
		String myJid = d.jid(me.username);
		if (n.equals("getById")) {
			El r = new El(n);
			for (El x : op.all("chatRoom")) {
				Data.Room room = d.rooms.get(x.attr("jid"));
				if (room != null && room.members.containsKey(myJid)) {
					r.add(body(d, room, new El("chatRoom").a("jid", room.jid)));
				}
			}
			return r;
		} else if (n.equals("getChatRooms")) {
			// the user's rooms changed since the client's last refresh
			long since = Data.parseTime(op.ct("lastLocalTimestamp"));
			El r = new El(n);
			for (Data.Room room : d.rooms.values()) {
				if (room.members.containsKey(myJid) && Data.parseTime(room.modificationDate) >= since) {
					r.add(body(d, room, new El("chatRoom").a("jid", room.jid)));
				}
			}
			return r;
		} else if (n.equals("createChatRoom")) {
			Data.Room room = new Data.Room();
			room.jid = d.nextId("room") + "@" + SUB + "." + d.domain;
			room.subject = op.ct("subject") == null ? "" : op.ct("subject");
			room.description = op.ct("description") == null ? "" : op.ct("description");
			room.creationDate = Data.utc(System.currentTimeMillis());
			room.modificationDate = room.creationDate;
			room.members.put(myJid, "false".equals(op.ct("applyAdmin")) ? "member" : "admin");
			for (El u : users(op.child("inviteUsers"))) {
				if (d.user(u.attr("jid")) != null && !room.members.containsKey(Data.bare(u.attr("jid")))) {
					room.members.put(Data.bare(u.attr("jid")), "member");
				}
			}
			d.rooms.put(room.jid, room);
			tell(srv, room.members.keySet(), event(d, n, myJid, room));
			return new El(n).add(new El("chatRoom").a("jid", room.jid));
		}
		if (n.equals("getOwnChatRoomShared") && op.child("chatRoom") == null) {
			return ownShared(srv, me, op);
		}
		El x = op.child("chatRoom");
		Data.Room room = x == null ? null : d.rooms.get(x.attr("jid"));
		if (room == null) {
			throw new Components.Err("item-not-found");
		}
		boolean admin = "admin".equals(room.members.get(myJid));
		if (!room.members.containsKey(myJid)) {
			throw new Components.Err("forbidden");
		}
		if (n.equals("applySendChatRoomShared")) {
			return Files.apply(srv, me, op, null, room);
		} else if (n.equals("getChatRoomShared") || n.equals("getOwnChatRoomShared")) {
			return shared(srv, me, op, room);
		} else if (n.equals("getChatRoomSharedCount")) {
			return new El(n).add(new El("chatRoom").a("jid", room.jid)).kt("count", sharedFiles(d, room, null).size());
		} else if (n.equals("delChatRoomShared")) {
			El ev = new El(n);
			ev.k("chatRoom").a("jid", room.jid);
			for (El f : op.all("chatRoomShared")) {
				Data.FileRec rec = d.files.get(f.attr("id"));
				if (rec != null && room.jid.equals(rec.room) && (admin || d.jid(rec.sender).equals(myJid))) {
					rec.status = "deleted";
					ev.k("chatRoomShared").a("id", rec.id);
				}
			}
			tell(srv, room.members.keySet(), "jeVFS", Components.FS, ev);
			return new El(n);
		} else if (n.equals("delChatRoom")) {
			if (!admin) {
				throw new Components.Err("forbidden");
			}
			d.rooms.remove(room.jid);
			tell(srv, room.members.keySet(), event(d, n, myJid, room));
			return new El(n);
		} else if (n.equals("exitChatRoom")) {
			if (!room.exitEnabled && !admin) {
				throw new Components.Err("not-allowed");
			}
			Set<String> before = new LinkedHashSet<String>(room.members.keySet());
			room.members.remove(myJid);
			if (admin && !room.members.containsValue("admin") && !room.members.isEmpty()) {
				room.members.put(room.members.keySet().iterator().next(), "admin");
			}
			touch(room);
			tell(srv, before, event(d, n, myJid, room));
			return new El(n);
		} else if (n.equals("updateChatRoom")) {
			El ev = new El(n);
			ev.k("operator").a("jid", myJid).t(myJid);
			ev.k("chatRoom").a("jid", room.jid);
			Set<String> told = new LinkedHashSet<String>(room.members.keySet());
			El invite = x.child("inviteUsers");
			El remove = x.child("removeUsers");
			El priv = x.child("privileges");
			if ((remove != null || priv != null || (invite != null && !room.inviteEnabled)) && !admin) {
				throw new Components.Err("forbidden");
			}
			if (x.ct("subject") != null) {
				room.subject = x.ct("subject");
			}
			if (x.ct("description") != null) {
				room.description = x.ct("description");
			}
			ev.kt("subject", room.subject).kt("icon", room.icon).kt("description", room.description);
			if (invite != null) {
				El iu = ev.k("inviteUsers");
				for (El u : users(invite)) {
					Data.User user = d.user(u.attr("jid"));
					if (user != null && !room.members.containsKey(d.jid(user.username))) {
						room.members.put(d.jid(user.username), "member");
						iu.k("user").a("jid", d.jid(user.username)).a("name", user.name);
					}
				}
			}
			Set<String> removed = new LinkedHashSet<String>();
			if (remove != null) {
				El ru = ev.k("removeUsers");
				for (El u : users(remove)) {
					String jid = Data.bare(u.attr("jid"));
					if (room.members.remove(jid) != null) {
						removed.add(jid);
						ru.k("user").a("jid", jid);
					}
				}
			}
			if (priv != null) {
				room.inviteEnabled = flag(priv.ct("isMemberInviteEnabled"), room.inviteEnabled);
				room.exitEnabled = flag(priv.ct("isMemberExitEnabled"), room.exitEnabled);
				room.confEnabled = flag(priv.ct("isCreateConfEnabled"), room.confEnabled);
			}
			ev.kt("isMemberInviteEnabled", room.inviteEnabled).kt("isMemberExitEnabled", room.exitEnabled)
					.kt("isCreateConfEnabled", room.confEnabled);
			touch(room);
			told.addAll(room.members.keySet());
			told.removeAll(removed);
			tell(srv, told, ev);
			for (String jid : removed) {
				El rm = new El("removeChatRoom");
				rm.k("operator").a("jid", myJid).t(myJid);
				rm.k("chatRoom").a("jid", room.jid);
				rm.kt("subject", room.subject);
				tell(srv, java.util.Collections.singleton(jid), rm);
			}
			return new El(n);
		} else if (n.equals("giveUpAdmin") || n.equals("applyAdmin")) {
			if (n.equals("giveUpAdmin") ? !admin : room.members.containsValue("admin")) {
				throw new Components.Err("not-allowed");
			}
			room.members.put(myJid, n.equals("giveUpAdmin") ? "member" : "admin");
			touch(room);
			tell(srv, room.members.keySet(), event(d, n, myJid, room));
			return new El(n);
		} else if (n.equals("transferAdmin")) {
			El u = op.child("user");
			String jid = u == null ? null : Data.bare(u.attr("jid"));
			if (!admin) {
				throw new Components.Err("forbidden");
			}
			if (jid == null || !room.members.containsKey(jid)) {
				throw new Components.Err("item-not-found");
			}
			room.members.put(myJid, "member");
			room.members.put(jid, "admin");
			touch(room);
			El ev = new El(n);
			ev.k("operator").a("jid", myJid).t(myJid);
			ev.k("chatRoom").a("jid", room.jid);
			ev.k("user").a("jid", jid).a("name", d.user(jid).name);
			tell(srv, room.members.keySet(), ev);
			return new El(n);
		}
		throw new Components.Err("feature-not-implemented");
	}

	private static List<El> users(El parent) {
		return parent == null ? new ArrayList<El>() : parent.all("user");
	}

	private static boolean flag(String s, boolean dflt) {
		return s == null || s.isEmpty() ? dflt : Boolean.parseBoolean(s);
	}

	private static void touch(Data.Room room) {
		room.modificationDate = Data.utc(System.currentTimeMillis());
	}

	/** The room's fields and members, appended to e. */
	static El body(Data d, Data.Room room, El e) {
		e.kt("subject", room.subject).kt("icon", room.icon).kt("description", room.description)
				.kt("creationDate", room.creationDate).kt("modificationDate", room.modificationDate);
		for (Map.Entry<String, String> m : room.members.entrySet()) {
			Data.User u = d.user(m.getKey());
			e.k("user").a("jid", m.getKey()).a("name", u == null ? "" : u.name).a("role", m.getValue());
		}
		return e.kt("isMemberInviteEnabled", room.inviteEnabled).kt("isMemberExitEnabled", room.exitEnabled)
				.kt("isCreateConfEnabled", room.confEnabled);
	}

	private static El event(Data d, String name, String operator, Data.Room room) {
		El ev = new El(name);
		ev.k("operator").a("jid", operator).t(operator);
		ev.k("chatRoom").a("jid", room.jid);
		return body(d, room, ev);
	}

	private static void tell(StubServer srv, Set<String> jids, El ev) {
		tell(srv, jids, SUB, Components.ROOM, ev);
	}

	static void tell(StubServer srv, Set<String> jids, String sub, String ns, El ev) {
		for (String jid : jids) {
			Data.User u = srv.data.user(jid);
			if (u != null) {
				srv.push(u.username, sub, ns, ev.copy());
			}
		}
	}

	private static List<Data.FileRec> sharedFiles(Data d, Data.Room room, String uploader) {
		List<Data.FileRec> list = new ArrayList<Data.FileRec>();
		for (Data.FileRec f : d.files.values()) {
			if ((room == null || room.jid.equals(f.room)) && f.room != null && f.done && "active".equals(f.status)
					&& (uploader == null || uploader.equals(f.sender))) {
				list.add(f);
			}
		}
		return list;
	}

	private static El shared(StubServer srv, Data.User me, El op, Data.Room room) {
		Data d = srv.data;
		boolean own = op.name.equals("getOwnChatRoomShared");
		long from = Data.parseTime(op.ct("startTime"));
		long to = op.ct("endTime") == null ? Long.MAX_VALUE : Data.parseTime(op.ct("endTime"));
		List<Data.FileRec> list = new ArrayList<Data.FileRec>();
		for (Data.FileRec f : sharedFiles(d, own ? null : room, own ? me.username : null)) {
			long t = Data.parseTime(f.creationDate);
			if (!own || (t >= from && t <= to)) {
				list.add(f);
			}
		}
		El r = new El(op.name);
		r.k("chatRoom").a("jid", room.jid);
		for (Data.FileRec f : Components.page(list, op.ct("startIndex"), op.ct("maxNumber"))) {
			r.add(Files.sharedEl(srv, f, me.username));
		}
		return r;
	}

	/**
	 * The files the user shared in any room between startTime and endTime, each after a chatRoom
	 * element naming its room (ChatRoomProvider takes the last one it saw).
	 */
	private static El ownShared(StubServer srv, Data.User me, El op) {
		Data d = srv.data;
		long from = Data.parseTime(op.ct("startTime"));
		long to = op.ct("endTime") == null || op.ct("endTime").isEmpty() ? Long.MAX_VALUE : Data.parseTime(op.ct("endTime"));
		List<Data.FileRec> list = new ArrayList<Data.FileRec>();
		for (Data.FileRec f : sharedFiles(d, null, me.username)) {
			long t = Data.parseTime(f.creationDate);
			if (t >= from && t <= to) {
				list.add(f);
			}
		}
		if ("false".equals(op.ct("isASC"))) {
			java.util.Collections.reverse(list);
		}
		El r = new El(op.name);
		String last = null;
		for (Data.FileRec f : Components.page(list, op.ct("startIndex"), op.ct("maxNumber"))) {
			if (!f.room.equals(last)) {
				r.k("chatRoom").a("jid", f.room);
				last = f.room;
			}
			r.add(Files.sharedEl(srv, f, me.username));
		}
		return r;
	}

	/** A room message goes to every other member, from room/<sender's bare jid>. */
	static void message(StubServer srv, Session s, El m) {
		Data d = srv.data;
		String roomJid = Data.bare(m.attr("to"));
		Data.Room room = d.rooms.get(roomJid);
		String myJid = d.jid(s.username);
		if (room == null || !room.members.containsKey(myJid)) {
			El err = new El("message").a("type", "error").a("from", roomJid).a("to", s.fullJid).a("id", m.attr("id"));
			err.k("error").a("type", "cancel").a("code", "403")
					.add(new El("forbidden", "urn:ietf:params:xml:ns:xmpp-stanzas"));
			s.send(err);
			return;
		}
		if (m.child("body") == null && m.child("x") == null) {
			return;
		}
		srv.implied(m);
		srv.archive(m, roomJid + "/" + myJid, roomJid, true);
		for (String member : room.members.keySet()) {
			if (!member.equals(myJid)) {
				El copy = m.copy().a("from", roomJid + "/" + myJid).a("to", member);
				srv.deliver(member, copy);
			}
		}
	}
}
