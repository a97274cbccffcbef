/*
 * Enum registry that ties each request name to reader functions for its parameters and data, and
 * to creator functions for its trainer and executor. MLService looks an algorithm up through
 * getAlgorithm and creates each executor and trainer once at start. It then reads every request's
 * parameters and data through createParameters and createData. The constructor references run only
 * when those methods are called.
 */
package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.algo.clustering.WVCS.WVCSData;
import com.norvatia.ml.algo.clustering.WVCS.WVCSParameters;
import com.norvatia.ml.algo.clustering.WVCS.WVCSQuery;
import com.norvatia.ml.algo.clustering.WVCS.WVCSTrainer;
import com.norvatia.ml.algo.clustering.wvcsagentprediction.WVCSAPParameters;
import com.norvatia.ml.algo.clustering.wvcsagentprediction.WVCSAPQuery;
import com.norvatia.ml.algo.clustering.wvcsagentprediction.WVCSAPTrainer;
import com.norvatia.ml.algo.clustering.wvcsreopen.WVCSNLPParameters;
import com.norvatia.ml.algo.clustering.wvcsreopen.WVCSReOpenQuery;
import com.norvatia.ml.algo.clustering.wvcsreopen.WVCSReOpenTrainer;
import com.norvatia.ml.algo.languageprediction.LPExecutor;
import com.norvatia.ml.algo.languageprediction.LPParameters;
import com.norvatia.ml.nlp.keywordextraction.KEExecutor;
import com.norvatia.ml.nlp.keywordextraction.KEParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.SimpleQueryData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.json.JSONObject;

/**
 * The registry of the service's algorithms: each name with how its parameters and data are read
 * from a request, and the trainer (none where nothing is trained) and executor that serve it.
 */
public enum Algorithm {

    /**
     * A null trainer creator marks an algorithm that only answers queries, and MLService rejects
     * its train, update and delete requests.
     */
    LANGUAGEPREDICTION("languageprediction", LPParameters::new, SimpleQueryData::new, null, LPExecutor::new),
    KEYWORDEXTRACTION("keywordextraction", KEParameters::new, SimpleQueryData::new, null, KEExecutor::new),
    /**
     * The three wvcs variants share WVCSData, but each has its own parameters, trainer and
     * executor.
     */
    WVCS("wvcs", WVCSParameters::new, WVCSData::new, WVCSTrainer::new, WVCSQuery::new),
    WVCSAP("wvcsap", WVCSAPParameters::new, WVCSData::new, WVCSAPTrainer::new, WVCSAPQuery::new),
    WVCSREOPEN("wvcsreopen", WVCSNLPParameters::new, WVCSData::new, WVCSReOpenTrainer::new, WVCSReOpenQuery::new);

    /**
     * These are their own functional interfaces so that readers and creators may throw checked
     * exceptions, which the java.util.function types cannot.
     */
    @FunctionalInterface
    public interface JSONReader<R> {
        R read(JSONObject json) throws MLException;
    }

    @FunctionalInterface
    public interface Creator<R> {
        R create() throws Exception;
    }

    private final String name;
    private final JSONReader<AlgorithmParameters> parametersReader;
    private final JSONReader<Data> dataReader;
    private final Creator<Trainer> trainerCreator;
    private final Creator<Executor> executorCreator;

    Algorithm(String name, JSONReader<AlgorithmParameters> parametersReader, JSONReader<Data> dataReader,
            Creator<Trainer> trainerCreator, Creator<Executor> executorCreator) {
        this.name = name;
        this.parametersReader = parametersReader;
        this.dataReader = dataReader;
        this.trainerCreator = trainerCreator;
        this.executorCreator = executorCreator;
    }

    /**
     * The match is linear and case-sensitive against the request name, not the constant name:
     * "wvcs" finds WVCS, while "WVCS" throws BAD_REQUEST.
     */
    public static Algorithm getAlgorithm(String name) throws MLException {
        for (Algorithm algorithm : values()) {
            if (algorithm.name.equals(name)) {
                return algorithm;
            }
        }
        throw new MLException(StatusCode.BAD_REQUEST, "Unknown algorithm: " + name, null);
    }

    public String getName() {
        return name;
    }

    /**
     * The JSON is null when the request has no algorithmParameters, so each parameters reader must
     * accept null.
     */
    public AlgorithmParameters createParameters(JSONObject algorithmParamsJson) throws MLException {
        return parametersReader.read(algorithmParamsJson);
    }

    /**
     * Each call builds a new data object from the given JSON.
     */
    public Data createData(JSONObject dataJson) throws MLException {
        return dataReader.read(dataJson);
    }

    /**
     * @return the algorithm's trainer, or null for an algorithm that trains nothing
     */
    public Trainer createTrainer() throws Exception {
        // Each call builds a new trainer, running whatever its constructor loads, and MLService
        // keeps the one it builds at start.
        return trainerCreator == null ? null : trainerCreator.create();
    }

    public Executor createExecutor() throws Exception {
        return executorCreator.create();
    }
}
