/*
 * Stand-in for Dropbox's API server (API v2, api and content hosts), which cannot be reached here.
 * A small HTTP server on this machine that keeps one account's files in a local folder and answers
 * the endpoints the app's Dropbox file system uses through dropbox-core-sdk: list_folder(/continue),
 * get_metadata, upload, download, delete, create_folder, move, list_revisions and
 * auth/token/revoke; like Dropbox, writes create missing parent folders. Any bearer token counts
 * as signed in until it is revoked. start() sets the system property "dropbox.server" to its
 * address; DropboxFileSystemFactory.init then sends the SDK's requests there through Requestor.
 */
package dropboxapi;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class LocalDropboxServer implements HttpHandler {
    public static final String ADDRESS_PROPERTY = "dropbox.server";
    private static final int PAGE_SIZE = 100;

    private final File root;
    private final HttpServer server;
    private final Set<String> revokedTokens = ConcurrentHashMap.newKeySet();

    private LocalDropboxServer(File root) throws IOException {
        this.root = root;
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/2/", this);
        server.start();
    }

    /** Starts a server keeping its files in root, and points the app's Dropbox client at it. */
    public static LocalDropboxServer start(File root) throws IOException {
        LocalDropboxServer instance = new LocalDropboxServer(root);
        System.setProperty(ADDRESS_PROPERTY, instance.getAddress());
        return instance;
    }

    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth == null ? null : auth.replaceFirst("^Bearer ", "");
            if (token == null || token.isEmpty() || revokedTokens.contains(token)) {
                reply(exchange, 401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            String route = exchange.getRequestURI().getPath().substring("/2/".length());
            String argHeader = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            JsonObject arg = parse(argHeader != null ? argHeader : new String(body, StandardCharsets.UTF_8));
            switch (route) {
                case "files/list_folder":
                    listFolder(exchange, arg.get("path").getAsString(), 0);
                    break;
                case "files/list_folder/continue":
                    // The cursor holds only a page offset and the folder path, so each
                    // continuation re-reads the folder as it is at that moment, and entries added
                    // or removed between pages shift the paging; Dropbox's cursor instead tracks
                    // the listing it started from and later calls report changes since then.
                    String[] cursor = new String(Base64.getUrlDecoder().decode(arg.get("cursor").getAsString()),
                            StandardCharsets.UTF_8).split("\n", 2);
                    listFolder(exchange, cursor[1], Integer.parseInt(cursor[0]));
                    break;
                case "files/get_metadata":
                    File file = existing(exchange, arg.get("path").getAsString(), "path");
                    if (file != null) reply(exchange, 200, metadata(file).toString());
                    break;
                case "files/list_revisions":
                    file = existing(exchange, arg.get("path").getAsString(), "path");
                    if (file != null) {
                        JsonObject result = new JsonObject();
                        result.addProperty("is_deleted", false);
                        JsonArray entries = new JsonArray();
                        // Only the current revision is kept.
                        entries.add(metadata(file));
                        result.add("entries", entries);
                        reply(exchange, 200, result.toString());
                    }
                    break;
                case "files/download":
                    file = existing(exchange, arg.get("path").getAsString(), "path");
                    if (file == null) break;
                    if (file.isDirectory()) {
                        error(exchange, "path", "not_file");
                        break;
                    }
                    if (arg.has("rev") && !arg.get("rev").isJsonNull() && !arg.get("rev").getAsString().equals(rev(file))) {
                        // Former revisions are not kept.
                        error(exchange, "path", "not_found");
                        break;
                    }
                    exchange.getResponseHeaders().add("dropbox-api-result", metadata(file).toString());
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                    break;
                case "files/upload":
                    upload(exchange, arg, body);
                    break;
                case "files/create_folder":
                    file = fileOf(arg.get("path").getAsString());
                    if (file.exists()) {
                        // This conflict is always tagged folder, even when a file already holds
                        // the path, whereas Dropbox reports a file conflict in that case.
                        reply(exchange, 409, "{\"error_summary\": \"path/conflict/folder/\", \"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"conflict\", \"conflict\": {\".tag\": \"folder\"}}}}");
                    } else {
                        file.mkdirs();
                        reply(exchange, 200, metadata(file).toString());
                    }
                    break;
                case "files/delete":
                    file = existing(exchange, arg.get("path").getAsString(), "path_lookup");
                    if (file != null) {
                        JsonObject deleted = metadata(file);
                        deleteRecursive(file);
                        reply(exchange, 200, deleted.toString());
                    }
                    break;
                case "files/move":
                    file = existing(exchange, arg.get("from_path").getAsString(), "from_lookup");
                    if (file == null) break;
                    File target = fileOf(arg.get("to_path").getAsString());
                    if (target.exists()) {
                        // The move conflict is always tagged file, whatever kind of entry already
                        // holds to_path, whereas Dropbox tags a folder conflict as folder.
                        reply(exchange, 409, "{\"error_summary\": \"to/conflict/file/\", \"error\": {\".tag\": \"to\", \"to\": {\".tag\": \"conflict\", \"conflict\": {\".tag\": \"file\"}}}}");
                    } else {
                        target.getParentFile().mkdirs();
                        Files.move(file.toPath(), target.toPath());
                        reply(exchange, 200, metadata(target).toString());
                    }
                    break;
                case "auth/token/revoke":
                    revokedTokens.add(token);
                    reply(exchange, 200, "null");
                    break;
                default:
                    reply(exchange, 400, "Unknown API function: " + route);
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "Error in call: " + e);
        }
    }

    private void listFolder(HttpExchange exchange, String path, int offset) throws IOException {
        File folder = existing(exchange, path, "path");
        if (folder == null) return;
        if (!folder.isDirectory()) {
            error(exchange, "path", "not_folder");
            return;
        }
        File[] children = folder.listFiles();
        Arrays.sort(children);
        JsonArray entries = new JsonArray();
        for (int i = offset; i < children.length && i < offset + PAGE_SIZE; i++) {
            entries.add(metadata(children[i]));
        }
        int next = offset + PAGE_SIZE;
        JsonObject result = new JsonObject();
        result.add("entries", entries);
        result.addProperty("cursor", Base64.getUrlEncoder().encodeToString(
                (next + "\n" + path).getBytes(StandardCharsets.UTF_8)));
        result.addProperty("has_more", next < children.length);
        reply(exchange, 200, result.toString());
    }

    private void upload(HttpExchange exchange, JsonObject arg, byte[] content) throws IOException {
        File file = fileOf(arg.get("path").getAsString());
        JsonElement mode = arg.get("mode");
        boolean overwrite = mode != null && "overwrite".equals(mode.isJsonObject()
                ? mode.getAsJsonObject().get(".tag").getAsString() : mode.getAsString());
        boolean autorename = arg.has("autorename") && arg.get("autorename").getAsBoolean();
        if (file.isDirectory() || (file.exists() && !overwrite)) {
            if (!autorename) {
                reply(exchange, 409, "{\"error_summary\": \"path/conflict/file/\", \"error\": {\".tag\": \"path\", \"reason\": {\".tag\": \"conflict\", \"conflict\": {\".tag\": \"file\"}}, \"upload_session_id\": \"none\"}}");
                return;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
            for (int i = 1; file.exists(); i++) {
                file = new File(file.getParentFile(), name.substring(0, dot) + " (" + i + ")" + name.substring(dot));
            }
        }
        // Like Dropbox, missing parent folders are created.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        reply(exchange, 200, metadata(file).toString());
    }

    /** The file at a Dropbox path, or null after answering the lookup error under errorTag. */
    private File existing(HttpExchange exchange, String path, String errorTag) throws IOException {
        File file = fileOf(path);
        if (!file.exists()) {
            error(exchange, errorTag, "not_found");
            return null;
        }
        return file;
    }

    private File fileOf(String path) {
        if (!path.isEmpty() && !path.startsWith("/") || path.contains("/../") || path.endsWith("/..")) {
            throw new IllegalArgumentException("bad path " + path);
        }
        return new File(root, path);
    }

    private String pathOf(File file) {
        return file.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    private String rev(File file) {
        // The rev is the file's modification time in hex, so two writes with the same timestamp
        // share one rev, whereas Dropbox gives every revision a rev of its own.
        return String.format("%012x", file.lastModified());
    }

    private JsonObject metadata(File file) {
        JsonObject result = new JsonObject();
        String path = pathOf(file);
        result.addProperty(".tag", file.isDirectory() ? "folder" : "file");
        result.addProperty("name", file.getName());
        // The id is built from the lower-cased path, so an entry gets a new id when it is moved or
        // renamed, unlike Dropbox, where an entry keeps its id across moves.
        result.addProperty("id", "id:" + path.toLowerCase());
        // Lookups pass the path unchanged to fileOf, so whether letter case matters depends on the
        // local file system, whereas Dropbox paths are case-insensitive.
        result.addProperty("path_lower", path.toLowerCase());
        result.addProperty("path_display", path);
        if (!file.isDirectory()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            // client_modified is always the file's own time, and upload ignores any
            // client_modified in its argument, whereas Dropbox stores the time the client sends.
            result.addProperty("client_modified", modified);
            result.addProperty("server_modified", modified);
            result.addProperty("rev", rev(file));
            result.addProperty("size", file.length());
        }
        return result;
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        file.delete();
    }

    private static JsonObject parse(String json) {
        JsonElement element = json.isEmpty() ? null : JsonParser.parseString(json);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static void error(HttpExchange exchange, String tag, String reason) throws IOException {
        reply(exchange, 409, "{\"error_summary\": \"" + tag + "/" + reason + "/\", \"error\": {\".tag\": \"" + tag
                + "\", \"" + tag + "\": {\".tag\": \"" + reason + "\"}}}");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Sends the SDK's https requests for Dropbox's hosts to the local server at address, and hands
     * back response header names in lower case, as Dropbox's server sends them.
     */
    public static class Requestor extends HttpRequestor {
        private final String address;

        public Requestor(String address) {
            this.address = address;
        }

        private String local(String url) {
            return url.replaceFirst("^https://[^/]+", "http://" + address);
        }

        private static Response lowerCase(Response response) {
            Map<String, List<String>> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> header : response.getHeaders().entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), header.getValue());
                    headers.put(header.getKey().toLowerCase(), header.getValue());
                }
            }
            return new Response(response.getStatusCode(), response.getBody(), headers);
        }

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            return lowerCase(StandardHttpRequestor.INSTANCE.doGet(local(url), headers));
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return new LocalUploader(StandardHttpRequestor.INSTANCE.startPost(local(url), headers));
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return new LocalUploader(StandardHttpRequestor.INSTANCE.startPut(local(url), headers));
        }

        private static class LocalUploader extends Uploader {
            private final Uploader uploader;

            LocalUploader(Uploader uploader) {
                this.uploader = uploader;
            }

            @Override
            public OutputStream getBody() {
                return uploader.getBody();
            }

            @Override
            public void close() {
                uploader.close();
            }

            @Override
            public void abort() {
                uploader.abort();
            }

            @Override
            public Response finish() throws IOException {
                return lowerCase(uploader.finish());
            }
        }
    }
}
