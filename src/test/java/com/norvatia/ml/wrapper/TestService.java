/*
 * Starts one ML service and one local HTTP callback receiver per test JVM, and gives tests a plain
 * POST helper. The static initializer runs on first use of the class, before start: it copies the
 * resources folder into a temp directory and points ml.resources, ml.home and user.home there, so
 * files the tests change under resources are the copies. start is synchronized and returns early
 * once the service exists, so every test class can call it from @BeforeAll. The receiver puts each
 * callback it answers with 200 into a queue named by its path, which awaitCallback reads;
 * setReceiverStatus makes a path answer with another status instead.
 */
package com.norvatia.ml.wrapper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One service per test JVM, started as MLService.main starts it, on a free port, with its home,
 * resource copy and user.home in a temp folder, and a receiver for the callbacks. Redis is the one
 * on redis.host:redis.port.
 */
public final class TestService {

    /**
     * Temp root holding the resources copy, the home folder and user.home; tests reach files
     * through it.
     */
    public static final Path WORK;

    /**
     * Callback bodies for each receiver path name, with each queue created on first use by the
     * receiver or by a waiting test, so a test may start waiting before its callback arrives.
     */
    private static final Map<String, BlockingQueue<JSONObject>> CALLBACKS = new ConcurrentHashMap<>();
    /**
     * Status to answer for each path name; names that are absent get 200.
     */
    private static final Map<String, Integer> RECEIVER_STATUS = new ConcurrentHashMap<>();
    private static MLService service;
    private static HttpServer receiver;

    static {
        try {
            WORK = Files.createTempDirectory("ml-test");
            Path resources = WORK.resolve("resources");
            try (Stream<Path> files = Files.walk(Paths.get("resources"))) {
                // Files.walk yields a directory before its contents, so each target directory
                // exists before any file is copied into it.
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path target = resources.resolve(Paths.get("resources").relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            // These properties are set here, on first use of the class, so they are in place
            // before start creates MLService.
            System.setProperty("ml.resources", resources.toString());
            System.setProperty("ml.home", WORK.resolve("home").toString());
            System.setProperty("user.home", WORK.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private TestService() {
    }

    public static synchronized void start() throws Exception {
        if (service != null) {
            return;
        }
        // Port 0 lets the system pick a free port, and callbackURL reads the port back from the
        // bound address.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            // The path without its leading slash names the queue, so callbackURL("done") posts to
            // /done and the body lands in queue "done".
            String name = exchange.getRequestURI().getPath().substring(1);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // With any status other than 200 the body is not queued, so a test can make a callback
            // fail without leaving an entry to await.
            int status = RECEIVER_STATUS.getOrDefault(name, 200);
            if (status == 200) {
                queue(name).add(new JSONObject(body));
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        receiver.start();
        service = new MLService();
        // The service also binds port 0, and post reads back the port it actually got through
        // getPort.
        service.start(0);
    }

    private static BlockingQueue<JSONObject> queue(String name) {
        return CALLBACKS.computeIfAbsent(name, key -> new LinkedBlockingQueue<>());
    }

    /**
     * @return the URL of a receiver path that answers 200 and keeps what it gets, or the given
     *         status with setReceiverStatus
     */
    public static String callbackURL(String name) {
        return "http://127.0.0.1:" + receiver.getAddress().getPort() + "/" + name;
    }

    public static void setReceiverStatus(String name, int status) {
        RECEIVER_STATUS.put(name, status);
    }

    public static JSONObject awaitCallback(String name, long seconds) throws InterruptedException {
        // Each call removes one body in arrival order, or returns null if nothing arrives within
        // the given seconds.
        return queue(name).poll(seconds, TimeUnit.SECONDS);
    }

    public static Response post(String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + service.getPort() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so those
        // bodies are read from the error stream instead; this is what lets tests check 400
        // messages.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new Response(status, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static final class Response {
        public final int status;
        public final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        /**
         * Parses the body again on each call, and throws a JSONException when the body is not a
         * JSON array.
         */
        public JSONArray array() {
            return new JSONArray(body);
        }

        public JSONObject object() {
            return new JSONObject(body);
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }
}
