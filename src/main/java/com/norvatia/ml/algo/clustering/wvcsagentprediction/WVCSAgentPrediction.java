/*
 * Builds, edits and queries a nearest-neighbour model that maps "id-technician" keys to integer
 * text vectors. The map is stored with Kryo at the MAPMODEL path in the model folder, which is
 * zipped and persisted through FileStorageHandler. createModel reads JSON rows from the unzipped
 * training files, computes their vectors in parallel on a shared pool, merges them into any stored
 * map, scores the result with predict and persists it. runModel turns each query's text into a
 * vector of the same form, scores every stored row by dot product, keeps the rows at or above the
 * (neighbours + 1)-th largest score and ranks their technicians by how often they occur.
 * removeItems deletes keys and publishes a cache-expiry message. stopWords must be loaded before
 * runModel is called.
 */
package com.norvatia.ml.algo.clustering.wvcsagentprediction;

import com.norvatia.ml.algo.clustering.WVCS.QueryResult;
import com.norvatia.ml.algo.clustering.WVCS.WVCSData;
import com.norvatia.ml.algo.clustering.WVCS.Word2Vec50D;
import com.norvatia.ml.nlp.keywordextraction.Keyword;
import com.norvatia.ml.nlp.util.NLPUtils;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class WVCSAgentPrediction {

    private static final Logger LOGGER = Logger.getLogger(WVCSAgentPrediction.class.getName());

    /**
     * Regex class for ASCII punctuation; runModel replaces each match with a space.
     */
    private static final String PUNCTUATIONS = "\\p{Punct}";

    public static final String EMPTY_STRING = "";

    public static final String SPACE_DELIMITER = " ";

    protected static List<String> stopWords;

    protected static LinkedHashMap<String, double[]> word2vec;
    
    /**
     * Half the available processors, at least one: for example, 8 cores give 4 threads. The pool
     * is static, so all createModel calls share it.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors()/2));

    /*
    Removes the entries with the given keys from the stored model and persists the model again.
     */
    public static JSONObject removeItems(ModelKey modelKey, List<String> siteList) throws MLException {

        FileStorageHandler impl = FileStorageHandler.getImplementation();

        // The stored model archive is fetched and unzipped before the map file can be read;
        // afterwards the map is rewritten in place, rezipped and persisted.
        impl.fetchModel(modelKey.getModelId(), modelKey.getZUID());
        String modelDirectory = MLFiles.getModelFolderPath(modelKey.getModelId()) + File.separator + "model";
        FileUtils.unzipFolder(modelDirectory + ".zip", modelDirectory);

        String modelDir = MLFiles.getModelFolderPath(modelKey.getModelId() + File.separator + FileUtils.Filename.MODEL_DIR.getName());
        String mapPath = modelDir + File.separator + FileUtils.Filename.MAPMODEL.getName();

        HashMap<String, int[]> existingModel = (HashMap<String, int[]>) KryoWrapper.fileToObject(mapPath, HashMap.class);

        // HashMap.remove ignores keys that are absent. For example, 100 entries with three listed
        // keys, two of them present, leave a recordCount of 98.
        for (String s : siteList) {
            existingModel.remove(s);
        }

        KryoWrapper.objectToFile(mapPath, existingModel);

        int recordCount = existingModel.size();
        
        //Expiring the cache using redis pub/sub
        Redis.getCluster().publish("wvcs.cache.expiry.notification",modelKey.getModelId());

        String modelId = modelKey.getModelId();
        String userId = modelKey.getZUID();

        FileUtils.zipFolder(modelDir, modelDir + ".zip");

        impl.persistModel(modelId, userId);

        return new JSONObject().put("recordCount", recordCount);
    }

    public static JSONObject createModel(ModelKey modelKey, WVCSData data, WVCSAPParameters wvcsParams) throws MLException, IOException {

        // The start time is used only for the trainingTime field, in milliseconds.
        Long startTime = System.currentTimeMillis();
        FileStorageHandler impl = FileStorageHandler.getImplementation();

        impl.fetchData(modelKey.getModelId(), modelKey.getZUID());
        String dataDirectory = MLFiles.getModelDataFolderPath(modelKey.getModelId());
        FileUtils.unzipFolder(dataDirectory + ".zip", dataDirectory);

        String modelDir = MLFiles.getModelFolderPath(modelKey.getModelId() + File.separator + FileUtils.Filename.MODEL_DIR.getName());
        String mapPath = modelDir + File.separator + FileUtils.Filename.MAPMODEL.getName();

        // existingModel stays null when nothing is stored yet (a BAD_REQUEST from fetchModel). That
        // failure is only logged, and training continues with the new rows alone. Any other failure
        // to fetch or read the stored model ends the build, so the stored model is not replaced.
        HashMap<String, int[]> existingModel = null;
        try {
            impl.fetchModel(modelKey.getModelId(), modelKey.getZUID());
            String modelDirectory = MLFiles.getModelFolderPath(modelKey.getModelId()) + File.separator + "model";
            FileUtils.unzipFolder(modelDirectory + ".zip", modelDirectory);
            existingModel = (HashMap<String, int[]>) KryoWrapper.fileToObject(mapPath, HashMap.class);
        } catch (MLException e) {
            if (e.getStatusCode() != StatusCode.BAD_REQUEST) {
                throw e;
            }
            LOGGER.log(Level.SEVERE, e.getMessage(), e);

        }
        
        int recordCount = 0;
        HashMap<String, int[]> model = new HashMap<String, int[]>();
        HashMap<String, int[]> testmodel = new HashMap<String, int[]>();
        
        // The rows are read from data.getFilePath unzipped into the temp folder; a missing file
        // ends the build with BAD_REQUEST after the stored model was fetched.
        if (FileUtils.isExist(data.getFilePath())) {
            
            String tempFolderPath = MLFiles.getTempTrainFolderPath();
            FileUtils.unzipFolder(data.getFilePath(), tempFolderPath);
            File fileFolder = new File(tempFolderPath);
            File[] listFiles = fileFolder.listFiles();

            for (File f : listFiles) {
                String row = null;

                BufferedReader br = new BufferedReader(new FileReader(f));

                // Each file has its own header line, which is skipped when column names are
                // specified.
                if (data.getColumnNameSpecified()) {
                    br.readLine();
                }
                // The futures are collected per file and drained before the next file is read, so
                // the pool works on one file's rows at a time.
                HashMap<String, Future<int[]>> futures = new HashMap<>();
                String id, technician;
                while ((row = br.readLine()) != null) {
                    // Empty lines are skipped. Rows that are not JSON or lack a string "id" or
                    // "technician" are dropped silently by the catch below.
                    if( !row.isEmpty() ){
                        try{
                            JSONObject jobj = new JSONObject(row);
                            id = jobj.getString("id");
                            technician = jobj.getString("technician");

                            // Later code reads the technician back as the text after the last "-"
                            // of this key. A repeated key replaces the earlier task's future.
                            String key = id+"-"+technician;
                            
                            Callable<int[]> task = new VectorExtractionTask(row);
                            futures.put(key, executorService.submit(task));
                        }
                        catch(Exception e){
                            
                        }
                    }
                }
                // Waits for every vector from this file. Rows whose task returned null or threw
                // are left out of the model; a task that throws is logged.
                futures.forEach((k, v) -> {
                    try{
                        // The second get() returns the already finished result at once, so the
                        // vector is not computed twice.
                        if(v.get()!=null)
                            model.put(k, v.get());
                    }catch(Exception e){
                        LOGGER.log(Level.SEVERE, "Vector extraction failed for " + k, e);
                    }
                });
                br.close();
            }
            // The temp folder is removed only after every file has been read.
            FileUtils.deleteDirectory(tempFolderPath);

            int neighbours = wvcsParams.getNearestNeighbours();
            double accuracy = 0d;
            // New rows replace stored entries with the same key. The file write and recordCount
            // have to come before predict, because predict removes about a tenth of the entries
            // from the map it is given.
            if( existingModel != null ){
                existingModel.putAll(model);
                KryoWrapper.objectToFile(mapPath, existingModel);

                recordCount = existingModel.size();
                accuracy = predict(existingModel /* this is the train data-set */,
                                   testmodel /* this is an empty dataSet being populated by predict which is used as test-set */,
                                   neighbours);
            }
            else {
                KryoWrapper.objectToFile(mapPath, model);

                recordCount = model.size();
                accuracy = predict(model /* this is the train data-set */,
                                   testmodel /* this is an empty dataSet being populated by predict which is used as test-set */,
                                   neighbours);
            }

            String modelId = modelKey.getModelId();
            String userId = modelKey.getZUID();

            // The folder is rezipped only after the map file is written, so the persisted archive
            // holds the merged map.
            FileUtils.zipFolder(modelDir, modelDir + ".zip");

            impl.persistModel(modelId, userId);
            
            Long endTime = System.currentTimeMillis();
            
        // Accuracy is predict's percentage, or -1.0 when there were too few rows to test.
        return new JSONObject().put("modelId", modelKey.getModelId()).put("recordCount", recordCount).put("Accuracy",accuracy).put("trainingTime",endTime-startTime);

            
        } else {
            throw new MLException(StatusCode.BAD_REQUEST, "train data file not found", null);
        }

    }

    /**
     * Moves every tenth entry, in HashMap iteration order, from map into testMap, scores each test
     * row against the remaining rows and returns the percentage whose technician is among the top
     * three of its neighbours, rounded to two decimals. For example, 25 entries put entries 10 and
     * 20 in the test set and leave 23; one correct gives 50.0. With fewer than 10 entries testMap
     * stays empty, 0/0 is NaN and -1.0 is returned.
     */
    public static double predict(HashMap<String, int[]> map,HashMap<String, int[]> testMap /* passing the testmodel variable so as to populate it with subset of map*/, int neighbours ){

            double accuracy = 0d;
            int count = 0;
            // The loop walks a copy because removing from map while iterating over it would throw
            // ConcurrentModificationException.
            HashMap<String, int[]> mapClone = new HashMap<String, int[]>(map);

            // Spliting the Data-set into a train set and a test set. will copy 10% of the data-set into the testSet and use the  remaining data as the trainSet
            for(Map.Entry<String,int[]> entry:mapClone.entrySet()){
                count++;
                if(count%10 == 0){
                    testMap.put(entry.getKey(),entry.getValue());
                    map.remove(entry.getKey());
                }
            }
             
            // Creating an object array out of website(id-tech couple) mapping for use in getting top websites.
            Set<String> websiteSet = map.keySet();
            // websiteList follows the same iteration order as map.values() below, so cosineSims[i]
            // always belongs to websiteList.get(i); map must not change between the two.
            List<String> websiteList = new ArrayList<>(websiteSet.size());
            for (String s : websiteSet) {
              websiteList.add(s);
            }
            int rowCount = map.size();
            // The array is reused for every test row; each pass overwrites all rowCount slots.
            int[] cosineSims = new int[rowCount];
            
            // The nearest neighbours are found for each test row and the row counts as correct
            // when its technician is among the top three technicians of those neighbours.
            int testRecordCount = testMap.size();
            double correctRecords = 0d;
            for(Map.Entry<String,int[]> entry:testMap.entrySet()){
                int kwVector[] = entry.getValue();

                Map<String, Integer> yetToSortResWebsites = new LinkedHashMap<>();
                Map<String, Integer> resWebsites = new LinkedHashMap<>();
                int iter = 0;
                for (int[] res : map.values()) {
                    try {
                        int dotProduct = 0;
                        for (int i = 0; i < kwVector.length; i++) {
                            dotProduct += kwVector[i] * res[i];
                        }
                        
                        cosineSims[iter] = dotProduct;
                        ++iter;
                    } catch (Exception e) {
                        cosineSims[iter] = 0;
                        ++iter;
                    }

                }
               
                // findKthLargest reorders its array in place, so it works on a copy to keep
                // cosineSims aligned with websiteList.
                int[] copied = new int[rowCount];
                for (int j = 0; j < rowCount; j++) {
                    copied[j] = cosineSims[j];
                }
                
                // Threshold is the (neighbours + 1)-th largest score. For example, scores
                // [5,9,3,9,7] with neighbours 2 give k = 3 and threshold 7, so rows scoring 9, 9
                // and 7 are kept; ties can add more rows.
                int nlargest = findKthLargest(copied, neighbours + 1);

                // A threshold of 0 switches to strict comparison so that zero-score rows,
                // including failed ones, are never neighbours: scores [4,0,0] keep only the 4.
                if (nlargest == 0) {
                    int loopIter = rowCount;
                    while (--loopIter >= 0) {
                        int insideVal = cosineSims[loopIter];

                        if (insideVal > nlargest) {
                            yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
                        }
                    }
                } else {
                    int loopIter = rowCount;
                    while (--loopIter >= 0) {
                        int insideVal = cosineSims[loopIter];

                        if (insideVal >= nlargest) {
                            yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
                        }
                    }
                }

                // The stream sort is stable, so equal scores keep the reverse-index order of the
                // loop above. Keys are unique, so the merge function never runs.
                resWebsites = yetToSortResWebsites.entrySet().stream().sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));

                
                //Technician count map is a hashMap which will be used to store the count of the repliers of respective replierIds
                
                Map<String, Integer> technicianCountMap = new LinkedHashMap<>();
                Map<String, Integer> sortedTechnicianCountMap = new LinkedHashMap<>();
                
                //Storing the count of replierIds 
                for (String s : resWebsites.keySet()) {
                    // The technician is the text after the last "-": key "4821-77" gives "77".
                    String technician = s.substring(s.lastIndexOf("-") + 1);

                    if (technicianCountMap.containsKey(technician)) {
                        int counter = technicianCountMap.get(technician);
                        counter++;
                        technicianCountMap.put(technician, counter);
                        continue;
                    }
                    
                    technicianCountMap.put(technician, 1);
                }
                
                //Sorting the keys based on the count of replier - making the top 3 replierids be the first 3 in the map
                sortedTechnicianCountMap = technicianCountMap.entrySet().stream().sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));
                //Getting the top 3 replierids 
                Set<String> technicians = sortedTechnicianCountMap.keySet();
                
                List<String> top3Technicians = new ArrayList<String>();
                
                int technicianCount = 0;
                for(String s:technicians){
                    top3Technicians.add(s);
                    
                    technicianCount++;
                    if (technicianCount == 3) {
                        break;
                    }
                }
                
                //if the top3Technicians contains the technicianId 
                //then increment correctRecords.
                if(top3Technicians.contains(entry.getKey().substring(entry.getKey().lastIndexOf("-") + 1))){
                    correctRecords++;
                }
            }
            
            // correctRecords is a double, so this is floating-point division: 1 of 3 gives 33.333…
            accuracy = (correctRecords/testRecordCount) *100;
            
            //rounding off the accuracyVariable to 2 decimal places 
            DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
            
            if (Double.isNaN(accuracy)) {
               return -1.0;
             } else {

                return Double.valueOf(df.format(accuracy));
             }
        }                
    /**
     * Answers each JSON query line with the technicians of its nearest stored rows, ranked by
     * count, in the form {id: [technicians]}. A final {"queryTime": ms} element is appended to the
     * array.
     */
    public static QueryResponse runModel(WVCSData data, WVCSAPParameters wvcsParams, String modelId) throws MLException, IOException {

        Long startTime = System.currentTimeMillis();

        List<String> queryList = data.getInputList();

        JSONArray resJSONArray = new JSONArray();

        // The first list element is dropped as the header row.
        if (data.getColumnNameSpecified()) {
            queryList.remove(0);
        }
        int neighbours = wvcsParams.getNearestNeighbours();

        String mapModelPath = MLFiles.getModelModelFolderPath(modelId) + File.separator + FileUtils.Filename.MAPMODEL.getName();
        HashMap<String, int[]> model = (HashMap<String, int[]>) KryoWrapper.fileToObject(mapModelPath, HashMap.class);

        Set<String> websiteSet = model.keySet();
        List<String> websiteList = new ArrayList<>(websiteSet.size());
        for (String s : websiteSet) {
            websiteList.add(s);
        }

        // The vector length comes from the first stored entry; an empty model makes get(0) throw
        // IndexOutOfBoundsException.
        int vectorDim = model.get(websiteList.get(0)).length;
        int rowCount = model.size();
        int[] cosineSims = new int[rowCount];

        String id, subject, desc, category;
        id = subject = desc = category = null;
        for (String queryString : queryList) {

            JSONArray arr = new JSONArray();
            JSONObject jobj = new JSONObject(queryString);
            JSONObject resultJSONObject = new JSONObject();

            Map<String, Integer> yetToSortResWebsites = new LinkedHashMap<>();
            Map<String, Integer> resWebsites = new LinkedHashMap<>();

            String readyText = null;

            // getString throws JSONException when any of the four fields is absent, which ends the
            // whole query.
            id = jobj.getString("id");
            subject = jobj.getString("subject");
            desc = jobj.getString("description");
            category = jobj.getString("category");

            String totalText = null;

            if (subject != null) {
                totalText = subject;
            }
            if (desc != null) {
                totalText += SPACE_DELIMITER + desc;
            }
            if (category != null) {
                totalText += SPACE_DELIMITER + category;
            }

            //Setting the keyword vector
            int[] kwVector = new int[vectorDim];

            //Processing the keywordString and storing into the keyword vector
            if (totalText != null) {
                // The text is cleaned, punctuation becomes spaces, noun phrases are extracted and
                // stop words removed, leaving a space-joined phrase string.
                totalText = NLPUtils.cleanText(totalText).replaceAll(PUNCTUATIONS, SPACE_DELIMITER);
                LinkedList<String> keywords = Keyword.extractAllNounPhrases(totalText);
                readyText = removeStopwords(keywords, stopWords);
            } else {
                kwVector = null;
            }

            //Storing the word-to-vector math into the keyword vector
            if (readyText != null && !readyText.isEmpty()) {
                // The vector is scaled to unit length, times 10000, and truncated to int: [3,4]
                // has norm 5 and becomes [6000,8000]. The dot product of two such vectors is about
                // cosine × 10^8, so identical vectors give about 10^8, within int range.
                double kwVec[] = Word2Vec50D.getVector(readyText);
                if (kwVec != null) {

                    double norm = 0;
                    for (int i = 0; i < kwVec.length; ++i) {
                        norm = norm + (kwVec[i] * kwVec[i]);
                    }
                    norm = Math.sqrt(norm);
                    for (int i = 0; i < kwVector.length; ++i) {
                        kwVector[i] = (int) ((kwVec[i] / norm) * 10000);
                    }
                } else {
                    kwVector = null;
                }
            } else {
                kwVector = null;
            }

            // A query with no usable text or no word vector skips scoring and gets an empty array.
            if (kwVector != null) {
                //Finding the cosine similarities of the website vectors with the keyword vector and storing
                
                int iter = 0;
                for (int[] res : model.values()) {
                    try {
                        int dotProduct = 0;
                        for (int i = 0; i < kwVector.length; i++) {
                            dotProduct += kwVector[i] * res[i];
                        }
                        
                        cosineSims[iter] = dotProduct;
                        ++iter;
                    } catch (Exception e) {
                        cosineSims[iter] = 0;
                        ++iter;
                    }

                }
                
                //Finding the nearest-neighbour website vectors with highest cosine similarities
                //Using kth highest number method
                
                int[] copied = new int[rowCount];
                for (int j = 0; j < rowCount; j++) {
                    copied[j] = cosineSims[j];
                }
                
                // Same threshold rule as in predict: the (neighbours + 1)-th largest score, with
                // strict comparison when it is 0.
                int nlargest = findKthLargest(copied, neighbours + 1);

                if (nlargest == 0) {
                    int loopIter = rowCount;
                    while (--loopIter >= 0) {
                        int insideVal = cosineSims[loopIter];

                        if (insideVal > nlargest) {
                            yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
                        }
                    }
                } else {
                    int loopIter = rowCount;
                    while (--loopIter >= 0) {
                        int insideVal = cosineSims[loopIter];

                        if (insideVal >= nlargest) {
                            yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
                        }
                    }
                }

                resWebsites = yetToSortResWebsites.entrySet().stream().sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));

                
                //Technician count map is a hashMap which will be used to store the count of the repliers of respective replierIds
                
                Map<String, Integer> technicianCountMap = new LinkedHashMap<>();
                Map<String, Integer> sortedTechnicianCountMap = new LinkedHashMap<>();
                
                //Storing the count of replierIds 
                for (String s : resWebsites.keySet()) {
                    String technician = s.substring(s.lastIndexOf("-") + 1);

                    if (technicianCountMap.containsKey(technician)) {
                        int count = technicianCountMap.get(technician);
                        count++;
                        technicianCountMap.put(technician, count);
                        continue;
                    }
                    technicianCountMap.put(technician, 1);
                }
                
                //Sorting the keys based on the count of replier - making the top 3 replierids be the first 3 in the map
                sortedTechnicianCountMap = technicianCountMap.entrySet().stream().sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));

                //Adding all technicians in order of their count
                for (String s : sortedTechnicianCountMap.keySet()) {
                    arr.put(s);
                }
            }
            resultJSONObject.put(id, arr);

            resJSONArray.put(resultJSONObject);

        }
        
        Long endTime = System.currentTimeMillis();

        JSONObject time = new JSONObject();
        time.put("queryTime", endTime-startTime);
        
        resJSONArray.put(time);

        String result = resJSONArray.toString();
        QueryResult queryResult = new QueryResult();
        queryResult.setResultString(result);

        return queryResult;
    }

    /**
     * Quickselect: returns the value that would sit at index length − k in ascending order, so k =
     * 1 is the maximum. It reorders nums in place. For [5,9,3,9,7] with k = 3, index 2 of
     * [3,5,7,9,9] gives 7.
     */
    public static int findKthLargest(int[] nums, int k) {

        int start = 0;
        int end = nums.length - 1;
        int index = nums.length - k;

        while (start < end) {
            int pivot = partition(nums, start, end);
            if (pivot < index) {
                start = pivot + 1;
            } else if (pivot > index) {
                end = pivot - 1;
            } else {
                return nums[pivot];
            }
        }
        return nums[start];
    }

    /**
     * Uses nums[start] as pivot, moves values ≤ pivot left and values > pivot right, then swaps
     * the pivot into its final slot and returns that index. For [5,9,3], 9 and 3 swap to give
     * [5,3,9], then 5 and 3 swap to give [3,5,9], and 1 is returned.
     */
    private static int partition(int[] nums, int start, int end) {
        int pivot = start;
        while (start <= end) {
            while (start <= end && nums[start] <= nums[pivot]) {
                start++;
            }
            while (start <= end && nums[end] > nums[pivot]) {
                end--;
            }
            if (start > end) {
                break;
            }
            int temp = nums[start];
            nums[start] = nums[end];
            nums[end] = temp;
        }
        int temp = nums[end];
        nums[end] = nums[pivot];
        nums[pivot] = temp;
        return end;
    }

    /**
     * Each line of the stopwords file becomes one entry, untrimmed, so a word matches only its
     * exact line.
     */
    public static List<String> initializeStopWords() throws IOException {

        String stopwordPath = MLFiles.getResourceDirPath() + File.separator + "stopwords" + File.separator + "stopwords.txt";
        File stopwordFile = new File(stopwordPath);
        List<String> stopwordList = new ArrayList<String>();

        BufferedReader br = new BufferedReader(new FileReader(stopwordFile));

        String line = null;
        while ((line = br.readLine()) != null) {
            stopwordList.add(line);
        }

        br.close();

        return stopwordList;
    }

    /**
     * Keeps each phrase not found in the list, by exact case-sensitive List.contains, and joins
     * the rest with single spaces. If every phrase is a stop word the result is empty, and
     * runModel then returns no technicians for that query.
     */
    public static String removeStopwords(List<String> text, List<String> stopwordList) {

        StringBuilder sb = new StringBuilder();
        for (String s : text) {
            if (stopwordList.contains(s)) {
                continue;
            }
            sb.append(s + " ");
        }

        return sb.toString().trim();
    }
}
