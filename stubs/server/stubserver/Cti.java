/*
 * Stand-in for the app's server (XMPP, file HTTP, JSON-RPC): cti, the user's SIP settings and
 * the phone conferences (create, query, list, history, members, control, end), held as records.
 * A conference is booked until its start time, runs from then (at once when it starts now) and is
 * over when ended.
 * The bridge places no call: a member it dials is "calling" (state 2) and joins (state 3) a
 * moment later, as the SIP stand-in's outside parties answer. Member and state changes are pushed
 * to the members who have a jid.
 */
package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

final class Cti {

	private static final Timer BRIDGE = new Timer("conference bridge", true);
	private static final long ANSWER_MS = 1500;

	private Cti() {
	}

	static El handle(StubServer srv, Data.User me, El op) throws Components.Err {
		Data d = srv.data;
		String n = op.name;
		String myJid = d.jid(me.username);
		if (n.equals("getPrivacySipConfig")) {
			return new El(n).kt("sipAccount", me.sip).kt("authAccount", me.sip)
					.kt("password", Data.sha256("sip/" + me.username).substring(0, 12)).kt("callPrefix", "")
					.kt("sipPort", "5060").kt("sipServer", StubServer.ADDRESS).kt("sbcServer", StubServer.ADDRESS + ":5061:5060").kt("state", "1")
					.kt("speechCodec", "PCMA").kt("useDTMFInnerFlag", "false").kt("conferenceEnabled", "true");
		} else if (n.equals("getPrivacyConfig")) {
			// the user's minutes of calls out of the company left, for every kind of such call; -1 is no limit
			boolean limited = me.callMinutes >= 0;
			int left = Math.max(me.callMinutes, 0);
			return new El(n).kt("isExtCallLimitEnabled", limited).kt("availableMinute", left).kt("cityCallLimitEnabled", limited)
					.kt("cityAvailableMinute", left).kt("countryCallLimitEnabled", limited).kt("countryAvailableMinute", left)
					.kt("internationalCallLimitEnabled", limited).kt("internationalAvailableMinute", left);
		} else if (n.equals("createConference")) {
			Data.Conf c = new Data.Conf();
			c.serial = d.nextId("C");
			c.id = d.nextId("conf");
			c.subject = op.ct("subject") == null ? "" : op.ct("subject");
			c.type = op.ct("type") == null || op.ct("type").isEmpty() ? "1" : op.ct("type");
			c.chairman = myJid;
			c.chatRoomId = op.ct("chatRoomId") == null ? "" : op.ct("chatRoomId");
			c.startTime = Data.utc(Math.max(clientTime(op.ct("startTime")), System.currentTimeMillis())); // one due now or past starts now
			c.duration = Components.parseInt(op.ct("duration"), 60);
			El ps = op.child("participators");
			for (El p : ps == null ? new ArrayList<El>() : ps.all("participator")) {
				addPart(d, c, p.attr("sipAccount"), p.attr("callNumber"), p.attr("name"), 1);
			}
			Map<String, String> chair = null;
			for (Map<String, String> p : c.parts) {
				if (chair == null && p.get("jid").equals(myJid)) {
					chair = p; // the creator among the participators chairs it
				}
			}
			if (chair == null) {
				chair = addPart(d, c, me.sip, me.mobile, me.name, 2);
				c.parts.remove(chair);
				c.parts.add(0, chair);
			}
			chair.put("role", "2");
			d.confs.put(c.serial, c);
			long wait = Data.parseTime(c.startTime) - System.currentTimeMillis();
			if (wait > 0) {
				for (Map<String, String> x : c.parts) {
					x.put("state", "-1"); // booked: nobody is called before its start
				}
				begin(srv, c, wait);
			} else {
				c.state = 0; // running from now
				answer(srv, c);
			}
			state(srv, c);
			return confEl(d, c, n, false);
		} else if (n.equals("queryOwn")) {
			El r = new El(n);
			for (Data.Conf c : d.confs.values()) {
				if (c.state != 3 && member(d, c, myJid)) {
					r.k("conference").kt("serialNumber", c.serial).kt("conferenceId", c.id).kt("subject", c.subject)
							.kt("type", c.type).kt("chairman", c.chairman).kt("state", c.state).kt("confWireNumber", c.serial)
							.kt("startTime", new SimpleDateFormat(CLIENT_TIME).format(new Date(Data.parseTime(c.startTime))))
							.kt("duration", c.duration).kt("onlineState", "1");
				}
			}
			return r;
		} else if (n.equals("queryConf") || n.equals("queryConfCount")) {
			long from = Data.parseTime(op.ct("startTime"));
			long to = op.ct("endTime") == null || op.ct("endTime").isEmpty() ? Long.MAX_VALUE : Data.parseTime(op.ct("endTime"));
			List<Data.Conf> list = new ArrayList<Data.Conf>();
			for (Data.Conf c : d.confs.values()) {
				long t = Data.parseTime(c.startTime);
				if (member(d, c, myJid) && t >= from && t <= to) {
					list.add(c);
				}
			}
			if (n.equals("queryConfCount")) {
				return new El(n).kt("count", list.size());
			}
			El r = new El(n);
			for (Data.Conf c : Components.page(list, "0", op.ct("number"))) {
				long start = Data.parseTime(c.startTime);
				El e = r.k("conference").kt("confId", c.id).kt("serialNumber", c.serial).kt("status", c.state)
						.kt("theme", c.subject).kt("realStartTime", Data.utc(start))
						.kt("endTime", Data.utc(start + c.duration * 60000L)).kt("duration", c.duration);
				El ps = e.k("participators");
				for (Map<String, String> p : c.parts) {
					ps.k("participator").a("sipAccount", p.get("sipAccount")).a("callNumber", p.get("callNumber"))
							.a("role", p.get("role"));
				}
			}
			return r;
		}
		Data.Conf c = d.confs.get(op.ct("serialNumber") == null ? op.attr("serialNumber") : op.ct("serialNumber"));
		for (Data.Conf x : d.confs.values()) {
			if (c == null && x.id.equals(op.ct("conferenceSipAccount"))) {
				c = x; // a conference's SIP account is its id
			}
		}
		if (c == null) {
			throw new Components.Err("item-not-found");
		}
		if (!member(d, c, myJid)) {
			throw new Components.Err("forbidden");
		}
		if (n.equals("queryConference")) {
			return confEl(d, c, n, true);
		}
		if (!c.chairman.equals(myJid) && !n.equals("callback")) {
			throw new Components.Err("forbidden");
		}
		El p = op.child("participator");
		Map<String, String> part = p == null ? null : find(c, p.attr("id"));
		if (n.equals("delConference")) {
			c.state = 3;
			SimpleDateFormat f = new SimpleDateFormat(CLIENT_TIME);
			El ev = new El("conferenceOver").kt("conferenceId", c.id).kt("serialNumber", c.serial).kt("chairman", chairSip(c))
					.kt("confWireNumber", c.serial).kt("subject", c.subject)
					.kt("startTime", f.format(new Date(Data.parseTime(c.startTime)))).kt("endTime", f.format(new Date()))
					.kt("durationSeconds", (System.currentTimeMillis() - Data.parseTime(c.startTime)) / 1000);
			ev.add(parts(c, false));
			tell(srv, c, ev);
			return null;
		} else if (n.equals("addParticipator") && p != null) {
			part = addPart(d, c, p.attr("sipAccount"), p.attr("callNumber"), p.attr("name"), 1);
		} else if (n.equals("delParticipator") && op.child("participators") != null) {
			for (El x : op.child("participators").all("participator")) {
				for (Map<String, String> y : new ArrayList<Map<String, String>>(c.parts)) {
					if (!y.get("role").equals("2") && y.get("sipAccount").equals(x.attr("sipAccount"))
							&& y.get("callNumber").equals(x.attr("callNumber"))) {
						c.parts.remove(y);
						part = y;
						y.put("state", "0");
					}
				}
			}
		} else if (n.equals("removeParticipator") && part != null) {
			part.put("state", "1"); // hung up: left after being connected
		} else if (n.equals("modifyParticipator") && part != null) {
			put(part, "role", p.attr("role"));
			put(part, "name", p.attr("name"));
		} else if (n.equals("updateParticipator") && p != null) {
			for (Map<String, String> x : c.parts) {
				if (p.attr("oldCallNumber") != null && p.attr("oldCallNumber").equals(x.get("callNumber"))) {
					part = x;
					put(x, "callNumber", p.attr("newCallNumber"));
					put(x, "name", p.attr("name"));
					x.put("state", "2"); // the bridge calls the new number
				}
			}
		} else if (n.equals("callback")) {
			for (Map<String, String> x : c.parts) {
				if (x.get("callNumber").equals(op.ct("callbackPhone"))) {
					part = x;
				}
			}
			if (part == null) {
				part = addPart(d, c, null, op.ct("callbackPhone"), op.ct("displayName"), 1);
			}
			part.put("state", "2");
		} else if (n.equals("controlConference")) {
			c.version++;
			return null;
		} else {
			throw new Components.Err(part == null && p != null ? "item-not-found" : "bad-request");
		}
		memberState(srv, c, part);
		if (n.equals("addParticipator") || n.equals("updateParticipator") || n.equals("callback")) {
			answer(srv, c);
		}
		return null;
	}

	private static void memberState(StubServer srv, Data.Conf c, Map<String, String> part) {
		c.version++;
		if (part != null) {
			El ev = new El("conferenceMemberState").kt("serialNumber", c.serial).kt("conferenceId", c.id)
					.kt("onlineCount", c.parts.size()).kt("version", c.version);
			ev.add(partEl(part, true));
			tell(srv, c, ev);
		}
	}

	/** The members being called answer a moment later, unless removed or the conference ended. */
	private static void answer(final StubServer srv, final Data.Conf c) {
		BRIDGE.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (srv.data) {
					for (Map<String, String> p : c.parts) {
						if (c.state != 3 && "2".equals(p.get("state"))) {
							p.put("state", "3");
							memberState(srv, c, p);
						}
					}
				}
			}
		}, ANSWER_MS);
	}

	/** A booked conference starts at its time, unless cancelled: it runs and the bridge calls its members. */
	private static void begin(final StubServer srv, final Data.Conf c, long wait) {
		BRIDGE.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (srv.data) {
					if (c.state == 1) {
						c.state = 0;
						for (Map<String, String> p : c.parts) {
							p.put("state", "2");
							memberState(srv, c, p);
						}
						state(srv, c);
						answer(srv, c);
					}
				}
			}
		}, wait);
	}

	/** The client's start times: local "yyyyMMdd00HHmm"; now when absent. */
	private static final String CLIENT_TIME = "yyyyMMdd00HHmm";

	private static long clientTime(String s) {
		try {
			return s == null || s.isEmpty() ? System.currentTimeMillis()
					: new SimpleDateFormat("yyyyMMddHHmm").parse(s.substring(0, 8) + s.substring(10)).getTime();
		} catch (ParseException | IndexOutOfBoundsException e) {
			return Data.parseTime(s);
		}
	}

	private static void put(Map<String, String> m, String k, String v) {
		if (v != null) {
			m.put(k, v);
		}
	}

	private static Map<String, String> addPart(Data d, Data.Conf c, String sip, String number, String name, int role) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		Data.User u = null;
		for (Data.User x : d.users.values()) {
			// an empty sip or number names nobody (users registered by the client have no SIP account)
			if ((!x.sip.isEmpty() && (x.sip.equals(sip) || x.sip.equals(number)))
					|| (number != null && !number.isEmpty() && number.equals(x.mobile))) {
				u = x;
			}
		}
		p.put("id", String.valueOf(++c.lastPart));
		p.put("jid", u == null ? "" : d.jid(u.username));
		p.put("mobile", u == null ? (number == null ? "" : number) : u.mobile);
		p.put("sipAccount", sip == null || sip.isEmpty() ? (u == null ? "" : u.sip) : sip);
		p.put("callNumber", number == null ? "" : number);
		p.put("name", name == null ? (u == null ? "" : u.name) : name);
		p.put("state", "2");
		p.put("role", String.valueOf(role));
		c.parts.add(p);
		return p;
	}

	/** The chairman's SIP account, as conference events and queries name the chairman. */
	private static String chairSip(Data.Conf c) {
		for (Map<String, String> p : c.parts) {
			if (p.get("role").equals("2")) {
				return p.get("sipAccount");
			}
		}
		return "";
	}

	private static Map<String, String> find(Data.Conf c, String id) {
		for (Map<String, String> p : c.parts) {
			if (p.get("id").equals(id)) {
				return p;
			}
		}
		return null;
	}

	private static boolean member(Data d, Data.Conf c, String jid) {
		for (Map<String, String> p : c.parts) {
			if (jid.equals(p.get("jid"))) {
				return true;
			}
		}
		return false;
	}

	private static El partEl(Map<String, String> p, boolean errorCode) {
		El e = new El("participator");
		for (Map.Entry<String, String> x : p.entrySet()) {
			e.a(x.getKey(), x.getValue());
		}
		return errorCode ? e.a("errorCode", "0") : e;
	}

	private static El parts(Data.Conf c, boolean errorCode) {
		El ps = new El("participators");
		for (Map<String, String> p : c.parts) {
			ps.add(partEl(p, errorCode));
		}
		return ps;
	}

	private static El confEl(Data d, Data.Conf c, String name, boolean query) {
		El r = new El(name).kt("serialNumber", c.serial).kt("conferenceId", c.id);
		if (query) {
			r.kt("type", c.type).kt("subject", c.subject).kt("chairman", chairSip(c)).kt("version", c.version);
		}
		return r.kt("chatRoomId", c.chatRoomId).kt("confWireNumber", c.serial).add(parts(c, query));
	}

	/**
	 * Tells the members a conference's state. The event counts otherwise than the lists (0 running,
	 * 1 booked, 3 over): its 0 tells the conference is over, so a running one is told as 2.
	 */
	private static void state(StubServer srv, Data.Conf c) {
		tell(srv, c, new El("conferenceState").kt("serialNumber", c.serial).kt("conferenceId", c.id).kt("state", c.state == 0 ? 2 : c.state));
	}

	private static void tell(StubServer srv, Data.Conf c, El ev) {
		Set<String> jids = new LinkedHashSet<String>();
		for (Map<String, String> p : c.parts) {
			if (!p.get("jid").isEmpty()) {
				jids.add(p.get("jid"));
			}
		}
		Rooms.tell(srv, jids, "cti", Components.CTI, ev);
	}
}
