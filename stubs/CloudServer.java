/*
 * Stand-in for the file cloud's HTTPS JSON server, NOT the real server. It keeps everything in
 * memory (lost on exit) and serves the app's /api/ routes for its tests and for running the app
 * here: sign-in (the first login with an email creates that account), folders and their grants,
 * files with chunked uploads and versions, moves, share links, organizations, members and
 * invitations. It does not persist anything, enforce quotas, expire access tokens, serve share
 * pages or send mail: each invitation letter is appended to the mail log as one line
 * "to=<email> token=<token>".
 * Run from the project root (listens on 127.0.0.1:443 with the key store's key):
 *   java -cp .stub/json.jar stubs/CloudServer.java <keystore.p12> <storepass> <mail.log>
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.*;
import java.util.regex.*;
import javax.net.ssl.*;
import org.json.*;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardOpenOption.*;

public class CloudServer {
  // Permission ranks; 0 is no access.
  static final String[] PERMS = {null, "READ", "WRITE", "FULL", "OWNER"};
  static final int READ = 1, WRITE = 2, FULL = 3, OWNER = 4;
  static final long QUOTA = 10L << 30;
  static final DateTimeFormatter TIME =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
  static final SecureRandom RANDOM = new SecureRandom();

  /** Ends a request with {"error": code}. */
  static final class Fail extends RuntimeException {
    final int status;
    Fail(int status, String code) { super(code, null, false, false); this.status = status; }
  }

  // The model; every object gets a random UUID.
  static class Entity { final String id = UUID.randomUUID().toString(); }
  static final class User extends Entity { String email, password; }
  static final class Org extends Entity { String name; final Map<String, String> members = new LinkedHashMap<>(); }
  static final class Folder extends Entity {
    String name, parentId, orgId, ownerId;
    final Map<String, String> grants = new LinkedHashMap<>();
  }
  /** A file's content: the current one (time = updated_at) or a version (time = created_at). */
  static final class Content extends Entity { String sha; byte[] bytes; Instant time = Instant.now(); }
  static final class Item extends Entity {
    String name, folderId, orgId, ownerId;
    Content current;
    final LinkedList<Content> versions = new LinkedList<>(); // newest first
  }
  static final class Upload extends Entity {
    String userId, key, folderId, name, sha, fileId; // fileId set once complete
    long size;
    ByteArrayOutputStream data = new ByteArrayOutputStream();
  }
  static final class Invitation extends Entity { String orgId, email, role, token, status; Instant expires; }
  static final class Share extends Entity { String token = token(), userId, fileId, folderId; Instant created = Instant.now(); }

  /** One request: method, raw path, query, body bytes, and the matched path arguments. */
  static final class Req {
    final String method, path;
    final Headers headers;
    final byte[] raw;
    final Map<String, String> query = new HashMap<>();
    String[] args;
    private JSONObject body;

    Req(HttpExchange exchange, byte[] raw) {
      method = exchange.getRequestMethod();
      path = exchange.getRequestURI().getRawPath();
      headers = exchange.getRequestHeaders();
      this.raw = raw;
      String text = Objects.requireNonNullElse(exchange.getRequestURI().getRawQuery(), "");
      try {
        for (String pair : text.split("&")) {
          String[] kv = pair.split("=", 2);
          if (!pair.isEmpty()) query.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
        }
      } catch (IllegalArgumentException e) { throw new Fail(400, "INVALID_QUERY"); }
    }

    /** Matches "METHOD /path" where "*" captures one path segment into args. */
    boolean at(String route) {
      Matcher m = Pattern.compile(route.replace("*", "([^/]*)")).matcher(method + " " + path);
      if (!m.matches()) return false;
      args = new String[m.groupCount()];
      for (int i = 0; i < args.length; i++) args[i] = m.group(i + 1);
      return true;
    }

    /** The JSON object body; empty means {}. */
    JSONObject body() {
      if (body == null) {
        String text = new String(raw, UTF_8).trim();
        try { body = text.isEmpty() ? new JSONObject() : new JSONObject(text); }
        catch (JSONException e) { throw new Fail(400, "INVALID_JSON"); }
      }
      return body;
    }

    /** A trimmed body string; null when absent, null or blank. */
    String str(String key) {
      JSONObject b = body();
      String value = b.isNull(key) ? "" : b.optString(key).trim();
      return value.isEmpty() ? null : value;
    }

    String param(String key) {
      String value = query.get(key);
      return value == null || value.isBlank() ? null : value;
    }
  }

  final Path mail;
  final Map<String, User> users = new LinkedHashMap<>();
  final Map<String, String> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
  final Map<String, Org> orgs = new LinkedHashMap<>();
  final Map<String, Folder> folders = new LinkedHashMap<>();
  final Map<String, Item> files = new LinkedHashMap<>();
  final Map<String, Upload> uploads = new LinkedHashMap<>();
  final Map<String, Invitation> invitations = new LinkedHashMap<>();
  final Map<String, Share> shares = new LinkedHashMap<>();

  CloudServer(Path mail) { this.mail = mail; }

  public static void main(String[] args) throws Exception {
    if (args.length != 3) throw new IllegalArgumentException("usage: CloudServer <keystore.p12> <storepass> <mail.log>");
    char[] pass = args[1].toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Path.of(args[0]))) { store.load(in, pass); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, pass);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    CloudServer cloud = new CloudServer(Path.of(args[2]));
    Files.write(cloud.mail, new byte[0], CREATE, APPEND);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", cloud::exchange);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  // Transport

  void exchange(HttpExchange exchange) throws IOException {
    try {
      byte[] raw = exchange.getRequestBody().readAllBytes();
      int status = 200;
      Object reply;
      try { reply = serve(new Req(exchange, raw)); }
      catch (Fail f) { status = f.status; reply = obj("error", f.getMessage()); }
      catch (RuntimeException e) { status = 500; reply = obj("error", "INTERNAL"); }
      boolean binary = reply instanceof byte[];
      byte[] out = binary ? (byte[]) reply : reply.toString().getBytes(UTF_8);
      exchange.getResponseHeaders().set("Content-Type",
          binary ? "application/octet-stream" : "application/json; charset=utf-8");
      exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
      if (out.length > 0) exchange.getResponseBody().write(out);
    } finally { exchange.close(); }
  }

  /** All state is touched only here, under the server's lock. */
  synchronized Object serve(Req q) {
    if (q.at("POST /api/auth/login")) return login(q);
    if (q.at("POST /api/auth/refresh")) return refresh(q);
    found(q.path.startsWith("/api/"));
    User me = caller(q);
    if (q.at("GET /api/me")) return obj("id", me.id, "email", me.email);
    if (q.at("GET /api/folders")) return listFolders(me, q);
    if (q.at("POST /api/folders")) return createFolder(me, q);
    if (q.at("GET /api/folders/*/members")) return grants(me, q);
    if (q.at("POST /api/folders/*/members")) return grant(me, q);
    if (q.at("DELETE /api/folders/*/members/*")) return revokeGrant(me, q);
    if (q.at("GET /api/files")) return listFiles(me, q);
    if (q.at("GET /api/files/*/download")) return file(me, q.args[0], READ).current.bytes;
    if (q.at("GET /api/files/*/versions")) return versions(me, q);
    if (q.at("GET /api/files/*/versions/*/download")) return version(file(me, q.args[0], READ), q.args[1]).bytes;
    if (q.at("POST /api/files/*/versions/*/restore")) return restore(me, q);
    if (q.at("POST /api/uploads/init")) return initUpload(me, q);
    if (q.at("GET /api/uploads/*/status")) return uploadState(upload(me, q.args[0]));
    if (q.at("PUT /api/uploads/*/chunk")) return chunk(me, q);
    if (q.at("POST /api/uploads/*/complete")) return complete(me, q);
    if (q.at("DELETE /api/uploads/*")) { uploads.remove(upload(me, q.args[0]).id); return obj(); }
    if (q.at("POST /api/move")) return move(me, q);
    if (q.at("GET /api/shares")) return listShares(me);
    if (q.at("POST /api/shares")) return createShare(me, q);
    if (q.at("DELETE /api/shares/*")) return deleteShare(me, q);
    if (q.at("GET /api/organizations")) return listOrgs(me);
    if (q.at("POST /api/organizations")) return createOrg(me, q);
    if (q.at("PATCH /api/organizations/*")) return renameOrg(me, q);
    if (q.at("DELETE /api/organizations/*")) return deleteOrg(me, q);
    if (q.at("GET /api/organizations/*/members")) return listMembers(me, q);
    if (q.at("PATCH /api/organizations/*/members/*")) return setRole(me, q);
    if (q.at("DELETE /api/organizations/*/members/*")) return removeMember(me, q);
    if (q.at("GET /api/organizations/*/invitations")) return listInvitations(me, q);
    if (q.at("POST /api/organizations/*/invitations")) return invite(me, q);
    if (q.at("POST /api/organizations/*/invitations/*/resend")) return resend(me, q);
    if (q.at("DELETE /api/organizations/*/invitations/*")) return revokeInvitation(me, q);
    if (q.at("POST /api/invitations/accept")) return accept(me, q);
    throw new Fail(404, "NOT_FOUND");
  }

  // Helpers

  static void need(boolean ok, int status, String code) { if (!ok) throw new Fail(status, code); }
  static void found(boolean ok) { need(ok, 404, "NOT_FOUND"); }
  static void allow(boolean ok) { need(ok, 403, "FORBIDDEN"); }

  /** obj("a", 1, "b", null) is {"a":1,"b":null}; obj() is {}. */
  static JSONObject obj(Object... pairs) {
    JSONObject value = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
    return value;
  }

  /** The JSON of each item that passes keep, in the collection's order. */
  static <T> JSONArray list(Collection<T> items, Predicate<T> keep, Function<T, Object> json) {
    JSONArray out = new JSONArray();
    for (T item : items) if (keep.test(item)) out.put(json.apply(item));
    return out;
  }

  /** The trimmed, non-blank "name" of the body. */
  static String name(Req q) {
    String name = q.str("name");
    need(name != null, 400, "INVALID_NAME");
    return name;
  }

  static String time(Instant value) { return TIME.format(value); }
  static int rank(String perm) { return Arrays.asList(PERMS).indexOf(perm); }

  static String token() {
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  static String sha256(byte[] bytes) {
    try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
    catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
  }

  User byEmail(String email) {
    for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
    return null;
  }

  Folder parent(Folder f) { return f.parentId == null ? null : folders.get(f.parentId); }

  boolean manager(String orgId, String userId) {
    String role = orgs.get(orgId).members.get(userId);
    return "OWNER".equals(role) || "ADMIN".equals(role);
  }

  /** A user's permission on a folder: owner / org manager, else the best grant up the tree. */
  int perm(String userId, Folder f) {
    if (f.orgId == null && userId.equals(f.ownerId)) return OWNER;
    if (f.orgId != null && manager(f.orgId, userId)) return FULL;
    int best = 0;
    for (Folder x = f; x != null; x = parent(x)) best = Math.max(best, rank(x.grants.get(userId)));
    return best;
  }

  /** Permission on a place: a folder, or a top level (personal: its owner only). */
  int place(String userId, String folderId, String orgId, String ownerId) {
    if (folderId != null) return perm(userId, folders.get(folderId));
    if (orgId != null) return manager(orgId, userId) ? FULL : 0;
    return userId.equals(ownerId) ? OWNER : 0;
  }

  Folder folder(User me, String id, int min) {
    Folder f = id == null ? null : folders.get(id);
    found(f != null);
    allow(perm(me.id, f) >= min);
    return f;
  }

  Item file(User me, String id, int min) {
    Item f = id == null ? null : files.get(id);
    found(f != null);
    allow(place(me.id, f.folderId, f.orgId, f.ownerId) >= min);
    return f;
  }

  Org org(User me, String id, String... roles) {
    Org o = orgs.get(id);
    found(o != null);
    allow(Arrays.asList(roles).contains(o.members.get(me.id)));
    return o;
  }

  JSONObject folderJson(Folder f, String userId) {
    return obj("id", f.id, "name", f.name, "permission", PERMS[perm(userId, f)]);
  }

  static JSONObject fileJson(Item f) {
    return obj("id", f.id, "name", f.name, "size", f.current.bytes.length, "sha256", f.current.sha,
        "updated_at", time(f.current.time));
  }

  // Accounts

  Object login(Req q) {
    String email = q.str("email"), password = q.body().optString("password", "");
    need(email != null && !password.isEmpty(), 400, "INVALID_REQUEST");
    User u = byEmail(email);
    if (u == null) {
      u = new User();
      u.email = email; u.password = password;
      users.put(u.id, u);
    }
    need(u.password.equals(password), 401, "INVALID_CREDENTIALS");
    return tokens(u);
  }

  Object refresh(Req q) {
    String old = q.str("refreshToken");
    String userId = old == null ? null : refreshTokens.remove(old);
    need(userId != null, 401, "INVALID_REFRESH");
    return tokens(users.get(userId));
  }

  JSONObject tokens(User u) {
    String access = token(), refresh = token();
    accessTokens.put(access, u.id);
    refreshTokens.put(refresh, u.id);
    return obj("accessToken", access, "refreshToken", refresh);
  }

  User caller(Req q) {
    String header = q.headers.getFirst("Authorization");
    String userId = header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7).trim()) : null;
    need(userId != null, 401, "UNAUTHORIZED");
    return users.get(userId);
  }

  // Folders and grants

  /** The visible children of parentId, or else the visible top of the space. */
  Object listFolders(User me, Req q) {
    String parentId = q.param("parentId"), orgId = q.param("organizationId");
    if (parentId != null) folder(me, parentId, READ);
    return list(folders.values(), f -> perm(me.id, f) > 0
        && (parentId != null ? parentId.equals(f.parentId) : atTop(me, f, orgId)), f -> folderJson(f, me.id));
  }

  /** A folder of the space whose parent the user cannot see (so grants show at the top). */
  boolean atTop(User me, Folder f, String orgId) {
    return Objects.equals(f.orgId, orgId) && (f.parentId == null || perm(me.id, parent(f)) == 0);
  }

  Object createFolder(User me, Req q) {
    String parentId = q.str("parentId");
    Folder f = new Folder();
    f.name = name(q);
    if (parentId != null) {
      Folder parent = folder(me, parentId, WRITE);
      f.parentId = parent.id; f.orgId = parent.orgId; f.ownerId = parent.ownerId;
    } else {
      allow(q.str("organizationId") == null);
      f.ownerId = me.id;
    }
    folders.put(f.id, f);
    return folderJson(f, me.id);
  }

  Object grants(User me, Req q) {
    return list(folder(me, q.args[0], FULL).grants.entrySet(), g -> true, g -> {
      String email = users.get(g.getKey()).email;
      return obj("id", g.getKey(), "email", email, "display_name", email, "permission", g.getValue());
    });
  }

  Object grant(User me, Req q) {
    Folder f = folder(me, q.args[0], FULL);
    String perm = q.str("permission");
    need(rank(perm) >= READ && rank(perm) <= FULL, 400, "INVALID_PERMISSION");
    String email = q.str("email");
    User u = email == null ? null : byEmail(email);
    need(u != null, 404, "USER_NOT_FOUND");
    f.grants.put(u.id, perm);
    return obj();
  }

  Object revokeGrant(User me, Req q) {
    found(folder(me, q.args[0], FULL).grants.remove(q.args[1]) != null);
    return obj();
  }

  // Files and versions

  Object listFiles(User me, Req q) {
    String folderId = q.param("folderId");
    if (folderId != null) folder(me, folderId, READ);
    boolean personalTop = folderId == null && q.param("organizationId") == null;
    return list(files.values(), f -> folderId != null ? folderId.equals(f.folderId)
        : personalTop && f.folderId == null && f.orgId == null && me.id.equals(f.ownerId), CloudServer::fileJson);
  }

  Object versions(User me, Req q) {
    return list(file(me, q.args[0], READ).versions, v -> true,
        v -> obj("id", v.id, "size", v.bytes.length, "sha256", v.sha, "created_at", time(v.time)));
  }

  static Content version(Item f, String id) {
    for (Content v : f.versions) if (v.id.equals(id)) return v;
    throw new Fail(404, "NOT_FOUND");
  }

  Object restore(User me, Req q) {
    Item f = file(me, q.args[0], WRITE);
    Content v = version(f, q.args[1]);
    f.versions.remove(v);
    replace(f, v.bytes, v.sha);
    return fileJson(f);
  }

  /** Makes bytes the current content; the replaced one becomes the newest version. */
  static void replace(Item f, byte[] bytes, String sha) {
    if (f.current != null) f.versions.addFirst(f.current);
    f.current = new Content();
    f.current.bytes = bytes;
    f.current.sha = sha;
  }

  // Uploads

  Upload upload(User me, String id) {
    Upload u = uploads.get(id);
    found(u != null && u.userId.equals(me.id));
    return u;
  }

  static JSONObject uploadState(Upload u) {
    return obj("received", u.fileId != null ? u.size : u.data.size(), "complete", u.fileId != null);
  }

  Object initUpload(User me, Req q) {
    String key = q.str("idempotencyKey"), folderId = q.str("folderId");
    String sha = Objects.requireNonNullElse(q.str("sha256"), "").toLowerCase(Locale.ROOT);
    if (key != null) for (Upload u : uploads.values())
      if (u.userId.equals(me.id) && key.equals(u.key)) return session(u);
    String name = name(q);
    long size = q.body().optLong("size", -1);
    need(size >= 0 && sha.matches("[0-9a-f]{64}"), 400, "INVALID_REQUEST");
    if (folderId != null) folder(me, folderId, WRITE);
    Upload u = new Upload();
    u.userId = me.id; u.key = key; u.folderId = folderId; u.name = name; u.sha = sha; u.size = size;
    if (size == 0) finish(u);
    uploads.put(u.id, u);
    return session(u);
  }

  static JSONObject session(Upload u) { return obj("id", u.id, "complete", u.fileId != null); }

  Object chunk(User me, Req q) {
    Upload u = upload(me, q.args[0]);
    need(u.fileId == null, 409, "UPLOAD_COMPLETE");
    long offset;
    try { offset = Long.parseLong(String.valueOf(q.headers.getFirst("X-Upload-Offset")).trim()); }
    catch (NumberFormatException e) { throw new Fail(400, "INVALID_OFFSET"); }
    need(offset == u.data.size(), 409, "OFFSET_MISMATCH");
    need(offset + q.raw.length <= u.size, 409, "SIZE_EXCEEDED");
    u.data.writeBytes(q.raw);
    return obj("received", u.data.size());
  }

  Object complete(User me, Req q) {
    Upload u = upload(me, q.args[0]);
    if (u.fileId == null) finish(u);
    Item f = files.get(u.fileId);
    found(f != null);
    return fileJson(f);
  }

  /** Checks the bytes, then creates the file or makes them a same-named file's new content. */
  void finish(Upload u) {
    byte[] bytes = u.data.toByteArray();
    need(bytes.length == u.size && sha256(bytes).equals(u.sha), 409, "CHECKSUM_MISMATCH");
    Folder dir = u.folderId == null ? null : folders.get(u.folderId);
    found(u.folderId == null || dir != null);
    Item f = null;
    for (Item x : files.values())
      if (x.name.equals(u.name) && Objects.equals(x.folderId, u.folderId)
          && (dir != null || x.orgId == null && u.userId.equals(x.ownerId))) f = x;
    if (f == null) {
      f = new Item();
      f.name = u.name; f.folderId = u.folderId;
      f.orgId = dir == null ? null : dir.orgId;
      f.ownerId = dir == null ? u.userId : dir.ownerId;
      files.put(f.id, f);
    }
    replace(f, bytes, u.sha);
    u.fileId = f.id;
    u.data = null;
  }

  // Move

  Object move(User me, Req q) {
    String kind = q.str("kind"), id = q.str("id"), target = q.str("parentId");
    need("file".equals(kind) || "folder".equals(kind), 400, "INVALID_REQUEST");
    boolean isFile = kind.equals("file");
    Item file = isFile && id != null ? files.get(id) : null;
    Folder folder = !isFile && id != null ? folders.get(id) : null;
    found(file != null || folder != null);
    String orgId = isFile ? file.orgId : folder.orgId, ownerId = isFile ? file.ownerId : folder.ownerId;
    allow(place(me.id, isFile ? file.folderId : folder.parentId, orgId, ownerId) >= WRITE);
    Folder to = null;
    if (target == null) allow(orgId == null && me.id.equals(ownerId));
    else {
      to = folder(me, target, WRITE);
      need(Objects.equals(to.orgId, orgId), 409, "SPACE_MISMATCH");
      for (Folder x = to; !isFile && x != null; x = parent(x)) need(!x.id.equals(folder.id), 409, "INVALID_MOVE");
    }
    if (isFile) {
      need(file.current.sha.equals(q.str("baseSha256")), 409, "CONFLICT");
      file.folderId = target;
      file.ownerId = to == null ? me.id : to.ownerId;
    } else folder.parentId = target;
    return obj();
  }

  // Share links

  static JSONObject shareJson(Share s) {
    return obj("id", s.id, "token", s.token, "file_id", s.fileId, "folder_id", s.folderId,
        "created_at", time(s.created), "expires_at", null);
  }

  Object listShares(User me) {
    return list(shares.values(), s -> s.userId.equals(me.id), CloudServer::shareJson);
  }

  Object createShare(User me, Req q) {
    String fileId = q.str("fileId"), folderId = q.str("folderId");
    need(fileId == null ^ folderId == null, 400, "INVALID_REQUEST");
    if (fileId != null) file(me, fileId, WRITE); else folder(me, folderId, WRITE);
    Share s = new Share();
    s.userId = me.id; s.fileId = fileId; s.folderId = folderId;
    shares.put(s.id, s);
    return shareJson(s);
  }

  Object deleteShare(User me, Req q) {
    Share s = shares.get(q.args[0]);
    found(s != null && s.userId.equals(me.id));
    shares.remove(s.id);
    return obj();
  }

  // Organizations and members

  static JSONObject orgJson(Org o, String userId) {
    return obj("id", o.id, "name", o.name, "role", o.members.get(userId), "quota_bytes", QUOTA);
  }

  Object listOrgs(User me) {
    return list(orgs.values(), o -> o.members.containsKey(me.id), o -> orgJson(o, me.id));
  }

  Object createOrg(User me, Req q) {
    Org o = new Org();
    o.name = name(q);
    o.members.put(me.id, "OWNER");
    orgs.put(o.id, o);
    Folder shared = new Folder();
    shared.name = "Общие файлы"; shared.orgId = o.id; shared.ownerId = me.id;
    folders.put(shared.id, shared);
    return orgJson(o, me.id);
  }

  Object renameOrg(User me, Req q) {
    Org o = org(me, q.args[0], "OWNER");
    o.name = name(q);
    return orgJson(o, me.id);
  }

  /** Only an empty organization: its top folders (and links to them) go with it. */
  Object deleteOrg(User me, Req q) {
    Org o = org(me, q.args[0], "OWNER");
    need(o.name.equals(q.body().optString("confirmationName", "")), 409, "CONFIRMATION_MISMATCH");
    boolean empty = files.values().stream().noneMatch(f -> o.id.equals(f.orgId))
        && folders.values().stream().noneMatch(f -> o.id.equals(f.orgId) && f.parentId != null);
    need(empty, 409, "ORGANIZATION_NOT_EMPTY");
    shares.values().removeIf(s -> s.folderId != null && o.id.equals(folders.get(s.folderId).orgId));
    folders.values().removeIf(f -> o.id.equals(f.orgId));
    invitations.values().removeIf(i -> i.orgId.equals(o.id));
    orgs.remove(o.id);
    return obj();
  }

  Object listMembers(User me, Req q) {
    return list(org(me, q.args[0], "OWNER", "ADMIN").members.entrySet(), m -> true,
        m -> obj("id", m.getKey(), "email", users.get(m.getKey()).email, "role", m.getValue()));
  }

  Object setRole(User me, Req q) {
    Org o = org(me, q.args[0], "OWNER");
    String current = o.members.get(q.args[1]), role = q.str("role");
    found(current != null);
    allow(!current.equals("OWNER"));
    need("ADMIN".equals(role) || "EMPLOYEE".equals(role), 400, "INVALID_ROLE");
    o.members.put(q.args[1], role);
    return obj();
  }

  Object removeMember(User me, Req q) {
    Org o = org(me, q.args[0], "OWNER", "ADMIN");
    String target = o.members.get(q.args[1]);
    found(target != null);
    boolean owner = "OWNER".equals(o.members.get(me.id));
    allow(owner ? !target.equals("OWNER") : target.equals("EMPLOYEE"));
    o.members.remove(q.args[1]);
    return obj();
  }

  // Invitations

  /** A sent invitation past its expiry reads as expired. */
  static String status(Invitation i) {
    return i.status.equals("sent") && Instant.now().isAfter(i.expires) ? "expired" : i.status;
  }

  static JSONObject invitationJson(Invitation i) {
    String status = status(i);
    return obj("id", i.id, "email", i.email, "role", i.role, "status", status, "expires_at", time(i.expires),
        "canRetry", status.equals("sent") || status.equals("expired"));
  }

  Invitation invitation(User me, Req q) {
    Org o = org(me, q.args[0], "OWNER", "ADMIN");
    Invitation i = invitations.get(q.args[1]);
    found(i != null && i.orgId.equals(o.id));
    mayInvite(o, me, i.role);
    return i;
  }

  /** An ADMIN handles EMPLOYEE invitations only. */
  static void mayInvite(Org o, User me, String role) {
    allow("OWNER".equals(o.members.get(me.id)) || "EMPLOYEE".equals(role));
  }

  /** The stand-in's mail: a fresh token, 7 more days, one line in the mail log. */
  void send(Invitation i) {
    i.token = token();
    i.status = "sent";
    i.expires = Instant.now().plus(Duration.ofDays(7));
    try {
      Files.writeString(mail, "to=" + i.email + " token=" + i.token + "\n", UTF_8, CREATE, APPEND);
    } catch (IOException e) { throw new UncheckedIOException(e); }
  }

  Object listInvitations(User me, Req q) {
    Org o = org(me, q.args[0], "OWNER", "ADMIN");
    return list(invitations.values(), i -> i.orgId.equals(o.id), CloudServer::invitationJson);
  }

  Object invite(User me, Req q) {
    Org o = org(me, q.args[0], "OWNER", "ADMIN");
    String email = q.str("email"), role = q.str("role");
    need(email != null && email.contains("@"), 400, "INVALID_EMAIL");
    need("ADMIN".equals(role) || "EMPLOYEE".equals(role), 400, "INVALID_ROLE");
    mayInvite(o, me, role);
    Invitation i = new Invitation();
    i.orgId = o.id; i.email = email; i.role = role;
    send(i);
    invitations.put(i.id, i);
    return invitationJson(i).put("delivery", "sent");
  }

  Object resend(User me, Req q) {
    Invitation i = invitation(me, q);
    need(invitationJson(i).getBoolean("canRetry"), 409, "INVITATION_CLOSED");
    send(i);
    return invitationJson(i).put("delivery", "sent");
  }

  Object revokeInvitation(User me, Req q) {
    Invitation i = invitation(me, q);
    need(!i.status.equals("accepted"), 409, "INVITATION_CLOSED");
    i.status = "revoked";
    return invitationJson(i);
  }

  Object accept(User me, Req q) {
    String token = q.str("token");
    Invitation i = null;
    for (Invitation x : invitations.values()) if (x.token.equals(token) && status(x).equals("sent")) i = x;
    need(i != null, 404, "INVITATION_NOT_FOUND");
    need(i.email.equalsIgnoreCase(me.email), 403, "INVITATION_EMAIL_MISMATCH");
    Org o = orgs.get(i.orgId);
    if (!"OWNER".equals(o.members.get(me.id))) o.members.put(me.id, i.role);
    i.status = "accepted";
    return orgJson(o, me.id);
  }
}
