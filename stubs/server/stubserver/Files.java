/*
 * Stand-in for the app's server (XMPP, file HTTP, JSON-RPC): jeVFS, the file service. Hands out
 * upload addresses for offline (person to person), room-shared and temporary files (images,
 * voice, avatars), the download token, the file lists, and the events a finished upload or a
 * file's handling pushes to the people concerned; a finished avatar upload (cache type 5) becomes
 * the uploader's avatar. The bytes go through Http.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;

final class Files {

	static final long MAX_SIZE = 100L * 1024 * 1024;

	private Files() {
	}

	static Data.FileRec newFile(Data d, String kind, String sender, String name) {
		Data.FileRec f = new Data.FileRec();
		f.id = d.nextId("F");
		f.kind = kind;
		f.sender = sender;
		f.name = name == null ? f.id : name;
		f.creationDate = Data.utc(System.currentTimeMillis());
		d.files.put(f.id, f);
		return f;
	}

	static String url(StubServer srv, Data.FileRec f) {
		return srv.fileBase() + "/files/" + f.id;
	}

	static El handle(StubServer srv, Data.User me, El op) throws Components.Err {
		Data d = srv.data;
		String n = op.name;
		if (n.toLowerCase().contains("token")) {
			String token = Data.sha256(me.username + "/" + System.nanoTime()).substring(0, 24);
			d.tokens.put(token, me.username);
			return new El(n).a("token", token).kt("token", token);
		} else if (n.equals("applySendOfflineFile")) {
			El r = op.child("receiver");
			Data.User receiver = r == null ? null : d.user(r.attr("jid"));
			if (receiver == null) {
				throw new Components.Err("item-not-found");
			}
			return apply(srv, me, op, receiver, null);
		} else if (n.startsWith("apply")) {
			return apply(srv, me, op, null, null);
		} else if (n.equals("searchOfflineFiles") || n.equals("getUnProcessedOfflineFiles")) {
			El res = new El(n);
			for (Data.FileRec f : d.files.values()) {
				boolean mine = me.username.equals(f.sender) || me.username.equals(f.receiver);
				if ("offline".equals(f.kind) && f.done && mine && !"deleted".equals(f.status) && !f.deletedBy.contains(me.username)
						&& !(n.startsWith("getUn") && (f.processedBy.contains(me.username) || me.username.equals(f.sender)))) {
					res.add(fileEl(srv, f));
				}
			}
			return res;
		}
		List<Data.FileRec> named = new ArrayList<Data.FileRec>();
		for (El x : op.kids) {
			String id = x.attr("id") != null ? x.attr("id") : x.attr("srcId");
			if (id != null && d.files.containsKey(id)) {
				named.add(d.files.get(id));
			}
		}
		if (named.isEmpty() && op.attr("id") != null && d.files.containsKey(op.attr("id"))) {
			named.add(d.files.get(op.attr("id")));
		}
		if (named.isEmpty()) {
			throw new Components.Err("item-not-found");
		}
		for (Data.FileRec f : named) {
			boolean isSender = me.username.equals(f.sender);
			if (!isSender && !me.username.equals(f.receiver)) {
				throw new Components.Err("forbidden");
			}
			if (n.equals("receivedOfflineFile") || n.equals("refuseOfflineFile")) {
				f.processedBy.add(me.username);
				if (n.equals("refuseOfflineFile")) {
					f.status = "refused";
				}
				push(srv, f.sender, n, f, me.username);
			} else if (n.equals("ignoreOfflineFile")) {
				f.processedBy.add(me.username);
			} else if (n.equals("delOfflineFile")) {
				f.status = "deleted";
				push(srv, isSender ? f.receiver : f.sender, n, f, me.username);
			} else if (n.equals("transpondOfflineFile") || n.equals("createOfflineFile")) {
				El x = op.first();
				Data.User to = d.user(x.attr("receiver"));
				if (to == null) {
					throw new Components.Err("item-not-found");
				}
				Data.FileRec copy = newFile(d, "offline", me.username, x.attr("name") == null ? f.name : x.attr("name"));
				copy.receiver = to.username;
				copy.size = f.size;
				copy.digest = f.digest;
				copy.data = f.data;
				copy.done = f.done;
				push(srv, to.username, n.equals("createOfflineFile") ? n : "sendOfflineFile", copy, me.username);
			} else {
				throw new Components.Err("feature-not-implemented");
			}
		}
		return new El(n);
	}

	/**
	 * An upload request: a file already held with that digest and size, or the held file that its
	 * originalURL names (a forward of a file the sender never downloaded), needs no upload (the new
	 * record shares its bytes and is announced at once); any other gets an upload URL.
	 */
	static El apply(StubServer srv, Data.User me, El op, Data.User receiver, Data.Room room) throws Components.Err {
		Data d = srv.data;
		El file = op.child("file");
		if (file == null) {
			file = op;
		}
		long size = Components.parseLong(file.attr("size"), 0);
		if (size > MAX_SIZE) {
			throw new Components.Err("not-acceptable");
		}
		String kind = room != null ? "shared" : receiver != null ? "offline" : "5".equals(op.attr("cacheType")) ? "avatar" : "temp";
		Data.FileRec f = newFile(d, kind, me.username, file.attr("name"));
		f.size = size;
		f.digest = file.attr("digest");
		f.mime = file.attr("mimeType");
		f.receiver = receiver == null ? null : receiver.username;
		f.room = room == null ? null : room.jid;
		String base = srv.fileBase() + "/files/", from = file.attr("originalURL");
		String held = from != null && from.startsWith(base) ? from.substring(base.length()).split("[/?]")[0] : null;
		for (Data.FileRec old : d.files.values()) {
			if (old != f && old.done && old.data != null && (old.id.equals(held) || (f.digest != null && !f.digest.isEmpty()
					&& f.digest.equals(old.digest) && old.size == size))) {
				f.data = old.data;
				f.digest = old.digest;
				f.done = true;
			}
		}
		El r = new El(op.name).a("isNeedUpload", !f.done);
		if (f.done) {
			if (room != null) {
				r.add(sharedEl(srv, f, me.username));
			} else {
				r.add(new El("file").a("id", f.id).a("name", f.name).a("size", f.size).a("accessableURL", url(srv, f)));
			}
			completed(srv, f);
		} else {
			r.add(new El("file").a("id", f.id).a("name", f.name).a("size", f.size));
			r.kt("uploadURL", srv.fileBase() + "/upload/" + f.id);
		}
		return r;
	}

	/** A file the user deleted from a conversation's archive (delArchive) leaves that user's lists. */
	static void dropped(Data d, String username, El archive) {
		Data.FileRec f = d.files.get(archive.attr("id"));
		if (f != null && "offlineFile".equals(archive.attr("type"))) {
			f.deletedBy.add(username);
		}
	}

	/** Tells the people concerned that a file's bytes are all there. */
	static void completed(StubServer srv, Data.FileRec f) {
		Data d = srv.data;
		if ("offline".equals(f.kind)) {
			push(srv, f.receiver, "sendOfflineFile", f, f.sender);
			push(srv, f.sender, "sendOfflineFile", f, f.sender);
		} else if ("shared".equals(f.kind)) {
			Data.Room room = d.rooms.get(f.room);
			if (room != null) {
				El ev = new El("createChatRoomShared");
				ev.k("operator").a("jid", d.jid(f.sender)).t(d.jid(f.sender));
				ev.k("chatRoom").a("jid", room.jid);
				ev.add(sharedEl(srv, f, null));
				Rooms.tell(srv, room.members.keySet(), "jeconference", Components.ROOM, ev);
			}
		} else if ("avatar".equals(f.kind)) {
			Data.User u = d.user(f.sender);
			u.avatar = url(srv, f);
			srv.components.vcardChanged(u);
		}
	}

	private static void push(StubServer srv, String username, String name, Data.FileRec f, String operator) {
		if (username == null) {
			return;
		}
		El ev = new El(name).add(fileEl(srv, f));
		String op = srv.data.jid(operator);
		ev.k("operator").a("jid", op).t(op);
		srv.push(username, "jeVFS", Components.FS, ev);
	}

	static El fileEl(StubServer srv, Data.FileRec f) {
		Data d = srv.data;
		return new El("file").a("id", f.id).a("name", f.name).a("size", f.size)
				.a("sender", f.sender == null ? "" : d.jid(f.sender)).a("receiver", f.receiver == null ? "" : d.jid(f.receiver))
				.a("accessableURL", url(srv, f)).a("creationDate", f.creationDate).a("status", f.status);
	}

	static El sharedEl(StubServer srv, Data.FileRec f, String me) {
		return new El("chatRoomShared").a("id", f.id).a("chatRoomJID", f.room).a("name", f.name).a("size", f.size)
				.a("downloadCount", f.downloadCount).a("uploader", srv.data.jid(f.sender))
				.a("accessableURL", url(srv, f)).a("creationDate", f.creationDate).a("status", f.status)
				.a("isProcessed", me == null || f.processedBy.contains(me) || me.equals(f.sender));
	}
}
