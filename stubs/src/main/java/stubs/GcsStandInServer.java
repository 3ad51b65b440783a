// Stand-in for Google Cloud Storage: a small server of just the JSON API calls that jclouds makes
// for the plug-in, on 127.0.0.1, with the objects kept in memory. Usage: GcsStandInServer <port>
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GcsStandInServer {
    private static final String UPLOAD = "/upload/storage/v1/b/";
    private static final String OBJECTS = "/storage/v1/b/";

    private record StoredObject(byte[] data, Instant updated) {}

    /** The objects by bucket and name, as "bucket/name". */
    private final Map<String, StoredObject> objects = new ConcurrentSkipListMap<>();
    private final HttpServer server;

    public GcsStandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new GcsStandInServer(Integer.parseInt(args[0]));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Any Bearer value passes, whereas Google Cloud Storage itself rejects invalid tokens.
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            final String path = exchange.getRequestURI().getRawPath();
            final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            final String method = exchange.getRequestMethod();
            if (path.startsWith(UPLOAD)) {
                final String bucket = decode(path.substring(UPLOAD.length()).split("/")[0]);
                // The whole request body becomes the object whatever uploadType says, whereas GCS
                // takes only the media part of a multipart upload.
                final byte[] data = exchange.getRequestBody().readAllBytes();
                send(exchange, put(bucket, query.get("name"), data));
                return;
            }
            final String[] parts = path.substring(OBJECTS.length()).split("/");
            final String bucket = decode(parts[0]);
            if (parts.length == 2) {
                send(exchange, list(bucket, query.getOrDefault("prefix", ""), query.get("delimiter")));
                return;
            }
            final String name = decode(parts[2]);
            final String key = bucket + "/" + name;
            final StoredObject object = objects.get(key);
            if (parts.length == 4 && method.equals("POST")) {
                send(exchange, compose(bucket, name, JsonParser.parseString(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()));
            } else if (object == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if (method.equals("DELETE")) {
                objects.remove(key);
                exchange.sendResponseHeaders(204, -1);
            } else if ("media".equals(query.get("alt"))) {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, object.data().length == 0 ? -1 : object.data().length);
                exchange.getResponseBody().write(object.data());
            } else {
                send(exchange, json(bucket, name, object));
            }
        }
    }

    private JsonObject put(String bucket, String name, byte[] data) {
        final StoredObject object = new StoredObject(data, Instant.now().truncatedTo(ChronoUnit.MILLIS));
        objects.put(bucket + "/" + name, object);
        return json(bucket, name, object);
    }

    /** Joins the source objects, in order, into the named one. */
    private JsonObject compose(String bucket, String name, JsonObject request) {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (JsonElement source : request.getAsJsonArray("sourceObjects")) {
            data.writeBytes(objects.get(bucket + "/" + source.getAsJsonObject().get("name").getAsString()).data());
        }
        return put(bucket, name, data.toByteArray());
    }

    /** The objects under the prefix; those holding the delimiter after it are folded into prefixes. */
    private JsonObject list(String bucket, String prefix, String delimiter) {
        // Every match comes back in one page, with maxResults and pageToken ignored, whereas GCS
        // pages with nextPageToken; an unknown bucket lists as empty here but is a 404 in GCS.
        final JsonArray items = new JsonArray();
        final TreeSet<String> prefixes = new TreeSet<>();
        objects.forEach((key, object) -> {
            final String name = key.substring(key.indexOf('/') + 1);
            if (!key.startsWith(bucket + "/") || !name.startsWith(prefix)) {
                return;
            }
            final int end = delimiter == null ? -1 : name.indexOf(delimiter, prefix.length());
            if (end < 0) {
                items.add(json(bucket, name, object));
            } else {
                prefixes.add(name.substring(0, end + delimiter.length()));
            }
        });
        final JsonObject list = new JsonObject();
        list.add("items", items);
        final JsonArray prefixArray = new JsonArray();
        prefixes.forEach(prefixArray::add);
        list.add("prefixes", prefixArray);
        return list;
    }

    private JsonObject json(String bucket, String name, StoredObject object) {
        final String link = "http://127.0.0.1:" + getPort() + OBJECTS + bucket + "/o/"
                + URLEncoder.encode(name, StandardCharsets.UTF_8);
        final JsonObject json = new JsonObject();
        json.addProperty("id", bucket + "/" + name);
        json.addProperty("selfLink", link);
        json.addProperty("etag", Integer.toHexString(Arrays.hashCode(object.data())));
        json.addProperty("name", name);
        json.addProperty("bucket", bucket);
        // Here the generation is the update time in milliseconds, so two writes in the same
        // millisecond share it, and the metageneration and storage class are fixed values.
        json.addProperty("generation", object.updated().toEpochMilli());
        json.addProperty("metageneration", 1);
        json.addProperty("updated", object.updated().toString());
        json.addProperty("storageClass", "STANDARD");
        json.addProperty("size", object.data().length);
        json.addProperty("mediaLink", link + "?alt=media");
        json.add("metadata", new JsonObject());
        json.add("acl", new JsonArray());
        return json;
    }

    private static void send(HttpExchange exchange, JsonObject json) throws IOException {
        final byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> query(String rawQuery) {
        final Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String parameter : rawQuery.split("&")) {
                final String[] pair = parameter.split("=", 2);
                query.put(decode(pair[0]), pair.length > 1 ? decode(pair[1]) : "");
            }
        }
        return query;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
