// A stand-in for VK's API server (api.vk.com), which can't be had here: HTTPS on 127.0.0.1:443 with
// the keystore that javax.net.ssl.trustStore names, over a wall held in memory that it reads from a
// JSON file: {"owner_id": N, "items": [{"id", "date", "from_id", "likes": {"count"}, "is_pinned"}]}.
// wall.get pages through it, a pinned post first and then newest first, with the filter all, owner
// or others; wall.delete removes a post; anything else answers an error.
package vkapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class VkApiServer {

    private final HttpsServer server;
    private final int ownerId;
    /** The wall, a pinned post first, then newest first. */
    public final List<JSONObject> posts = new ArrayList<>();

    public VkApiServer(String wallFile) throws Exception {
        JSONObject wall = new JSONObject(new String(Files.readAllBytes(Paths.get(wallFile)), UTF_8));
        ownerId = wall.getInt("owner_id");
        JSONArray items = wall.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) posts.add(items.getJSONObject(i));
        posts.sort((a, b) -> a.optInt("is_pinned") != b.optInt("is_pinned") ? b.optInt("is_pinned") - a.optInt("is_pinned")
                : b.optInt("date") - a.optInt("date"));

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/method/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        // Parameters are read only from a form body; VK's API also accepts them in the URL query,
        // which this stub ignores.
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        byte[] reply;
        try {
            reply = answer(exchange.getRequestURI().getPath().substring(8), params).toString().getBytes(UTF_8);
        } catch (JSONException | RuntimeException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private synchronized JSONObject answer(String method, Map<String, String> params) throws JSONException {
        if (method.equals("wall.get")) {
            String filter = params.getOrDefault("filter", "all");
            List<JSONObject> shown = new ArrayList<>();
            for (JSONObject post : posts) {
                // access_token and owner_id are ignored here, while VK checks the token and serves
                // the wall that owner_id names; any filter but all and owner acts as others.
                if (filter.equals("all") || filter.equals("owner") == (post.getInt("from_id") == ownerId)) shown.add(post);
            }
            int offset = Math.min(Integer.parseInt(params.getOrDefault("offset", "0")), shown.size());
            // count has no cap here, while VK returns at most 100 posts per wall.get call.
            int count = Integer.parseInt(params.getOrDefault("count", "20"));
            JSONArray page = new JSONArray(shown.subList(offset, Math.min(offset + count, shown.size())));
            return new JSONObject().put("response", new JSONObject().put("count", shown.size()).put("items", page));
        }
        if (method.equals("wall.delete")) {
            for (JSONObject post : posts) {
                if (String.valueOf(post.getInt("id")).equals(params.get("post_id"))) {
                    posts.remove(post);
                    return new JSONObject().put("response", 1);
                }
            }
            return error(100, "One of the parameters specified was missing or invalid: post_id", params);
        }
        return error(3, "Unknown method passed", params);
    }

    private static JSONObject error(int code, String message, Map<String, String> params) throws JSONException {
        JSONArray requestParams = new JSONArray();
        for (Map.Entry<String, String> param : params.entrySet()) {
            requestParams.put(new JSONObject().put("key", param.getKey()).put("value", param.getValue()));
        }
        return new JSONObject().put("error", new JSONObject().put("error_code", code)
                .put("error_msg", message).put("request_params", requestParams));
    }
}
