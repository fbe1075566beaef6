/*
 * Wraps HTTPS calls to the server's /api/ routes, holding the access token in memory and the
 * refresh token in SessionStore. json and chunk send requests through raw, which opens a
 * connection via connection(), writes the body, reads at most 8 MiB and turns any non-2xx status
 * into a Failure carrying the server's "error" code. An authenticated call that gets a 401 calls
 * renew once and retries. restore or session must run before authenticated calls, since connection
 * throws SESSION_EXPIRED while access is null. The entry points are synchronized on the instance,
 * so renewal and requests never interleave across threads.
 */
package ru.brimelor.oblako;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class Api {
    /**
     * The default factory casts url.openConnection(), and a second constructor lets a caller
     * supply its own.
     */
    interface Connections { HttpsURLConnection open(URL url) throws Exception; }
    static final String BASE = "https://files.example";
    /**
     * code is the server's "error" field, "HTTP_<status>", or a local code such as
     * SESSION_EXPIRED, and it is also the exception message.
     */
    static final class Failure extends IOException {
        final int status;
        final String code;
        Failure(int status, String code) { super(code); this.status = status; this.code = code; }
    }

    private final SessionStore store;
    private final Connections connections;
    private String access;
    private String refresh;

    Api(SessionStore store) { this(store, url -> (HttpsURLConnection) url.openConnection()); }
    Api(SessionStore store, Connections connections) { this.store = store; this.connections = connections; }

    /**
     * Alternating key/value arguments, so object("name", "A", "size", 3) gives
     * {"name":"A","size":3}. Keys must be Strings, no arguments give {}, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static JSONObject object(Object... pairs) throws JSONException {
        JSONObject value = new JSONObject();
        for (int index = 0; index < pairs.length; index += 2) value.put((String) pairs[index], pairs[index + 1]);
        return value;
    }

    /**
     * Returns false with no network call when nothing is stored. Otherwise any Failure from renew
     * propagates.
     */
    synchronized boolean restore() throws Exception {
        refresh = store.load();
        if (refresh == null) return false;
        renew();
        return true;
    }

    /**
     * The refresh token is saved to the store before the fields change, so a failing save leaves
     * the in-memory tokens untouched.
     */
    synchronized void session(JSONObject session) throws Exception {
        String nextRefresh = session.getString("refreshToken");
        store.save(nextRefresh);
        refresh = nextRefresh;
        access = session.getString("accessToken");
    }

    /**
     * After this, every authenticated request throws 401 SESSION_EXPIRED before anything is sent.
     */
    synchronized void forget() { access = null; refresh = null; store.clear(); }

    /**
     * Posts the refresh token without authorization and installs the returned session. Only 401 or
     * 403 drop the session; other failures such as a 500 keep both tokens.
     */
    private synchronized void renew() throws Exception {
        if (refresh == null) throw new Failure(401, "SESSION_EXPIRED");
        try { session(new JSONObject(raw("POST", "/api/auth/refresh", object("refreshToken", refresh).toString().getBytes(StandardCharsets.UTF_8), false, null))); }
        catch (Failure error) { if (error.status == 401 || error.status == 403) forget(); throw error; }
    }

    /**
     * A null body on anything but GET or HEAD is sent as "{}". A 401 leads to one renew and one
     * retry with the same bytes, and a second 401 propagates. A blank reply gives an empty
     * JSONObject; otherwise the result is whatever value the text starts with, which callers cast.
     */
    synchronized Object json(String method, String path, JSONObject body, boolean auth) throws Exception {
        if (body == null && !"GET".equals(method) && !"HEAD".equals(method)) body = new JSONObject();
        byte[] encoded = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        String text;
        try { text = raw(method, path, encoded, auth, null); }
        catch (Failure error) {
            // Unauthenticated calls are not retried, since a new token would not change them.
            if (!auth || error.status != 401) throw error;
            renew();
            text = raw(method, path, encoded, true, null);
        }
        return text.isBlank() ? new JSONObject() : new JSONTokener(text).nextValue();
    }

    /**
     * Sends raw bytes tagged with their offset and retries once after renew on a 401. The reply
     * must be a JSON object.
     */
    synchronized JSONObject chunk(String uploadId, long offset, byte[] body) throws Exception {
        String text;
        try { text = raw("PUT", "/api/uploads/" + uploadId + "/chunk", body, true, Long.toString(offset)); }
        catch (Failure error) {
            if (error.status != 401) throw error;
            renew();
            text = raw("PUT", "/api/uploads/" + uploadId + "/chunk", body, true, Long.toString(offset));
        }
        return new JSONObject(text);
    }

    private HttpsURLConnection connection(String method, String path, boolean auth) throws Exception {
        // Keeps every request under BASE's /api/ tree, with no line breaks or backslashes in the
        // path.
        if (!path.startsWith("/api/") || path.contains("\r") || path.contains("\n") || path.contains("\\")) throw new IOException("Недопустимый маршрут");
        HttpsURLConnection value = connections.open(new URL(BASE + path));
        // Without automatic redirects, a 3xx reply never carries the bearer token elsewhere and
        // surfaces in raw as a Failure.
        value.setInstanceFollowRedirects(false);
        value.setConnectTimeout(20000);
        value.setReadTimeout(60000);
        value.setRequestMethod(method);
        value.setRequestProperty("Accept", "application/json");
        if (auth) {
            if (access == null) throw new Failure(401, "SESSION_EXPIRED");
            value.setRequestProperty("Authorization", "Bearer " + access);
        }
        return value;
    }

    // A non-null offset marks a binary upload chunk instead of a JSON body.
    private String raw(String method, String path, byte[] body, boolean auth, String offset) throws Exception {
        HttpsURLConnection value = connection(method, path, auth);
        // disconnect in the finally block runs on success, on Failure and on I/O errors alike.
        try {
            if (body != null) {
                value.setDoOutput(true);
                // The Content-Length is fixed to the array size, so the body is streamed rather
                // than buffered again.
                value.setFixedLengthStreamingMode(body.length);
                value.setRequestProperty("Content-Type", offset == null ? "application/json" : "application/octet-stream");
                if (offset != null) value.setRequestProperty("X-Upload-Offset", offset);
                try (OutputStream stream = value.getOutputStream()) { stream.write(body); }
            }
            int status = value.getResponseCode();
            // The error stream may be null, and read then yields "".
            String text = read(status >= 200 && status < 300 ? value.getInputStream() : value.getErrorStream());
            if (status < 200 || status >= 300) {
                String code = "HTTP_" + status;
                // A body that is not JSON keeps the fallback, so a 404 with an HTML page gives
                // code "HTTP_404".
                try { code = new JSONObject(text).optString("error", code); } catch (JSONException ignored) {}
                throw new Failure(status, code);
            }
            return text;
        } finally { value.disconnect(); }
    }

    /**
     * Returns a still-open 200 connection that the caller must read and disconnect. A 401 is
     * retried once after renew; any other status, including other 2xx codes, disconnects and
     * throws DOWNLOAD_FAILED, and a failure while the status is read disconnects too.
     */
    synchronized HttpsURLConnection download(String path) throws Exception {
        HttpsURLConnection value = connection("GET", path, true);
        try {
            int status = value.getResponseCode();
            if (status == 401) {
                value.disconnect();
                renew();
                value = connection("GET", path, true);
                status = value.getResponseCode();
            }
            if (status != 200) { value.disconnect(); throw new Failure(status, "DOWNLOAD_FAILED"); }
            return value;
        } catch (Exception e) { value.disconnect(); throw e; }
    }

    /**
     * A null stream gives "". The size check runs before each write, so exactly 8 MiB passes but
     * one more byte throws. Text is decoded as UTF-8 and the stream is closed.
     */
    private static String read(InputStream stream) throws Exception {
        if (stream == null) return "";
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] bytes = new byte[8192];
            int count;
            while ((count = input.read(bytes)) != -1) {
                if (output.size() + count > 8 * 1024 * 1024) throw new IOException("Ответ сервера слишком большой");
                output.write(bytes, 0, count);
            }
            return output.toString("UTF-8");
        }
    }
}
