/*
 * Trains and maintains a nearest-neighbour technician model through WVCSAgentPrediction and a
 * background job queue. Construction loads the shared stop-word list, initializes Word2Vec50D and,
 * unless the callback flag is off, starts WVCSAPJobProcessor and a retry timer. createModel either
 * removes listed keys from the stored model at once, or zips and persists the training data and
 * queues a JSON job. update takes the same train path, and delete drops both stored data and
 * stored model.
 */
package com.norvatia.ml.algo.clustering.wvcsagentprediction;

import com.norvatia.ml.algo.clustering.WVCS.WVCSData;
import com.norvatia.ml.algo.clustering.WVCS.Word2Vec50D;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;
import com.zoho.conf.Configuration;

import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class WVCSAPTrainer extends Trainer {

  public WVCSAPTrainer() throws IOException, MLException {

    // The stop-word list is a static field that WVCSAgentPrediction.runModel reads, so it has to
    // be loaded here before any query; each new trainer reloads it.
    WVCSAgentPrediction.stopWords = WVCSAgentPrediction.initializeStopWords();

    try {
      Word2Vec50D.init();
    } catch (MLException e) {
      throw new MLException("error while Initializing Word2Vec", e);
    }
        
    // The flag defaults to "true", so the job processor and retry timer start unless the setting
    // is false.
    if (Configuration.getBoolean("wvcsap.callback.enable", "true")) {
        WVCSAPJobProcessor.init();

        // The timer thread is a daemon and does not keep the JVM alive; the retry task first runs
        // after 30 seconds, then every 3 minutes at a fixed rate.
        Timer timer = new Timer(WVCSAPCallBackRetry.class.getName(), true);
        WVCSAPCallBackRetry callBackRetry = new WVCSAPCallBackRetry();
        timer.scheduleAtFixedRate(callBackRetry, TimeUnit.SECONDS.toMillis(30), TimeUnit.MINUTES.toMillis(3));
    }
  }

  @Override
  protected void postTrainProcess(ModelKey modelKey, Storage storage) throws MLException {
    // NONE;
  }

  public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams, UpdateType updateType, Storage storage) throws MLException {

    return super.train(updateParams, algorithmParams, storage);
  }

  @Override
  protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {

    // NONE;
  }

  @Override
  protected JSONObject createModel(TrainerParameters trParams, AlgorithmParameters algorithmParams) throws MLException {

    WVCSAPParameters wvcsParams = (WVCSAPParameters) algorithmParams;

    // A non-empty site list turns the request into a removal that runs synchronously and returns
    // its record count, so no callback URL is needed.
    if (!wvcsParams.getSiteList().isEmpty())
      return WVCSAgentPrediction.removeItems(trParams.getModelKey(), wvcsParams.getSiteList());

    // Only the queued training path needs the callback URL, which travels in the job payload built
    // below.
    if (!Utils.hasValue(wvcsParams.getCallbackURL())) {
      throw new MLException(StatusCode.BAD_REQUEST, "callbackURL param empty", null);
    }

    WVCSData data = (WVCSData) trParams.getData();
    String modelId = trParams.getModelKey().getModelId();
    String userId = trParams.getModelKey().getZUID();

    String dataDir = MLFiles.getModelDataFolderPath(modelId);

    // WVCSAgentPrediction.createModel later fetches the data and unzips this same dataDir + ".zip"
    // path.
    FileUtils.zipFolder(dataDir, dataDir + ".zip");

    FileStorageHandler impl = FileStorageHandler.getImplementation();
    impl.persistData(modelId, userId);

    JSONObject result = new JSONObject();

    result.put("modelId", modelId);
    result.put("zuid", userId);
    result.put("callbackURL", wvcsParams.getCallbackURL());
    result.put("columnNameSpecified", data.getColumnNameSpecified());
    // The key is spelled "delimeter", and whatever reads the job must use that spelling.
    result.put("delimeter", data.getDelimiter());
    result.put("algorithmParameters", wvcsParams.toJSON());

    WVCSAPJobProcessor.submitJob(result.toString());

    // The reply is empty because training happens later, from the queued job.
    return new JSONObject();
  }

  @Override
  public JSONObject delete(ModelKey trParams, AlgorithmParameters algorithmParams, Storage storage) throws MLException {

    String modelId = trParams.getModelId();
    String zuid = trParams.getZUID();

    FileStorageHandler.getImplementation().deleteData(modelId, zuid);
    FileStorageHandler.getImplementation().deleteModel(modelId, zuid);

    return new JSONObject().put("message", "Model deleted");
  }

}
