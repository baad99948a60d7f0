/*
 * Stand-in for the app's server (XMPP, file HTTP, JSON-RPC): the HTTP side. The file port takes
 * uploads (PUT/POST /upload/<id>, resumable with Range) and serves downloads (GET /files/<id>
 * with the download token, Range answered with 206), the org file (/org/<id>.tar.gz), log
 * uploads (/logs/..., GET of a directory lists its logs), the admin's request for a user's logs
 * (POST /admin/uploadLogs?user=<name>), its news pushed through a public account (POST
 * /admin/pushNews?account=<node>&title=..&desc=..&url=..) and plain pages (/pages/...). The
 * JSON-RPC service answers at /plugins/eimplugin/jsonrpc over http and over https (a self-signed
 * key made at start by the JDK's keytool).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

final class Http {

	static final String APP_VERSION = "1.0.0";
	static final String RPC_PATH = "/plugins/eimplugin/jsonrpc";

	private final StubServer srv;
	private final HttpServer files;
	private final HttpServer rpc;
	private HttpsServer rpcs;
	private final Map<String, String> authCodes = new LinkedHashMap<String, String>();
	private final Map<String, byte[]> logs = new LinkedHashMap<String, byte[]>();
	/** The client version queryInstallation offers, and "default" or "force" (see StubServer.offerVersion). */
	volatile String offeredVersion = APP_VERSION;
	volatile String offeredControl = "default";
	/** The JSON-RPC calls taken, in order, each as its scheme and method (see StubServer.rpcCalls). */
	final List<String> rpcCalls = new ArrayList<String>();

	Http(StubServer srv, InetAddress local, int filePort, int rpcPort, int rpcsPort) throws IOException {
		this.srv = srv;
		files = HttpServer.create(new InetSocketAddress(local, filePort), 16);
		files.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					fileRequest(ex);
				} catch (RuntimeException e) {
					StubServer.log("http: " + e);
					send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					ex.close();
				}
			}
		});
		HttpHandler rpcHandler = new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					rpcRequest(ex);
				} finally {
					ex.close();
				}
			}
		};
		rpc = HttpServer.create(new InetSocketAddress(local, rpcPort), 16);
		rpc.createContext(RPC_PATH, rpcHandler);
		files.setExecutor(Executors.newCachedThreadPool());
		rpc.setExecutor(Executors.newCachedThreadPool());
		files.start();
		rpc.start();
		try {
			rpcs = HttpsServer.create(new InetSocketAddress(local, rpcsPort), 16);
			rpcs.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
			rpcs.createContext(RPC_PATH, rpcHandler);
			rpcs.setExecutor(Executors.newCachedThreadPool());
			rpcs.start();
		} catch (Exception e) {
			StubServer.log("no https rpc: " + e);
			rpcs = null;
		}
	}

	int filePort() {
		return files.getAddress().getPort();
	}

	int rpcPort() {
		return rpc.getAddress().getPort();
	}

	int rpcsPort() {
		return rpcs == null ? -1 : rpcs.getAddress().getPort();
	}

	void stop() {
		files.stop(0);
		rpc.stop(0);
		if (rpcs != null) {
			rpcs.stop(0);
		}
	}

	/** A key pair and self-signed certificate for the server's address, made by keytool in a temp store. */
	private static SSLContext selfSigned() throws Exception {
		File store = File.createTempFile("stubserver", ".p12");
		store.delete();
		store.deleteOnExit();
		char[] pass = Long.toHexString(new SecureRandom().nextLong()).toCharArray();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-dname", "CN=" + StubServer.ADDRESS, "-ext", "SAN=IP:" + StubServer.ADDRESS + ",DNS:localhost",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(pass), "-keypass",
				new String(pass)).redirectErrorStream(true).start();
		readAll(p.getInputStream());
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(store);
		try {
			ks.load(in, pass);
		} finally {
			in.close();
		}
		store.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// ---- files

	private void fileRequest(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		Data d = srv.data;
		if (path.startsWith("/upload/") && (method.equals("PUT") || method.equals("POST"))) {
			byte[] body = readAll(ex.getRequestBody());
			Data.FileRec f;
			boolean done;
			synchronized (d) {
				f = d.files.get(path.substring("/upload/".length()));
				if (f == null || f.done) {
					send(ex, f == null ? 404 : 409, "text/plain", new byte[0]);
					return;
				}
				long offset = rangeStart(ex.getRequestHeaders().getFirst("Range"));
				byte[] old = f.data == null ? new byte[0] : f.data;
				int keep = (int) Math.min(offset, old.length);
				byte[] all = new byte[keep + body.length];
				System.arraycopy(old, 0, all, 0, keep);
				System.arraycopy(body, 0, all, keep, body.length);
				f.data = all;
				if (f.size <= 0) {
					f.size = all.length;
				}
				done = all.length >= f.size;
				if (done) {
					f.done = true;
					Files.completed(srv, f);
				}
			}
			byte[] json = Json.write(Json.obj("id", f.id, "downloadURL", Files.url(srv, f), "size", f.data.length,
					"complete", done)).getBytes(StandardCharsets.UTF_8);
			send(ex, 200, "application/json", json);
		} else if (path.startsWith("/files/") && method.equals("GET")) {
			String user = query.get("token") == null ? null : d.tokens.get(query.get("token"));
			if (user == null) {
				send(ex, 401, "text/plain", "token required".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String id = path.substring("/files/".length());
			if (id.indexOf('/') > 0) {
				id = id.substring(0, id.indexOf('/'));
			}
			Data.FileRec f;
			synchronized (d) {
				f = d.files.get(id);
				if (f != null && f.done) {
					f.downloadCount++;
				}
			}
			if (f == null || !f.done || "deleted".equals(f.status) || "org".equals(f.kind)) {
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			sendRange(ex, f, f.mime == null || f.mime.isEmpty() ? "application/octet-stream" : f.mime);
		} else if (path.startsWith("/org/") && method.equals("GET")) {
			String id = path.substring("/org/".length()).replace(".tar.gz", "");
			Data.FileRec f = d.files.get(id);
			if (f == null || !"org".equals(f.kind)) {
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			sendRange(ex, f, "application/gzip");
		} else if (path.equals("/admin/uploadLogs") && method.equals("POST")) {
			// the admin console asks a user's client for its logs, to be put under /logs/<user>/
			Data.User u = d.user(query.get("user"));
			if (u == null) {
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			srv.push(u.username, "jeutils", Components.UTILS,
					new El("uploadLogs").kt("uploadDir", srv.fileBase() + "/logs/" + u.username));
			send(ex, 200, "text/plain", new byte[0]);
		} else if (path.equals("/admin/pushNews") && method.equals("POST")) {
			// the admin console publishes an article through a public account (account=<node>)
			boolean sent = srv.components.pushNews(query.get("account"), query.get("title"), query.get("desc"),
					query.get("url"));
			send(ex, sent ? 200 : 404, "text/plain", new byte[0]);
		} else if (path.startsWith("/logs/")) {
			if (method.equals("GET") && path.endsWith("/")) {
				// the names of the logs put under that directory, one a line
				StringBuilder names = new StringBuilder();
				synchronized (logs) {
					for (String key : logs.keySet()) {
						if (key.startsWith(path)) {
							names.append(key.substring(path.length())).append('\n');
						}
					}
				}
				send(ex, 200, "text/plain; charset=utf-8", names.toString().getBytes(StandardCharsets.UTF_8));
			} else if (method.equals("GET")) {
				byte[] log;
				synchronized (logs) {
					log = logs.get(path);
				}
				send(ex, log == null ? 404 : 200, "application/octet-stream", log == null ? new byte[0] : log);
			} else {
				byte[] body = readAll(ex.getRequestBody());
				synchronized (logs) {
					logs.put(path, body);
				}
				send(ex, 200, "text/plain", new byte[0]);
			}
		} else if (path.startsWith("/pages/") && method.equals("GET")) {
			String title = El.esc(path.substring("/pages/".length()));
			String html = "<html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h3>" + title
					+ "</h3><p>" + El.esc(String.valueOf(query)) + "</p></body></html>";
			send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	private static long rangeStart(String range) {
		if (range == null || !range.startsWith("bytes=")) {
			return 0;
		}
		String start = range.substring(6, range.indexOf('-') < 0 ? range.length() : range.indexOf('-'));
		return Components.parseLong(start, 0);
	}

	private void sendRange(HttpExchange ex, Data.FileRec f, String type) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		byte[] data = f.data;
		long start = rangeStart(range);
		if (range == null || start == 0) {
			send(ex, 200, type, data);
			return;
		}
		if (start >= data.length) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			send(ex, 416, type, new byte[0]);
			return;
		}
		byte[] part = new byte[data.length - (int) start];
		System.arraycopy(data, (int) start, part, 0, part.length);
		ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
		send(ex, 206, type, part);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if ("close".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Connection"))) {
			ex.getResponseHeaders().set("Connection", "close"); // closed after this answer as asked: say so, or the client reuses it
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (raw == null) {
			return m;
		}
		for (String kv : raw.split("&")) {
			int eq = kv.indexOf('=');
			try {
				m.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return m;
	}

	// ---- JSON-RPC

	private static final class RpcError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		RpcError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	@SuppressWarnings("unchecked")
	private void rpcRequest(HttpExchange ex) throws IOException {
		Object id = null;
		Object reply;
		try {
			Map<String, Object> req = (Map<String, Object>) Json.parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
			id = req.get("id");
			Object params = req.get("params");
			Map<String, Object> p = params instanceof Map ? (Map<String, Object>) params : new LinkedHashMap<String, Object>();
			synchronized (srv.data) {
				rpcCalls.add((ex instanceof HttpsExchange ? "https " : "http ") + req.get("method"));
				reply = Json.obj("jsonrpc", "2.0", "id", id, "result", call(String.valueOf(req.get("method")), p));
			}
		} catch (RpcError e) {
			reply = Json.obj("jsonrpc", "2.0", "id", id, "error", Json.obj("code", e.code, "message", e.getMessage()));
		} catch (RuntimeException e) {
			reply = Json.obj("jsonrpc", "2.0", "id", id, "error", Json.obj("code", -32700, "message", String.valueOf(e)));
		}
		send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
	}

	private Object call(String method, Map<String, Object> p) throws RpcError {
		Data d = srv.data;
		if (method.equals("utils.client.getServerAddrConfig")) {
			return Json.obj("eimfs.baseUrl", srv.fileBase(), "eimfs.baseUrlSafe", srv.fileBase(),
					"xmpp.login.ip", StubServer.ADDRESS, "xmpp.login.port", String.valueOf(srv.getXmppPort()),
					"eim.http.port", String.valueOf(srv.getHttpPort()), "adjustUrlList", new ArrayList<Object>());
		} else if (method.equals("utils.client.getGeneralConfig")) {
			Map<String, Object> all = Json.obj("sms.signature", "[Demo]", "web.serviceLicense.url", srv.fileBase() + "/pages/license",
					"web.customerService.url", srv.fileBase() + "/pages/service", "client.guice.url", srv.fileBase() + "/pages/guide",
					"client.retrieve.pwd.enabled", "true", "client.modify.pwd.enabled", "true", "company_name", "Demo Corp",
					"client.share.umeng.website.url", srv.fileBase() + "/pages/share", "client.share.qrCode.url",
					srv.fileBase() + "/pages/qrcode", "client.share.umeng.desc", "Demo messenger",
					"client.sms.shareApp", "Get the messenger at " + srv.fileBase() + "/pages/share");
			List<Object> props = new ArrayList<Object>();
			Object names = p.get("propNames");
			for (Map.Entry<String, Object> e : all.entrySet()) {
				if (!(names instanceof List) || ((List<?>) names).isEmpty() || ((List<?>) names).contains(e.getKey())) {
					props.add(Json.obj("name", e.getKey(), "value", e.getValue()));
				}
			}
			return Json.obj("properties", props);
		} else if (method.equals("utils.client.searchUsername")) {
			Data.User u = d.findUser(str(p, "key"));
			if (u == null) {
				throw new RpcError(612, "no such user"); // the client's RESOURCE_NOT_EXISTS
			}
			return Json.obj("username", u.username, "status", u.status, "name", u.name);
		} else if (method.equals("utils.client.applyAuthCodeByAuthKey") || method.equals("utils.client.applyAuthCode")) {
			String key = p.containsKey("authKey") ? str(p, "authKey") : str(p, "phone");
			String type = str(p, "type");
			boolean known = d.findUser(key) != null;
			if (("userRegister".equals(type) || "bindMobile".equals(type)) == known && type != null && !type.isEmpty()) {
				throw new RpcError(known ? 601 : 404, known ? "already registered" : "no such user");
			}
			String code = String.valueOf(1000 + new SecureRandom().nextInt(9000)); // the client reads 4-digit codes from the SMS
			authCodes.put(key, code);
			String sendTo = key.length() > 7 ? key.substring(0, 3) + "****" + key.substring(key.length() - 4) : key;
			return Json.obj("sendTo", sendTo);
		} else if (method.equals("utils.client.authCodeByAuthKey") || method.equals("utils.client.authCode")) {
			String key = p.containsKey("authKey") ? str(p, "authKey") : str(p, "phone");
			code(key, str(p, "authCode"));
			return Json.obj("authKey", key);
		} else if (method.equals("org.user.register")) {
			String phone = str(p, "phone");
			code(phone, str(p, "authCode"));
			if (d.findUser(phone) != null) {
				throw new RpcError(601, "already registered");
			}
			weak(str(p, "password"));
			Data.User u = d.addUser("u" + phone, str(p, "password"), str(p, "name"), phone);
			authCodes.remove(phone);
			return Json.obj("userId", u.username);
		} else if (method.equals("utils.client.modifyPwd")) {
			String key = str(p, "authKey");
			code(key, str(p, "authCode"));
			Data.User u = d.findUser(key);
			if (u == null) {
				throw new RpcError(404, "no such user");
			}
			weak(str(p, "password"));
			u.password = str(p, "password");
			u.pwdChanged = true;
			u.forcePwdChange = false;
			authCodes.remove(key);
			return Json.obj("userId", u.username);
		} else if (method.equals("utils.client.checkPassword")) {
			weak(str(p, "password"));
			return Json.obj("strong", Boolean.TRUE);
		} else if (method.equals("utils.client.queryInstallation")) {
			List<Object> log = new ArrayList<Object>();
			log.add("Version " + offeredVersion);
			return Json.obj("version", offeredVersion, "downloadURL", srv.fileBase() + "/pages/download", "extControl",
					offeredControl, "versionLog", log);
		} else if (method.equals("utils.client.ssoLogin")) {
			throw new RpcError(615, "unknown ticket");
		}
		throw new RpcError(-32601, "method not found: " + method);
	}

	private static String str(Map<String, Object> p, String key) {
		Object v = p.get(key);
		return v == null ? "" : String.valueOf(v);
	}

	private void code(String key, String code) throws RpcError {
		if (!checkAuthCode(key, code)) {
			throw new RpcError(612, "invalid code");
		}
	}

	long logSize(String fileName) {
		synchronized (logs) {
			for (Map.Entry<String, byte[]> e : logs.entrySet()) {
				if (fileName != null && e.getKey().endsWith("/" + fileName)) {
					return e.getValue().length;
				}
			}
		}
		return -1;
	}

	boolean checkAuthCode(String key, String code) {
		String issued = authCodes.get(key);
		return issued != null && issued.equals(code);
	}

	String authCode(String key) {
		synchronized (srv.data) {
			return authCodes.get(key);
		}
	}

	private static void weak(String pwd) throws RpcError {
		if (isWeak(pwd)) {
			throw new RpcError(605, "password too weak");
		}
	}

	/** A password of fewer than 8 characters, or of digits or letters only, is too weak. */
	static boolean isWeak(String pwd) {
		return pwd == null || pwd.length() < 8 || pwd.matches("[0-9]*") || pwd.matches("[A-Za-z]*");
	}
}
