/*
 * HTTP front end of the model service. The constructor keeps one executor per algorithm, plus one
 * trainer per algorithm that has one. Each request runs through handle, which calls answer and
 * turns its result or exception into a JSON reply. answer reads the algorithm and operation from
 * the path, and the key, parameters and data from the body. Queries go to the executor, and train,
 * update and delete go to the trainer. The same objects serve every concurrent request.
 */
package com.norvatia.ml.wrapper;

import com.norvatia.ml.nlp.word2vec.Word2VecTagPredictor;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: builds each algorithm's trainer and executor once and serves
 * POST /{algorithm}/{train|update|query|delete} on the "ml.port" property (8080 by default).
 */
public class MLService {

    private static final Logger LOGGER = Logger.getLogger(MLService.class.getName());

    private final Map<Algorithm, Trainer> trainers = new EnumMap<>(Algorithm.class);
    private final Map<Algorithm, Executor> executors = new EnumMap<>(Algorithm.class);
    private HttpServer server;

    /**
     * Creates every algorithm's classes: this builds the language detector, loads the tags, stop
     * words and vectors, and starts the job processors and retry timers.
     */
    public MLService() throws Exception {
        // A failure creating any executor or trainer escapes the constructor, so no service object
        // is made.
        for (Algorithm algorithm : Algorithm.values()) {
            executors.put(algorithm, algorithm.createExecutor());
            Trainer trainer = algorithm.createTrainer();
            if (trainer != null) {
                trainers.put(algorithm, trainer);
            }
        }
        Word2VecTagPredictor.init();
    }

    public static void main(String[] args) throws Exception {
        MLService service = new MLService();
        service.start(Integer.parseInt(System.getProperty("ml.port", "8080")));
    }

    public void start(int port) throws IOException {
        // Backlog 0 leaves the pending-connection limit to the system default, and port 0 binds a
        // free port that getPort then reports.
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        // Up to eight requests run at once on the shared trainers and executors.
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        LOGGER.info("ML service listening on port " + server.getAddress().getPort());
    }

    /**
     * This reads the port actually bound, so start must have run first.
     */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * An MLException gives its own status code, and a JSONException (a malformed body or a field
     * of the wrong type) gives BAD_REQUEST. Anything else is logged and gives INTERNAL_ERROR.
     * Every reply is a JSON object with a message.
     */
    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            body = answer(exchange);
        }
        catch (MLException e) {
            status = e.getStatusCode().getHttpCode();
            // String.valueOf turns a null message into the text "null", since putting a null value
            // would drop the key.
            body = new JSONObject().put("message", String.valueOf(e.getMessage())).toString();
        }
        catch (JSONException e) {
            status = StatusCode.BAD_REQUEST.getHttpCode();
            body = new JSONObject().put("message", e.getMessage()).toString();
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Request failed", e);
            status = StatusCode.INTERNAL_ERROR.getHttpCode();
            body = new JSONObject().put("message", String.valueOf(e.getMessage())).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The byte length is declared, not the string length, because UTF-8 characters can take
        // several bytes.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(HttpExchange exchange) throws Exception {
        // Slashes at both ends are stripped first, so "/wvcs/train/" gives ["wvcs", "train"]. An
        // empty path gives one empty segment and is rejected.
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        if (!"POST".equals(exchange.getRequestMethod()) || path.length != 2) {
            throw new MLException(StatusCode.BAD_REQUEST, "Use POST /{algorithm}/{train|update|query|delete}", null);
        }
        Algorithm algorithm = Algorithm.getAlgorithm(path[0]);
        String operation = path[1];

        // The whole body is read as UTF-8 JSON, so an empty or non-JSON body throws JSONException,
        // answered as BAD_REQUEST.
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String modelId = request.optString("modelId", "");
        Trainer trainer = trainers.get(algorithm);
        // A modelId is required only for algorithms with a trainer, and then even for their
        // queries. zuid defaults to an empty string.
        if (trainer != null && !Utils.hasValue(modelId)) {
            throw new MLException(StatusCode.BAD_REQUEST, "modelId is required", null);
        }
        ModelKey modelKey = new ModelKey(algorithm, request.optString("zuid", ""), modelId);
        // Parameters are read before the operation is checked, so bad parameters are rejected for
        // every operation, delete included. The reader gets null when the body has no
        // algorithmParameters.
        AlgorithmParameters parameters = algorithm.createParameters(request.optJSONObject("algorithmParameters"));

        if ("query".equals(operation)) {
            // Missing data becomes an empty object, which SimpleQueryData rejects as BAD_REQUEST.
            Data data = algorithm.createData(request.optJSONObject("data", new JSONObject()));
            return executors.get(algorithm).execute(modelKey, data, parameters, request.optString("modelType", "NONE")).toJSON().toString();
        }
        // For a query-only algorithm, every non-query operation gets this message, even an unknown
        // one, rather than the unknown-operation message.
        if (trainer == null) {
            throw new MLException(StatusCode.BAD_REQUEST, algorithm.getName() + " answers queries only", null);
        }
        switch (operation) {
            case "train":
                return trainer.train(trainerParameters(algorithm, modelKey, request), parameters, Storage.FILE).toString();
            case "update":
                return trainer.update(trainerParameters(algorithm, modelKey, request), parameters, UpdateType.APPEND, Storage.FILE).toString();
            case "delete":
                return trainer.delete(modelKey, parameters, Storage.FILE).toString();
            default:
                throw new MLException(StatusCode.BAD_REQUEST, "Unknown operation: " + operation, null);
        }
    }

    private static TrainerParameters trainerParameters(Algorithm algorithm, ModelKey modelKey, JSONObject request) throws MLException {
        return new TrainerParameters(modelKey, algorithm.createData(request.optJSONObject("data", new JSONObject())));
    }
}
