package com.norvatia.ml.algo.clustering.WVCS;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;
import com.zoho.conf.Configuration;

import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class WVCSTrainer extends Trainer {

  public WVCSTrainer() throws IOException, MLException {

    // Stop words go into a static list shared by every build and query.
    WVCS.stopWords = WVCS.initializeStopWords();

    try {
      Word2Vec50D.init();
    } catch (MLException e) {
      throw new MLException("error while Initializing Word2Vec", e);
    }

    // The job processor and retry timer start only when "wvcs.callback.enable" is true, which is
    // also the default.
    if (Configuration.getBoolean("wvcs.callback.enable", "true")) {
        WVCSJobProcessor.init();

        // A daemon timer does not keep the JVM alive. The first retry runs after 30 seconds and
        // then every 3 minutes.
        Timer timer = new Timer(WVCSCallBackRetry.class.getName(), true);
        WVCSCallBackRetry callBackRetry = new WVCSCallBackRetry();
        timer.scheduleAtFixedRate(callBackRetry, TimeUnit.SECONDS.toMillis(30), TimeUnit.MINUTES.toMillis(3));
    }
  }

  @Override
  protected void postTrainProcess(ModelKey modelKey, Storage storage) throws MLException {
    // NONE;
  }

  @Override
  protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {

    // NONE;
  }

  @Override
  protected JSONObject createModel(TrainerParameters trParams, AlgorithmParameters algorithmParams) throws MLException {

    WVCSParameters wvcsParams = (WVCSParameters) algorithmParams;

    // A non-empty site list turns the call into a removal of those keys from the stored model. No
    // job is submitted and no callback URL is needed.
    if (!wvcsParams.getSiteList().isEmpty())
      return WVCS.removeItems(trParams.getModelKey(), wvcsParams.getSiteList());

    if (!Utils.hasValue(wvcsParams.getCallbackURL())) {
      throw new MLException(StatusCode.BAD_REQUEST, "callbackURL param empty", null);
    }

    WVCSData data = (WVCSData) trParams.getData();
    String modelId = trParams.getModelKey().getModelId();
    String userId = trParams.getModelKey().getZUID();

    String dataDir = MLFiles.getModelDataFolderPath(modelId);

    // The job fetches and unzips this data archive, so zipping and persisting must happen before
    // submitJob.
    FileUtils.zipFolder(dataDir, dataDir + ".zip");

    FileStorageHandler impl = FileStorageHandler.getImplementation();
    impl.persistData(modelId, userId);

    JSONObject result = new JSONObject();

    result.put("modelId", modelId);
    result.put("zuid", userId);
    result.put("callbackURL", wvcsParams.getCallbackURL());
    result.put("columnNameSpecified", data.getColumnNameSpecified());
    result.put("delimeter", data.getDelimiter());
    result.put("algorithmParameters", wvcsParams.toJSON());

    // The model is built in the background from this job description and reported by callback,
    // so the caller gets an empty object here.
    WVCSJobProcessor.submitJob(result.toString());

    return new JSONObject();
  }

  @Override
  public JSONObject delete(ModelKey trParams, AlgorithmParameters algorithmParams, Storage storage) throws MLException {

    String modelId = trParams.getModelId();
    String zuid = trParams.getZUID();

    FileStorageHandler.getImplementation().deleteData(modelId, zuid);
    FileStorageHandler.getImplementation().deleteModel(modelId, zuid);

    // No cached copy of the model may answer after it is deleted.
    Redis.getCluster().publish("wvcs.cache.expiry.notification", modelId);

    return new JSONObject().put("message", "Model deleted");
  }

}
