/*
 * End-to-end checks of the wvcsap endpoints, plus direct checks of WVCSAgentPrediction.predict.
 * train builds 36 tickets over three technicians, zips them as JSON lines and posts them with a
 * callback; the main test awaits that callback, queries four tickets, removes two by id-technician
 * keys and deletes the model. The retry test makes the receiver answer 500 so the callback is kept
 * in the failed set, then clears the last-retry key and runs WVCSAPCallBackRetry by hand. The
 * predict checks build maps keyed by position and technician and compare held-out keys and
 * accuracy.
 */
package com.norvatia.ml.algo.clustering.wvcsagentprediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.TestService;
import com.norvatia.ml.wrapper.TestService.Response;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisPooled;

class WVCSAgentPredictionTest {

    /**
     * Each row holds a technician, a category and five words that technician's tickets draw from.
     */
    private static final String[][] WORDS = { { "alice", "printer", "printer toner paper scanner cartridge" },
            { "bob", "network", "wifi network router vpn connection" }, { "carol", "account", "password login account username access" } };

    private static JedisPooled redis;

    @BeforeAll
    static void start() throws Exception {
        TestService.start();
        redis = new JedisPooled("127.0.0.1", Integer.parseInt(System.getProperty("redis.port", "6379")));
    }

    @AfterAll
    static void stop() {
        redis.close();
    }

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // Polls every 200 ms for at most a minute; false means the condition never held.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(String key, String model) {
        // Jobs in the sorted set are matched by the model id in their text.
        return redis.zrange(key, 0, -1).stream().anyMatch(job -> job.contains(model));
    }

    private static Response post(String job, String model, JSONObject data, JSONObject params) throws Exception {
        return TestService.post("/wvcsap/" + job, new JSONObject().put("zuid", "u1").put("modelId", model).put("data", data)
                .putOpt("algorithmParameters", params));
    }

    private static JSONObject ticket(String id, String subject, String description, String category) {
        return new JSONObject().put("id", id).put("subject", subject).put("description", description).put("category", category);
    }

    /** 36 tickets, 12 for each technician, ids T-1..T-36, zipped as one flat JSON-lines entry; answers the train body. */
    private static Response train(String model, String callback) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 36; i++) {
            // Ticket i goes to technician i mod 3, so each technician gets 12.
            String[] t = WORDS[i % 3], w = t[2].split(" ");
            // Subject and description take words i, i+1 and i+2 mod 5 of the technician's list:
            // T-1 (i 0) for alice reads "printer request" and "the toner and the paper".
            lines.append(new JSONObject(ticket("T-" + (i + 1), w[i % 5] + " request", "the " + w[(i + 1) % 5] + " and the " + w[(i + 2) % 5], t[1])
                    .put("technician", t[0]).toString())).append('\n');
        }
        // A fresh temp folder under the working folder for each call keeps trainings from sharing
        // one zip.
        Path zip = Files.createTempDirectory(TestService.WORK, "ap").resolve("tickets.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // One flat entry holds every ticket, one JSON object per line.
            out.putNextEntry(new ZipEntry("tickets.json"));
            out.write(lines.toString().getBytes(StandardCharsets.UTF_8));
        }
        return post("train", model, new JSONObject().put("method", "TRAIN").put("trainFile", zip.toString()),
                new JSONObject().put("callbackURL", TestService.callbackURL(callback)));
    }

    private static void assertTrained(JSONObject callback, String model) {
        assertNotNull(callback, "no callback");
        assertEquals(model, callback.getString("modelId"));
        assertEquals(36, callback.getInt("recordCount"));
        // Accuracy is a percentage; tickets whose words never cross technicians are expected to
        // score 100.0.
        assertEquals(100.0, callback.getDouble("Accuracy"));
        assertTrue(callback.getLong("trainingTime") >= 0);
    }

    private static Response query(String model) throws Exception {
        // q2 uses words found in no training ticket, so it matches no technician; q1, q3 and q4
        // each use one technician's words.
        JSONArray list = new JSONArray().put(ticket("q1", "Printer jam", "paper stuck in the printer", "printer").toString())
                .put(ticket("q2", "Xyzzy", "plugh frobnicate", "quux").toString())
                .put(ticket("q3", "Wifi down", "the router drops the vpn connection", "network").toString())
                .put(ticket("q4", "Login", "reset my account password", "account").toString());
        return post("query", model, new JSONObject().put("method", "QUERY").put("queryList", list.toString()), null);
    }

    @Test
    void trainsQueriesRemovesAndDeletes() throws Exception {
        String model = "ap" + UUID.randomUUID();
        Response trained = train(model, model);
        assertEquals(200, trained.status, trained.body);
        assertEquals("{}", trained.body);
        assertTrained(TestService.awaitCallback(model, 60), model);

        Response queried = query(model);
        assertEquals(200, queried.status, queried.body);
        JSONArray answer = queried.array();
        // Four per-ticket objects in query order, then one holding queryTime.
        assertEquals(5, answer.length());
        assertEquals("[\"alice\"]", answer.getJSONObject(0).getJSONArray("q1").toString());
        assertEquals("[]", answer.getJSONObject(1).getJSONArray("q2").toString());
        assertEquals("[\"bob\"]", answer.getJSONObject(2).getJSONArray("q3").toString());
        assertEquals("[\"carol\"]", answer.getJSONObject(3).getJSONArray("q4").toString());
        assertTrue(answer.getJSONObject(4).getLong("queryTime") >= 0);

        // Removal keys join ticket id and technician; T-99-nobody is not stored, so 36 less 2
        // leaves 34.
        Response removed = post("train", model, new JSONObject().put("method", "TRAIN"),
                new JSONObject().put("siteList", new JSONArray().put("T-1-alice").put("T-2-bob").put("T-99-nobody")));
        assertEquals(200, removed.status, removed.body);
        assertEquals(34, removed.object().getInt("recordCount"));

        assertEquals(200, post("delete", model, new JSONObject(), null).status);
        // Queries on a deleted model are refused with 400.
        assertEquals(400, query(model).status);
    }

    @Test
    void rejectsTrainWithoutCallbackOrSiteList() throws Exception {
        JSONObject data = new JSONObject().put("method", "TRAIN");
        Response none = post("train", "ap" + UUID.randomUUID(), data, null);
        assertEquals(400, none.status, none.body);
        assertEquals("callbackURL param empty", none.object().getString("message"));
        // siteList as a plain string instead of an array is refused.
        assertEquals(400, post("train", "ap" + UUID.randomUUID(), data, new JSONObject().put("siteList", "a-b")).status);
    }

    @Test
    void keepsAndRetriesFailedCallback() throws Exception {
        String model = "ap" + UUID.randomUUID();
        // The receiver answers 500 for this callback id, so the first delivery fails and is kept.
        TestService.setReceiverStatus(model, 500);
        assertEquals(200, train(model, model).status);
        String failed = WVCSAPJobProcessor.CALL_FAILED_SET;
        assertTrue(await(() -> holds(failed, model)), "failed callback not kept");
        TestService.setReceiverStatus(model, 200);
        // Clearing the last-retry key lets this manual run retry at once.
        redis.del("callback.last.retry{wvcsap}");
        new WVCSAPCallBackRetry().run();
        assertTrained(TestService.awaitCallback(model, 60), model);
        assertTrue(await(() -> !holds(failed, model)), "delivered callback still kept");
    }

    /** Keys "1-x", "2-y", ... for the technician letters x y ... of techs, all with the vector v. */
    private static HashMap<String, int[]> rows(String techs, int[] v) {
        HashMap<String, int[]> map = new HashMap<>();
        for (int i = 0; i < techs.length(); i++) {
            // Keys are position plus letter: rows("ab", v) gives 1-a and 2-b, all sharing the one
            // array v.
            map.put((i + 1) + "-" + techs.charAt(i), v);
        }
        return map;
    }

    private static double predict(HashMap<String, int[]> map, Set<String> heldOut) {
        HashMap<String, int[]> test = new HashMap<>();
        int size = map.size();
        // The call moves held-out rows from map into test, as the two checks below confirm.
        double accuracy = WVCSAgentPrediction.predict(map, test, 2);
        assertEquals(heldOut, test.keySet());
        assertEquals(size - heldOut.size(), map.size());
        return accuracy;
    }

    @Test
    void scoresEveryTenthRowByTopThreeTechniciansOfItsNeighbours() {
        int[] same = { 0, 1, 1 };
        // Nine rows hold none out, and -1.0 marks an accuracy with nothing to score.
        assertEquals(-1.0, predict(rows("aaaabbccd", same), Set.of()));
        // The tenth row is "8-c", then "8-d"; with every row a neighbour its technician ranks 4th, then 3rd.
        assertEquals(0.0, predict(rows("aaaabbccdd", same), Set.of("8-c")));
        assertEquals(100.0, predict(rows("aaaabbbddd", same), Set.of("8-d")));
        // 20 rows hold out "5-a" and "14-b"; "14-b" lies among the a rows, so its neighbours miss b.
        HashMap<String, int[]> map = new HashMap<>();
        for (int i = 1; i <= 20; i++) {
            // Rows 1-12 are a and 13-20 are b; every a row and also 14-b get {0,1,0}, the other b
            // rows {0,0,1}.
            map.put(i + "-" + (i <= 12 ? "a" : "b"), i <= 12 || i == 14 ? new int[] { 0, 1, 0 } : new int[] { 0, 0, 1 });
        }
        // 5-a is right and 14-b is not, so one hit of two gives 50.0.
        assertEquals(50.0, predict(map, Set.of("5-a", "14-b")));

        // Two of the three held-out rows are right; the accuracy is read back whatever the locale.
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, which would break an accuracy formatted
        // and parsed back by the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            // 30 rows: 10 a, 8 b, 6 c and 6 d; three held out with two right gives 2/3, 66.666...,
            // rounded to 66.67.
            assertEquals(66.67, predict(rows("aaaaaaaaaabbbbbbbbccccccdddddd", same), Set.of("29-d", "13-b", "14-b")));
        } finally {
            // Restored in finally so a failed assertion does not leave later tests in the German
            // locale.
            Locale.setDefault(locale);
        }
    }
}
