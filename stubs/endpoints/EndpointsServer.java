/*
 * Stand-in for the app's endpoints backend, which can't be had here: a small HTTP server (the JDK's
 * com.sun.net.httpserver and Gson) serving the two APIs the app calls under /_ah/api/.
 * hashnote/v1/ keeps each owner's notes (the owner is read from the sign-in stand-in's bearer token);
 * registration/v1/ keeps the set of registered push ids. Everything lives in memory.
 *
 * Start it on a port:  java -cp target/classes:<gson jar> endpoints.EndpointsServer 8080
 * and point the app at it: -Dhashnote.rootUrl=http://127.0.0.1:8080/_ah/api/
 */
package endpoints;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Serves each HTTP exchange from one of two handlers that lock on the server object, so the notes
 * by owner, the registered ids and the id counter change one request at a time. A note's id comes
 * from a single counter shared by all owners, so ids never repeat across accounts. The batch
 * update and delete calls check every id first and answer 404 with no change if any id is unknown.
 * Errors come back as an "error" object holding a code and a message, and 204 replies carry no
 * body. A registration update succeeds only when the old id is already registered.
 */
public class EndpointsServer {

    private static final String NOTES_PATH = "/_ah/api/hashnote/v1/";
    private static final String REGISTRATION_PATH = "/_ah/api/registration/v1/";
    private static final String TOKEN_PREFIX = "Bearer stand-in-token:";

    private final HttpServer mServer;
    private final Map<String, Map<String, JsonObject>> mNotes = new HashMap<>();
    private final Set<String> mRegistrations = new LinkedHashSet<>();
    private long mNextId = 1;

    public EndpointsServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(NOTES_PATH, this::handleNotes);
        mServer.createContext(REGISTRATION_PATH, this::handleRegistration);
    }

    public static void main(String[] args) throws IOException {
        EndpointsServer server = new EndpointsServer(Integer.parseInt(args[0]));
        server.start();
        System.out.println("Serving " + server.getRootUrl());
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/_ah/api/";
    }

    public synchronized Set<String> getRegistrations() {
        return new LinkedHashSet<>(mRegistrations);
    }

    private void handleNotes(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith(TOKEN_PREFIX)) {
            send(exchange, 401, error(401, "Login required"));
            return;
        }
        String owner = auth.substring(TOKEN_PREFIX.length());
        String[] path = exchange.getRequestURI().getPath().substring(NOTES_PATH.length()).split("/");
        JsonObject body = "POST".equals(exchange.getRequestMethod()) ? readBody(exchange) : null;

        synchronized (this) {
            Map<String, JsonObject> notes = mNotes.computeIfAbsent(owner, k -> new LinkedHashMap<>());
            switch (path[0]) {
                case "insert":
                    send(exchange, 200, insert(notes, owner, body));
                    break;
                case "insertAll": {
                    JsonArray inserted = new JsonArray();
                    for (JsonElement note : list(body)) {
                        inserted.add(insert(notes, owner, note.getAsJsonObject()));
                    }
                    send(exchange, 200, noteList(inserted));
                    break;
                }
                case "update":
                    if (!notes.containsKey(id(body))) {
                        send(exchange, 404, error(404, "No note " + id(body)));
                    } else {
                        send(exchange, 200, store(notes, owner, body));
                    }
                    break;
                case "updateAll": {
                    JsonArray all = list(body);
                    String missing = missing(notes, all);
                    if (missing != null) {
                        send(exchange, 404, error(404, "No note " + missing));
                        break;
                    }
                    JsonArray updated = new JsonArray();
                    for (JsonElement note : all) {
                        updated.add(store(notes, owner, note.getAsJsonObject()));
                    }
                    send(exchange, 200, noteList(updated));
                    break;
                }
                case "get":
                case "delete": {
                    String id = path.length > 1 ? path[1] : null;
                    JsonObject note = path[0].equals("get") ? notes.get(id) : notes.remove(id);
                    if (note == null) {
                        send(exchange, 404, error(404, "No note " + id));
                    } else {
                        send(exchange, path[0].equals("get") ? 200 : 204, note);
                    }
                    break;
                }
                case "deleteAll": {
                    JsonArray all = list(body);
                    String missing = missing(notes, all);
                    if (missing != null) {
                        send(exchange, 404, error(404, "No note " + missing));
                        break;
                    }
                    for (JsonElement note : all) {
                        notes.remove(id(note.getAsJsonObject()));
                    }
                    send(exchange, 204, null);
                    break;
                }
                case "list": {
                    JsonArray all = new JsonArray();
                    for (JsonObject note : notes.values()) {
                        all.add(note);
                    }
                    send(exchange, 200, noteList(all));
                    break;
                }
                default:
                    send(exchange, 404, error(404, "No method " + path[0]));
            }
        }
    }

    private void handleRegistration(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(REGISTRATION_PATH.length()).split("/");
        readBody(exchange);
        synchronized (this) {
            if (path[0].equals("register") && path.length == 2) {
                mRegistrations.add(path[1]);
            } else if (path[0].equals("unregister") && path.length == 2) {
                mRegistrations.remove(path[1]);
            } else if (path[0].equals("update") && path.length == 3 && mRegistrations.remove(path[1])) {
                mRegistrations.add(path[2]);
            } else {
                send(exchange, 404, error(404, "Not found"));
                return;
            }
        }
        send(exchange, 204, null);
    }

    private JsonObject insert(Map<String, JsonObject> notes, String owner, JsonObject note) {
        note.addProperty("id", String.valueOf(mNextId++));
        return store(notes, owner, note);
    }

    private static JsonObject store(Map<String, JsonObject> notes, String owner, JsonObject note) {
        note.addProperty("owner", owner);
        notes.put(id(note), note);
        return note;
    }

    private static String missing(Map<String, JsonObject> notes, JsonArray all) {
        for (JsonElement note : all) {
            String id = id(note.getAsJsonObject());
            if (!notes.containsKey(id)) {
                return id;
            }
        }
        return null;
    }

    private static String id(JsonObject note) {
        return note.has("id") ? note.get("id").getAsString() : null;
    }

    private static JsonArray list(JsonObject body) {
        return body.has("notes") ? body.getAsJsonArray("notes") : new JsonArray();
    }

    private static JsonObject noteList(JsonArray notes) {
        JsonObject list = new JsonObject();
        list.add("notes", notes);
        return list;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject wrapper = new JsonObject();
        wrapper.add("error", error);
        return wrapper;
    }

    /** The client gzips request bodies unless told not to. */
    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        if (status == 204) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
