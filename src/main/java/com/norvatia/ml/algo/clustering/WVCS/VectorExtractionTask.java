/*
 * Turns one row into an integer vector, or null to skip it. The English description at index 2
 * becomes keywords, joined by the industry words at index 1, stopword-filtered and looked up in
 * Word2Vec50D. The result is unit-normalised, scaled by 10000 and truncated; a threshold adds a
 * leading employee-count flag.
 */
package com.norvatia.ml.algo.clustering.WVCS;

import com.norvatia.ml.algo.languageprediction.LanguagePrediction;
import com.norvatia.ml.nlp.keywordextraction.Keyword;
import com.norvatia.ml.nlp.util.NLPUtils;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class VectorExtractionTask implements Callable <int[]>{
	
	private static final String PUNCTUATIONS = "\\p{Punct}";
	public static final String EMPTY_STRING = "";
	public static final String SPACE_DELIMITER = " ";
	
	String[] row;
	/**
	 * -1 means row[3] is never read and no flag element is added.
	 */
	int eCountThreshhold;
	Pattern pattern = Pattern.compile("[*+]");
	
	public VectorExtractionTask(String[] data, int eCountThreshhold){
		row = data;
		this.eCountThreshhold = eCountThreshhold;
	}
	
	public int[] call() throws Exception {
		String industry = row[1];
		String desc = row[2];
		int eCount = 0;
		if(eCountThreshhold != -1){
			String employeeCount = row[3];
			if(employeeCount != null){
				Matcher matcher = pattern.matcher(employeeCount); 
				// "500+" yields 500; a range like "11-50" yields its upper bound 50; anything else
				// must parse as an integer.
				if(matcher.find())
					eCount = Integer.valueOf(employeeCount.split("\\+")[0]);
				else if(employeeCount.contains("-"))
					eCount = Integer.valueOf(employeeCount.split("-")[1]);
				else
					eCount = Integer.valueOf(employeeCount);
			}
		}
		if(desc!=null) {
			JSONObject json = LanguagePrediction.predictLanguage(desc);
					// A missing English score, or one below 0.95, skips the row.
					if ( json == null || json.optString("en").isEmpty() || Double.parseDouble(json.optString("en")) < 0.95) {
						return null;
					}
					desc = NLPUtils.cleanText(desc);
					// Replacing punctuation with spaces splits words joined by it.
					desc = desc.replaceAll(PUNCTUATIONS, SPACE_DELIMITER);
					
					List<String> keywords = Keyword.extractKeywords(desc);
					
					if(industry !=null){
						industry = industry.replaceAll(PUNCTUATIONS, SPACE_DELIMITER);
						String[] splits = industry.split(SPACE_DELIMITER);
						for(String s: splits){
							keywords.add(s);
						}
					}
					String readyText = WVCS.removeStopwords(keywords, WVCS.stopWords);

					if (readyText == null || readyText.isEmpty()) {
						return null;
					}
					
					double[] kwVector = Word2Vec50D.getVector(readyText);
					if(kwVector != null) {
						
						// Euclidean norm: for (3,4) it is 5, giving 6000 and 8000.
						double norm = 0;
						for(int i=0; i<kwVector.length; i++)
							norm += kwVector[i] * kwVector[i];
						norm = Math.sqrt(norm);
						int[] vec;
						// With a threshold, the first element flags whether the employee count exceeds it
						if(eCountThreshhold != -1){
						    vec	= new int[kwVector.length + 1];
							if(eCount <= eCountThreshhold)
								vec[0] = 0;
							else
								vec[0] = 1;
							// Index shifts by one because slot 0 holds the flag.
							for(int i=1;i<vec.length;i++)
								vec[i] = (int) ((kwVector[i - 1] / norm)*10000);
						} else {
							vec	= new int[kwVector.length];
							for(int i=0;i<vec.length;i++)
								vec[i] = (int) ((kwVector[i] / norm) * 10000);
						}

						return vec;
					}
		}
		return null;
	}
}
