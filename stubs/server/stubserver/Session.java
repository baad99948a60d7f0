/*
 * Stand-in for the app's server (XMPP, file HTTP, JSON-RPC): one client connection on the XMPP
 * port. Reads the stream with StAX, authenticates with SASL DIGEST-MD5 (JDK SaslServer) or PLAIN,
 * binds a resource, and hands stanzas to StubServer for routing and to Components for the
 * server's own IQs.
 */
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

final class Session implements Runnable {

	static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	static final String NS_STREAMS = "http://etherx.jabber.org/streams";

	private final StubServer server;
	private final Socket socket;
	private final Writer out;
	private SaslServer sasl;
	private volatile boolean closed;
	String username;
	String resource;
	String fullJid;
	volatile boolean available;
	boolean sentFirstPresence;

	Session(StubServer server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
	}

	@Override
	public void run() {
		try {
			XMLInputFactory f = XMLInputFactory.newInstance();
			f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
			f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			InputStream in = socket.getInputStream();
			XMLStreamReader r = f.createXMLStreamReader(in, "UTF-8");
			while (!closed && r.hasNext()) {
				int ev = r.next();
				if (ev == XMLStreamConstants.START_ELEMENT) {
					if ("stream".equals(r.getLocalName()) && NS_STREAMS.equals(r.getNamespaceURI())) {
						openStream();
					} else {
						stanza(El.read(r));
					}
				} else if (ev == XMLStreamConstants.END_ELEMENT && "stream".equals(r.getLocalName())) {
					break;
				}
			}
		} catch (Exception e) {
			if (!closed) {
				StubServer.log("session " + fullJid + " ended: " + e);
			}
		} finally {
			close(null);
		}
	}

	synchronized void write(String xml) {
		if (closed) {
			return;
		}
		if (StubServer.DEBUG) {
			StubServer.log("-> " + fullJid + " " + xml);
		}
		try {
			out.write(xml);
			out.flush();
		} catch (IOException e) {
			closed = true;
		}
	}

	void send(El stanza) {
		write(stanza.xml());
	}

	/** Closes the stream, with a stream error when condition is given. */
	void close(String condition) {
		if (condition != null && !closed) {
			write("<stream:error><" + condition + " xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error>");
		}
		if (!closed) {
			write("</stream:stream>");
		}
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
			// closed anyway
		}
		server.ended(this);
	}

	private void openStream() {
		write("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client'"
				+ " xmlns:stream='http://etherx.jabber.org/streams' from='" + server.domain + "' id='"
				+ server.data.nextId("s") + "' version='1.0'>");
		if (username == null) {
			write("<stream:features><mechanisms xmlns='" + NS_SASL + "'><mechanism>DIGEST-MD5</mechanism>"
					+ "<mechanism>PLAIN</mechanism></mechanisms></stream:features>");
		} else {
			write("<stream:features><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
					+ "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></stream:features>");
		}
	}

	private void stanza(El e) throws Exception {
		if (StubServer.DEBUG) {
			StubServer.log("<- " + fullJid + " " + e.xml());
		}
		if (NS_SASL.equals(e.ns)) {
			sasl(e);
			return;
		}
		if (username == null) {
			// the unavailable presence a client sends while it closes after a failed login is
			// dropped: the stream ends anyway (an error reply would race the close)
			if (!e.name.equals("presence")) {
				close("not-authorized");
			}
			return;
		}
		if (e.name.equals("iq") && fullJid == null) {
			bind(e);
			return;
		}
		if (fullJid == null) {
			return;
		}
		e.attrs.put("from", fullJid);
		if (e.name.equals("message")) {
			server.message(this, e);
		} else if (e.name.equals("presence")) {
			server.presence(this, e);
		} else if (e.name.equals("iq")) {
			server.iq(this, e);
		}
	}

	private void sasl(El e) throws Exception {
		byte[] in = e.text().isEmpty() || e.text().equals("=") ? new byte[0] : Base64.getMimeDecoder().decode(e.text());
		if (e.name.equals("auth")) {
			String mech = e.attr("mechanism");
			if ("PLAIN".equals(mech)) {
				String[] parts = new String(in, StandardCharsets.UTF_8).split("\0", -1);
				if (parts.length == 3) {
					Data.User u = server.data.users.get(parts[1].toLowerCase());
					if (u != null && u.password.equals(parts[2])) {
						succeed(u.username, null);
						return;
					}
				}
				fail();
				return;
			}
			if (!"DIGEST-MD5".equals(mech)) {
				write("<failure xmlns='" + NS_SASL + "'><invalid-mechanism/></failure>");
				return;
			}
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("com.sun.security.sasl.digest.realm", server.domain);
			props.put(Sasl.QOP, "auth");
			sasl = Sasl.createSaslServer("DIGEST-MD5", "xmpp", null, props, new Handler());
		} else if (!e.name.equals("response") || sasl == null) {
			fail();
			return;
		}
		try {
			byte[] challenge = sasl.isComplete() ? null : sasl.evaluateResponse(in);
			if (sasl.isComplete()) {
				if (challenge != null && challenge.length > 0) {
					// rspauth goes in a last challenge; the empty response that answers it ends it
					write("<challenge xmlns='" + NS_SASL + "'>" + Base64.getEncoder().encodeToString(challenge) + "</challenge>");
					return;
				}
				succeed(sasl.getAuthorizationID(), null);
			} else {
				write("<challenge xmlns='" + NS_SASL + "'>" + Base64.getEncoder().encodeToString(challenge) + "</challenge>");
			}
		} catch (SaslException ex) {
			fail();
		}
	}

	private void succeed(String user, byte[] data) {
		username = user.toLowerCase();
		sasl = null;
		write("<success xmlns='" + NS_SASL + "'/>");
	}

	private void fail() {
		sasl = null;
		write("<failure xmlns='" + NS_SASL + "'><not-authorized/></failure>");
	}

	private void bind(El iq) {
		El bind = iq.child("bind");
		if (bind == null) {
			El session = iq.child("session");
			server.reply(this, iq, session == null ? null : new El("session", session.ns), session == null ? "not-allowed" : null);
			return;
		}
		String res = bind.ct("resource");
		resource = res == null || res.isEmpty() ? server.data.nextId("res") : res;
		fullJid = server.data.jid(username) + "/" + resource;
		server.bound(this);
		El reply = new El("bind", bind.ns);
		reply.kt("jid", fullJid);
		server.reply(this, iq, reply, null);
	}

	/** Gives the JDK DIGEST-MD5 server the stored password of the user it names. */
	private final class Handler implements CallbackHandler {
		@Override
		public void handle(Callback[] callbacks) {
			String name = null;
			for (Callback cb : callbacks) {
				if (cb instanceof NameCallback) {
					NameCallback nc = (NameCallback) cb;
					name = nc.getDefaultName() == null ? nc.getName() : nc.getDefaultName();
				} else if (cb instanceof RealmCallback) {
					RealmCallback rc = (RealmCallback) cb;
					rc.setText(rc.getDefaultText() == null ? server.domain : rc.getDefaultText());
				} else if (cb instanceof PasswordCallback) {
					Data.User u = name == null ? null : server.data.users.get(name.toLowerCase());
					// an unknown user gets a password no one knows, so the digest fails
					((PasswordCallback) cb).setPassword((u == null ? "\u0000" + System.nanoTime() : u.password).toCharArray());
				} else if (cb instanceof AuthorizeCallback) {
					AuthorizeCallback ac = (AuthorizeCallback) cb;
					String authz = ac.getAuthorizationID();
					ac.setAuthorized(authz == null || authz.equalsIgnoreCase(ac.getAuthenticationID()));
					if (ac.isAuthorized()) {
						ac.setAuthorizedID(ac.getAuthenticationID());
					}
				}
			}
		}
	}
}
