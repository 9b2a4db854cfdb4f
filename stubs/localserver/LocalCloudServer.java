// Stand-in for the cloud servers the app calls, on 127.0.0.1, storing for real under a folder: the
// Dropbox API v2 calls of the Dropbox SDK (content host /2/files/upload, api host
// /2/files/delete_v2 and /2/files/move_v2) under root/dropbox; the Google Drive v3 calls
// (files.list and files.create for folders, the resumable upload: start, status query, chunks)
// under root/drive, where a folder's id is its path; and plain files such as the remote switches
// file under root/static. pointAppAt sets the app's server addresses to this server.
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import android.content.Context;

import com.zenrelix.callrecorder.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class LocalCloudServer {
    /** The remote ad switches file SettingsFetchTask downloads; its content is the ads area's (putStaticFile). */
    public static final String SWITCHES_FILE = "callxad2.txt";

    /** Dropbox's time format: ISO 8601 in UTC, to the second. */
    private static final DateTimeFormatter DROPBOX_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    private final File root;
    private final HttpServer server;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private volatile boolean cutAfterFirstChunk;
    private volatile boolean refuseDropbox;
    private final AtomicInteger uploadSessions = new AtomicInteger();
    private final AtomicLong chunkBytes = new AtomicLong();

    private static class Upload {
        String folder;
        String name;
        long total;
        File part;
        boolean done;
    }

    public LocalCloudServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Points the app's cloud server settings here. */
    public void pointAppAt(Context context) {
        AppPreferences prefs = AppPreferences.getInstanceWithContext(context);
        prefs.setDropboxApiUrl(baseUrl());
        prefs.setDropboxContentUrl(baseUrl());
        prefs.setGdriveRootUrl(baseUrl() + "/");
        prefs.setGdriveUploadUrl(baseUrl() + "/upload/drive/v3/files?uploadType=resumable");
        prefs.setAdSwitchesUrl(baseUrl() + "/" + SWITCHES_FILE);
    }

    /** While on, Dropbox answers every access token as a revoked one (401 invalid_access_token). */
    public void setRefuseDropboxTokens(boolean refuse) {
        refuseDropbox = refuse;
    }

    /** Drive resumable upload sessions started so far. */
    public int uploadSessions() {
        return uploadSessions.get();
    }

    /** Bytes of Drive upload chunks received so far (dropped chunks not counted). */
    public long chunkBytesReceived() {
        return chunkBytes.get();
    }

    /** While on, the connection of every upload chunk after the first is dropped, unanswered. */
    public void setCutAfterFirstChunk(boolean cut) {
        cutAfterFirstChunk = cut;
    }

    /** Serves content as GET /name, e.g. the switches file. */
    public void putStaticFile(String name, String content) throws IOException {
        File f = new File(root, "static/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** The stored Dropbox file at a Dropbox path such as /allcalls/a.mp3. */
    public File dropboxFile(String path) {
        return new File(root, "dropbox" + path);
    }

    /** The stored Drive file name in the folder at path (e.g. callx/allcalls). */
    public File driveFile(String folderPath, String name) {
        return new File(root, "drive/" + folderPath + "/" + name);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/2/files/")) {
                dropbox(ex, path.substring("/2/files/".length()));
            } else if (path.equals("/drive/v3/files")) {
                drive(ex, method);
            } else if (path.equals("/upload/drive/v3/files")) {
                if (method.equals("POST")) {
                    startUpload(ex);
                } else {
                    putChunk(ex);
                }
            } else if (method.equals("GET") && new File(root, "static" + path).isFile()) {
                send(ex, 200, "text/plain", Files.readAllBytes(new File(root, "static" + path).toPath()));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- Dropbox ----

    private void dropbox(HttpExchange ex, String route) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "").trim();
        if (token.isEmpty() || refuseDropbox) {
            json(ex, 401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
            return;
        }
        if (route.equals("upload")) {
            JsonObject arg = JsonParser.parseString(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")).getAsJsonObject();
            String p = arg.get("path").getAsString();
            File f = dropboxFile(p);
            f.getParentFile().mkdirs();
            try (InputStream in = ex.getRequestBody()) {
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            json(ex, 200, metadata(p, f).toString());
            return;
        }
        JsonObject arg = JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
        if (route.equals("delete_v2")) {
            String p = arg.get("path").getAsString();
            File f = dropboxFile(p);
            if (!f.exists()) {
                json(ex, 409, "{\"error_summary\": \"path_lookup/not_found/\", \"error\": {\".tag\": \"path_lookup\", \"path_lookup\": {\".tag\": \"not_found\"}}}");
                return;
            }
            JsonObject result = new JsonObject();
            result.add("metadata", metadata(p, f));
            f.delete();
            json(ex, 200, result.toString());
        } else if (route.equals("move_v2")) {
            String from = arg.get("from_path").getAsString();
            String to = arg.get("to_path").getAsString();
            File f = dropboxFile(from);
            if (!f.exists()) {
                json(ex, 409, "{\"error_summary\": \"from_lookup/not_found/\", \"error\": {\".tag\": \"from_lookup\", \"from_lookup\": {\".tag\": \"not_found\"}}}");
                return;
            }
            File t = dropboxFile(to);
            t.getParentFile().mkdirs();
            Files.move(f.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
            JsonObject result = new JsonObject();
            result.add("metadata", metadata(to, t));
            json(ex, 200, result.toString());
        } else {
            send(ex, 404, "text/plain", ("Unknown route " + route).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonObject metadata(String path, File f) {
        String modified = DROPBOX_TIME.format(Instant.ofEpochMilli(f.lastModified()));
        JsonObject m = new JsonObject();
        m.addProperty(".tag", "file");
        m.addProperty("name", f.getName());
        m.addProperty("id", "id:" + Integer.toHexString(path.hashCode()));
        m.addProperty("client_modified", modified);
        m.addProperty("server_modified", modified);
        // Hex, at least 9 characters as Dropbox revs are: the modification time in ms, then the size.
        m.addProperty("rev", String.format("%011x%x", f.lastModified(), f.length()));
        m.addProperty("size", f.length());
        m.addProperty("path_lower", path.toLowerCase());
        m.addProperty("path_display", path);
        return m;
    }

    // ---- Google Drive ----

    private static String folderId(String folderPath) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(folderPath.getBytes(StandardCharsets.UTF_8));
    }

    private static String folderPath(String id) {
        return new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
    }

    private void drive(HttpExchange ex, String method) throws IOException {
        if (!hasBearer(ex)) {
            json(ex, 401, "{\"error\": {\"code\": 401, \"message\": \"Request had invalid authentication credentials.\"}}");
            return;
        }
        if (method.equals("GET")) {
            // files.list: q = mimeType='application/vnd.google-apps.folder' and name='N' and trashed = false [and 'P' in parents]
            String q = query(ex, "q");
            Matcher name = Pattern.compile("name='((?:[^'\\\\]|\\\\.)*)'").matcher(q);
            Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(q);
            JsonArray files = new JsonArray();
            if (name.find()) {
                String n = name.group(1).replace("\\'", "'").replace("\\\\", "\\");
                String parentPath = parent.find() ? folderPath(parent.group(1)) + "/" : "";
                File dir = new File(root, "drive/" + parentPath + n);
                if (dir.isDirectory()) {
                    JsonObject f = new JsonObject();
                    f.addProperty("id", folderId(parentPath + n));
                    f.addProperty("name", n);
                    files.add(f);
                }
            }
            JsonObject result = new JsonObject();
            result.add("files", files);
            json(ex, 200, result.toString());
        } else {
            // files.create of a folder
            JsonObject meta = JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
            String parentPath = meta.has("parents") ? folderPath(meta.getAsJsonArray("parents").get(0).getAsString()) + "/" : "";
            String p = parentPath + meta.get("name").getAsString();
            new File(root, "drive/" + p).mkdirs();
            json(ex, 200, "{\"id\": \"" + folderId(p) + "\"}");
        }
    }

    private void startUpload(HttpExchange ex) throws IOException {
        if (!hasBearer(ex)) {
            json(ex, 401, "{\"error\": {\"code\": 401}}");
            return;
        }
        JsonObject meta = JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
        Upload u = new Upload();
        u.name = meta.get("name").getAsString();
        u.folder = folderPath(meta.getAsJsonArray("parents").get(0).getAsString());
        u.total = Long.parseLong(ex.getRequestHeaders().getFirst("X-Upload-Content-Length"));
        String id = Long.toHexString(System.nanoTime());
        u.part = new File(root, "drive-uploads/" + id);
        u.part.getParentFile().mkdirs();
        u.part.createNewFile();
        uploads.put(id, u);
        uploadSessions.incrementAndGet();
        ex.getResponseHeaders().set("Location", baseUrl() + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
        send(ex, 200, "text/plain", new byte[0]);
    }

    private void putChunk(HttpExchange ex) throws IOException {
        Upload u = uploads.get(query(ex, "upload_id"));
        if (u == null) {
            json(ex, 404, "{\"error\": {\"code\": 404, \"message\": \"No such upload session.\"}}");
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        Matcher m = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\d+)").matcher(range == null ? "" : range);
        if (!m.matches()) {
            json(ex, 400, "{\"error\": {\"code\": 400, \"message\": \"Bad Content-Range.\"}}");
            return;
        }
        long received = u.part.length();
        if (m.group(2) != null) {
            long start = Long.parseLong(m.group(2));
            if (start > 0 && cutAfterFirstChunk) {
                // Dropped connection: closed with no answer.
                return;
            }
            byte[] body = body(ex);
            chunkBytes.addAndGet(body.length);
            if (!u.done && start == received) {
                try (OutputStream out = new FileOutputStream(u.part, true)) {
                    out.write(body);
                }
                received = u.part.length();
                if (received >= u.total) {
                    File dest = driveFile(u.folder, u.name);
                    dest.getParentFile().mkdirs();
                    Files.copy(u.part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    u.done = true;
                }
            }
        }
        if (u.done) {
            json(ex, 200, "{\"id\": \"" + folderId(u.folder + "/" + u.name) + "\", \"name\": \"" + u.name + "\"}");
        } else if (received == 0) {
            // Nothing stored yet: the session has nothing to resume from.
            json(ex, 404, "{\"error\": {\"code\": 404, \"message\": \"Upload session has no data.\"}}");
        } else {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (received - 1));
            send(ex, 308, "text/plain", new byte[0]);
        }
    }

    private static boolean hasBearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") && auth.length() > 7;
    }

    // ---- plumbing ----

    private static String query(HttpExchange ex, String key) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return "";
        }
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(key)) {
                return URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** The request body, unzipped when the client sent it gzip-encoded (the Drive client does). */
    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("X-Dropbox-Request-Id", "local");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}
