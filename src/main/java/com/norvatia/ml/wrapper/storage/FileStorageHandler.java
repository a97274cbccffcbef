/*
 * Copies each model's data.zip and model.zip between the model's own folder and a per-owner store
 * under the working folder, and removes both copies on delete. A persist copies from the model
 * folder into storage/<zuid>/<modelId>/, and a fetch copies back, so a zip must be in the model
 * folder before persisting and must have been persisted before fetching. Every path is rebuilt
 * from the model id and owner on each call, so the one shared instance holds no state.
 */
package com.norvatia.ml.wrapper.storage;

import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.io.File;

/**
 * Keeps each model's data.zip and model.zip under the working folder, per owner and model id
 * (storage/&lt;zuid&gt;/&lt;modelId&gt;/), and brings them back into the model's folder.
 */
public class FileStorageHandler {

    private static final String DATA_ZIP = "data.zip";
    private static final String MODEL_ZIP = "model.zip";
    /**
     * Holds no state, so one instance serves every caller.
     */
    private static final FileStorageHandler INSTANCE = new FileStorageHandler();

    public static FileStorageHandler getImplementation() {
        return INSTANCE;
    }

    public void persistData(String modelId, String zuid) throws MLException {
        // The source is the zip in the model folder; copyFile creates the storage folders and
        // replaces an older stored copy.
        FileUtils.copyFile(localZip(modelId, DATA_ZIP), storedZip(modelId, zuid, DATA_ZIP));
    }

    public void fetchData(String modelId, String zuid) throws MLException {
        fetch(modelId, zuid, DATA_ZIP);
    }

    public void persistModel(String modelId, String zuid) throws MLException {
        FileUtils.copyFile(localZip(modelId, MODEL_ZIP), storedZip(modelId, zuid, MODEL_ZIP));
    }

    public void fetchModel(String modelId, String zuid) throws MLException {
        fetch(modelId, zuid, MODEL_ZIP);
    }

    /**
     * Removes the stored data and the model folder's copy of it.
     */
    public void deleteData(String modelId, String zuid) {
        // A missing zip is no error here: File.delete just returns false.
        new File(storedZip(modelId, zuid, DATA_ZIP)).delete();
        new File(localZip(modelId, DATA_ZIP)).delete();
        // The extracted data folder goes too, so no files from the old data stay beside a later
        // fetch.
        FileUtils.deleteDirectory(MLFiles.getModelDataFolderPath(modelId));
    }

    /**
     * Removes the stored model and the model folder's copy of it.
     */
    public void deleteModel(String modelId, String zuid) {
        new File(storedZip(modelId, zuid, MODEL_ZIP)).delete();
        new File(localZip(modelId, MODEL_ZIP)).delete();
        // Clears the extracted "model" subfolder named by FileUtils.Filename.MODEL_DIR.
        FileUtils.deleteDirectory(MLFiles.getModelModelFolderPath(modelId));
    }

    private void fetch(String modelId, String zuid, String zipName) throws MLException {
        String stored = storedZip(modelId, zuid, zipName);
        // Checked first so a missing stored zip is answered as a bad request (400), not as the
        // internal error copyFile would raise.
        if (!FileUtils.isExist(stored)) {
            throw new MLException(StatusCode.BAD_REQUEST, "Nothing stored as " + zipName + " for model " + modelId, null);
        }
        // Overwrites any zip already in the model folder.
        FileUtils.copyFile(stored, localZip(modelId, zipName));
    }

    private static String localZip(String modelId, String zipName) {
        return MLFiles.getModelFolderPath(modelId) + File.separator + zipName;
    }

    private static String storedZip(String modelId, String zuid, String zipName) {
        // Home /h, owner u1 and model m give /h/storage/u1/m/model.zip; the tests read this same
        // layout.
        return MLFiles.getHomePath() + File.separator + "storage" + File.separator + zuid + File.separator + modelId + File.separator + zipName;
    }
}
