// Stand-in for the YouTube Data API v3 (not served here): a small HTTP server on 127.0.0.1 answering
// videos.list, channels.list, subscriptions.list and subscriptions.insert from data added by calls
// on it. The account of a call is the one GoogleAuthUtil issued its Bearer access token for.
package standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class YouTubeServer {
    private static final String PREFIX = "/youtube/v3/";

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    /** channel id -> {title, thumbnailUrl, owner account or null} */
    private final Map<String, String[]> channels = new LinkedHashMap<>();
    /** video id -> {channelId, title} */
    private final Map<String, String[]> videos = new LinkedHashMap<>();
    /** account -> (channel id -> subscription id) */
    private final Map<String, Map<String, String>> subscriptions = new HashMap<>();
    private int nextSubscription = 1;

    private YouTubeServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    /** Starts a server on 127.0.0.1 at the port (0 = any free port). */
    public static YouTubeServer start(int port) throws IOException {
        return new YouTubeServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** For YouTube.Builder.setRootUrl. */
    public String rootUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addChannel(String id, String title, String thumbnailUrl, String ownerAccountName) {
        channels.put(id, new String[]{title, thumbnailUrl, ownerAccountName});
    }

    public synchronized void addVideo(String id, String channelId, String title) {
        videos.put(id, new String[]{channelId, title});
    }

    /** Subscribes the account to the channel, as the user would in the YouTube app. */
    public synchronized void subscribe(String account, String channelId) {
        Map<String, String> subs = subscriptionsOf(account);
        if (!subs.containsKey(channelId)) subs.put(channelId, "standin-sub-" + nextSubscription++);
    }

    public synchronized boolean isSubscribed(String account, String channelId) {
        return subscriptionsOf(account).containsKey(channelId);
    }

    private Map<String, String> subscriptionsOf(String account) {
        Map<String, String> subs = subscriptions.get(account);
        if (subs == null) {
            subs = new LinkedHashMap<>();
            subscriptions.put(account, subs);
        }
        return subs;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String resource = ex.getRequestURI().getPath().substring(PREFIX.length());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            String account = GoogleAuthUtil.accountForToken(token);
            boolean post = "POST".equals(ex.getRequestMethod());
            if (token != null && account == null) {
                error(ex, 401, "global", "authError", "Invalid Credentials");
            } else if (!q.containsKey("part")) {
                // Only the presence of part is checked; every item carries its snippet whatever
                // parts were named, while the API returns just the parts asked for.
                error(ex, 400, "global", "required", "Required parameter: part");
            } else if ("videos".equals(resource) && !post) {
                // videos.list is answered with no API key or token at all, while the API refuses
                // calls that carry neither.
                reply(ex, 200, listVideos(q));
            } else if ("channels".equals(resource) && !post) {
                if ("true".equals(q.get("mine")) && account == null) {
                    error(ex, 401, "global", "required", "Login Required");
                } else if (!q.containsKey("id") && !"true".equals(q.get("mine"))) {
                    error(ex, 400, "youtube.parameter", "missingRequiredParameter", "No filter selected.");
                } else {
                    reply(ex, 200, listChannels(q, account));
                }
            } else if ("subscriptions".equals(resource)) {
                if (account == null) {
                    error(ex, 401, "global", "required", "Login Required");
                } else if (post) {
                    insertSubscription(ex, account);
                } else {
                    reply(ex, 200, listSubscriptions(q, account));
                }
            } else {
                error(ex, 404, "global", "notFound", "Not Found");
            }
        } catch (RuntimeException e) {
            error(ex, 500, "global", "backendError", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private synchronized ObjectNode listVideos(Map<String, String> q) {
        List<JsonNode> items = new ArrayList<>();
        for (String id : ids(q)) {
            String[] v = videos.get(id);
            if (v == null) continue;
            ObjectNode item = item("youtube#video", id);
            // Video snippets hold only channelId and title, where the API also gives fields such
            // as publishedAt, description and thumbnails.
            item.putObject("snippet").put("channelId", v[0]).put("title", v[1]);
            items.add(item);
        }
        return list("youtube#videoListResponse", items);
    }

    private synchronized ObjectNode listChannels(Map<String, String> q, String account) {
        List<JsonNode> items = new ArrayList<>();
        List<String> wanted = ids(q);
        boolean mine = "true".equals(q.get("mine"));
        for (Map.Entry<String, String[]> c : channels.entrySet()) {
            if (mine ? account.equals(c.getValue()[2]) : wanted.contains(c.getKey())) {
                ObjectNode item = item("youtube#channel", c.getKey());
                ObjectNode snippet = item.putObject("snippet").put("title", c.getValue()[0]);
                thumbnails(snippet, c.getValue()[1]);
                items.add(item);
            }
        }
        return list("youtube#channelListResponse", items);
    }

    private synchronized ObjectNode listSubscriptions(Map<String, String> q, String account) {
        List<JsonNode> items = new ArrayList<>();
        String forChannels = q.get("forChannelId");
        // The caller's own subscriptions are listed whether or not mine=true or any other filter
        // is given, while the API requires exactly one filter parameter, such as mine, channelId
        // or id.
        for (Map.Entry<String, String> s : subscriptionsOf(account).entrySet()) {
            if (forChannels == null || split(forChannels).contains(s.getKey())) {
                items.add(subscription(s.getValue(), s.getKey()));
            }
        }
        return list("youtube#subscriptionListResponse", items);
    }

    private void insertSubscription(HttpExchange ex, String account) throws IOException {
        JsonNode body;
        try {
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in); // the client library gzips request bodies
            }
            body = mapper.readTree(in);
        } catch (JsonProcessingException e) {
            error(ex, 400, "global", "parseError", "Parse Error");
            return;
        }
        String channelId = body == null ? null
                : body.path("snippet").path("resourceId").path("channelId").asText(null);
        ObjectNode result;
        synchronized (this) {
            String[] channel = channelId == null ? null : channels.get(channelId);
            if (channel == null) {
                error(ex, 404, "youtube.subscription", "publisherNotFound",
                        "The resource identified by the request's resourceId property cannot be found.");
                return;
            }
            if (account.equals(channel[2])) {
                error(ex, 403, "youtube.subscription", "subscriptionForbidden",
                        "You cannot subscribe to your own channel.");
                return;
            }
            if (isSubscribed(account, channelId)) {
                error(ex, 400, "youtube.subscription", "subscriptionDuplicate",
                        "The subscription that you are trying to create already exists.");
                return;
            }
            subscribe(account, channelId);
            result = subscription(subscriptionsOf(account).get(channelId), channelId);
        }
        reply(ex, 200, result);
    }

    private ObjectNode subscription(String subscriptionId, String channelId) {
        ObjectNode item = item("youtube#subscription", subscriptionId);
        ObjectNode snippet = item.putObject("snippet");
        String[] channel = channels.get(channelId);
        if (channel != null) snippet.put("title", channel[0]);
        snippet.putObject("resourceId").put("kind", "youtube#channel").put("channelId", channelId);
        if (channel != null) thumbnails(snippet, channel[1]);
        return item;
    }

    private void thumbnails(ObjectNode snippet, String url) {
        ObjectNode thumbs = snippet.putObject("thumbnails");
        // All three sizes share one URL and have no width or height, unlike the API, whose
        // thumbnails differ by size and state their dimensions.
        for (String size : new String[]{"default", "medium", "high"}) thumbs.putObject(size).put("url", url);
    }

    private ObjectNode item(String kind, String id) {
        ObjectNode item = mapper.createObjectNode();
        item.put("kind", kind).put("id", id);
        return item;
    }

    private ObjectNode list(String kind, List<JsonNode> items) {
        // Responses carry no etag and no page tokens, and maxResults and pageToken are ignored, so
        // pageInfo always counts the whole list as one page, unlike the API, which splits lists
        // into pages.
        ObjectNode response = mapper.createObjectNode().put("kind", kind);
        response.putObject("pageInfo").put("totalResults", items.size()).put("resultsPerPage", items.size());
        response.putArray("items").addAll(items);
        return response;
    }

    private void error(HttpExchange ex, int code, String domain, String reason, String message) throws IOException {
        ObjectNode body = mapper.createObjectNode();
        ObjectNode error = body.putObject("error");
        ArrayNode errors = error.putArray("errors");
        errors.addObject().put("domain", domain).put("reason", reason).put("message", message);
        error.put("code", code).put("message", message);
        reply(ex, code, body);
    }

    private void reply(HttpExchange ex, int code, JsonNode body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static List<String> ids(Map<String, String> q) {
        return q.containsKey("id") ? split(q.get("id")) : new ArrayList<String>();
    }

    private static List<String> split(String commaSeparated) {
        List<String> parts = new ArrayList<>();
        for (String s : commaSeparated.split(",")) {
            if (!s.trim().isEmpty()) parts.add(s.trim());
        }
        return parts;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            q.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }
}
