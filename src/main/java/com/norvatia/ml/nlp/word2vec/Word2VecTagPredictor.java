/*
 * Sorts keywords into tag categories read from a comma-separated file. Each line holds a parent
 * name and then child tags; the parts of the parent split on " & " are added to that category's
 * tag list. init loads the file once into a shared static map, and addCategory appends to both the
 * file and the map. findCategory sums the Word2Vec similarities above 0.5 for each category.
 * getCategoryForKeywords merges and normalises these sums, and clusterKeywordsBasedOnCategory
 * groups words by their top category. init must run before any other call, because the map is null
 * until then.
 */
package com.norvatia.ml.nlp.word2vec;

import com.norvatia.ml.nlp.util.NLPFiles;
import com.norvatia.ml.nlp.util.NLPUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class Word2VecTagPredictor {
	private static final int TOP_N = 5;
	private static final double DEFAULT_THRESHOLD = 0.5;

	/**
	 * Keyed by parent name in insertion order, so scoring follows file order. Every static method
	 * shares it.
	 */
	private static LinkedHashMap<String, String[]> COMMON_TAGS;

	public static void init() throws MLException {
		if (COMMON_TAGS == null) {
			COMMON_TAGS = new LinkedHashMap<>();
			loadTags();
		}
	}

	public static void addCategory(String category) throws MLException {
		String[] data = category.split(",");
		String parent = data[0];
		// A parent that is already known skips both the file write and the map update, so
		// duplicate categories are ignored.
		if (!COMMON_TAGS.containsKey(parent)) {
			String fileName = NLPFiles.COMMON_TAGS_FILE_PATH;
			try {
				BufferedWriter out = new BufferedWriter(new FileWriter(fileName, true));
				out.write(category);
				out.newLine();
				out.close();
			} catch (IOException e) {
				throw new MLException(StatusCode.BAD_REQUEST, "Error in adding category to file", null);
			}
			// child tags followed by the parts of the parent tag itself
			String[] parentTags = parent.split(" & ");
			String[] child = new String[data.length - 1 + parentTags.length];
			int i;
			for (i = 1; i < data.length; i++) {
				child[i - 1] = data[i].trim();
			}
			// After the loop, i equals data.length. Stepping back gives the first free slot. For
			// example, "Food & Drink,pizza,pasta" gives child = [pizza, pasta, Food, Drink].
			i--;
			for (String tag : parentTags) {
				child[i] = tag;
				i++;
			}
			COMMON_TAGS.put(parent, child);
		}
	}

	public static JSONArray getCategoryForKeywords(Iterable<String> words) throws MLException {
		Map<String, Double> categoryScore = new LinkedHashMap<>();
		for (String word : words) {
			Map<String, Double> localCategoryScore = findCategory(word);
			mergeCategories(localCategoryScore, categoryScore);
		}

		JSONArray response = new JSONArray();
		if (categoryScore.size() > 0) {
			Map<String, Double> sortedCategory = NLPUtils.sortByValue(categoryScore);
			Optional<Double> sum = sortedCategory.values().stream().reduce((a, b) -> a + b);
			if (sum.isPresent()) {
				double totSim = sum.get();
				int count = 0;
				for (String parentTag : sortedCategory.keySet()) {
					count++;
					double score = sortedCategory.get(parentTag) / totSim;
					// Each score is the category's share of the total. The method returns at the
					// first entry below 0.07 or at the fifth entry, so it gives at most four
					// entries.
					if (!Double.isNaN(score) && score >= 0.07 && count != TOP_N) {
						JSONObject tagMeta = new JSONObject();
						tagMeta.put("categoryTag", parentTag);
						tagMeta.put("distribution", MathUtils.parseDouble(score));
						response.put(tagMeta);
					} else return response;
				}
			}
		}

		return response;
	}

	public static Map<String, List<String>> clusterKeywordsBasedOnCategory(Iterable<String> words) throws MLException {
		Map<String, List<String>> categoryCluster = new LinkedHashMap<>();
		for (String word : words) {
			Map<String, Double> categories = findCategory(word);
			if (categories.size() == 0) continue;
			Map<String, Double> sortedCategory = NLPUtils.sortByValue(categories);

			// Categories are only present with a positive score, and empty maps were skipped, so a
			// first key always exists here.
			String topCategory = sortedCategory.keySet().iterator().next();

			// The default list is kept only by the put that follows.
			List<String> keywords = categoryCluster.getOrDefault(topCategory, new LinkedList<>());

			keywords.add(word.trim());
			categoryCluster.put(topCategory, keywords);
		}
		return categoryCluster;
	}

	private static Map<String, Double> findCategory(String word) throws MLException {
		// Only the word is trimmed and lowercased. The stored tags are used as read.
		word = word.trim().toLowerCase();
		Map<String, Double> categoryScore = new LinkedHashMap<>();
		for (String parentTag : COMMON_TAGS.keySet()) {
			String[] childTags = COMMON_TAGS.get(parentTag);
			double totSim = getSimilarity(childTags, word);
			// Categories where no tag passes the threshold are left out. A word that matches
			// nothing yields an empty map.
			if (totSim > 0) categoryScore.put(parentTag, totSim);
		}
		return categoryScore;
	}

	private static double getSimilarity(String[] tags, String word) throws MLException {
		double totSim = 0;
		for (String tag : tags) {
			double sim = Word2Vec.findWordSimilarity(tag, word);
			// Only similarities strictly above 0.5 add to the total, and NaN is ignored.
			if (sim > DEFAULT_THRESHOLD && !Double.isNaN(sim))
				totSim += sim;
		}
		return totSim;
	}

	private static void mergeCategories(Map<String, Double> localCategoryScore, Map<String, Double> categoryScore) {
		for (String category : localCategoryScore.keySet()) {
			// Sums each category's score across all words.
			double score = categoryScore.getOrDefault(category, 0D) + localCategoryScore.get(category);
			categoryScore.put(category, score);
		}
	}

	private static void loadTags() throws MLException {
		try (BufferedReader reader = new BufferedReader(new FileReader(NLPFiles.COMMON_TAGS_FILE_PATH))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] data = line.split(",");
				String parent = data[0];
				// child tags followed by the parts of the parent tag itself
				String[] parentTags = parent.split(" & ");
				String[] child = new String[data.length - 1 + parentTags.length];
				int i;
				for (i = 1; i < data.length; i++) {
					child[i - 1] = data[i].trim();
				}
				i--;
				for (String tag : parentTags) {
					child[i] = tag;
					i++;
				}
				COMMON_TAGS.put(parent, child);
			}
		} catch (IOException e) {
			// Any read failure, including a missing file, is reported as an MLException.
			throw new MLException(StatusCode.BAD_REQUEST, "missing common tags file", null);
		}
	}
}
