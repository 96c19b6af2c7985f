// Stand-in for the Twitter API (REST v1.1, statuses/filter stream, OAuth 1.0a token endpoints) as twitter4j and the OAuth flow call it; answers from twitter-data.json.
package stubs.socialapi;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves, under /1.1/: account/verify_credentials, users/show, followers/list, friends/list,
 * statuses/retweets/:id, search/tweets, trends/place and the statuses/filter stream; under /oauth/:
 * request_token, authorize, access_token. Every call must carry a valid OAuth 1.0a HMAC-SHA1
 * signature of a consumer and access token of the data file (or one issued by access_token).
 */
public class TwitterApiStub extends StubServer {

    private static final Logger log = LoggerFactory.getLogger(TwitterApiStub.class);
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).withZone(ZoneOffset.UTC);
    private static final Pattern HASHTAG = Pattern.compile("(?<![\\w#])#(\\w+)");
    private static final Pattern MENTION = Pattern.compile("(?<![\\w@])@(\\w+)");
    private static final Pattern LINK = Pattern.compile("https?://\\S+");
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final long WINDOW_MILLIS = 15 * 60 * 1000L;

    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** newest first */
    private final List<JSONObject> tweets = new ArrayList<>();
    private final Map<Long, JSONObject> tweetsById = new HashMap<>();
    private final Map<String, String> consumers = new HashMap<>();
    /** access token: {secret, consumer key, screen name} */
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    /** request token: {secret, consumer key, callback, verifier, screen name} */
    private final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
    private final JSONObject rateLimits;
    private final JSONArray locations;
    private final Map<String, long[]> windows = new HashMap<>();
    /** pause between keep-alive newlines of a stream */
    private long keepAliveMillis = 10_000L;

    public TwitterApiStub(int port, Path dataFile) throws IOException {
        super(port);
        JSONObject data = load(dataFile);
        for (Object o : data.getJSONArray("users")) {
            users.put(((JSONObject) o).getString("screen_name").toLowerCase(Locale.ROOT), (JSONObject) o);
        }
        for (Object o : data.getJSONArray("tweets")) {
            tweets.add((JSONObject) o);
            tweetsById.put(((JSONObject) o).getLong("id"), (JSONObject) o);
        }
        tweets.sort(Comparator.comparingLong((JSONObject t) -> t.getLong("id")).reversed());
        for (Object o : data.getJSONArray("apps")) {
            consumers.put(((JSONObject) o).getString("consumer_key"), ((JSONObject) o).getString("consumer_secret"));
        }
        for (Object o : data.getJSONArray("tokens")) {
            JSONObject t = (JSONObject) o;
            tokens.put(t.getString("token"), new String[] {t.getString("secret"), t.getString("consumer_key"), t.getString("screen_name")});
        }
        rateLimits = data.optJSONObject("rate_limits", new JSONObject());
        locations = data.getJSONArray("locations");
    }

    /** Args: [port (8990)] [data file (stubs/social-api/twitter-data.json)]; runs until killed. */
    public static void main(String[] args) throws Exception {
        TwitterApiStub stub = new TwitterApiStub(args.length > 0 ? Integer.parseInt(args[0]) : 8990,
                Paths.get(args.length > 1 ? args[1] : "stubs/social-api/twitter-data.json"));
        stub.start();
        log.info("Twitter API stand-in at {}1.1/ (OAuth at {}oauth/)", stub.getBaseUrl(), stub.getBaseUrl());
        Thread.currentThread().join();
    }

    public void setKeepAliveMillis(long keepAliveMillis) {
        this.keepAliveMillis = keepAliveMillis;
    }

    @Override
    protected void handle(HttpExchange ex, Request req) throws Exception {
        if (req.path.startsWith("/oauth/")) {
            oauth(ex, req, req.path.substring(7));
            return;
        }
        if (!req.path.startsWith("/1.1/") || !req.path.endsWith(".json")) {
            error(ex, 404, 34, "Sorry, that page does not exist.");
            return;
        }
        String resource = req.path.substring(5, req.path.length() - 5);
        Map<String, String> oauth = verify(ex, req, tokens);
        if (oauth == null) {
            return;
        }
        JSONObject viewer = users.get(tokens.get(oauth.get("oauth_token"))[2].toLowerCase(Locale.ROOT));
        String family = resource.startsWith("statuses/retweets/") ? "statuses/retweets" : resource;
        if (limited(ex, oauth.get("oauth_token"), family)) {
            error(ex, 429, 88, "Rate limit exceeded");
            return;
        }
        boolean extended = "extended".equals(req.params.get("tweet_mode"));
        switch (family) {
            case "account/verify_credentials":
                json(ex, user(viewer, viewer, true, !"true".equals(req.params.get("skip_status")), extended));
                break;
            case "users/show": {
                JSONObject u = target(req);
                if (u == null) {
                    error(ex, 404, 50, "User not found.");
                } else {
                    json(ex, user(u, viewer, true, true, extended));
                }
                break;
            }
            case "followers/list":
            case "friends/list":
                userList(ex, req, viewer, family.startsWith("followers"), extended);
                break;
            case "statuses/retweets":
                retweets(ex, req, resource.substring(family.length() + 1), viewer, extended);
                break;
            case "search/tweets":
                search(ex, req, viewer, extended);
                break;
            case "trends/place":
                trends(ex, req);
                break;
            case "statuses/filter":
                stream(ex, req, viewer);
                break;
            default:
                error(ex, 404, 34, "Sorry, that page does not exist.");
        }
    }

    // ---- OAuth 1.0a

    private void oauth(HttpExchange ex, Request req, String step) throws IOException {
        if (step.equals("request_token")) {
            Map<String, String> oauth = verify(ex, req, null);
            if (oauth != null) {
                String token = UUID.randomUUID().toString().replace("-", "");
                String secret = UUID.randomUUID().toString().replace("-", "");
                requestTokens.put(token, new String[] {secret, oauth.get("oauth_consumer_key"), oauth.getOrDefault("oauth_callback", "oob"), null, null});
                send(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
            }
        } else if (step.equals("authorize") || step.equals("authenticate")) {
            // The account that approves is the one named by screen_name, else the first user of the data file.
            String[] rt = requestTokens.get(req.get("oauth_token", ""));
            // No login or consent page is shown: the request token is approved at once for the
            // named or first user, unlike Twitter, whose authorize page asks the user to sign in
            // and allow the app.
            JSONObject u = req.params.containsKey("screen_name") ? users.get(req.get("screen_name", "").toLowerCase(Locale.ROOT)) : users.values().iterator().next();
            if (rt == null || u == null) {
                send(ex, 401, "text/plain", "Invalid request token.");
                return;
            }
            rt[3] = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
            rt[4] = u.getString("screen_name");
            if (rt[2].equals("oob")) {
                send(ex, 200, "text/html", "<html><body>PIN: <code>" + rt[3] + "</code></body></html>");
            } else {
                ex.getResponseHeaders().set("Location", rt[2] + (rt[2].contains("?") ? "&" : "?") + "oauth_token=" + req.get("oauth_token", "") + "&oauth_verifier=" + rt[3]);
                send(ex, 302, "text/plain", "");
            }
        } else if (step.equals("access_token")) {
            Map<String, String> oauth = verify(ex, req, requestTokens);
            if (oauth == null) {
                return;
            }
            String[] rt = requestTokens.get(oauth.get("oauth_token"));
            String verifier = oauth.getOrDefault("oauth_verifier", req.get("oauth_verifier", ""));
            if (rt[3] == null || !rt[3].equals(verifier)) {
                error(ex, 401, 32, "Could not authenticate you.");
                return;
            }
            requestTokens.remove(oauth.get("oauth_token"));
            JSONObject u = users.get(rt[4].toLowerCase(Locale.ROOT));
            String token = u.getLong("id") + "-" + UUID.randomUUID().toString().replace("-", "");
            String secret = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, new String[] {secret, rt[1], rt[4]});
            send(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + secret
                    + "&user_id=" + u.getLong("id") + "&screen_name=" + rt[4]);
        } else {
            error(ex, 404, 34, "Sorry, that page does not exist.");
        }
    }

    /**
     * Checks the Authorization header: known consumer, token of tokenTable (none when null) issued
     * to that consumer, and the HMAC-SHA1 signature over method, URL and all parameters. Returns
     * the oauth_* values, or null after a 401 reply.
     */
    private Map<String, String> verify(HttpExchange ex, Request req, Map<String, String[]> tokenTable) throws IOException {
        Map<String, String> oauth = new HashMap<>();
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            Matcher m = OAUTH_PARAM.matcher(header);
            while (m.find()) {
                oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            }
        }
        String consumerSecret = consumers.get(oauth.get("oauth_consumer_key"));
        String[] token = tokenTable == null ? null : tokenTable.get(oauth.getOrDefault("oauth_token", ""));
        if (consumerSecret == null) {
            error(ex, 401, 32, "Could not authenticate you.");
            return null;
        }
        if (tokenTable != null && (token == null || !token[1].equals(oauth.get("oauth_consumer_key")))) {
            error(ex, 401, 89, "Invalid or expired token.");
            return null;
        }
        List<String[]> params = new ArrayList<>();
        for (String[] kv : req.pairs) {
            params.add(new String[] {enc(kv[0]), enc(kv[1])});
        }
        oauth.forEach((k, v) -> {
            if (!k.equals("oauth_signature") && !k.equals("realm")) {
                params.add(new String[] {enc(k), enc(v)});
            }
        });
        params.sort(Comparator.comparing((String[] kv) -> kv[0]).thenComparing(kv -> kv[1]));
        String base = req.method + "&" + enc(req.url) + "&" + enc(params.stream().map(kv -> kv[0] + "=" + kv[1]).collect(Collectors.joining("&")));
        String key = enc(consumerSecret) + "&" + (token == null ? "" : enc(token[0]));
        if (!sign(key, base).equals(oauth.get("oauth_signature"))) {
            error(ex, 401, 32, "Could not authenticate you.");
            return null;
        }
        return oauth;
    }

    private static String sign(String key, String base) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Counts the call in the token's 15-minute window of the resource family (limits from rate_limits). */
    private boolean limited(HttpExchange ex, String token, String family) {
        // Only families listed in rate_limits are counted; any other family is never limited and
        // gets no x-rate-limit headers, whereas Twitter gives every v1.1 endpoint a limit.
        int limit = rateLimits.optInt(family, 0);
        if (limit <= 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        long[] w;
        synchronized (windows) {
            w = windows.computeIfAbsent(token + " " + family, k -> new long[2]);
            if (now >= w[0]) {
                w[0] = now + WINDOW_MILLIS;
                w[1] = 0;
            }
            w[1]++;
        }
        ex.getResponseHeaders().set("x-rate-limit-limit", String.valueOf(limit));
        ex.getResponseHeaders().set("x-rate-limit-remaining", String.valueOf(Math.max(0, limit - w[1])));
        ex.getResponseHeaders().set("x-rate-limit-reset", String.valueOf(w[0] / 1000));
        return w[1] > limit;
    }

    // ---- resources

    private JSONObject target(Request req) {
        if (req.params.containsKey("screen_name")) {
            return users.get(req.get("screen_name", "").toLowerCase(Locale.ROOT));
        }
        return users.values().stream().filter(u -> String.valueOf(u.getLong("id")).equals(req.get("user_id", ""))).findFirst().orElse(null);
    }

    /** Cursored pages: -1 is the first page, a positive cursor the offset of the next one, 0 the end. */
    private void userList(HttpExchange ex, Request req, JSONObject viewer, boolean followers, boolean extended) {
        JSONObject u = target(req);
        if (u == null) {
            error(ex, 404, 50, "User not found.");
            return;
        }
        List<JSONObject> list = followers ? followers(u) : friends(u);
        long cursor = req.getLong("cursor", -1);
        int count = (int) Math.min(200, req.getLong("count", 20));
        // Cursors here are plain list offsets (a negative one counts back from that offset),
        // whereas Twitter's cursors are opaque numbers that a client cannot compute.
        int offset = cursor >= 0 ? (int) cursor : cursor == -1 ? 0 : (int) Math.max(0, -cursor - count);
        int end = Math.min(list.size(), offset + count);
        JSONArray page = new JSONArray();
        for (JSONObject f : list.subList(Math.min(offset, end), end)) {
            page.put(user(f, viewer, !"false".equals(req.params.get("include_user_entities")), !"true".equals(req.params.get("skip_status")), extended));
        }
        long next = end < list.size() ? end : 0;
        long previous = offset > 0 ? -offset : 0;
        json(ex, new JSONObject().put("users", page).put("next_cursor", next).put("next_cursor_str", String.valueOf(next))
                .put("previous_cursor", previous).put("previous_cursor_str", String.valueOf(previous)));
    }

    private void retweets(HttpExchange ex, Request req, String id, JSONObject viewer, boolean extended) {
        JSONObject t = id.matches("\\d+") ? tweetsById.get(Long.parseLong(id)) : null;
        if (t == null) {
            error(ex, 404, 144, "No status found with that ID.");
            return;
        }
        JSONArray out = new JSONArray();
        retweetsOf(t.getLong("id")).stream().limit(Math.min(100, req.getLong("count", 100))).forEach(r -> out.put(tweet(r, viewer, extended, true)));
        json(ex, out);
    }

    /** Newest first within since_id &lt; id &lt;= max_id; next_results points below the last tweet returned. */
    private void search(HttpExchange ex, Request req, JSONObject viewer, boolean extended) {
        String q = req.get("q", "").trim();
        if (q.isEmpty()) {
            error(ex, 400, 25, "Query parameters are missing.");
            return;
        }
        Predicate<JSONObject> match = query(q);
        long sinceId = req.getLong("since_id", 0);
        long maxId = req.getLong("max_id", Long.MAX_VALUE);
        int count = (int) Math.min(100, req.getLong("count", 15));
        // Only q, since_id, max_id and count are read; result_type, lang, geocode and
        // until-as-parameter are ignored, unlike Twitter search, which filters by them.
        List<JSONObject> hits = tweets.stream().filter(t -> t.getLong("id") > sinceId && t.getLong("id") <= maxId && match.test(t)).collect(Collectors.toList());
        List<JSONObject> page = hits.subList(0, Math.min(count, hits.size()));
        JSONArray statuses = new JSONArray();
        page.forEach(t -> statuses.put(tweet(t, viewer, extended, true)));
        long top = page.isEmpty() ? sinceId : page.get(0).getLong("id");
        // completed_in is always 0.001 here, whereas Twitter reports the real time the search
        // took.
        JSONObject meta = new JSONObject().put("completed_in", 0.001).put("max_id", top).put("max_id_str", String.valueOf(top))
                .put("since_id", sinceId).put("since_id_str", String.valueOf(sinceId)).put("query", enc(q)).put("count", count)
                .put("refresh_url", "?since_id=" + top + "&q=" + enc(q) + "&include_entities=1");
        if (hits.size() > page.size()) {
            meta.put("next_results", "?max_id=" + (page.get(page.size() - 1).getLong("id") - 1) + "&q=" + enc(q) + "&count=" + count + "&include_entities=1");
        }
        json(ex, new JSONObject().put("statuses", statuses).put("search_metadata", meta));
    }

    /**
     * Search operators from:, since:, until: (dates, UTC, until exclusive); every other word must
     * occur in the text, except that words joined by OR need only one of them to occur.
     */
    private Predicate<JSONObject> query(String q) {
        Predicate<JSONObject> all = t -> true;
        List<List<String>> groups = new ArrayList<>();
        boolean or = false;
        // Words are split on whitespace only, so quotes and a leading minus stay part of the word
        // and must occur literally, unlike Twitter search, where quotes mark an exact phrase and a
        // minus excludes a word.
        for (String word : q.split("\\s+")) {
            String w = word.toLowerCase(Locale.ROOT);
            if (word.equals("OR")) {
                or = !groups.isEmpty();
                continue;
            }
            if (w.startsWith("from:")) {
                all = all.and(t -> t.getString("user").equalsIgnoreCase(w.substring(5)));
            } else if (w.startsWith("since:")) {
                Instant since = LocalDate.parse(w.substring(6)).atStartOfDay(ZoneOffset.UTC).toInstant();
                all = all.and(t -> !Instant.parse(t.getString("created_at")).isBefore(since));
            } else if (w.startsWith("until:")) {
                Instant until = LocalDate.parse(w.substring(6)).atStartOfDay(ZoneOffset.UTC).toInstant();
                all = all.and(t -> Instant.parse(t.getString("created_at")).isBefore(until));
            } else if (or) {
                groups.get(groups.size() - 1).add(w);
            } else {
                groups.add(new ArrayList<>(List.of(w)));
            }
            or = false;
        }
        for (List<String> group : groups) {
            all = all.and(t -> group.stream().anyMatch(w -> contains(text(t), w)));
        }
        return all;
    }

    /** A plain word matches the word, #word or @word; #tag and @name match only that form. Case is ignored. */
    private static boolean contains(String text, String word) {
        String prefix = word.startsWith("#") || word.startsWith("@") ? "" : "[#@]?";
        return Pattern.compile("(?<![\\w#@])" + prefix + Pattern.quote(word) + "(?!\\w)", Pattern.CASE_INSENSITIVE).matcher(text).find();
    }

    /** Hashtags of the tweets of the location (woeid 1: all), most used first, 50 at most. */
    private void trends(HttpExchange ex, Request req) {
        JSONObject location = null;
        for (Object o : locations) {
            // tweet_volume is just the number of data-file tweets carrying the tag, and
            // promoted_content is always null.
            if (String.valueOf(((JSONObject) o).getLong("woeid")).equals(req.get("id", ""))) {
                location = (JSONObject) o;
            }
        }
        if (location == null) {
            error(ex, 404, 34, "Sorry, that page does not exist.");
            return;
        }
        String country = location.optString("country_code", null);
        Map<String, Integer> counts = new HashMap<>();
        Map<String, String> shown = new HashMap<>();
        for (JSONObject t : tweets) {
            JSONObject place = t.optJSONObject("place");
            if (country == null || (place != null && country.equals(place.optString("country_code")))) {
                Matcher m = HASHTAG.matcher(text(t));
                while (m.find()) {
                    counts.merge(m.group(1).toLowerCase(Locale.ROOT), 1, Integer::sum);
                    shown.putIfAbsent(m.group(1).toLowerCase(Locale.ROOT), "#" + m.group(1));
                }
            }
        }
        JSONArray trends = new JSONArray();
        counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                .limit(50).forEach(e -> trends.put(new JSONObject().put("name", shown.get(e.getKey()))
                        .put("url", "http://twitter.com/search?q=" + enc(shown.get(e.getKey()))).put("promoted_content", JSONObject.NULL)
                        .put("query", enc(shown.get(e.getKey()))).put("tweet_volume", e.getValue())));
        String now = DateTimeFormatter.ISO_INSTANT.format(Instant.now().truncatedTo(ChronoUnit.SECONDS));
        json(ex, new JSONArray().put(new JSONObject().put("trends", trends).put("as_of", now).put("created_at", now)
                .put("locations", new JSONArray().put(new JSONObject().put("name", location.getString("name")).put("woeid", location.getLong("woeid"))))));
    }

    /**
     * POST statuses/filter: sends every tweet of the data file that matches track (comma-separated
     * phrases, all words of one phrase must occur), oldest first, one JSON object per line, then a
     * keep-alive newline every keepAliveMillis until the client disconnects or the stand-in stops.
     */
    private void stream(HttpExchange ex, Request req, JSONObject viewer) throws IOException {
        String track = req.get("track", "").trim();
        // Only track is read; follow and locations are ignored and alone give a 406, unlike the
        // real filter stream, which accepts any of the three.
        if (!req.method.equals("POST") || track.isEmpty()) {
            send(ex, 406, "text/plain", "No filter parameters found. Expect at least one parameter: follow track locations");
            return;
        }
        List<String[]> phrases = new ArrayList<>();
        for (String phrase : track.split(",")) {
            phrases.add(phrase.trim().toLowerCase(Locale.ROOT).split("\\s+"));
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        try {
            // The matching tweets already in the data file are replayed at once, whereas the real
            // filter stream only delivers tweets posted after the connection opens.
            for (int i = tweets.size() - 1; i >= 0; i--) {
                String text = text(tweets.get(i));
                if (phrases.stream().anyMatch(words -> Arrays.stream(words).allMatch(w -> contains(text, w)))) {
                    os.write((tweet(tweets.get(i), viewer, false, true) + "\r\n").getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }
            }
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(keepAliveMillis);
                os.write("\r\n".getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
        } catch (IOException | InterruptedException e) {
            log.debug("Stream ended: {}", e.toString());
        }
    }

    // ---- JSON of users and tweets

    private List<JSONObject> followers(JSONObject u) {
        return users.values().stream().filter(f -> follows(f, u.getString("screen_name"))).collect(Collectors.toList());
    }

    private List<JSONObject> friends(JSONObject u) {
        List<JSONObject> out = new ArrayList<>();
        for (Object name : u.optJSONArray("follows", new JSONArray())) {
            out.add(users.get(name.toString().toLowerCase(Locale.ROOT)));
        }
        return out;
    }

    private static boolean follows(JSONObject u, String screenName) {
        return u != null && u.optJSONArray("follows", new JSONArray()).toList().stream().anyMatch(n -> n.toString().equalsIgnoreCase(screenName));
    }

    private List<JSONObject> retweetsOf(long id) {
        return tweets.stream().filter(t -> t.optLong("retweet_of") == id).collect(Collectors.toList());
    }

    private String text(JSONObject t) {
        if (!t.has("retweet_of")) {
            return t.getString("text");
        }
        JSONObject orig = tweetsById.get(t.getLong("retweet_of"));
        return "RT @" + orig.getString("user") + ": " + orig.getString("text");
    }

    private static boolean byUser(JSONObject t, String screenName) {
        return t.getString("user").equalsIgnoreCase(screenName);
    }

    /** The data file's user fields (follows left out) plus the counts, created_at and entities Twitter derives. */
    private JSONObject user(JSONObject u, JSONObject viewer, boolean entities, boolean status, boolean extended) {
        String name = u.getString("screen_name");
        JSONObject out = new JSONObject();
        for (String k : u.keySet()) {
            if (!k.equals("follows")) {
                out.put(k, u.get(k));
            }
        }
        out.put("id_str", String.valueOf(u.getLong("id"))).put("created_at", DATE.format(Instant.parse(u.getString("created_at"))))
                .put("followers_count", followers(u).size()).put("friends_count", friends(u).size())
                .put("statuses_count", tweets.stream().filter(t -> byUser(t, name)).count())
                .put("favourites_count", tweets.stream().filter(t -> t.optJSONArray("favorited_by", new JSONArray()).toList().contains(name)).count())
                .put("listed_count", u.optInt("listed_count", 0)).put("following", follows(viewer, name));
        if (entities) {
            out.put("entities", new JSONObject().put("url", new JSONObject().put("urls", urls(u.optString("url"))))
                    .put("description", new JSONObject().put("urls", urls(u.optString("description")))));
        }
        if (status) {
            tweets.stream().filter(t -> byUser(t, name)).findFirst().ifPresent(t -> out.put("status", tweet(t, viewer, extended, false)));
        }
        return out;
    }

    /**
     * A retweet's text is "RT @author: " + original text; counts and favorited/retweeted (by the
     * viewer) are those of the original. coordinates in the data file are [longitude, latitude].
     */
    private JSONObject tweet(JSONObject t, JSONObject viewer, boolean extended, boolean withUser) {
        JSONObject orig = t.has("retweet_of") ? tweetsById.get(t.getLong("retweet_of")) : null;
        JSONObject counted = orig != null ? orig : t;
        String viewerName = viewer == null ? "" : viewer.getString("screen_name");
        String text = text(t);
        List<JSONObject> retweets = retweetsOf(counted.getLong("id"));
        List<Object> favoritedBy = counted.optJSONArray("favorited_by", new JSONArray()).toList();
        JSONObject out = new JSONObject().put("created_at", DATE.format(Instant.parse(t.getString("created_at"))))
                .put("id", t.getLong("id")).put("id_str", String.valueOf(t.getLong("id")))
                .put(extended ? "full_text" : "text", text).put("truncated", false).put("source", t.optString("source", "web"))
                .put("entities", entities(text, t)).put("retweet_count", retweets.size()).put("favorite_count", favoritedBy.size())
                .put("favorited", favoritedBy.contains(viewerName)).put("retweeted", retweets.stream().anyMatch(r -> byUser(r, viewerName)))
                .put("lang", t.optString("lang", "en"));
        if (extended) {
            out.put("display_text_range", new JSONArray().put(0).put(text.length()));
        }
        if (withUser) {
            out.put("user", user(users.get(t.getString("user").toLowerCase(Locale.ROOT)), viewer, true, false, extended));
        }
        if (orig != null) {
            out.put("retweeted_status", tweet(orig, viewer, extended, true));
        }
        if (t.has("place")) {
            out.put("place", t.get("place"));
        }
        JSONArray c = t.optJSONArray("coordinates");
        if (c != null) {
            out.put("coordinates", new JSONObject().put("type", "Point").put("coordinates", c));
            out.put("geo", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(c.get(1)).put(c.get(0))));
        }
        if (t.has("media")) {
            out.put("extended_entities", new JSONObject().put("media", out.getJSONObject("entities").get("media")));
        }
        return out;
    }

    /** Hashtags, mentions of known users, links and the data file's media, with their positions in the text. */
    private JSONObject entities(String text, JSONObject t) {
        JSONArray hashtags = new JSONArray();
        Matcher m = HASHTAG.matcher(text);
        while (m.find()) {
            hashtags.put(new JSONObject().put("text", m.group(1)).put("indices", new JSONArray().put(m.start()).put(m.end())));
        }
        JSONArray mentions = new JSONArray();
        m = MENTION.matcher(text);
        while (m.find()) {
            JSONObject u = users.get(m.group(1).toLowerCase(Locale.ROOT));
            if (u != null) {
                mentions.put(new JSONObject().put("screen_name", u.getString("screen_name")).put("name", u.getString("name"))
                        .put("id", u.getLong("id")).put("id_str", String.valueOf(u.getLong("id"))).put("indices", new JSONArray().put(m.start()).put(m.end())));
            }
        }
        // symbols is always empty (no cashtags), and each link is reported as itself rather than
        // wrapped in a t.co address with the original as expanded_url, as Twitter does.
        JSONObject out = new JSONObject().put("hashtags", hashtags).put("user_mentions", mentions).put("urls", urls(text)).put("symbols", new JSONArray());
        JSONArray media = new JSONArray();
        for (Object o : t.optJSONArray("media", new JSONArray())) {
            JSONObject md = (JSONObject) o;
            String link = "https://t.co/" + md.getString("id");
            media.put(new JSONObject(md.toMap()).put("id", Long.parseLong(md.getString("id"))).put("id_str", md.getString("id")).put("url", link).put("display_url", "pic.twitter.com/" + md.getString("id"))
                    .put("expanded_url", "https://twitter.com/" + t.getString("user") + "/status/" + t.getLong("id") + "/photo/1")
                    .put("media_url", md.getString("media_url_https").replaceFirst("^https:", "http:"))
                    .put("indices", new JSONArray().put(text.length()).put(text.length())));
        }
        if (!media.isEmpty()) {
            out.put("media", media);
        }
        return out;
    }

    private static JSONArray urls(String text) {
        JSONArray urls = new JSONArray();
        Matcher m = LINK.matcher(text);
        while (m.find()) {
            urls.put(new JSONObject().put("url", m.group()).put("expanded_url", m.group())
                    .put("display_url", m.group().replaceFirst("^https?://", "")).put("indices", new JSONArray().put(m.start()).put(m.end())));
        }
        return urls;
    }

    private static void json(HttpExchange ex, Object body) {
        send(ex, 200, "application/json", body.toString());
    }

    private static void error(HttpExchange ex, int status, int code, String message) {
        send(ex, status, "application/json", new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message))).toString());
    }
}
