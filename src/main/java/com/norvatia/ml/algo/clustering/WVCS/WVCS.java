/*
 * Builds, trims and queries a nearest-neighbour index that maps each record key (the first CSV
 * column) to an int vector: a unit-length embedding scaled by 10000, optionally preceded by a 0/1
 * size flag derived from an employee count. createModel turns CSV rows into that map and merges it
 * into any stored map. Inline text rows pass through language detection, keyword extraction,
 * stop-word removal and Word2Vec50D; file rows carry ready vectors or go to VectorExtractionTask.
 * removeItems deletes keys from the stored map, and both methods save it with KryoWrapper and
 * persist the zipped model folder through FileStorageHandler. runModel reads the map from
 * WVCSQuery.cache, scores each query row by integer dot product and picks top matches with the
 * quickselect in findKthLargest and partition.
 */
package com.norvatia.ml.algo.clustering.WVCS;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.univocity.parsers.csv.UnescapedQuoteHandling;
import com.norvatia.ml.algo.languageprediction.LanguagePrediction;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class WVCS {
	private static final Logger LOGGER = Logger.getLogger(WVCS.class.getName());

	/**
	 * Regex class for ASCII punctuation; every match is replaced by a space before keywords are
	 * split.
	 */
	private static final String PUNCTUATIONS = "\\p{Punct}";
	public static final String EMPTY_STRING = "";
	public static final String SPACE_DELIMITER = " ";

	/**
	 * Consulted by removeStopwords in both building and querying; it is not assigned in this
	 * class, so it must be set (for example from initializeStopWords) before text rows are
	 * processed.
	 */
	protected static List<String> stopWords;
	protected static LinkedHashMap<String, double[]> word2vec;
	/**
	 * Matches a '*' or '+' anywhere in an employee-count string, which selects the "N+" parsing
	 * branch.
	 */
	protected static Pattern pattern = Pattern.compile("[*+]");

	/**
	 * Static pool shared by every createModel call, sized to half the available processors rounded
	 * down but at least one thread.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() / 2));

	/**
	 * Loads the stored key-to-vector map, drops each key in siteList (keys not present are
	 * ignored), writes the map back and persists the zipped folder; recordCount is the number of
	 * keys left.
	 */
	public static JSONObject removeItems(ModelKey modelKey, List<String> siteList) throws MLException {
		FileStorageHandler impl = FileStorageHandler.getImplementation();

		impl.fetchModel(modelKey.getModelId(), modelKey.getZUID());

		String modelDirectory = MLFiles.getModelFolderPath(modelKey.getModelId()) + File.separator + "model";
		FileUtils.unzipFolder(modelDirectory + ".zip", modelDirectory);

		String modelDir = MLFiles.getModelFolderPath(modelKey.getModelId() + File.separator + FileUtils.Filename.MODEL_DIR.getName());
		String mapPath = modelDir + File.separator + FileUtils.Filename.MAPMODEL.getName();

		@SuppressWarnings("unchecked")
		HashMap<String, int[]> existingModel = (HashMap<String, int[]>) KryoWrapper.fileToObject(mapPath, HashMap.class);

		for (String s : siteList) {
			existingModel.remove(s);
		}

		KryoWrapper.objectToFile(mapPath, existingModel);

		int recordCount = existingModel.size();

		// Publishes the model id only after the trimmed map file has been written, and before the
		// folder is zipped and persisted.
		Redis.getCluster().publish("wvcs.cache.expiry.notification", modelKey.getModelId());

		String modelId = modelKey.getModelId();
		String userId = modelKey.getZUID();

		FileUtils.zipFolder(modelDir, modelDir + ".zip");
		impl.persistModel(modelId, userId);

		return new JSONObject().put("recordCount", recordCount);
	}

	/**
	 * Returns the model id and the size of the map that was written. Without a stored model, only
	 * the rows from this call are saved.
	 */
	public static JSONObject createModel(ModelKey modelKey, WVCSData data, WVCSParameters wvcsParams) throws MLException, IOException {
		FileStorageHandler impl = FileStorageHandler.getImplementation();

		impl.fetchData(modelKey.getModelId(), modelKey.getZUID());

		String dataDirectory = MLFiles.getModelDataFolderPath(modelKey.getModelId());
		FileUtils.unzipFolder(dataDirectory + ".zip", dataDirectory);

		String modelDir = MLFiles.getModelFolderPath(modelKey.getModelId() + File.separator + FileUtils.Filename.MODEL_DIR.getName());
		String mapPath = modelDir + File.separator + FileUtils.Filename.MAPMODEL.getName();
		HashMap<String, int[]> existingModel = null;

		// With nothing stored yet (a BAD_REQUEST from fetchModel) the failure is only logged,
		// existingModel stays null and the new map alone is written. Any other failure to fetch or
		// read the stored model ends the build, so the stored model is not replaced by the new rows.
		try {
			impl.fetchModel(modelKey.getModelId(), modelKey.getZUID());

			String modelDirectory = MLFiles.getModelFolderPath(modelKey.getModelId()) + File.separator + "model";
			FileUtils.unzipFolder(modelDirectory + ".zip", modelDirectory);

			// Listed keys are dropped from the stored map before the merge, so a listed key
			// missing from the new input ends up deleted.
			List<String> siteList = wvcsParams.getSiteList();

			existingModel = (HashMap<String, int[]>) KryoWrapper.fileToObject(mapPath, HashMap.class);
			for (String s : siteList) {
				existingModel.remove(s);
			}
		} catch (MLException e) {
			if (e.getStatusCode() != StatusCode.BAD_REQUEST) {
				throw e;
			}
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}

		int recordCount = 0;

		CsvParserSettings settings = new CsvParserSettings();
		// An unescaped quote makes the value be read as unquoted up to the next delimiter or line
		// end instead of failing the parse; columns may hold up to 100000 characters.
		settings.setUnescapedQuoteHandling(UnescapedQuoteHandling.STOP_AT_DELIMITER);
		settings.setMaxCharsPerColumn(100000);

		CsvParser csvparser = new CsvParser(settings);

		HashMap<String, int[]> model = new HashMap<String, int[]>();
		// -1 turns the size flag off; any other value is the largest employee count that still
		// gets flag 0.
		int eCountThreshhold = wvcsParams.getECThreshhold();

		try {
		if (FileUtils.isExist(data.getFilePath())) {
			csvparser.beginParsing(new File(data.getFilePath()));
			if (data.getColumnNameSpecified()) {
				// The first row is a header and is discarded.
				csvparser.parseNext();
			}

			if (!wvcsParams.getVectorInput()) {
				final HashMap<String, Future<int[]>> futures = new HashMap<String, Future<int[]>>();

				String[] row;
				while ((row = csvparser.parseNext()) != null) {
					Callable<int[]> task = new VectorExtractionTask(row, eCountThreshhold);
					// Futures are keyed by row[0], so a later row with the same key replaces the
					// earlier future and that earlier result is never collected.
					futures.put(row[0], executorService.submit(task));
				}

				// get() blocks until each task ends. Tasks that throw or return null leave no
				// entry; a task that throws is logged.
				futures.forEach((k, v) -> {
					try {
						if (v.get() != null) {
							model.put(k, v.get());
						}
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Vector extraction failed for " + k, e);
					}
				});
			} else {

				String[] row;
				while ((row = csvparser.parseNext()) != null) {
					// The vector column looks like "[0.1,0.2,...]"; brackets are stripped and each
					// comma part parsed, so a non-numeric part throws NumberFormatException out of
					// createModel.
					String vectorString = row[1].replace("[", EMPTY_STRING).replace("]", EMPTY_STRING);
					String[] vectorSplits = vectorString.split(",");
					double[] kwVector = new double[vectorSplits.length];

					for (int i = 0; i < kwVector.length; i++) {
						kwVector[i] = Double.parseDouble(vectorSplits[i]);
					}

					// employee count may be given as "N+", "N-M" or "N"
					int eCount = 0;
					// Examples: "500+" gives 500, "10-50" gives the upper bound 50, "200" gives
					// 200; a null column leaves 0.
					if (eCountThreshhold != -1) {
						String employeeCount = row[2];

						if (employeeCount != null) {
							Matcher matcher = pattern.matcher(employeeCount);
							if (matcher.find()) {
								eCount = Integer.valueOf(employeeCount.split("\\+")[0]);
							} else if (employeeCount.contains("-")) {
								eCount = Integer.valueOf(employeeCount.split("-")[1]);
							} else {
								eCount = Integer.valueOf(employeeCount);
							}
						}

					}

					// normalised vector scaled to ints; with a threshold, element 0 holds the size flag
					int[] vec = null;
					if (kwVector != null) {
						double norm = 0;
						for (int i = 0; i < kwVector.length; i++) {
							norm += kwVector[i] * kwVector[i];
						}

						// Each component is divided by the Euclidean norm, scaled by 10000 and
						// truncated: [3, 4] has norm 5 and becomes [6000, 8000], or [flag, 6000,
						// 8000] with a threshold. An all-zero vector gives 0/0 = NaN, which casts
						// to 0.
						norm = Math.sqrt(norm);
						if (eCountThreshhold != -1) {
							vec = new int[kwVector.length + 1];

							// With threshold 100, a count of 50 gives flag 0 and 101 gives flag 1.
							if (eCount <= eCountThreshhold) {
								vec[0] = 0;
							} else {
								vec[0] = 1;
							}

							for (int i = 1; i < vec.length; i++) {
								vec[i] = (int) ((kwVector[i - 1] / norm) * 10000);
							}

						} else {
							vec = new int[kwVector.length];
							for (int i = 0; i < vec.length; i++) {
								vec[i] = (int) ((kwVector[i] / norm) * 10000);
							}

						}
					}

					// A repeated key overwrites the vector of the earlier row.
					model.put(row[0], vec);
				}
			}
		} else {
			// With no data file, rows come from the inline list with columns key, industry,
			// description and, when the threshold is on, employee count.
			List<String> inputList = data.getInputList();
			if (data.getColumnNameSpecified()) {
				inputList.remove(0);
			}

			JSONObject json = new JSONObject();

			for (String inputString : inputList) {
				String[] stringSplits = csvparser.parseLine(inputString);

				String industry = stringSplits[1];
				String desc = stringSplits[2];

				int eCount = 0;
				if (eCountThreshhold != -1) {
					String employeeCount = stringSplits[3];

					if (employeeCount != null) {
						Matcher matcher = pattern.matcher(employeeCount);
						if (matcher.find()) {
							eCount = Integer.valueOf(employeeCount.split("\\+")[0]);
						} else if (employeeCount.contains("-")) {
							eCount = Integer.valueOf(employeeCount.split("-")[1]);
						} else {
							eCount = Integer.valueOf(employeeCount);
						}
					}

				}

				if (desc != null) {
					json = LanguagePrediction.predictLanguage(desc);
					// Only descriptions with an English score of at least 0.95 are vectorised;
					// other rows and rows without a description add nothing to the model.
					if (json != null && !json.optString("en").isEmpty() && Double.parseDouble(json.optString("en")) >= 0.95) {

						desc = NLPUtils.cleanText(desc).replaceAll(PUNCTUATIONS, SPACE_DELIMITER);
						List<String> keywords = Keyword.extractKeywords(desc);
						if (industry != null) {
							industry = industry.replaceAll(PUNCTUATIONS, SPACE_DELIMITER);
							// Industry words join the description keywords, so they weigh the same
							// in the vector text.
							String[] splits = industry.split(SPACE_DELIMITER);
							for (String s : splits) {
								keywords.add(s);
							}
						}
						String readyText = removeStopwords(keywords, stopWords);

						// All words being stop words leaves an empty string, and the row is
						// skipped.
						if (readyText != null && !readyText.isEmpty()) {
							double[] kwVector = Word2Vec50D.getVector(readyText);
							if (kwVector != null) {
								double norm = 0;
								for (int i = 0; i < kwVector.length; i++) {
									norm += kwVector[i] * kwVector[i];
								}

								norm = Math.sqrt(norm);
								int[] vec;
								if (eCountThreshhold != -1) {
									vec = new int[kwVector.length + 1];
									if (eCount <= eCountThreshhold) {
										vec[0] = 0;
									} else {
										vec[0] = 1;
									}

									for (int i = 1; i < vec.length; i++) {
										vec[i] = (int) ((kwVector[i - 1] / norm) * 10000);
									}
								} else {
									vec = new int[kwVector.length];
									for (int i = 0; i < vec.length; i++) {
										vec[i] = (int) ((kwVector[i] / norm) * 10000);
									}
								}

								model.put(stringSplits[0], vec);
							}
						}
					}
				}
			}
		}
		} finally {
			csvparser.stopParsing();
		}

		// Rows from this build replace stored entries with the same key; recordCount counts the
		// merged map.
		if (existingModel != null) {
			existingModel.putAll(model);
			KryoWrapper.objectToFile(mapPath, existingModel);
			recordCount = existingModel.size();
		} else {
			KryoWrapper.objectToFile(mapPath, model);
			recordCount = model.size();
		}

		String modelId = modelKey.getModelId();
		String userId = modelKey.getZUID();

		FileUtils.zipFolder(modelDir, modelDir + ".zip");
		impl.persistModel(modelId, userId);

		return new JSONObject().put("modelId", modelKey.getModelId()).put("recordCount", recordCount);
	}

	/**
	 * Answers each query row with its closest model keys. The returned JSON array holds one {key:
	 * ["match-score", ...]} object per row, then {"queryTime": ms}, then an object mapping each
	 * text query's key to its keyword text. Scores are dot products of the 10000-scaled unit
	 * vectors, so two vectors pointing the same way score about 100,000,000.
	 */
	public static QueryResponse runModel(WVCSData data, WVCSParameters wvcsParams, String modelId) throws MLException, IOException {

		Long startTime = System.currentTimeMillis();
		List<String> queryList = data.getInputList();

		JSONArray resJSONArray = new JSONArray();

		if (data.getColumnNameSpecified()) {
			queryList.remove(0);
		}

		CsvParserSettings settings = new CsvParserSettings();
		settings.setUnescapedQuoteHandling(UnescapedQuoteHandling.STOP_AT_DELIMITER);
		// Query columns may hold up to 1024000 characters, more than the build allows.
		settings.setMaxCharsPerColumn(1024000);

		CsvParser csvparser = new CsvParser(settings);

		int neighbours = wvcsParams.getNearestNeighbours();
		int eCountThreshhold = wvcsParams.getECThreshhold();

		@SuppressWarnings("unchecked")
		HashMap<String, int[]> model = ((HashMap<String, int[]>) WVCSQuery.cache.getIfPresent(modelId));

		Set<String> websiteSet = model.keySet();

		// Keys are copied in the map's iteration order; the scoring loops walk model.values() of
		// the same unchanged HashMap, so cosineSims[i] belongs to websiteList.get(i).
		List<String> websiteList = new ArrayList<String>(websiteSet.size());
		for (String s : websiteSet) {
			websiteList.add(s);
		}

		// The first entry's length, including the flag slot when present, sets the query vector
		// length, so all stored vectors are expected to share it.
		int vectorDim = model.get(websiteList.get(0)).length;

		int rowCount = model.size();
		// Reused across query rows; every scored row writes all rowCount slots before they are
		// read.
		int[] cosineSims = new int[rowCount];

		JSONObject json = new JSONObject();
		String website = null;
		String industry = null;
		String desc = null;
		String employeeCount = null;

		int eCount = 0;

		String vectorString = null;

		JSONObject keywordJson = new JSONObject();

		for (String queryString : queryList) {
			String[] stringSplits = csvparser.parseLine(queryString);

			JSONObject resultJSONObject = new JSONObject();
			Map<String, Integer> yetToSortResWebsites = new LinkedHashMap<String, Integer>();
			Map<String, Integer> resWebsites = new LinkedHashMap<String, Integer>();

			// Starts zeroed at the model's vector length and is filled in place or replaced; null
			// marks a row that cannot be scored.
			int[] kwVector = new int[vectorDim];

			if (!(wvcsParams.getVectorInput())) {
				String readyText = null;

				website = stringSplits[0];
				industry = stringSplits[1];
				desc = stringSplits[2];

				if (eCountThreshhold != -1) {
					employeeCount = stringSplits[3];

					if (employeeCount != null) {
						Matcher matcher = pattern.matcher(employeeCount);
						if (matcher.find()) {
							eCount = Integer.valueOf(employeeCount.split("\\+")[0]);
						} else if (employeeCount.contains("-")) {
							eCount = Integer.valueOf(employeeCount.split("-")[1]);
						} else {
							eCount = Integer.valueOf(employeeCount);
						}
					}

				}

				if (desc != null) {
					json = LanguagePrediction.predictLanguage(desc);
					// Queries pass the language check at 0.75, below the 0.95 used when building.
					if (json != null && !json.optString("en").isEmpty() && Double.parseDouble(json.optString("en")) >= 0.75) {
						desc = NLPUtils.cleanText(desc).replaceAll(PUNCTUATIONS, SPACE_DELIMITER);
						List<String> keywords = Keyword.extractKeywords(desc);
						if (industry != null) {
							industry = industry.replaceAll(PUNCTUATIONS, SPACE_DELIMITER);
							String[] splits = industry.split(SPACE_DELIMITER);
							for (String s : splits) {
								keywords.add(s);
							}
						}
						readyText = removeStopwords(keywords, stopWords);
						// Keyword text is recorded per key even when that key's stored vector is
						// used in place of the computed one.
						keywordJson.put(website, readyText);
					} else {
						kwVector = null;
					}
				} else {
					kwVector = null;
				}

				// A key already in the model uses a copy of its stored vector instead of the
				// computed one. The copy's size flag is set from this row's count, so the cached
				// model keeps its own flag, and the keyword text is still recorded.
				if (model.containsKey(stringSplits[0])) {
					kwVector = model.get(stringSplits[0]).clone();

					if (eCountThreshhold != -1) {
						if (eCount <= eCountThreshhold) {
							kwVector[0] = 0;
						} else {
							kwVector[0] = 1;
						}
					}
				} else {
					// Unknown keys are embedded from their keyword text and scaled like stored
					// rows; no text or no embedding leaves the row unscorable.
					if (readyText != null && !readyText.isEmpty()) {
						double[] kwVec = Word2Vec50D.getVector(readyText);
						if (kwVec != null) {
							double norm = 0;
							for (int i = 0; i < kwVec.length; i++) {
								norm += kwVec[i] * kwVec[i];
							}

							norm = Math.sqrt(norm);
							if (eCountThreshhold != -1) {
								if (eCount <= eCountThreshhold) {
									kwVector[0] = 0;
								} else {
									kwVector[0] = 1;
								}

								for (int i = 1; i < kwVector.length; i++) {
									kwVector[i] = (int) ((kwVec[i - 1] / norm) * 10000);
								}
							} else {
								for (int i = 0; i < kwVector.length; i++) {
									kwVector[i] = (int) ((kwVec[i] / norm) * 10000);
								}
							}
						} else {
							kwVector = null;
						}
					} else {
						kwVector = null;
					}
				}

			} else {
				website = stringSplits[0];
				// Same bracketed vector format as in createModel; it is parsed only when the key
				// is not already in the model.
				vectorString = stringSplits[1].replace("[", EMPTY_STRING).replace("]", EMPTY_STRING);

				if (eCountThreshhold != -1) {
					employeeCount = stringSplits[2];

					if (employeeCount != null) {
						Matcher matcher = pattern.matcher(employeeCount);
						if (matcher.find()) {
							eCount = Integer.valueOf(employeeCount.split("\\+")[0]);
						} else if (employeeCount.contains("-")) {
							eCount = Integer.valueOf(employeeCount.split("-")[1]);
						} else {
							eCount = Integer.valueOf(employeeCount);
						}
					}

				}
				if (model.containsKey(stringSplits[0])) {
					kwVector = model.get(stringSplits[0]).clone();

					if (eCountThreshhold != -1) {
						if (eCount <= eCountThreshhold) {
							kwVector[0] = 0;
						} else {
							kwVector[0] = 1;
						}
					}
				} else {
					String[] vectorSplits = vectorString.split(",");
					double[] kwVec = new double[vectorSplits.length];

					for (int i = 0; i < kwVec.length; i++) {
						kwVec[i] = Double.parseDouble(vectorSplits[i]);
					}

					if (kwVec != null) {
						double norm = 0;
						for (int i = 0; i < kwVec.length; i++) {
							norm += kwVec[i] * kwVec[i];
						}

						norm = Math.sqrt(norm);
						if (eCountThreshhold != -1) {
							if (eCount <= eCountThreshhold) {
								kwVector[0] = 0;
							} else {
								kwVector[0] = 1;
							}

							for (int i = 1; i < kwVector.length; i++) {
								kwVector[i] = (int) ((kwVec[i - 1] / norm) * 10000);
							}
						} else {
							for (int i = 0; i < kwVector.length; i++) {
								kwVector[i] = (int) ((kwVec[i] / norm) * 10000);
							}
						}
					}
				}
			}

			int iter = 0;
			if (kwVector != null) {
				if (eCountThreshhold != -1) {
					// Without an employee count every entry is scored; index 0 is skipped, so the
					// flag never adds to the score.
					if (employeeCount == null) {
						for (int[] res : model.values()) {
							try {
								int dotProduct = 0;
								for (int i = 1; i < kwVector.length; i++) {
									dotProduct += kwVector[i] * res[i];
								}

								cosineSims[iter] = dotProduct;
								iter += 1;
							} catch (Exception e) {
								cosineSims[iter] = 0;
								iter += 1;
							}
						}
					} else {
						// only compare against entries in the same size group
						for (int[] res : model.values()) {
							if (kwVector[0] == res[0]) {
								try {
									int dotProduct = 0;
									for (int i = 1; i < kwVector.length; i++) {
										dotProduct += kwVector[i] * res[i];
									}

									cosineSims[iter] = dotProduct;
									iter += 1;
								} catch (Exception e) {
									cosineSims[iter] = 0;
									iter += 1;
								}
							} else {
								// Entries in the other size group score 0, which the zero cut-off
								// case below then drops.
								cosineSims[iter] = 0;
								iter += 1;
							}
						}
					}

				} else {
					for (int[] res : model.values()) {
						try {
							int dotProduct = 0;
							for (int i = 0; i < kwVector.length; i++) {
								dotProduct += kwVector[i] * res[i];
							}

							cosineSims[iter] = dotProduct;
							iter += 1;
						} catch (Exception e) {
							cosineSims[iter] = 0;
							iter += 1;
						}
					}
				}

				// findKthLargest reorders its array, so it works on a copy to keep cosineSims
				// aligned with websiteList.
				int[] copied = new int[rowCount];
				for (int j = 0; j < rowCount; j++) {
					copied[j] = cosineSims[j];
				}

				// Score of the (neighbours + 1)-th best entry; for scores [90, 70, 70, 10] and
				// neighbours 1 it is 70.
				int nlargest = findKthLargest(copied, neighbours + 1);

				// A cut-off of 0 keeps only positive scores, so zero-scored entries are never
				// listed. Otherwise every score at or above the cut-off is kept, so ties can
				// return more than neighbours + 1 keys: the example above keeps 90, 70 and 70.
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

				// Sorted by score, highest first, into a LinkedHashMap to keep that order; keys
				// are already unique, so the merge function is not reached.
				resWebsites = yetToSortResWebsites.entrySet().stream().sorted(Collections.<Map.Entry<String, Integer>>reverseOrder(Map.Entry.comparingByValue()))
						.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));

			} else {
				// An unscorable row is answered with the single entry "null-0".
				resWebsites.put(null, 0);
			}

			JSONArray arr = new JSONArray();
			for (String s : resWebsites.keySet()) {
				arr.put(s + "-" + resWebsites.get(s));
			}

			// Each result is keyed by the row's first column, whether or not that key is in the
			// model.
			resultJSONObject.put(website, arr);
			resJSONArray.put(resultJSONObject);
		}
		csvparser.stopParsing();
		Long endTime = System.currentTimeMillis();

		JSONObject time = new JSONObject();
		time.put("queryTime", endTime - startTime);

		// Fixed order after the per-row results: timing object first, keyword object last.
		resJSONArray.put(time);

		resJSONArray.put(keywordJson);

		String result = resJSONArray.toString();

		QueryResult queryResult = new QueryResult();
		queryResult.setResultString(result);

		return queryResult;

	}

	// quickselect: k-th largest value, reorders nums in place
	public static int findKthLargest(int[] nums, int k) {
		int start = 0;
		int end = nums.length - 1;
		// The k-th largest sits at ascending index length - k: for [3, 1, 2] and k = 1 the target
		// index is 2 and the result is 3. Each partition fixes one pivot at its final index and
		// the search keeps only the side holding the target; the result is right only for k from 1
		// to nums.length.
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

		// Reached when the range shrinks to one slot, which then holds the target value.
		return nums[start];
	}

	/**
	 * Takes nums[start] as pivot, moves values not above it left and larger values right, then
	 * swaps the pivot into the last left slot and returns that index. Example: [5, 2, 8, 1]
	 * becomes [1, 2, 5, 8] and 2 is returned.
	 */
	private static int partition(int[] nums, int start, int end) {
		int pivot = start;

		while (start <= end) {
			while (start <= end && nums[start] <= nums[pivot]) {
				start++;
			}

			// Values equal to the pivot stay on the left side.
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
	 * Each line of the stopwords file becomes one entry, kept exactly as read, with no trimming or
	 * case change.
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
	 * Matching is exact and case-sensitive through List.contains, a linear scan per word; kept
	 * words retain order and duplicates, joined by single spaces. Example: [the, cloud, cloud]
	 * with stop word "the" gives "cloud cloud", and removing every word gives an empty string.
	 */
	public static String removeStopwords(List<String> text, List<String> stopwordList) {
		StringBuilder sb = new StringBuilder();
		for (String s : text) {
			if (!stopwordList.contains(s)) {
				sb.append(s + " ");
			}
		}
		return sb.toString().trim();
	}
}
