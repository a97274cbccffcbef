/*
 * Holds the input for a WVCS model: a file path and/or a list of strings, plus a delimiter and a
 * flag for whether the data has a column-name row. The JSON constructor reads "method" and hands
 * off to the train, query or update reader. Each reader picks the file path and optional list,
 * then calls setDetails for the remaining settings. The file and list constructors set the source
 * directly. persistInModelFolder copies the file and writes the list to the model's data path.
 */
package com.norvatia.ml.algo.clustering.WVCS;

import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WVCSData extends Data {

    private String filePath;
    private List<String> inputList;
    private String delimiter="," ;
    /**
     * This default is replaced on every path: the file and list constructors take it as an
     * argument, and setDetails defaults it to false.
     */
    private boolean columnNameSpecified = true;
    /**
     * Stays null for the file and list constructors; only setDetails sets it.
     */
    private Method method =null;
    
    public WVCSData(JSONObject dataJson) throws MLException {
        try {
            // This local shadows the field; the field itself is assigned later by setDetails. Any
            // Method value other than the three handled raises MLException.
            Method method = dataJson.getEnum(Method.class, "method");
            switch (method) {
                case TRAIN:
                    getTrainData(dataJson);
                    break;
                case QUERY :
                    getQueryData(dataJson);
                    break;
                case UPDATE:
                    getUpdateData(dataJson);
                    break; 
                default:
                    throw new MLException("Invalid method :"+method.name(),null);
            }
            
        } catch (JSONException e) {
            throw new MLException("key named method is missing / invalid in dataJson for spark data", e);
        }
       
    }
    
    private void getUpdateData(JSONObject dataJson) throws MLException{
        // optString without a default yields an empty string when the key is absent.
        filePath = dataJson.optString("updateFile");
        JSONArray jsonArray = null;
        // Passing null as the default distinguishes an absent key; in that case inputList stays
        // null.
        if (dataJson.optString("updateList", null) != null) {
            jsonArray = new JSONArray(dataJson.getString("updateList"));
            inputList = Utils.getListData(jsonArray);
        }
        setDetails(dataJson);
        
    }

    /**
     * Unlike train and update, the query reader always fills inputList. A non-empty queryValue
     * wins as a one-element list, then an existing queryFile's lines, then queryList. For example,
     * queryValue "a" gives ["a"] even when queryFile exists.
     */
    private void getQueryData(JSONObject dataJson) throws MLException {
        filePath = dataJson.optString("queryFile");
        String queryValue = dataJson.optString("queryValue");
        JSONArray jsonArray = null;
        if (dataJson.optString("queryList", null) != null) {
            jsonArray = new JSONArray(dataJson.getString("queryList"));
        }
        if (Utils.hasValue(queryValue)) {
            inputList = Arrays.asList(queryValue);
        } else if (FileUtils.isExist(filePath)) {
            inputList = FileUtils.convertFileToList(filePath);
        } else {
            inputList = Utils.getListData(jsonArray);
        }
        setDetails(dataJson);
    }

    private void getTrainData(JSONObject dataJson) throws MLException {
        filePath = dataJson.optString("trainFile");
        JSONArray jsonArray = null;
        if (dataJson.optString("trainList", null) != null) {
            jsonArray = new JSONArray(dataJson.getString("trainList"));
            inputList = Utils.getListData(jsonArray);
        }
        setDetails(dataJson);
    }


    /**
     * When both a file and a list are present, the file is copied first and the list is then
     * written to the same destination path.
     */
    public void persistInModelFolder(ModelKey modelKey) throws MLException {
        String destinationPath = MLFiles.getModelDataFilePath(modelKey.getModelId());
        if (FileUtils.isExist(filePath)) {
            FileUtils.copyFile(filePath, destinationPath);
        }
        if (inputList != null) {
            FileUtils.writeListAsFile(inputList, destinationPath);
        }
    }

    /**
     * Reads the whole source into memory and writes it with writeStringAsFile, so any existing
     * content at the destination ends up after it.
     */
    public void copyFile(String srcPath, String destPath) throws MLException{
        try {
            String content = FileUtils.convertFileToString(srcPath);
            writeStringAsFile(content,destPath);
        } catch (IOException e) {
            throw new MLException("Cannot copy file!", e);
        }
    }

    /**
     * Puts data at the start of the file and keeps the old content after it. The file is truncated
     * and written with data, then the saved content is appended. For example, old "b" and data "a"
     * give "a", newline, "b". With empty data there is no separating newline, so the file is just
     * "b".
     */
    public static void writeStringAsFile(String data, String path) throws MLException, IOException {

        FileUtils.createFile(path);
        File destFile = new File(path);
        // saving Old data
        String oldData = FileUtils.convertFileToString(path);
        // Resetting old content of file
        try (BufferedWriter out = new BufferedWriter(new FileWriter(destFile, false))) {
            out.write(data);
        } catch (IOException exception) {
            throw new MLException(exception.getMessage(), exception);
        }
        // Re-writing old content if old data is present
        if (oldData.length() > 0) {
            try (BufferedWriter out = new BufferedWriter(new FileWriter(destFile, true))) {
                if (destFile.length() > 0) {
                    out.newLine();
                }
                out.write(oldData);
            } catch (IOException exception) {
                throw new MLException(exception.getMessage(), exception);
            }
        }
    }
    @Override
    public JSONObject toJSON() throws MLException {
        return null;
    }

    @Override
    public void appendParentData(ModelKey parentModelkey) throws MLException {

    }   
    
    /**
     * Leaves inputList and method null; the job processor uses this form with the model's data
     * file path.
     */
    public WVCSData(String filepath, boolean columnNameSpecified, String delimiter) throws MLException {
        this.filePath = filepath;
        this.columnNameSpecified = columnNameSpecified;
        this.delimiter = delimiter;
    }
    

    public WVCSData(List<String> list, boolean columnNameSpecified, String delimiter) throws MLException {
        this.inputList = list;
        this.columnNameSpecified = columnNameSpecified;
        this.delimiter = delimiter;
    }
    
    public List<String> getInputList() {
        return inputList;
    }

    
    public String getFilePath() {
        return filePath;
    }


    public boolean getColumnNameSpecified() {
        return columnNameSpecified;
    }
    
    public String getDelimiter() {
        return delimiter;
    }
    
    public Method getMethod() {
        return method;
    }

    /**
     * colName defaults to false and delimiter to a comma. A missing or invalid method throws
     * JSONException.
     */
    public void setDetails(JSONObject dataJson) throws MLException {
        this.columnNameSpecified = dataJson.optBoolean("colName", false);
        this.delimiter = dataJson.optString("delimiter", ",");
        this.method = dataJson.getEnum(Method.class, "method");
    }
    
}
