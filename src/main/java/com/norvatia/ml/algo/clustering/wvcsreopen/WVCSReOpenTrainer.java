/*
 * Trainer for the wvcsreopen algorithm. Its constructor fills the shared stop word lists and
 * starts Word2Vec50D. A train or update request reaches WVCSReOpen.createModel through the base
 * Trainer's sequence of steps, and both hooks around that call do nothing. Delete removes the
 * stored data and the model of the key's model.
 */
package com.norvatia.ml.algo.clustering.wvcsreopen;

import com.norvatia.ml.algo.clustering.WVCS.WVCSData;
import com.norvatia.ml.algo.clustering.WVCS.Word2Vec50D;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;

import java.io.IOException;

import org.json.JSONObject;

public class WVCSReOpenTrainer extends Trainer {

  /**
   * Any failure here propagates out of the constructor, and MLService's constructor lets it
   * escape, so the service does not start.
   */
  public WVCSReOpenTrainer() throws IOException, MLException {

    // Both stop word lists are static and shared by every build and query.
    WVCSReOpen.stopWords = WVCSReOpen.initializeStopWords();
    WVCSReOpen.reopen_approval_stopwords = WVCSReOpen.initialize_reopen_approval_StopWords();

    // A Word2Vec50D.init failure is rethrown with a message naming this step, keeping the original
    // exception as its cause.
    try {
      Word2Vec50D.init();
    } catch (MLException e) {
      throw new MLException("error while Initializing Word2Vec", e);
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

  /**
   * Builds the model while the request waits. The data's method decides whether the stored model
   * is replaced (TRAIN) or added to (UPDATE).
   */
  @Override
  protected JSONObject createModel(TrainerParameters trParams, AlgorithmParameters algorithmParams) throws MLException {
    try {
      // The casts hold because the registry pairs wvcsreopen with the WVCSData and
      // WVCSNLPParameters readers. An IOException is rethrown as an MLException carrying its
      // message.
      return WVCSReOpen.createModel(trParams.getModelKey(), (WVCSData) trParams.getData(), (WVCSNLPParameters) algorithmParams);
    } catch (IOException e) {
      throw new MLException(e.getMessage(), e);
    }
  }

  @Override
  public JSONObject delete(ModelKey trParams, AlgorithmParameters algorithmParams, Storage storage) throws MLException {

    String modelId = trParams.getModelId();
    String zuid = trParams.getZUID();

    // The data is removed before the model, and both calls use the key's modelId and zuid.
    FileStorageHandler.getImplementation().deleteData(modelId, zuid);
    FileStorageHandler.getImplementation().deleteModel(modelId, zuid);

    return new JSONObject().put("message", "Model deleted");
  }

}
