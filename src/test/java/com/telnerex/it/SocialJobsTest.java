/*
 * Integration tests that start local HTTP servers for the Twitter and Facebook APIs, point
 * twitter4j and facebook4j at them through system properties, and then drive data-source jobs in
 * the web app. createDs makes a data source in the "social" core through the collection servlet,
 * job sends STARTJOB, GETSTATUS or STOPJOB with its id, waitForState polls until a crawl state is
 * reached, and numFound counts what each run indexed. The metainfo test also walks three-legged
 * OAuth against the Twitter stub, which is why that stub is kept in a static field. Each test
 * expects the counts held in the stubs' JSON data files.
 */
package com.telnerex.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telnerex.app.utils.HttpUtil;
import com.telnerex.common.util.CommonUtils;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.socialapi.FacebookApiStub;
import stubs.socialapi.TwitterApiStub;

/**
 * The Twitter and Facebook jobs through the running web app against the API stand-ins: POST
 * /rest/metainfo, and MANAGEDS create, STARTJOB, GETSTATUS and STOPJOB of "twitter" and
 * "facebook" data sources.
 */
public class SocialJobsTest {

    /**
     * One mapper reads every reply and builds every request object.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private static WebAppServer server;
    /**
     * Kept for the OAuth test, which needs its base URL; the Facebook stub is only needed in
     * start.
     */
    private static TwitterApiStub twitter;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the stub pick a free port; getBaseUrl reports the one chosen.
        twitter = new TwitterApiStub(0, Paths.get("stubs/social-api/twitter-data.json"));
        twitter.start();
        FacebookApiStub facebook = new FacebookApiStub(0, Paths.get("stubs/social-api/facebook-data.json"));
        facebook.start();
        // read by twitter4j and facebook4j when they first load their configuration
        System.setProperty("twitter4j.restBaseURL", twitter.getBaseUrl() + "1.1/");
        // REST and streaming calls go to the same stub.
        System.setProperty("twitter4j.streamBaseURL", twitter.getBaseUrl() + "1.1/");
        System.setProperty("facebook4j.restBaseURL", facebook.getBaseUrl());
        // The properties must already be set here, before the web app starts.
        server = WebAppServer.get();
        // Creates the social core once for all tests; createDs puts every data source in it.
        collection("CREATECORE", "corename", "social");
    }

    /**
     * Puts type first, e.g. collection("MANAGEDS", "object", json) sends
     * type=MANAGEDS&object=json; a non-200 reply fails the test.
     */
    private static JsonNode collection(String type, String... params) throws Exception {
        String[] all = new String[params.length + 2];
        all[0] = "type";
        all[1] = type;
        System.arraycopy(params, 0, all, 2, params.length);
        WebAppServer.Reply reply = server.get("/servlets/collection", all);
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body);
    }

    private static JsonNode job(String type, String dsId) throws Exception {
        // Job requests carry the data source id wrapped in a JSON object.
        return collection(type, "object", "{\"id\":\"" + dsId + "\"}");
    }

    private static String createDs(ObjectNode props) throws Exception {
        // Modifies the caller's node, adding the create operation and the core name before it is
        // sent.
        props.put("operationtype", "create").put("corename", "social");
        JsonNode resp = collection("MANAGEDS", "object", props.toString());
        // A positive datasourceId is the only sign of success the reply gives.
        assertTrue(resp.toString(), resp.path("datasourceId").asLong() > 0);
        return resp.path("datasourceId").asText();
    }

    private static JsonNode waitForState(String dsId, String state, long seconds) throws Exception {
        JsonNode status = null;
        // The sleep sits in the update clause, so it runs only after a miss; the loop ends at the
        // deadline and the last status goes into the error.
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; Thread.sleep(1000)) {
            status = job("GETSTATUS", dsId);
            if (state.equals(status.path("crawl_state").asText())) {
                return status;
            }
        }
        throw new AssertionError("not " + state + ": " + status);
    }

    private static long numFound(String q) throws Exception {
        // rows=0 fetches only the count.
        WebAppServer.Reply reply = server.get("/social/select", "q", q, "rows", "0", "wt", "json");
        return JSON.readTree(reply.body).path("response").path("numFound").asLong();
    }

    /**
     * Sends {"type": ..., "additionalInfos": {...}} and returns the "response" node.
     */
    private static JsonNode metaInfo(String type, ObjectNode additionalInfos) throws Exception {
        ObjectNode body = JSON.createObjectNode().put("type", type);
        body.set("additionalInfos", additionalInfos);
        WebAppServer.Reply reply = server.post("/rest/metainfo", "application/json", body.toString());
        JsonNode resp = JSON.readTree(reply.body).path("response");
        // isNull holds only for an explicit JSON null, so the reply must contain "error": null; a
        // missing field fails too.
        assertTrue(reply.body, resp.path("error").isNull());
        return resp;
    }

    /**
     * The consumer key goes plain, the consumer secret through CVEncrpt and both tokens through
     * CVEncryptChunks with 128, in the form the app takes them.
     */
    private static ObjectNode twitterCredentials() {
        return JSON.createObjectNode().put("consumerKey", "stub-consumer-key")
                .put("consumerSecret", CommonUtils.CVEncrpt("stub-consumer-secret"))
                .put("accessToken", HttpUtil.CVEncryptChunks("1001-stub-access-token", 128))
                .put("accessTokenSecret", HttpUtil.CVEncryptChunks("stub-access-token-secret", 128));
    }

    @Test
    public void metaInfoGivesTrendsFieldNamesAndTokens() throws Exception {
        JsonNode trends = metaInfo("twitter", twitterCredentials().put("metaInfoReqType", "getTrendingTopics"));
        assertEquals("#acme", trends.path("nameValueMaps").get(0).path("values").get(0).asText());
        JsonNode fields = metaInfo("twitter", JSON.createObjectNode().put("metaInfoReqType", "getSchemaFieldNames"));
        assertTrue(fields.toString(), fields.toString().contains("\"tweetId\"") && fields.toString().contains("\"isFollower\""));
        // Asking for the event selection must add event fields such as fb_start_time.
        JsonNode fbFields = metaInfo("facebook", JSON.createObjectNode().put("metaInfoReqType", "getSchemaFieldNames").put("fbCrawlSelections", "event"));
        assertTrue(fbFields.toString(), fbFields.toString().contains("\"fb_start_time\""));

        // three-legged OAuth: request token and authorize URL, the user's approval, then the access token
        ObjectNode auth = JSON.createObjectNode().put("authType", "OAUTH1").put("oauthRequestType", "authUrlRequest")
                .put("apiKey", "stub-consumer-key").put("apiSecret", CommonUtils.CVEncrpt("stub-consumer-secret")).put("callback", "oob")
                .put("requestTokenUrl", twitter.getBaseUrl() + "oauth/request_token")
                .put("authorizationUrl", twitter.getBaseUrl() + "oauth/authorize")
                .put("accessTokenUrl", twitter.getBaseUrl() + "oauth/access_token");
        // Step one returns the authorize URL, the request token and its secret in additionalInfos.
        JsonNode step1 = metaInfo("twitter", JSON.createObjectNode().put("metaInfoReqType", "getTokens").put("authInputs", auth.toString()));
        // Opening the authorize URL with a screen name plays the user's approval; the stub's page
        // shows the verifier inside a code element.
        String page = new String(new URL(step1.path("additionalInfos").path("authUrl").asText() + "&screen_name=jdoe")
                .openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher pin = Pattern.compile("<code>(\\w+)</code>").matcher(page);
        assertTrue(page, pin.find());
        // The same auth object is reused, switched to the access-token request and given verifier,
        // request token and token secret.
        auth.put("oauthRequestType", "accessTokenRequest").put("verifier", pin.group(1))
                .put("requestToken", step1.path("additionalInfos").path("token").asText())
                .put("tokenSecret", step1.path("additionalInfos").path("tokenSecret").asText());
        JsonNode step2 = metaInfo("twitter", JSON.createObjectNode().put("metaInfoReqType", "getTokens").put("authInputs", auth.toString()));
        // The logged-in user must be the screen name passed to the authorize page.
        assertEquals("jdoe", step2.path("additionalInfos").path("loggedInUser").asText());
    }

    @Test
    public void twitterUserCrawlFinishesKeepsSinceIdAndStops() throws Exception {
        // The date window and always_incremental make the crawl record where it stopped.
        ObjectNode props = twitterCredentials().put("type", "twitter").put("name", "Acme tweets").put("userScreenName", "acme_news")
                .put("fromDate", "2020-04-01").put("toDate", "2020-04-09").put("always_incremental", true);
        props.putArray("hashTags").add("#acme").add("#camel");
        String id = createDs(props);
        // STARTJOB answers RUNNING at once; the crawl itself runs in the background.
        assertEquals("RUNNING", job("STARTJOB", id).path("crawl_state").asText());
        // 5 tweets (from:acme_news, since/until, #acme OR #camel), their 4 retweets, the profile,
        // 4 followers and 2 friends
        assertEquals(16, waitForState(id, "FINISHED", 90).path("num_new").asInt());
        // 5 + 4 + 1 + 4 + 2 = 16 new documents, split here by their flags.
        assertEquals(5, numFound("data_source:" + id + " AND isTweetDoc:true AND userScreenName:acme_news"));
        assertEquals(4, numFound("data_source:" + id + " AND isRetweet:true"));
        assertEquals(4, numFound("data_source:" + id + " AND isFollower:true"));
        assertEquals(2, numFound("data_source:" + id + " AND isFollowing:true"));
        assertEquals(1, numFound("data_source:" + id + " AND isCrawlingProfile:true"));
        // the poller saves the window just after it reports FINISHED
        String sinceId = "";
        // Polls up to 30 times about a second apart, the first without delay, until the stored
        // config has a sinceId.
        for (int i = 0; i < 30 && sinceId.isEmpty(); i++) {
            Thread.sleep(i == 0 ? 0 : 1000);
            WebAppServer.Reply ds = server.get("/datasourceinfo/select", "q", "docType:datasource AND datasourceId:" + id, "wt", "json");
            // datasourceConfig is stored as a JSON string inside the document, so it is parsed a
            // second time.
            JsonNode config = JSON.readTree(JSON.readTree(ds.body).path("response").path("docs").path(0).path("datasourceConfig").asText());
            sinceId = config.path("properties").path("sinceId").asText();
        }
        // Compares with the value the stub data leads to.
        assertEquals("1250000000000000012", sinceId);
        Thread.sleep(3000); // then it stops and drops the finished run's context

        // the next run searches above sinceId, and is stopped on request
        assertEquals("RUNNING", job("STARTJOB", id).path("crawl_state").asText());
        assertEquals("STOPPED", job("STOPJOB", id).path("crawl_state").asText());
    }

    @Test
    public void twitterCrawlWithRejectedKeysEndsInError522() throws Exception {
        // put replaces the good token secret, so the stub rejects the keys.
        ObjectNode props = twitterCredentials().put("type", "twitter").put("name", "Bad keys").put("userScreenName", "acme_news")
                .put("accessTokenSecret", HttpUtil.CVEncryptChunks("wrong-secret", 128));
        // An empty hashTags array is present here, unlike the next test, where the key is absent.
        props.putArray("hashTags");
        String id = createDs(props);
        // STARTJOB itself reports 522, and GETSTATUS keeps the EXCEPTION state with the same code.
        assertEquals(522, job("STARTJOB", id).path("errorCode").asInt());
        JsonNode status = job("GETSTATUS", id);
        assertEquals("EXCEPTION", status.path("crawl_state").asText());
        assertEquals(522, status.path("errorCode").asInt());
    }

    @Test
    public void twitterStartFailingOnMissingHashTagsLeavesNoContextForTheNextStart() throws Exception {
        ObjectNode props = twitterCredentials().put("type", "twitter").put("name", "No hashtags").put("userScreenName", "acme_news");
        String id = createDs(props);
        JsonNode failed = job("STARTJOB", id);
        // Without hashTags the start fails with error code 1.
        assertEquals(failed.toString(), 1, failed.path("errorCode").asInt());
        // Modify by id adds the missing hashtags to the same data source.
        ObjectNode update = JSON.createObjectNode().put("operationtype", "modify").put("corename", "social").put("type", "twitter").put("id", id);
        update.putArray("hashTags").add("#acme");
        assertEquals(id, collection("MANAGEDS", "object", update.toString()).path("datasourceId").asText());
        // The second start must succeed, showing the failed start left nothing behind to block it.
        assertEquals("RUNNING", job("STARTJOB", id).path("crawl_state").asText());
        waitForState(id, "FINISHED", 90);
    }

    @Test
    public void twitterLiveCrawlPushesStreamedTweetsOnStop() throws Exception {
        // isLive with a streaming keyword makes the job read the stream rather than search.
        ObjectNode props = twitterCredentials().put("type", "twitter").put("name", "Camel live").put("isLive", true)
                .put("streamingKeyword", "camel");
        props.putArray("hashTags");
        String id = createDs(props);
        assertEquals("RUNNING", job("STARTJOB", id).path("crawl_state").asText());
        // Streams for five seconds; the tweets are expected to be stored once the job is stopped.
        Thread.sleep(5000);
        assertEquals("STOPPED", job("STOPJOB", id).path("crawl_state").asText());
        assertEquals(5, numFound("data_source:" + id));
    }

    @Test
    public void facebookCrawlPostsUserPagesPostsAndSelectionsAndRunsAgain() throws Exception {
        // Four selections, so events, photos, videos and albums are crawled besides user, pages
        // and posts.
        String id = createDs(JSON.createObjectNode().put("type", "facebook").put("name", "Alice").put("appId", "900100200300")
                .put("appSecret", CommonUtils.CVEncrpt("stub-app-secret"))
                .put("accessToken", HttpUtil.CVEncryptChunks("stub-user-access-token", 128))
                .put("fbCrawlSelections", "event,photo,video,album"));
        assertEquals("RUNNING", job("STARTJOB", id).path("crawl_state").asText());
        waitForState(id, "FINISHED", 120);
        // sea_push_counter:1 limits counts to the first run, so the second run's documents are
        // told apart.
        String ds = "data_source:" + id + " AND sea_push_counter:1 AND fb_record_type:";
        assertEquals(1, numFound(ds + "userObj AND fb_first_name:Alice"));
        // employer, location, school, athlete, team, home town
        assertEquals(6, numFound(ds + "pageObj"));
        // feed, posts and tagged of the user
        assertEquals(5, numFound(ds + "postObj"));
        assertEquals(1, numFound(ds + "eventObj AND fb_start_time:*"));
        assertEquals(2, numFound(ds + "photoObj"));
        assertEquals(1, numFound(ds + "videoObj"));
        assertEquals(1, numFound(ds + "albumObj"));

        Thread.sleep(3000); // the poller stops and drops the finished run's context after FINISHED
        // a second run posts with its own counter and stops on request
        assertEquals("RUNNING", job("STARTJOB", id).path("crawl_state").asText());
        // Up to 30 polls for the second run to post 17 documents, which matches the first run: 1 +
        // 6 + 5 + 1 + 2 + 1 + 1 = 17.
        for (int i = 0; i < 30 && numFound("data_source:" + id + " AND sea_push_counter:2") < 17; i++) {
            Thread.sleep(1000);
        }
        assertEquals(17, numFound("data_source:" + id + " AND sea_push_counter:2"));
        // STOPJOB must report STOPPED once the second run has posted.
        assertEquals("STOPPED", job("STOPJOB", id).path("crawl_state").asText());
    }
}
