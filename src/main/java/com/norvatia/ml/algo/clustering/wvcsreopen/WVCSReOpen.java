/*
 * Trains and queries a nearest-neighbour text classifier over word vectors. createModel reads a
 * training file, turns each row's text into a vector with Word2Vec50D, scales it to unit length
 * and stores it as ints keyed "id-label". The key-to-vector map is saved with Kryo, zipped and
 * persisted. Every tenth stored entry is then held out, and predict or template_category_predict
 * votes among its closest rows to report accuracy. runModel loads the saved map and classifies
 * each query the same way, with findKthLargest picking the vote cut-off. The static stop word
 * lists are read by removeStopwords and must be filled before training or querying.
 */
package com.norvatia.ml.algo.clustering.wvcsreopen;

import com.norvatia.ml.algo.clustering.WVCS.QueryResult;
import com.norvatia.ml.algo.clustering.WVCS.WVCSData;
import com.norvatia.ml.algo.clustering.WVCS.Word2Vec50D;
import com.norvatia.ml.nlp.keywordextraction.Keyword;
import com.norvatia.ml.nlp.util.NLPUtils;
import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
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
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class WVCSReOpen {
	
	private static final Logger LOGGER = Logger.getLogger(WVCSReOpen.class.getName());

	/**
	 * Java's \p{Punct} matches ASCII punctuation; each match is replaced by a space so words
	 * joined by punctuation split apart.
	 */
	private static final String PUNCTUATIONS = "\\p{Punct}";
	public static final String EMPTY_STRING = "";
	public static final String SPACE_DELIMITER = " ";
	/**
	 * Stop words for the JSON use cases, applied to the extracted noun phrases.
	 */
	protected static List<String> stopWords;
	/**
	 * Stop words for the "default" use case, applied to the lower-cased single words.
	 */
	protected static List<String> reopen_approval_stopwords;
	protected static LinkedHashMap<String, double[]> word2vec;

	

	  /**
	   * Returns modelId, recordCount (the number of stored vectors, held-out rows included),
	   * Accuracy (percent, or -1 when nothing was held out) and trainingTime in milliseconds. A
	   * missing training file throws BAD_REQUEST before anything is written.
	   */
	  public static JSONObject createModel(ModelKey modelKey, WVCSData data, WVCSNLPParameters wvcsParams) throws MLException, IOException{
		  Long startTime = System.currentTimeMillis();
	        FileStorageHandler impl = FileStorageHandler.getImplementation();
	        // Folder that is zipped and persisted at the end; the Kryo map file lives in it.
	        String modelDir = MLFiles.getModelFolderPath(modelKey.getModelId() + File.separator + FileUtils.Filename.MODEL_DIR.getName());
	        String mapPath = modelDir + File.separator + FileUtils.Filename.MAPMODEL.getName();
	        HashMap<String,int[]> existingModel = null;
	        // If nothing is stored yet (a BAD_REQUEST from fetchModel), it is logged and training
	        // continues with existingModel null; the new map alone is then written to mapPath. Any
	        // other failure to fetch or read the stored model ends the update unchanged.
	        try {
	            if (data.getMethod() == Method.UPDATE) {
	                impl.fetchModel(modelKey.getModelId(), modelKey.getZUID());
	                // The fetched archive is unpacked so the stored map can be read back from
	                // mapPath.
	                String modelDirectory = MLFiles.getModelFolderPath(modelKey.getModelId()) + File.separator + "model";
	                FileUtils.unzipFolder(modelDirectory + ".zip", modelDirectory);
	                existingModel = (HashMap<String,int[]>)KryoWrapper.fileToObject(mapPath, HashMap.class);
	            }
	        }catch (MLException e) {
	        	if (e.getStatusCode() != StatusCode.BAD_REQUEST) {
	        		throw e;
	        	}
	        	LOGGER.log(Level.SEVERE,e.getMessage(),e);
	        }
		  int recordCount =0;
		  HashMap<String,int[]> model = new HashMap<String,int[]>();
		  // Filled by the accuracy pass with the held-out entries; it is never saved.
		  HashMap<String,int[]> testmodel = new HashMap<String,int[]>();
		  double accuracy = 0.0;
		  if(FileUtils.isExist(data.getFilePath())){
			  // "default" rows are plain "label;description" lines; every other use case reads one
			  // JSON object per line and takes the category from the field named after the use
			  // case.
			  if(wvcsParams.getUsecaseName().equals("default")) {
				  BufferedReader br = new BufferedReader(new FileReader(data.getFilePath()));
				  if (data.getColumnNameSpecified()) {
					  // Skips the header row when the file has column names.
					  br.readLine();
				  }
	    		  String row = null;
	    		  String label = null;
	    		  String description = null;
	    		  String label_key = null;
	    		  int counter = existingModel != null ? existingModel.size() : 0;
	    		   while( (row = br.readLine()) !=null){
	    			   if (!row.isEmpty()) {
	    				   try {
	    			   // Only the first two fields are used, so a description holding ';' is cut
	    			   // there: "1;fix it;again" gives "fix it". A row with no ';' throws, and the
	    			   // catch below skips it.
	    			   String stringSplits[] = row.split(";");
	    			   label = stringSplits[0];
	    			   description = stringSplits[1];
	    			   List<String> descWords = new ArrayList<String>();
		                        if(description!= null){
		                        	// Punctuation becomes spaces before the lower-case split, so
		                        	// "re-open" yields the two words "re" and "open".
		                        	description = NLPUtils.cleanText(description).replaceAll(PUNCTUATIONS, " ");
		                            String []splits = description.toLowerCase().split(" ");
		                            for(String s: splits){
		                                descWords.add(s);
		                            }
		                        // Nothing left after stop word removal gives an empty string, and
		                        // the row adds no vector.
		                        description = removeStopwords(descWords,reopen_approval_stopwords);
		                        if(description!=null && !(description.isEmpty())){
		                                // A null vector means no usable embedding, so the row is
		                                // skipped.
		                                double []kwVector = Word2Vec50D.getVector(description);
		                                if(kwVector!=null) {
		                                	 // The counter advances only for rows that yield a
		                                	 // vector and keeps keys unique across repeated
		                                	 // labels. On UPDATE it counts on from the stored
		                                	 // model's size, so putAll adds the new rows.
		                                	 counter++;
		                                 	// Scaling to unit length and then by 10000 makes the
		                                 	// dot product of two rows equal about cosine times
		                                 	// 1e8. Example: (3,4) has norm 5 and becomes
		                                 	// (6000,8000), whose dot product with itself is
		                                 	// 100,000,000. A zero vector divides to NaN, which the
		                                 	// int cast turns into 0.
		                                 	double norm = 0;
		                                 	for(int i=0;i<kwVector.length;i++){
		                                         norm = norm + (kwVector[i] * kwVector[i]);
		                                     }
		                                 	norm = Math.sqrt(norm);
		                                 	int vec[] = new int[kwVector.length];
		                                 	for(int i=0;i<vec.length;i++){
			                                    vec[i]=(int)((kwVector[i]/norm)*10000);
			                                }
		                                 	 // predict reads the label back as the text after the
		                                 	 // first '-', so default labels must be "0" or "1" for
		                                 	 // it to parse.
		                                 	 label_key = Integer.toString(counter) + "-" + label;
		                        			model.put(label_key, vec);
		                                }
		                        }
		                              
		                }
	    				   }catch(Exception e) {
	    					   // Any failure inside a row drops only that row.
	    					   continue;
	    				   }
	    		   }
	    			 
	    		  }
	    		   br.close();
	    		   
	    		   // The k of the nearest-neighbour vote used to measure accuracy.
	    		   int neighbours = wvcsParams.getNearestNeighbours();
	    		   if( existingModel!=null){
	                   // New keys are added and an equal key overwrites the stored vector.
	                   existingModel.putAll(model);
	                   // Saved before the accuracy pass because predict removes the held-out
	                   // entries from the map it is given.
	                   KryoWrapper.objectToFile(mapPath,existingModel);
	                   recordCount = existingModel.size();
	                   accuracy= predict(existingModel, testmodel, neighbours);

	               }else {
			    		 KryoWrapper.objectToFile(mapPath, model);
			    		 recordCount = model.size();
			    		 accuracy= predict(model,testmodel,neighbours);
	               }
			  }
			  else {
				  // try-with-resources closes the reader even when a row throws.
				  try (BufferedReader br = new BufferedReader(new FileReader(data.getFilePath()))) {
	    		  if (data.getColumnNameSpecified()) {
	    			  br.readLine();
	    		  }
	    		  String row= null;
	    		  String usecase = wvcsParams.getUsecaseName();
	    		  while ( (row = br.readLine()) !=null) {
	    			  // Unlike the default branch, a row that is not valid JSON or lacks a field
	    			  // throws out of createModel and ends training.
	    			  JSONObject jobj = new JSONObject(row);
	    			  String id = jobj.get("id").toString();
	    			  String subject = jobj.getString("subject");
	    			  String desc = jobj.getString("description");
	    			  String category = jobj.getString(usecase);
	    			  // The key is "id-category" and the category is read back as the text after
	    			  // its last '-'. A repeated id and category pair keeps only the last vector.
	    			  String key = id + "-" + category;
	    			  String totalText = null;
	                  if (subject != null) {
	                      totalText = subject;
	                  }
	                  if (desc != null) {
	                	  // Subject and description are joined with one space into a single text.
	                	  totalText = totalText + SPACE_DELIMITER + desc;
	                  }
	                  if (totalText != null) {
	                	  totalText = NLPUtils.cleanText(totalText).replaceAll(PUNCTUATIONS, SPACE_DELIMITER);
	                      // Only noun phrases go into the vector for these use cases.
	                      LinkedList<String> keywords = Keyword.extractAllNounPhrases(totalText);
	                      String readyText = removeStopwords(keywords, stopWords);
	                      if (readyText!=null && !(readyText.isEmpty())) {
	                          double[] kwVector = Word2Vec50D.getVector(readyText);
	                          if (kwVector != null) {
	                        	  double norm = 0;
	                        	  for(int i=0;i<kwVector.length;i++){
	                                  norm = norm + (kwVector[i] * kwVector[i]);
	                              }
	                        	  norm = Math.sqrt(norm);
	                        	  int vec[] = new int[kwVector.length];
	                        	  for(int i=0;i<vec.length;i++){
	                                  vec[i]=(int)((kwVector[i]/norm)*10000);
	                              }
	                        	  model.put(key, vec);
	                          }
	                      }
	
	                  }
	    				  
	    		  }
	    		  }
	    		  
	    		   int neighbours = wvcsParams.getNearestNeighbours();
	    		   if( existingModel!=null){
	                   existingModel.putAll(model);
	                   KryoWrapper.objectToFile(mapPath,existingModel);
	                   recordCount = existingModel.size();
	                   // Categories here are free text, so the category-count vote is used instead
	                   // of the 0/1 vote.
	                   accuracy= template_category_predict(existingModel, testmodel, neighbours);

	               }else {
			    		 KryoWrapper.objectToFile(mapPath, model);
			    		 recordCount = model.size();
			    		 accuracy= template_category_predict(model,testmodel,neighbours);
	               }
			  }
	        	
			 
		  }
		  else {
			  throw new MLException(StatusCode.BAD_REQUEST, "train data file not found", null);
		  }
	        String modelId = modelKey.getModelId();
	        String userId = modelKey.getZUID();
	        // Zips the folder that holds the new map file and hands it to storage for the model
	        // and user.
	        FileUtils.zipFolder(modelDir, modelDir+".zip");
	        impl.persistModel(modelId,userId);
	        Long endTime = System.currentTimeMillis();
	        return new JSONObject().put("modelId",modelKey.getModelId()).put("recordCount",recordCount).put("Accuracy",accuracy).put("trainingTime",(endTime - startTime));
	 }
	  /**
	   * Moves every tenth entry of map, in HashMap iteration order, into testMap and removes it
	   * from map, so the caller's map shrinks. Each held-out vector gets a label by majority vote
	   * of the rows that score at or above the k-th best dot product. Example: 25 entries give 2
	   * test rows against 23 remaining. Returns the percent correct rounded to two decimals, or -1
	   * when nothing was held out.
	   */
	  public static double predict(HashMap<String,int[]> map, HashMap<String,int[]> testMap, int neighbours) {
		  
		  double accuracy = 0.0;
		  int count = 0;
		  // Iterating a copy lets entries be removed from map without a
		  // ConcurrentModificationException.
		  HashMap<String,int[]> mapClone = new HashMap<>(map);
		  for(Map.Entry<String, int[]> entry: mapClone.entrySet()) {
			  count++;
			  if(count %10 == 0) {
				  testMap.put(entry.getKey(), entry.getValue());
				  map.remove(entry.getKey());
			  }
		  }
		  // map is not changed after this, so websiteList index i names the row whose score lands
		  // in cosineSims[i] while iterating map.values().
		  Set<String> websiteSet = map.keySet();
			List<String> websiteList = new ArrayList<String>(websiteSet.size());
			for (String s : websiteSet) {
			    websiteList.add(s);
			}
		  int rowCount = map.size();
		  // Reused for every test row; each pass overwrites every slot before it is read.
		  int [] cosineSims = new int[rowCount];
		  int testRecordCount = testMap.size();
		  double correctRecords= 0.0;
		  for(Map.Entry<String,int[]> entry : testMap.entrySet()) {
				int []kwVector = entry.getValue();
				
                Map<String, Integer> yetToSortResWebsites = new LinkedHashMap<>();
				Map<String, Integer> resWebsites = new LinkedHashMap<>();
				int result_label = -1;
				int iter = 0;
				for(int[] res : map.values()){
					try {
						int dotProduct=0;
						// With unit vectors scaled by 10000 the sum stays within about 1e8, well
						// inside int range.
						for (int i=0; i < kwVector.length; i++) {
							dotProduct += (kwVector[i] * res[i]);
						}
						cosineSims[iter] = dotProduct;
						iter++;
					}catch(Exception e) {
						// A stored vector shorter than the test vector throws, and that row scores
						// 0.
						cosineSims[iter]=0;
						iter++;
						continue;
					}
				}
				
				// findKthLargest reorders its array in place, so a copy keeps cosineSims aligned
				// with websiteList.
				int[] copied = new int[rowCount];
				
				for(int j=0;j< rowCount;j++) {
					copied[j]=cosineSims[j];
				}
				
	            // Value of the k-th highest score: k=1 gives the best score.
	            int nlargest = findKthLargest(copied, neighbours);
	            
	            int count_1 = 0;
			    int count_0 = 0;
	            
	            // When the cut-off is 0, strict > keeps zero scores, including failed rows, out of
	            // the vote; otherwise >= keeps ties, so more than k rows can vote. Example: scores
	            // 90,80,80,10 with k=2 give a cut-off of 80 and three voters.
	            if(nlargest==0) {
	            	int loopIter = rowCount;
					while( --loopIter >= 0){
						int insideVal = cosineSims[loopIter];
						if(insideVal>nlargest) {
							yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
							// The label is the text after the first '-': "12-1" gives "1";
							// anything other than "1" counts as 0.
							if(websiteList.get(loopIter).split("-")[1].equals("1")) {
		                    	count_1++;
		                    }
		                    else {
		                    	count_0++;
		                    }
						}
						
					}
	            	
	            }
	            else {
	            	int loopIter = rowCount;
					while( --loopIter >= 0){
						int insideVal = cosineSims[loopIter];
						if(insideVal>=nlargest) {
							yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
							if(websiteList.get(loopIter).split("-")[1].equals("1")) {
		                    	count_1++;
		                    }
		                    else {
		                    	count_0++;
		                    }
						}
						
					}
	            }

				// On a tie the label of the single highest-scoring voter wins. With no voters the
				// map is empty and indexing [0] throws.
				if (count_1>count_0) {
                    result_label = 1;
                }
                else if (count_0>count_1) {
                    result_label = 0;
                }
                else {
                	resWebsites = yetToSortResWebsites.entrySet().stream().sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));
                   result_label = Integer.parseInt(resWebsites.keySet().toArray()[0].toString().split("-")[1]);
                }
	            
	          
	            // A prediction counts as right when it equals the test row's own label.
	            if(result_label == (Integer.parseInt( entry.getKey().split("-")[1]))) {
	            	correctRecords = correctRecords + 1.0;
	            }
	            
		  }
		  // With no test rows this is 0/0, NaN, which is returned as -1. Example: 3 right of 4
		  // gives 75.0.
		  accuracy = ((correctRecords/testRecordCount)*100.00);
		  // Locale.ROOT keeps '.' as the decimal separator so Double.valueOf can parse the
		  // formatted text.
		  DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
		  if(Double.isNaN(accuracy)) {
			  return -1.0;
		  }
		  else {
			  return Double.valueOf(df.format(accuracy));
		  }
		 
	  }
	  /**
	   * Holds out every tenth entry as predict does, but labels are whole categories taken after
	   * the last '-' of each key. A training row whose vector is identical to the test vector and
	   * whose category matches counts as correct at once. Otherwise the categories of the
	   * top-scoring rows are counted and the most frequent one is the prediction. Accuracy is
	   * returned in the same form as predict.
	   */
	  public static double template_category_predict(HashMap<String,int[]> map, HashMap<String,int[]> testMap, int neighbours) {

		  double accuracy = 0.0;
		  int count = 0;
		  HashMap<String,int[]> mapClone = new HashMap<>(map);
		  for(Map.Entry<String, int[]> entry: mapClone.entrySet()) {
			  count++;
			  if(count %10 == 0) {
				  testMap.put(entry.getKey(), entry.getValue());
				  map.remove(entry.getKey());
			  }
		  }
		  Set<String> websiteSet = map.keySet();
			List<String> websiteList = new ArrayList<String>(websiteSet.size());
			for (String s : websiteSet) {
			    websiteList.add(s);
			}
		  int rowCount = map.size();
		  int [] cosineSims = new int[rowCount];
		  int testRecordCount = testMap.size();
		  double correctRecords= 0.0;
		  for(Map.Entry<String,int[]> entry : testMap.entrySet()) {
				// Set when an identical stored row with the same category was found; the vote is
				// then skipped.
				int flag = 0;
				int []kwVector = entry.getValue();
				
                Map<String, Integer> yetToSortResWebsites = new LinkedHashMap<>();
				Map<String, Integer> resWebsites = new LinkedHashMap<>();
				int iter=0;
				for(int[] res : map.values()){
					int dot_flag = 0;
					try {
						
							int dotProduct=0;
							for (int i=0; i < kwVector.length; i++) {
								dotProduct += (kwVector[i] * res[i]);
						}
						
							// very high similarity: check whether the vectors are identical
							if (dotProduct > 95000000 ) {
								for (int k=0; k < res.length; k++) {
									if (kwVector[k] != res[k]) {
										dot_flag =1;
										break;
									}
								}
								if (dot_flag == 0) {
									if (websiteList.get(iter).substring(websiteList.get(iter).lastIndexOf("-") + 1).equals(entry.getKey().substring(entry.getKey().lastIndexOf("-") + 1))) {
										correctRecords = correctRecords + 1.0;
										flag =1;
										// The break leaves later scores from the previous test row
										// in cosineSims, which is harmless only because flag skips
										// the vote.
										break;
									}
								}
							}
				
						cosineSims[iter] = dotProduct;
						iter++;
					}catch(Exception e) {
						cosineSims[iter]=0;
						iter++;
						continue;
					}
				}
				// Vote path for test rows with no identical same-category match, including those
				// identical to a row of another category.
				if (flag == 0) {
					int[] copied = new int[rowCount];
					for(int j=0;j< rowCount;j++) {
						copied[j]=cosineSims[j];
					}
					
		            // Same cut-off rule as predict: at most the k best scores, plus ties when the
		            // cut-off is not 0.
		            int nlargest = findKthLargest(copied, neighbours);
		            if(nlargest==0) {
		            	int loopIter = rowCount;
						while( --loopIter >= 0){
							int insideVal = cosineSims[loopIter];
							if(insideVal>nlargest) {
								yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
							}
							
						}
		            	
		            }
		            else {
		            	int loopIter = rowCount;
						while( --loopIter >= 0){
							int insideVal = cosineSims[loopIter];
							if(insideVal>=nlargest) {
								yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
							}
							
						}
		            }
		            // Sorting by score first fixes the insertion order of categoryCountMap. The
		            // stable sort of counts then breaks count ties in favour of the category whose
		            // best row scored highest.
		            resWebsites = yetToSortResWebsites.entrySet().stream().sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
		                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));
		            Map<String, Integer> categoryCountMap = new LinkedHashMap<>();
		            Map<String, Integer> sortedCategoryCountMap = new LinkedHashMap<>();
		            
		            for (String s : resWebsites.keySet()) {
		            	// Text after the last '-', so an id with '-' still works: "T-7-billing"
		            	// gives "billing".
		            	String category = s.substring(s.lastIndexOf("-") + 1);
		            	if (categoryCountMap.containsKey(category)) {
		            		int counter = categoryCountMap.get(category);
		            		counter= counter+1;
		            		categoryCountMap.put(category, counter);
		            	}
		            	else {
		            		categoryCountMap.put(category, 1);
		            	}
		            }
		           
		            sortedCategoryCountMap = categoryCountMap.entrySet().stream().sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
		                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));
		            

		           // Most frequent category among the voters; an empty vote map throws here.
		           String predicted_value = sortedCategoryCountMap.keySet().toArray()[0].toString();
		            
	
		            if(predicted_value.equals(entry.getKey().substring(entry.getKey().lastIndexOf("-") + 1))) {
		            	correctRecords = correctRecords + 1.0;
		            }
	            }
	            
		  }
		  accuracy = ((correctRecords/testRecordCount)*100.00);
		  DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
		  if(Double.isNaN(accuracy)) {
			  return -1.0;
		  }
		  else {
			  return Double.valueOf(df.format(accuracy));
		  }
		 
	  }
	  
	  /**
	   * Each query line yields one JSON object with "Result", plus "Confidence" for the "default"
	   * use case. The last element of the array is a {"queryTime": ms} object. "UNKNOWN" is given
	   * when no vector can be built or when the best score is below the distance threshold.
	   */
	  public static QueryResponse runModel(WVCSData data, WVCSNLPParameters wvcsParams, String modelId) throws MLException, IOException {
		  
		  Long startTime = System.currentTimeMillis();
		  List<String> queryList = data.getInputList();
		  JSONArray resJSONArray = new JSONArray();
		  
		  if (data.getColumnNameSpecified()) {
			  // Drops the header row when the input has column names.
			  queryList.remove(0);
	        }
		  
		  int neighbours = wvcsParams.getNearestNeighbours();
		  
		  String mapModelPath = MLFiles.getModelModelFolderPath(modelId) + File.separator + FileUtils.Filename.MAPMODEL.getName();
		  HashMap<String,int[]> model = (HashMap<String, int[]>) KryoWrapper.fileToObject(mapModelPath,HashMap.class);
		  Set<String> websiteSet = model.keySet();
			List<String> websiteList = new ArrayList<String>(websiteSet.size());
			for (String s : websiteSet) {
			    websiteList.add(s);
			}
		  // Vector length is taken from the first stored row; an empty model throws here.
		  int vectorDim = model.get(websiteList.get(0)).length;
		  int rowCount = model.size();
		  // Shared by all queries; every slot is rewritten for each query with a vector before it
		  // is read.
		  int [] cosineSims = new int[rowCount];
		  for(String queryString: queryList) {
			  String subject = null;
			  String desc= null;
			  
			  JSONArray resArray = new JSONArray();
			  String result_label=null;
			  double confidence=0; 
			  int flag = 0;
			  JSONObject resultJSONObject = new JSONObject();
              Map<String, Integer> yetToSortResWebsites = new LinkedHashMap<>();
              Map<String, Integer> resWebsites = new LinkedHashMap<>();
              
              String readyText= null;
        	  // Filled in place from the embedding below; null marks a query with no usable text.
        	  int []kwVector = new int[vectorDim];
        	  
        	  List<String> descWords = new ArrayList<String>();
                if (queryString!= null) {
                	 // "default" queries are plain text; other use cases pass a JSON object with
                	 // subject and description.
                	 if (wvcsParams.getUsecaseName().equals("default")) {
                		 readyText = NLPUtils.cleanText(queryString).replaceAll(PUNCTUATIONS, SPACE_DELIMITER);
		                    String []splits = readyText.toLowerCase().split(SPACE_DELIMITER);
		                            for(String s: splits){
		                                descWords.add(s);
		                            }
		                   readyText = removeStopwords(descWords,reopen_approval_stopwords);
                	 }
                	 else {
                		 JSONObject jobj = new JSONObject(queryString);
   					  	subject = jobj.getString("subject");
   					  	desc = jobj.getString("description");
   					  String totalText = null;
   					  if (subject != null) {
   		                  totalText = subject;
   		              }
   		              if (desc != null) {
   		            	totalText = totalText + SPACE_DELIMITER + desc;
   		              }
   		              if (totalText != null) {
   		            	totalText = NLPUtils.cleanText(totalText).replaceAll(PUNCTUATIONS, SPACE_DELIMITER);
   		                  LinkedList<String> keywords = Keyword.extractAllNounPhrases(totalText);
   		                  readyText = removeStopwords(keywords, stopWords);
   		              }
   		              else {
   		            	  kwVector = null;
   		              }
                	 }
                } 
                else {
                	kwVector = null;
                }
		            
	            if (readyText != null && !(readyText.isEmpty())) {
		            double[] kwVec = Word2Vec50D.getVector(readyText);
			 		if(kwVec!=null){
			 			double norm = 0;
			            for(int i=0;i<kwVec.length;i++){
			                norm = norm + (kwVec[i] * kwVec[i]);
			            }
			            norm = Math.sqrt(norm);
			            // Fills the preallocated array, sized to the stored rows, with the
			            // unit-length vector scaled by 10000.
			            for(int i=0;i<kwVector.length;i++){
			                kwVector[i]=(int)((kwVec[i]/norm)*10000);
			            }
					} else {
						kwVector = null;
					}
		             
		        } else {
		        	 kwVector = null;
		        }
	            
	            if (kwVector!= null) {
	            	int iter=0;
	            	for(int[] res : model.values()){
	            		int dot_flag = 0;
						try {
							
								int dotProduct=0;
								for (int i=0; i < kwVector.length; i++) {
									dotProduct += (kwVector[i] * res[i]);
							}	
									// very high similarity: check whether the vectors are identical
									if (dotProduct > 95000000 ) {
										for (int k=0; k < res.length; k++) {
											if (kwVector[k] != res[k]) {
												dot_flag =1;
												break;
											}
										}
										if (dot_flag == 0) {
											// The first identical stored row sets the result and
											// later identical rows do not replace it. The scan
											// goes on so every score is filled.
											if(!resultJSONObject.has("Result")) {
												resultJSONObject.put("Result", websiteList.get(iter).substring(websiteList.get(iter).lastIndexOf("-") + 1));
												resJSONArray.put(resultJSONObject);
											}
											confidence = 100.0;
											flag = 1;
										}
									}
				
	            		cosineSims[iter] = dotProduct;
						iter++;
	            		}catch(Exception e) {
						cosineSims[iter]=0;
						iter++;
						continue;
					}
	            }
	            	int[] copied = new int[rowCount];
					for(int j=0;j< rowCount;j++) {
						copied[j]=cosineSims[j];
					}
					int nlargest = findKthLargest(copied, neighbours);
					// Best score overall, compared to the threshold in cosine units scaled by 1e8.
					// Example: a threshold of 0.6 means 60,000,000, so a best score of 55,000,000
					// gives "UNKNOWN".
					int qualifier_value = findKthLargest(copied, 1); 
					if (qualifier_value < wvcsParams.getDistanceThreshold() * 1E08) {
						resultJSONObject.put("Result","UNKNOWN");
						// An exact copy has put this result object already.
						if (flag == 0) resJSONArray.put(resultJSONObject);
						flag = 1;
					}
					// "default" votes between labels "0" and "1" and reports a confidence; other
					// use cases vote by category with no confidence.
					if (wvcsParams.getUsecaseName().equals("default")) {
						if (flag == 0) {
							int count_1 = 0;
							int count_0 = 0;
	
				            if(nlargest==0) {
				            	int loopIter = rowCount;
								while( --loopIter >= 0){
									int insideVal = cosineSims[loopIter];
									if(insideVal>nlargest) {
										yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
										if(websiteList.get(loopIter).split("-")[1].equals("1")) {
					                    	count_1++;
					                    }
					                    else {
					                    	count_0++;
					                    }
									}
									
								}
				            	
				            }
				            else {
				            	int loopIter = rowCount;
								while( --loopIter >= 0){
									int insideVal = cosineSims[loopIter];
									if(insideVal>=nlargest) {
										yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
										if(websiteList.get(loopIter).split("-")[1].equals("1")) {
					                    	count_1++;
					                    }
					                    else {
					                    	count_0++;
					                    }
									}
									
								}
				            }
							// Confidence is the winning side's share of k. Example: k=5 with 4
							// votes for "1" gives 80.0. A tie falls back to the top-scoring voter
							// with a fixed 50.
							if (count_1>count_0) {
			                    result_label = "1";
			                    confidence = ((count_1*1.0)/neighbours)*100.0;
			                }
			                else if (count_0>count_1) {
			                    result_label = "0";
			                    confidence =((count_0*1.0)/neighbours)*100.0;
			                }
			                else {
			                	resWebsites = yetToSortResWebsites.entrySet().stream().sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
			                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));
			                   result_label = resWebsites.keySet().toArray()[0].toString().split("-")[1];
			                   confidence = 50.0;
			                }
				            resultJSONObject.put("Result", result_label);
						}
						// The confidence is written as text with at most two decimals, so an exact
						// copy gives "100" and a below-threshold query gives "0".
						DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
						resultJSONObject.put("Confidence", df.format(confidence));
						// With flag set, the exact-copy or threshold branch has put it already.
			            if (flag == 0) resJSONArray.put(resultJSONObject);
					}
					else {
						// With flag set, the exact-copy or threshold branch has already put the
						// result and no vote runs.
						if (flag == 0) {
							if(nlargest==0) {
				            	int loopIter = rowCount;
								while( --loopIter >= 0){
									int insideVal = cosineSims[loopIter];
									if(insideVal>nlargest) {
										yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
									}
									
								}
				            	
				            }
				            else {
				            	int loopIter = rowCount;
								while( --loopIter >= 0){
									int insideVal = cosineSims[loopIter];
									if(insideVal>=nlargest) {
										yetToSortResWebsites.put(websiteList.get(loopIter), insideVal);
									}
									
								}
				            }
							resWebsites = yetToSortResWebsites.entrySet().stream().sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
				                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));
						
				            Map<String, Integer> categoryCountMap = new LinkedHashMap<>();
				            Map<String, Integer> sortedCategoryCountMap = new LinkedHashMap<>();
				          
				            for (String s : resWebsites.keySet()) {
				            	String category = s.substring(s.lastIndexOf("-") + 1);
				            	if (categoryCountMap.containsKey(category)) {
				            		int count = categoryCountMap.get(category);
				            		count= count+1;
				            		categoryCountMap.put(category, count);
				            	}
				            	else {
				            		categoryCountMap.put(category, 1);
				            	}
				            }
				            sortedCategoryCountMap = categoryCountMap.entrySet().stream().sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
				                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));
		
				            // Most frequent category among the voters; ties go to the category
				            // whose best row scored highest.
				            resultJSONObject.put("Result", sortedCategoryCountMap.keySet().toArray()[0].toString());
				            resJSONArray.put(resultJSONObject);
						}
					}
		  	}
	        else {
	        	// No usable text or embedding: the query gets "UNKNOWN" and no confidence.
	        	resultJSONObject.put("Result","UNKNOWN");
				resJSONArray.put(resultJSONObject);
	        }
		  }
		  Long endTime = System.currentTimeMillis();
		  JSONObject time = new JSONObject();
		  time.put("queryTime", (endTime-startTime));
		  // The timing object always follows all per-query result objects.
		  resJSONArray.put(time);
	      String result = resJSONArray.toString();
	      QueryResult queryResult = new QueryResult();
	      queryResult.setResultString(result);
	      return queryResult;
	  }
	  
	  /**
	   * Quickselect: partitions nums in place until the pivot lands at index n-k, the k-th largest
	   * position in ascending order. Example: {5,1,9,3} with k=2 seeks index 2; the first
	   * partition gives {3,1,5,9} with the pivot at 2, so 5 is returned. nums is left reordered.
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
	        // The range has shrunk to one slot, which holds the wanted value.
	        return nums[start];
	    }

	    /**
	     * Uses nums[start] as pivot, moves values no greater than it left and larger ones right,
	     * then swaps the pivot into place and returns its index. Example: {5,1,9,3} swaps 9 and 3
	     * to give {5,1,3,9}, then swaps the pivot with index 2 to give {3,1,5,9}, returning 2.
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
	        // end now marks the last value no greater than the pivot, so swapping puts the pivot
	        // at its sorted position.
	        int temp = nums[end];
	        nums[end] = nums[pivot];
	        nums[pivot] = temp;
	        return end;
	    }
	    
	    /**
	     * One stop word per line, kept as read with no trimming; matching in removeStopwords is
	     * exact and case-sensitive.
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
	     * Same file format, from a separate list used for the "default" use case, whose words are
	     * lower-cased before matching.
	     */
	    public static List<String> initialize_reopen_approval_StopWords() throws IOException {
	        String stopwordPath = MLFiles.getResourceDirPath() + File.separator + "stopwords" + File.separator + "stopwords_reopen.txt";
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
	     * Drops each entry equal to a stop word and joins the rest with single spaces. Example:
	     * ["the","server","down"] with "the" listed gives "server down". All words removed or no
	     * input gives "", which callers treat as no text. A null stop word list throws here.
	     */
	    public static String removeStopwords(List<String> text, List<String> stopwordList) {

	        StringBuilder sb = new StringBuilder();

	        for (String s : text) {
	            if (stopwordList.contains(s)) {
	                continue;
	            }
	            sb.append(s + SPACE_DELIMITER);
	        }

	        // trim drops the trailing space added after the last word.
	        return sb.toString().trim();
	    }

}
