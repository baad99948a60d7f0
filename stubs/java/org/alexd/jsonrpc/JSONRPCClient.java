/*
 * Stand-in for the android-json-rpc library (org.alexd.jsonrpc), which is not served: a
 * JSON-RPC 1.0/2.0 client that POSTs each call to one URL over HTTP or HTTPS with
 * HttpURLConnection (HTTPS uses the platform's default socket factory and host name check).
 */
package org.alexd.jsonrpc;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class JSONRPCClient {

    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final String mUri;
    private final JSONRPCParams.Versions mVersion;
    private int mConnectionTimeout = 15000;
    private int mSoTimeout = 15000;

    private JSONRPCClient(String uri, JSONRPCParams.Versions version) {
        mUri = uri;
        mVersion = version;
    }

    public static JSONRPCClient create(String uri, JSONRPCParams.Versions version) {
        return new JSONRPCClient(uri, version);
    }

    public void setConnectionTimeout(int connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        mSoTimeout = soTimeout;
    }

    /**
     * Calls method with named parameters and returns the reply's "result" (a JSONObject,
     * JSONArray, String, Number, Boolean, or null for JSON null). An error reply, an HTTP or I/O
     * failure, or a reply that is not JSON throws JSONRPCException.
     */
    public Object call(String method, JSONObject params) throws JSONRPCException {
        return doCall(method, params);
    }

    private Object doCall(String method, JSONObject params) throws JSONRPCException {
        JSONObject request = new JSONObject();
        int id = sNextId.getAndIncrement();
        try {
            if (mVersion == JSONRPCParams.Versions.VERSION_2) {
                request.put("jsonrpc", "2.0");
            }
            request.put("id", id);
            request.put("method", method);
            request.put("params", params);
        } catch (JSONException e) {
            throw new JSONRPCException("Invalid JSON request", e);
        }
        JSONObject reply = post(request);
        Object error = reply.opt("error");
        if (error != null && error != JSONObject.NULL) {
            throw new JSONRPCException(error);
        }
        Object result = reply.opt("result");
        return result == JSONObject.NULL ? null : result;
    }

    private JSONObject post(JSONObject request) throws JSONRPCException {
        HttpURLConnection conn = null;
        try {
            byte[] body = request.toString().getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(mUri).openConnection();
            conn.setConnectTimeout(mConnectionTimeout);
            conn.setReadTimeout(mSoTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : readAll(in);
            if (code >= 400 && !text.trim().startsWith("{")) {
                throw new JSONRPCException("HTTP status code: " + code);
            }
            return new JSONObject(text);
        } catch (IOException e) {
            throw new JSONRPCException("IO error: " + e.getMessage(), e);
        } catch (JSONException e) {
            throw new JSONRPCException("Invalid JSON response", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1) {
                buf.write(b, 0, n);
            }
            return buf.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
