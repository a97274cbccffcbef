package com.norvatia.ml.algo.clustering.wvcsagentprediction;

import com.norvatia.ml.algo.clustering.WVCS.Word2Vec50D;
import com.norvatia.ml.nlp.keywordextraction.Keyword;
import com.norvatia.ml.nlp.util.NLPUtils;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Turns one ticket row (a JSON object with subject, description and category) into an int vector
 * the way WVCSAgentPrediction.runModel turns a query, or null when no word of it is known.
 */
public class VectorExtractionTask implements Callable<int[]> {

	private static final String PUNCTUATIONS = "\\p{Punct}";

	String row;

	public VectorExtractionTask(String row) {
		this.row = row;
	}

	public int[] call() throws Exception {
		JSONObject jobj = new JSONObject(row);
		String totalText = jobj.getString("subject") + WVCSAgentPrediction.SPACE_DELIMITER + jobj.getString("description")
				+ WVCSAgentPrediction.SPACE_DELIMITER + jobj.getString("category");

		totalText = NLPUtils.cleanText(totalText).replaceAll(PUNCTUATIONS, WVCSAgentPrediction.SPACE_DELIMITER);
		List<String> keywords = Keyword.extractAllNounPhrases(totalText);
		String readyText = WVCSAgentPrediction.removeStopwords(keywords, WVCSAgentPrediction.stopWords);
		if (readyText.isEmpty()) {
			return null;
		}

		double[] kwVec = Word2Vec50D.getVector(readyText);
		if (kwVec == null) {
			return null;
		}
		// Unit length, scaled by 10000 and truncated, as the stored and query vectors are.
		double norm = 0;
		for (int i = 0; i < kwVec.length; i++) {
			norm += kwVec[i] * kwVec[i];
		}
		norm = Math.sqrt(norm);
		int[] vec = new int[kwVec.length];
		for (int i = 0; i < vec.length; i++) {
			vec[i] = (int) ((kwVec[i] / norm) * 10000);
		}
		return vec;
	}
}
