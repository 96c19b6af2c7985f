// Stand-in for the search node server (search-node.example:20000/solr, read by SumOfDuplicatesAgg): hands selects on to Solr and answers the terms-facet option filterAllBuckets.
package stubs.searchnode;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.common.util.JavaBinCodec;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.apache.solr.common.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves GET and form POST on /solr/&lt;core&gt;/select of a loopback port and hands the query on to
 * &lt;solrUrl&gt;/&lt;core&gt;/select, with
 * <ul>
 * <li>the shards that name this server (search-node.example:&lt;port&gt;/solr, or the Host the client
 * addressed) pointed at solrUrl; other shards, and empty ones, stay as they are;</li>
 * <li>the top-level terms facets of json.facet asked without filterAllBuckets and buckets.</li>
 * </ul>
 * Solr's answer comes back in the wt asked for (javabin or json); each terms facet asked with
 * filterAllBuckets:true carries, instead of its buckets, filterAllBuckets {count: the sum of the
 * bucket counts, sum: the sum of the buckets' sum values}, and neither when it has no buckets.
 * Solr's error answers pass through as they are.
 */
public class SearchNodeServer {

    private static final Logger log = LoggerFactory.getLogger(SearchNodeServer.class);

    public static final String HOST_NAME = "search-node.example";
    public static final int DEFAULT_PORT = 20000;
    public static final String DEFAULT_SOLR_URL = "http://localhost:8983/solr";

    private static final Pattern SELECT = Pattern.compile("/solr/([^/]+)/select");
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final String solrUrl;

    private SearchNodeServer(int port, String solrUrl) throws IOException {
        this.solrUrl = solrUrl.endsWith("/") ? solrUrl.substring(0, solrUrl.length() - 1) : solrUrl;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/solr/", this::handle);
    }

    /** Starts a server on the loopback address; port 0 takes a free port. */
    public static SearchNodeServer start(int port, String solrUrl) throws IOException {
        SearchNodeServer s = new SearchNodeServer(port, solrUrl);
        s.server.start();
        log.info("Search node stand-in on port {} handing on to {}", s.getPort(), s.solrUrl);
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Args: [port (default 20000)] [Solr base URL (default http://localhost:8983/solr)]. Runs until killed. */
    public static void main(String[] args) throws IOException {
        SearchNodeServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                args.length > 1 ? args[1] : DEFAULT_SOLR_URL);
        System.out.println("Search node stand-in listening on port " + s.getPort() + ", Solr " + s.solrUrl);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher select = SELECT.matcher(path);
            if (!select.matches()) {
                reply(ex, 404, "text/plain", ("Not served: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            List<String[]> params = params(ex);
            String wt = "json";
            for (String[] p : params) {
                wt = p[0].equals("wt") ? p[1] : wt;
            }
            if (!wt.equals("javabin") && !wt.equals("json")) {
                reply(ex, 400, "text/plain", ("wt " + wt + " is not served").getBytes(StandardCharsets.UTF_8));
                return;
            }
            Set<String> self = new HashSet<>(Arrays.asList(HOST_NAME + ":" + getPort() + "/solr",
                    ex.getRequestHeaders().getFirst("Host") + "/solr"));
            Set<String> allBuckets = new HashSet<>();
            StringBuilder form = new StringBuilder();
            for (String[] p : params) {
                String value = p[0].equals("shards") ? shards(p[1], self)
                        : p[0].equals("json.facet") ? withoutFilterAllBuckets(p[1], allBuckets) : p[1];
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(p[0], StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
            HttpRequest request = HttpRequest.newBuilder(URI.create(solrUrl + "/" + select.group(1) + "/select"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
            HttpResponse<byte[]> rsp = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
            byte[] body = rsp.body();
            if (rsp.statusCode() == 200 && !allBuckets.isEmpty()) {
                body = wt.equals("javabin") ? javabin(body, allBuckets) : json(body, allBuckets);
            }
            reply(ex, rsp.statusCode(), rsp.headers().firstValue("Content-Type").orElse("text/plain"), body);
        } catch (Exception e) {
            log.warn("Request {} failed", ex.getRequestURI(), e);
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The shards list with each shard addressed as one of self (with or without http://) on solrUrl instead. */
    private String shards(String shards, Set<String> self) {
        String[] list = shards.split(",", -1);
        for (int i = 0; i < list.length; i++) {
            String bare = list[i].replaceFirst("^https?://", "");
            for (String name : self) {
                if (bare.startsWith(name + "/")) {
                    list[i] = solrUrl + bare.substring(name.length());
                    break;
                }
            }
        }
        return String.join(",", list);
    }

    /**
     * json.facet without filterAllBuckets and buckets in its top-level terms facets; the names of
     * those asked with filterAllBuckets:true go to allBuckets.
     */
    @SuppressWarnings("unchecked")
    private static String withoutFilterAllBuckets(String jsonFacet, Set<String> allBuckets) {
        Object facets = Utils.fromJSONString(jsonFacet);
        if (!(facets instanceof Map)) {
            return jsonFacet;
        }
        for (Map.Entry<String, Object> e : ((Map<String, Object>) facets).entrySet()) {
            if (e.getValue() instanceof Map && "terms".equals(((Map<String, Object>) e.getValue()).get("type"))) {
                Map<String, Object> facet = (Map<String, Object>) e.getValue();
                facet.remove("buckets");
                if (Boolean.TRUE.equals(facet.remove("filterAllBuckets"))) {
                    allBuckets.add(e.getKey());
                }
            }
        }
        return Utils.toJSONString(facets);
    }

    @SuppressWarnings("unchecked")
    private static byte[] javabin(byte[] body, Set<String> allBuckets) throws IOException {
        NamedList<Object> rsp;
        try (JavaBinCodec codec = new JavaBinCodec()) {
            rsp = (NamedList<Object>) codec.unmarshal(new ByteArrayInputStream(body));
        }
        NamedList<Object> facets = (NamedList<Object>) rsp.get("facets");
        for (String name : allBuckets) {
            NamedList<Object> facet = facets == null ? null : (NamedList<Object>) facets.get(name);
            List<NamedList<Object>> buckets = facet == null ? null : (List<NamedList<Object>>) facet.remove("buckets");
            if (buckets != null && !buckets.isEmpty()) {
                long count = 0;
                double sum = 0;
                for (NamedList<Object> bucket : buckets) {
                    count += ((Number) bucket.get("count")).longValue();
                    sum += bucket.get("sum") instanceof Number ? ((Number) bucket.get("sum")).doubleValue() : 0;
                }
                SimpleOrderedMap<Object> all = new SimpleOrderedMap<>();
                all.add("count", count <= Integer.MAX_VALUE ? (Object) (int) count : count);
                all.add("sum", sum);
                facet.add("filterAllBuckets", all);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JavaBinCodec codec = new JavaBinCodec()) {
            codec.marshal(rsp, out);
        }
        return out.toByteArray();
    }

    private static byte[] json(byte[] body, Set<String> allBuckets) throws IOException {
        JsonNode rsp = JSON.readTree(body);
        for (String name : allBuckets) {
            JsonNode facet = rsp.path("facets").path(name);
            JsonNode buckets = facet instanceof ObjectNode ? ((ObjectNode) facet).remove("buckets") : null;
            if (buckets != null && buckets.size() > 0) {
                long count = 0;
                double sum = 0;
                for (JsonNode bucket : buckets) {
                    count += bucket.path("count").asLong();
                    sum += bucket.path("sum").asDouble();
                }
                ((ObjectNode) facet).putObject("filterAllBuckets").put("count", count).put("sum", sum);
            }
        }
        return JSON.writeValueAsBytes(rsp);
    }

    /** Query and form parameters, decoded, in arrival order. */
    private static List<String[]> params(HttpExchange ex) throws IOException {
        List<String[]> params = new ArrayList<>();
        String raw = ex.getRequestURI().getRawQuery();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            try (InputStream in = ex.getRequestBody()) {
                String form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                raw = raw == null || raw.isEmpty() ? form : raw + "&" + form;
            }
        }
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            params.add(new String[] {URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)});
        }
        return params;
    }

    private static void reply(HttpExchange ex, int status, String contentType, byte[] body) {
        try {
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (IOException e) {
            log.debug("Reply to {} not delivered: {}", ex.getRequestURI(), e.toString());
        }
    }
}
