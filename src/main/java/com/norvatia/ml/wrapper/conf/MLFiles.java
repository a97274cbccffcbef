package com.norvatia.ml.wrapper.conf;

import com.norvatia.ml.wrapper.util.FileUtils;

import java.io.File;
import java.util.UUID;

/**
 * Paths of the service's working folder ("ml.home", ~/ml-home by default): one folder per model
 * under models/, holding data/ and model/ with their zips.
 */
public class MLFiles {

    private static final String DATA_DIR = "data";
    private static final String DATA_FILE = "data.txt";

    public static String getResourceDirPath() {
        return ConfManager.getResourceDirPath();
    }

    public static String getHomePath() {
        return System.getProperty("ml.home", System.getProperty("user.home") + File.separator + "ml-home");
    }

    public static String getModelFolderPath(String modelId) {
        return getHomePath() + File.separator + "models" + File.separator + modelId;
    }

    public static String getModelDataFolderPath(String modelId) {
        return getModelFolderPath(modelId) + File.separator + DATA_DIR;
    }

    public static String getModelDataFilePath(String modelId) {
        return getModelDataFolderPath(modelId) + File.separator + DATA_FILE;
    }

    public static String getModelModelFolderPath(String modelId) {
        return getModelFolderPath(modelId) + File.separator + FileUtils.Filename.MODEL_DIR.getName();
    }

    /**
     * @return a new folder path under temp/ for one training run
     */
    public static String getTempTrainFolderPath() {
        return getHomePath() + File.separator + "temp" + File.separator + UUID.randomUUID();
    }
}
