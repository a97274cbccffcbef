/*
 * End-to-end checks of the wvcs endpoints against a started test service and a Redis on the
 * redis.port property. Train and update run as jobs: job posts with a callback URL, waits for the
 * callback body and then sleeps a second, while query, removal by siteList and delete answer
 * directly. The sites helper reads each neighbour entry as site-score and checks that scores do
 * not rise down the list. Failed callbacks are checked in a Redis sorted set, with retry runs
 * gated by a last-retry key that the tests set and clear.
 */
package com.norvatia.ml.algo.clustering.WVCS;

import static org.junit.jupiter.api.Assertions.*;

import com.norvatia.ml.wrapper.TestService;
import com.norvatia.ml.wrapper.TestService.Response;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisPooled;

class WVCSTest {

    /**
     * A client of its own, used only to read and set the job queues and retry keys.
     */
    static JedisPooled redis;

    @BeforeAll
    static void start() throws Exception {
        TestService.start();
        redis = new JedisPooled("127.0.0.1", Integer.parseInt(System.getProperty("redis.port", "6379")));
    }

    static String id(String name) {
        // A random suffix keeps model and callback ids apart across tests and runs sharing one
        // Redis and working folder.
        return name + "-" + UUID.randomUUID();
    }

    static Response post(String op, String model, JSONObject data, JSONObject params) throws Exception {
        // putOpt drops data or params when null, so a request can be sent without them.
        return TestService.post("/wvcs/" + op, new JSONObject().put("zuid", "u1").put("modelId", model).putOpt("data", data).putOpt("algorithmParameters", params));
    }

    static JSONObject data(String method, String key, Object value) {
        // A String[] is sent as the text of a JSON array, not as an array; a null key or value
        // leaves the pair out.
        return new JSONObject().put("method", method).putOpt(key, value instanceof String[] a ? new JSONArray(a).toString() : value);
    }

    /** Submits a train/update job and returns its callback body, once the cache expiry had time to arrive. */
    static JSONObject job(String op, String model, JSONObject data, JSONObject params) throws Exception {
        String cb = id("cb");
        // callbackURL is put into params in place, so the caller's params object carries it
        // afterwards.
        Response r = post(op, model, data, params.put("callbackURL", TestService.callbackURL(cb)));
        // Train and update answer an empty object at once; the result arrives only in the
        // callback.
        assertEquals("200 {}", r.toString());
        JSONObject body = TestService.awaitCallback(cb, 60);
        assertEquals(model, body.getString("modelId"));
        Thread.sleep(1000);
        return body;
    }

    static JSONArray query(String model, JSONObject params, String... rows) throws Exception {
        Response r = post("query", model, data("QUERY", "queryList", rows), params);
        assertEquals(200, r.status, r.body);
        return r.array();
    }

    static List<String> sites(JSONArray res, int i, String key) {
        List<String> out = new ArrayList<>();
        // Starts at the largest int so the first score always passes the order check.
        int last = Integer.MAX_VALUE;
        for (Object o : res.getJSONObject(i).getJSONArray(key)) {
            String s = o.toString();
            // The entry a.com-100000000 gives score 100000000 after the first '-' and site a.com
            // before it.
            int score = Integer.parseInt(s.substring(s.indexOf('-') + 1));
            assertTrue(score <= last, res.toString());
            last = score;
            out.add(s.substring(0, s.indexOf('-')));
        }
        return out;
    }

    @Test
    void trainQueryUpdateRemoveDelete() throws Exception {
        Path csv = Files.writeString(TestService.WORK.resolve(id("c") + ".csv"), """
                website,industry,description,employees
                trendywear.com,Retail,An online fashion store selling clothing and apparel.,11-50
                shopnest.com,Retail,A retail shop for fashion merchandise and goods.,51-200
                learnfast.edu,Education,An online learning platform offering university courses for students.,201-500
                medicare.com,Healthcare,A hospital and clinic providing medical treatment to patients.,500+
                paysafe.com,Finance,Accounting software for banking payments and invoices.,11-50
                flyaway.com,Travel,Book hotels and flights for your next vacation trip.,51-200
                tastybite.com,Food,A restaurant and cafe serving coffee and meals.,1-10
                sunpower.com,Energy,Solar power and renewable electricity for homes.,11-50
                lemagasin.fr,Commerce,Une boutique en ligne qui vend des vêtements et des chaussures pour toute la famille.,11-50
                blorp.com,Zyx,We are simply the very best at what we do every single day.,1-10
                """);
        String m = id("m");
        // colName marks the first row as a header; the callback counts 8 of the ten data rows.
        assertEquals(8, job("train", m, data("TRAIN", "trainFile", csv.toString()).put("colName", true), new JSONObject()).getInt("recordCount"));

        String shop = "newshop.com,Retail,An online fashion store selling clothing.,11-50";
        // nearestNeighbours is the string "2", yet the answer lists 3 sites for the query row; the
        // two closest are compared sorted, so their order is left open.
        JSONArray res = query(m, new JSONObject().put("nearestNeighbours", "2"), shop);
        // The answer holds the per-row neighbour object, then an object with queryTime, then an
        // object giving each query row's text.
        assertEquals(3, res.length());
        List<String> near = sites(res, 0, "newshop.com");
        assertEquals(3, near.size(), res.toString());
        assertEquals(List.of("shopnest.com", "trendywear.com"), near.subList(0, 2).stream().sorted().toList());
        assertTrue(res.getJSONObject(1).getLong("queryTime") >= 0);
        assertTrue(res.getJSONObject(2).getString("newshop.com").contains("fashion"), res.toString());

        String[] update = {"codeworks.io,Technology,Cloud software and web hosting for developers.,11-50",
                "bakehouse.com,Food,A bakery with fresh bread cakes and coffee.,1-10"};
        // Update adds its two rows to the eight, giving 10.
        assertEquals(10, job("update", m, data("UPDATE", "updateList", update), new JSONObject()).getInt("recordCount"));
        // null params sends no algorithmParameters at all.
        res = query(m, null, shop, "q.io,Technology,Cloud software platform for developers.,1-10");
        // The second query row's neighbours sit under its own site name; its nearest is the
        // technology row the update added.
        assertEquals("codeworks.io", sites(res, 1, "q.io").get(0), res.toString());
        assertTrue(sites(res, 0, "newshop.com").contains("shopnest.com"), res.toString());

        // A train post with siteList and no data list removes those sites and answers at once with
        // the new count: nosuch.com is not stored, so 10 less 2 leaves 8.
        Response removed = post("train", m, data("TRAIN", null, null), new JSONObject().put("siteList", new JSONArray().put("trendywear.com").put("shopnest.com").put("nosuch.com")));
        assertEquals("200 {\"recordCount\":8}", removed.toString());
        // Removal reaches queries after a delay, so the query is repeated up to 20 times, 250 ms
        // apart, until shopnest.com is gone.
        for (int i = 0; i < 20 && sites(res = query(m, null, shop), 0, "newshop.com").contains("shopnest.com"); i++) {
            Thread.sleep(250);
        }
        near = sites(res, 0, "newshop.com");
        assertFalse(near.contains("shopnest.com") || near.contains("trendywear.com"), res.toString());
        // Without nearestNeighbours, 6 of the 8 remaining sites come back.
        assertEquals(6, near.size(), res.toString());

        assertEquals(200, post("delete", m, null, null).status);
        Response gone = null;
        // Delete also takes effect with a delay; the loop stops at the first answer that is not
        // 200, expected to be 400.
        for (int i = 0; i < 20 && (gone = post("query", m, data("QUERY", "queryList", new String[] {shop}), null)).status == 200; i++) {
            Thread.sleep(250);
        }
        assertEquals(400, gone.status, gone.body);
    }

    @Test
    void trainListWithSizeFlagScoresOnlyTheQuerysSizeGroup() throws Exception {
        String m = id("m");
        String[] rows = {"tinyshop.com,Retail,A small fashion boutique selling clothing.,1-10",
                "cornershop.com,Retail,A shop selling goods and apparel.,100",
                "megastore.com,Retail,A large retail store selling clothing and fashion.,1000+",
                "bigmart.com,Retail,Retail shop for goods and merchandise.,101-500"};
        // With eCountThreshhold at 100, the assertions below put 1-10 and 100 in one size group
        // and 101-500 and 1000+ in the other.
        JSONObject p = new JSONObject().put("eCountThreshhold", "100");
        assertEquals(4, job("train", m, data("TRAIN", "trainList", rows), p).getInt("recordCount"));
        String d = ",Retail,A fashion store selling clothing and goods.,";
        // A stored site queried with another size group leaves the stored flag as it is.
        query(m, p, "tinyshop.com" + d + "5000+");
        // The third query row has no size field and is matched against all four sites.
        JSONArray res = query(m, p, "big.q" + d + "5000+", "small.q" + d + "51-100", "any.q" + d);
        assertEquals(List.of("bigmart.com", "megastore.com"), sites(res, 0, "big.q").stream().sorted().toList());
        assertEquals(List.of("cornershop.com", "tinyshop.com"), sites(res, 1, "small.q").stream().sorted().toList());
        assertEquals(4, sites(res, 2, "any.q").size(), res.toString());
    }

    @Test
    void vectorInputStoresUnitVectorsTimes10000WithSizeFlag() throws Exception {
        Path csv = Files.writeString(TestService.WORK.resolve(id("v") + ".csv"), """
                website,vector,employees
                a.com,"[3,4,0]",10
                b.com,"[3,4,0]",500
                c.com,"[0,0,2]",10
                d.com,"[3,4,1]",50+
                """);
        // A Cyrillic model id checks that non-ASCII ids work end to end.
        String m = id("модель");
        // vectorInput makes the second column a vector instead of text.
        JSONObject p = new JSONObject().put("vectorInput", "true").put("eCountThreshhold", "100");
        assertEquals(4, job("train", m, data("TRAIN", "trainFile", csv.toString()).put("colName", true), p).getInt("recordCount"));
        // Querying stored a.com with another vector and size leaves what was stored for it
        // unchanged, as the next answer shows.
        query(m, p, "a.com,\"[1,0,0]\",500");
        JSONArray res = query(m, p, "q.com,\"[6,8,0]\",5");
        // q.com [6,8,0] has unit vector [0.6,0.8,0], the same as a.com's, so a.com scores 10000
        // times 10000; d.com's third component lowers its score a little, while orthogonal c.com
        // and b.com, whose 500 falls above the threshold, are not listed.
        assertEquals("[\"a.com-100000000\",\"d.com-98050000\"]", res.getJSONObject(0).getJSONArray("q.com").toString());
    }

    @Test
    void updateOverAStoredModelThatCannotBeReadFailsAndKeepsIt() throws Exception {
        String m = id("m");
        String[] rows = {"a.com,Retail,An online fashion store selling clothing.,1-10"};
        assertEquals(1, job("train", m, data("TRAIN", "trainList", rows), new JSONObject()).getInt("recordCount"));
        Path zip = TestService.WORK.resolve("home/storage/u1/" + m + "/model.zip");
        // Cuts the stored model zip to half its bytes.
        byte[] cut = Arrays.copyOf(Files.readAllBytes(zip), (int) Files.size(zip) / 2);
        Files.write(zip, cut);
        JSONObject p = new JSONObject().put("callbackURL", TestService.callbackURL(id("cb")));
        // The request is still accepted; the failure shows only when the job runs.
        assertEquals(200, post("update", m, data("UPDATE", "updateList", new String[] {"b.com,Food,A restaurant serving coffee.,1-10"}), p).status);
        // Polls the failed-job list for up to a minute, 120 times 500 ms, until a job naming this
        // model appears.
        for (int i = 0; i < 120 && redis.lrange(WVCSJobProcessor.FAILED_QUEUE, 0, -1).stream().noneMatch(s -> s.contains(m)); i++) {
            Thread.sleep(500);
        }
        // The stored zip must keep the same truncated bytes: a failed update must not overwrite
        // it.
        assertArrayEquals(cut, Files.readAllBytes(zip));
    }

    @Test
    void rejectsTrainWithoutCallbackOrWithBadSiteList() throws Exception {
        JSONObject d = data("TRAIN", "trainList", new String[] {"a.com,Retail,A fashion store.,1-10"});
        assertEquals("400 {\"message\":\"callbackURL param empty\"}", post("train", id("m"), d, null).toString());
        // siteList given as a plain string instead of a JSON array is refused with 400.
        assertEquals(400, post("train", id("m"), d, new JSONObject().put("siteList", "a.com")).status);
    }

    static String failed(String model) {
        // Kept callbacks are found by the model id in their text; null when none is kept.
        return redis.zrange(WVCSJobProcessor.CALL_FAILED_SET, 0, -1).stream().filter(s -> s.contains(model)).findFirst().orElse(null);
    }

    @Test
    void failedCallbacksAreKeptAndRetried() throws Exception {
        String cb = id("cb"), m500 = id("сбой"), mDown = id("m"), down;
        // A port taken and released at once gives an address where nothing listens, so that
        // callback fails to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            down = "http://127.0.0.1:" + s.getLocalPort() + "/x";
        }
        // A last-retry time of now holds retry runs back, so the failed callbacks keep their
        // starting score.
        redis.set("callback.last.retry{wvcs}", "" + System.currentTimeMillis());
        // The receiver answers this callback id with 500, so delivery fails.
        TestService.setReceiverStatus(cb, 500);
        JSONObject d = data("TRAIN", "trainList", new String[] {"a.com,Retail,An online fashion store selling clothing.,1-10"});
        assertEquals(200, post("train", m500, d, new JSONObject().put("callbackURL", TestService.callbackURL(cb))).status);
        assertEquals(200, post("train", mDown, d, new JSONObject().put("callbackURL", down)).status);
        for (int i = 0; i < 120 && (failed(m500) == null || failed(mDown) == null); i++) {
            Thread.sleep(500);
        }
        // Both are kept with score 0: no retry has run on them yet.
        assertEquals(0.0, redis.zscore(WVCSJobProcessor.CALL_FAILED_SET, failed(m500)));
        assertEquals(0.0, redis.zscore(WVCSJobProcessor.CALL_FAILED_SET, failed(mDown)));

        // A failing run, here on a last-retry value that is not a number, must not end the timer.
        redis.set("callback.last.retry{wvcs}", "never");
        assertDoesNotThrow(() -> new WVCSCallBackRetry().run());
        TestService.setReceiverStatus(cb, 200);
        redis.del("callback.last.retry{wvcs}");
        // With the key gone this run retries every kept callback: m500 now reaches the receiver
        // and is dropped, while mDown fails again and its score rises to 1.
        new WVCSCallBackRetry().run();
        assertEquals("{\"modelId\":\"" + m500 + "\",\"recordCount\":1}", TestService.awaitCallback(cb, 30).toString());
        assertNull(failed(m500));
        assertEquals(1.0, redis.zscore(WVCSJobProcessor.CALL_FAILED_SET, failed(mDown)));

        // Sets mDown's score to 17 by hand.
        redis.zadd(WVCSJobProcessor.CALL_FAILED_SET, 17, failed(mDown));
        // Run right after the previous one, this run leaves the score at 17, so no retry was made.
        new WVCSCallBackRetry().run();
        assertEquals(17.0, redis.zscore(WVCSJobProcessor.CALL_FAILED_SET, failed(mDown)));
        redis.del("callback.last.retry{wvcs}");
        // Once the key is cleared, mDown is retried and, though nothing listens, is no longer kept
        // at score 17.
        new WVCSCallBackRetry().run();
        assertNull(failed(mDown));
    }
}
