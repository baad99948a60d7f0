/*
 * Stand-in for the app's server (XMPP, file HTTP, JSON-RPC): jemessage, the message archive
 * (recent sessions, history pages, counts, notifications, deletion, read state) over the
 * messages the server routed and the events it pushed.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Archive {

	private static final int RECENT_PAGE = 20;

	private Archive() {
	}

	static El handle(StubServer srv, Data.User me, El op) throws Components.Err {
		Data d = srv.data;
		String n = op.name;
		if (n.equals("msgAckFeature")) {
			return new El(n);
		} else if (n.equals("queryRecentArchive")) {
			long since = Data.parseTime(op.ct("startTime"));
			Map<String, Data.Arch> latest = new LinkedHashMap<String, Data.Arch>();
			for (Data.Arch a : visible(d, me.username)) {
				if (a.time >= since) {
					latest.put(peer(d, me.username, a), a);
				}
			}
			List<Data.Arch> list = new ArrayList<Data.Arch>(latest.values());
			Components.sort(list, false);
			int start = Components.parseInt(op.ct("queryContext"), 0);
			List<Data.Arch> page = Components.page(list, String.valueOf(start), String.valueOf(RECENT_PAGE));
			El r = new El(n).kt("totalItems", list.size())
					.kt("queryContext", start + page.size() < list.size() ? String.valueOf(start + page.size()) : "");
			El archives = r.k("archives");
			for (Data.Arch a : page) {
				El e = archives.k("archive");
				e.kt("isProcessed", processed(d, me.username, a)).kt("isDeleted", false).kt("type", "chat");
				e.add(a.msg.copy());
			}
			return r;
		} else if (n.equals("queryArchive") || n.equals("queryLastArchives") || n.equals("queryArchiveCount")) {
			List<Data.Arch> list = select(d, me.username, op);
			if (n.equals("queryArchiveCount")) {
				return new El(n).kt("count", list.size());
			}
			List<Data.Arch> page;
			if (n.equals("queryLastArchives")) {
				Components.sort(list, false);
				page = Components.page(list, op.ct("lastIndex"), op.ct("maxNumber") == null ? "20" : op.ct("maxNumber"));
				Components.sort(page, true);
			} else {
				Components.sort(list, !"false".equals(op.ct("isASC")));
				page = Components.page(list, op.ct("startIndex"), op.ct("maxNumber"));
			}
			El r = new El(n).kt("count", list.size());
			El archives = r.k("archives");
			for (Data.Arch a : page) {
				archives.k("archive").kt("isProcessed", processed(d, me.username, a)).kt("messageId", a.id)
						.add(a.msg.copy());
			}
			return r;
		} else if (n.equals("pullNotification")) {
			Set<String> nss = new LinkedHashSet<String>();
			for (El x : op.all("namespace")) {
				nss.add(x.text());
			}
			long from = Data.parseTime(op.ct("startTime"));
			long to = op.ct("endTime") == null ? Long.MAX_VALUE : Data.parseTime(op.ct("endTime"));
			boolean unprocessed = "true".equals(op.ct("onlyUnProcessed"));
			List<Data.Arch> list = new ArrayList<Data.Arch>();
			for (Data.Arch a : d.notes) {
				if (a.to.equals(me.username) && (nss.isEmpty() || nss.contains(a.peerKey)) && a.time >= from
						&& a.time <= to && !(unprocessed && a.processedBy.contains(me.username))) {
					list.add(a);
				}
			}
			Components.sort(list, "true".equals(op.ct("isASC")));
			El r = new El(n).kt("totalItems", list.size());
			El items = r.k("notifications");
			for (Data.Arch a : Components.page(list, op.ct("startIndex"), op.ct("maxNumber"))) {
				items.k("notification").kt("isProcessed", a.processedBy.contains(me.username)).kt("messageId", a.id)
						.add(a.msg.copy());
			}
			return r;
		} else if (n.equals("delArchive")) {
			El ev = new El(n);
			for (El x : op.all("archive")) {
				String id = x.attr("id");
				String with = x.attr("with");
				for (Data.Arch a : visible(d, me.username)) {
					if ((id != null && !id.isEmpty()) ? id.equals(a.id) : (with != null && with.equals(peer(d, me.username, a)))) {
						a.deletedBy.add(me.username);
					}
				}
				Files.dropped(d, me.username, x);
				ev.add(x.copy());
			}
			srv.push(me.username, "jemessage", Components.MSG, ev);
			return new El(n);
		}
		throw new Components.Err("feature-not-implemented");
	}

	/** Marks read what a read-state event names: whole sessions (jids) or single messages. */
	static void markProcessed(StubServer srv, String username, El ev) {
		Data d = srv.data;
		Set<String> jids = new LinkedHashSet<String>();
		Set<String> ids = new LinkedHashSet<String>();
		for (El x : ev.deep("jids", new ArrayList<El>())) {
			split(x.text(), jids);
		}
		for (El x : ev.deep("messageIds", new ArrayList<El>())) {
			split(x.text(), ids);
		}
		for (Data.Arch a : visible(d, username)) {
			if (ids.contains(a.id) || jids.contains(peer(d, username, a))) {
				a.processedBy.add(username);
			}
		}
		for (Data.Arch a : d.notes) {
			if (a.to.equals(username) && ids.contains(a.id)) {
				a.processedBy.add(username);
			}
		}
	}

	private static void split(String s, Set<String> into) {
		for (String part : s.split("[,;\\s]+")) {
			if (!part.isEmpty()) {
				into.add(Data.bare(part));
				into.add(part);
			}
		}
	}

	private static List<Data.Arch> select(Data d, String me, El op) {
		String with = op.ct("with");
		long from = Data.parseTime(op.ct("startTime"));
		long to = op.ct("endTime") == null || op.ct("endTime").isEmpty() ? Long.MAX_VALUE : Data.parseTime(op.ct("endTime"));
		String bound = op.ct("inOrOutBound") == null ? "both" : op.ct("inOrOutBound");
		boolean unprocessed = "true".equals(op.ct("onlyUnProcessed"));
		List<Data.Arch> list = new ArrayList<Data.Arch>();
		for (Data.Arch a : visible(d, me)) {
			boolean out = sender(a).equals(d.jid(me));
			if ((with == null || with.isEmpty() || Data.bare(with).equals(peer(d, me, a))) && a.time >= from && a.time <= to
					&& (bound.equals("both") || bound.equals(out ? "out" : "in"))
					&& !(unprocessed && processed(d, me, a))) {
				list.add(a);
			}
		}
		return list;
	}

	/** Messages the user sent, was sent, or that went to a room the user is in. */
	static List<Data.Arch> visible(Data d, String me) {
		String jid = d.jid(me);
		List<Data.Arch> list = new ArrayList<Data.Arch>();
		for (Data.Arch a : d.archive) {
			if (a.deletedBy.contains(me)) {
				continue;
			}
			Data.Room room = a.room ? d.rooms.get(a.to) : null;
			if (sender(a).equals(jid) || a.to.equals(jid) || (room != null && room.members.containsKey(jid))) {
				list.add(a);
			}
		}
		return list;
	}

	static String peer(Data d, String me, Data.Arch a) {
		if (a.room) {
			return a.to;
		}
		return sender(a).equals(d.jid(me)) ? a.to : sender(a);
	}

	private static boolean processed(Data d, String me, Data.Arch a) {
		return sender(a).equals(d.jid(me)) || a.processedBy.contains(me);
	}

	/** The sender's bare jid: a room message carries it as the resource of room/sender. */
	private static String sender(Data.Arch a) {
		return a.room ? a.from.substring(a.from.indexOf('/') + 1) : Data.bare(a.from);
	}
}
