/*
 * Stand-in for the app's server (XMPP, file HTTP, JSON-RPC): a small XML element, read from a
 * StAX stream one stanza at a time and written back as text.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class El {

	final String name;
	String ns;
	final Map<String, String> attrs = new LinkedHashMap<String, String>();
	final List<El> kids = new ArrayList<El>();
	final StringBuilder text = new StringBuilder();

	El(String name) {
		this.name = name;
	}

	El(String name, String ns) {
		this.name = name;
		this.ns = ns;
	}

	/** Sets an attribute; a null value leaves it out. */
	El a(String key, Object value) {
		if (value != null) {
			attrs.put(key, String.valueOf(value));
		}
		return this;
	}

	El t(Object value) {
		if (value != null) {
			text.append(value);
		}
		return this;
	}

	El add(El kid) {
		if (kid != null) {
			kids.add(kid);
		}
		return this;
	}

	/** Adds and returns a new child. */
	El k(String name) {
		El kid = new El(name);
		kids.add(kid);
		return kid;
	}

	/** Adds a child holding only text; returns this. */
	El kt(String name, Object value) {
		k(name).t(value == null ? "" : value);
		return this;
	}

	String attr(String key) {
		return attrs.get(key);
	}

	El child(String name) {
		for (El kid : kids) {
			if (kid.name.equals(name)) {
				return kid;
			}
		}
		return null;
	}

	El first() {
		return kids.isEmpty() ? null : kids.get(0);
	}

	List<El> all(String name) {
		List<El> list = new ArrayList<El>();
		for (El kid : kids) {
			if (kid.name.equals(name)) {
				list.add(kid);
			}
		}
		return list;
	}

	/** Every element of that name below this one, at any depth. */
	List<El> deep(String name, List<El> into) {
		for (El kid : kids) {
			if (kid.name.equals(name)) {
				into.add(kid);
			}
			kid.deep(name, into);
		}
		return into;
	}

	String text() {
		return text.toString().trim();
	}

	/** Trimmed text of the named child, or null when there is no such child. */
	String ct(String name) {
		El kid = child(name);
		return kid == null ? null : kid.text();
	}

	El copy() {
		El c = new El(name, ns);
		c.attrs.putAll(attrs);
		c.text.append(text);
		for (El kid : kids) {
			c.kids.add(kid.copy());
		}
		return c;
	}

	String xml() {
		StringBuilder sb = new StringBuilder();
		write(sb, "jabber:client");
		return sb.toString();
	}

	void write(StringBuilder sb, String parentNs) {
		sb.append('<').append(name);
		if (ns != null && !ns.equals(parentNs)) {
			sb.append(" xmlns=\"").append(esc(ns)).append('"');
		}
		for (Map.Entry<String, String> e : attrs.entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
		}
		if (kids.isEmpty() && text.length() == 0) {
			sb.append("/>");
			return;
		}
		sb.append('>').append(esc(text.toString()));
		String myNs = ns == null ? parentNs : ns;
		for (El kid : kids) {
			kid.write(sb, myNs);
		}
		sb.append("</").append(name).append('>');
	}

	static String esc(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Reads the element the reader stands on (a START_ELEMENT) up to its end tag. */
	static El read(XMLStreamReader r) throws XMLStreamException {
		String uri = r.getNamespaceURI();
		El e = new El(r.getLocalName(), uri == null || uri.isEmpty() ? null : uri);
		for (int i = 0; i < r.getAttributeCount(); i++) {
			String prefix = r.getAttributePrefix(i);
			String key = r.getAttributeLocalName(i);
			e.attrs.put(prefix == null || prefix.isEmpty() ? key : prefix + ":" + key, r.getAttributeValue(i));
		}
		while (true) {
			int ev = r.next();
			if (ev == XMLStreamConstants.START_ELEMENT) {
				e.kids.add(read(r));
			} else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA
					|| ev == XMLStreamConstants.SPACE) {
				e.text.append(r.getText());
			} else if (ev == XMLStreamConstants.END_ELEMENT) {
				return e;
			}
		}
	}
}
