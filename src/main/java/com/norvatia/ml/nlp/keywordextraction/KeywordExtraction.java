package com.norvatia.ml.nlp.keywordextraction;

import com.norvatia.ml.nlp.util.NLPFiles;
import com.norvatia.ml.nlp.util.NLPUtils;
import com.norvatia.ml.nlp.word2vec.Word2VecTagPredictor;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns input text into keywords and, for every mode except ONLY_VALID_KEYWORDS, scores them with
 * RAKE, filters them and ranks them by wiki title score.
 */
public class KeywordExtraction {

  // general min and max keyword score.
  // However by changing RANK_DIFF, we can increase or decrease
  // range of ranks. (Currently rank range is 1 to .1)
  private static final double MIN_KEY_RANK = .1;
  /**
   * With RANK_DIFF .05 the multiplier steps 1, .95, .9 and so on; it reaches .1 at the 19th valid
   * keyword (1 - 18 × .05).
   */
  private static final double MAX_KEY_RANK = 1;
  private static final double RANK_DIFF = .05;

  /**
   * Loaded from the wiki title file on the first getWikiScore call, then reused for the life of
   * the class.
   */
  private static LinkedHashMap<String, Integer> wikiTitlesScore;

  /**
   * Enum containing all types of output models.
   *
   */
  public enum KEModels {
    ONLY_VALID_KEYWORDS, RANKED_KEYWORDS, RANKED_KEYWORDS_WITH_CATEGORY, RANKED_KEYWORDS_WITH_INDEX, RANKED_KEYWORDS_WITH_FREQ;
  }

  /**
   * 
   * @param requestInput Input sentence for which keywords extraction is affected.
   * @param maxKeyWordLength Any keyword above this word length would be filtered.
   * @param modelType Type of model for which keywords should be extracted.
   *
   * @return JSONArray containing all the keyword results
   */
  public static JSONArray getKeywords(String requestInput, int maxKeyWordLength, int topN, KEModels modelType)
      throws MLException {
    // extract the keywords from the input
    LinkedList<Keyword> keywordList = Keyword.getKeywords(requestInput);
    JSONArray response;

    // For model:1, return only the keyword texts within the max length
    // Not sorted
    if (modelType.equals(KEModels.ONLY_VALID_KEYWORDS)) {
      response = new JSONArray();
      keywordList.stream().filter(keywordData -> keywordData.getKeyLength() <= maxKeyWordLength)
          .forEach(keywordData -> {
            response.put(keywordData.getKeyword());
          });
    } else {
      // Keys are the space-joined lemmas of each phrase, so different surface forms of the same
      // lemmas share one entry.
      Map<String, KeywordData> scoredKeywords = Rake.doRake(keywordList);
      // Filter out unnecessary keywords.
      scoredKeywords = filterKeywords(scoredKeywords, maxKeyWordLength);

      // The frequency mode never reads the wiki title file; only rankKeywords does.
      if (modelType.equals(KEModels.RANKED_KEYWORDS_WITH_FREQ)) {
        response = sortKeywordsByFreq(scoredKeywords, topN);
      } else {
        // rank the keywords.
        Map<String, Double> rankedKeywords = rankKeywords(scoredKeywords);

        JSONObject responseData;
        switch (modelType) {
        case RANKED_KEYWORDS_WITH_INDEX:
          responseData = getIndexKeywords(rankedKeywords.keySet(), scoredKeywords, topN);
          break;
        case RANKED_KEYWORDS_WITH_CATEGORY:
          responseData = getTopNKeywords(rankedKeywords.keySet(), scoredKeywords, topN, true);
          break;
        case RANKED_KEYWORDS:
        default:
          responseData = getTopNKeywords(rankedKeywords.keySet(), scoredKeywords, topN, false);
          break;
        }
        response = new JSONArray();
        response.put(responseData);
      }
    }

    return response;
  }

  /**
   * For top N keywords with their category.
   * 
   * @param indexKeywords
   * @param scoredKeywords
   * @param topN
   * @param findCommonTags
   * @return
   * @throws MLException
   */
  private static JSONObject getTopNKeywords(Set<String> indexKeywords, Map<String, KeywordData> scoredKeywords,
      int topN, boolean findCommonTags) throws MLException {
    JSONArray keywordResult = new JSONArray();
    Set<String> ckeywords = new LinkedHashSet<String>();
    int count = 0;
    // The order comes from rankKeywords. Only keywords that pass isValidKeyword count toward topN.
    // If topN is zero or negative, count never equals it, so every valid keyword is returned.
    for (String indexKeyword : indexKeywords) {
      KeywordData keywordData = scoredKeywords.get(indexKeyword);
      // get keyword
      String keyword = keywordData.getKeyword();

      if (isValidKeyword(keyword)) {
        JSONObject data = new JSONObject();
        data.put("keyword", keyword);
        // "score" holds the raw frequency, not the rank score used for ordering.
        data.put("score", keywordData.getFrequency());

        keywordResult.put(data);
        if (findCommonTags) {
          ckeywords.add(keyword);
        }
        count++;

        if (count == topN) {
          break;
        }
      }
    }

    // find common tag for the keywords.
    JSONObject response = new JSONObject();
    response.put("keywords", keywordResult);
    if (findCommonTags) {
      // Categories are derived only from the keywords emitted above, so topN also limits their
      // input.
      response.put("categories", Word2VecTagPredictor.getCategoryForKeywords(ckeywords));
    }

    return response;
  }

  /**
   * For top N keywords with their index form.
   * 
   * @param indexKeywords
   * @param scoredKeywords
   * @param topN
   * @return
   */
  private static JSONObject getIndexKeywords(Set<String> indexKeywords, Map<String, KeywordData> scoredKeywords,
      int topN) {
    JSONObject keywordResult = new JSONObject();
    int count = 0;
    for (String indexKeyword : indexKeywords) {
      KeywordData keywordData = scoredKeywords.get(indexKeyword);
      // get keywords
      Set<String> keywords = keywordData.getKeywords();
      // Entries with no word forms are skipped and do not count toward topN.
      if (keywords.size() > 0) {
        JSONObject data = new JSONObject();
        data.put("keywords", keywords);
        data.put("frequency", keywordData.getFrequency());

        keywordResult.put(indexKeyword, data);
        count++;

        if (count == topN) {
          break;
        }
      }
    }
    return keywordResult;
  }

  /**
   * For top N keywords sorted by frequency count.
   * 
   * @param scoredKeywords
   * @param topN
   * @return JSONArray containing top N keywords sorted by frequency.
   */
  private static JSONArray sortKeywordsByFreq(Map<String, KeywordData> scoredKeywords, int topN) {
    Map<String, Integer> freqSortedKeywords = new LinkedHashMap<>();

    for (String indexKeyword : scoredKeywords.keySet()) {
      KeywordData keywordData = scoredKeywords.get(indexKeyword);
      freqSortedKeywords.put(indexKeyword, keywordData.getFrequency());
    }

    // sort keywords with the freq
    freqSortedKeywords = NLPUtils.sortByValue(freqSortedKeywords);

    JSONArray freqResult = new JSONArray();
    int count = 0;
    // Same topN rule as getTopNKeywords: a topN of zero or less returns every entry that has word
    // forms.
    for (String indexKeyword : freqSortedKeywords.keySet()) {
      KeywordData keywordData = scoredKeywords.get(indexKeyword);
      Set<String> wordForms = keywordData.getKeywords();

      if (wordForms.size() > 0) {
        JSONObject result = new JSONObject();
        result.put("keyword", keywordData.getKeyword());
        result.put("wordForms", wordForms);
        result.put("frequency", keywordData.getFrequency());

        freqResult.put(result);
        count++;

        if (count == topN) {
          break;
        }
      }
    }

    return freqResult;
  }

  /**
   * Rank the keywords based on the rake score, frequency and wiki_score of the keyword.
   * 
   * @param scoredKeywords
   * @return rankedKeywords
   * @throws MLException
   */
  private static Map<String, Double> rankKeywords(Map<String, KeywordData> scoredKeywords) throws MLException {
    Map<String, Integer> wikiScores = new LinkedHashMap<>();
    // Assign wiki score for all the valid keywords and sort them
    // This sorted keyword would help to assign a rank for a keyword.
    for (String indexKeyword : scoredKeywords.keySet()) {
      KeywordData keywordData = scoredKeywords.get(indexKeyword);
      wikiScores.put(indexKeyword, getWikiScore(keywordData.getKeyword()));
    }
    // Position in this order decides the rank multiplier: earlier keys get the higher multiplier.
    wikiScores = NLPUtils.sortByValue(wikiScores);

    Map<String, Double> rankedKeywords = new LinkedHashMap<String, Double>();
    double rank = MAX_KEY_RANK;
    for (String indexKeyword : wikiScores.keySet()) {

      KeywordData keywordData = scoredKeywords.get(indexKeyword);
      String processedKeyword = processKeyword(keywordData.getKeyword());
      // A keyword whose processed text fails this check gets no score and does not use up a rank
      // step.
      if (NLPUtils.isValidString(processedKeyword)) {
        // get the rake_word_score and frequency and calculate the score
        double score = (keywordData.getRakeWordScore() * keywordData.getFrequency() * rank);
        // in case of same index words add up the score.
        if (rankedKeywords.containsKey(indexKeyword)) {
          score += rankedKeywords.get(indexKeyword);
        }

        score = MathUtils.parseDouble(score);
        rankedKeywords.put(indexKeyword, score);

        // rank calculation section
        rank = rank == MIN_KEY_RANK ? MIN_KEY_RANK : rank - RANK_DIFF;
        rank = MathUtils.parseDouble(rank);
      }
    }

    rankedKeywords = NLPUtils.sortByValue(rankedKeywords);

    return rankedKeywords;
  }

  /**
   * Filter keyword more than maxKeyWordLength length and also with very low frequency.
   * 
   * @param keywordsWithRakeInfo
   * @param maxKeyWordLength
   * @return
   */
  private static Map<String, KeywordData> filterKeywords(Map<String, KeywordData> keywordsWithRakeInfo,
      int maxKeyWordLength) {
    // Iterate over a copy of the key set so that removing from the map inside the loop is allowed.
    Set<String> indexKeywords = new LinkedHashSet<>(keywordsWithRakeInfo.keySet());
    // Integer division: fewer than 100 keywords gives 0, which keeps every keyword; 250 keywords
    // gives 2.
    int minOccurance = indexKeywords.size() / 100;

    for (String indexKeyword : indexKeywords) {
      KeywordData keywordData = keywordsWithRakeInfo.get(indexKeyword);
      // The length checked is the one stored for the first occurrence of this index keyword.
      if (keywordData.getKeywordLength() > maxKeyWordLength || keywordData.getFrequency() < minOccurance) {
        keywordsWithRakeInfo.remove(indexKeyword);
      }
    }

    return keywordsWithRakeInfo;
  }

  /**
   * Validate each keyword.
   * 
   * @param text
   * @return
   */
  private static boolean isValidKeyword(String text) {
    try {
      // Rejects text that starts with a digit, and exact stop-word matches. Any exception, a null
      // text for example, also counts as invalid.
      if (text.matches("^\\d+.*") || NLPUtils.getStopWords().contains(text)) {
        return false;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Refine the keyword to make it ready for comparison.
   * 
   * @param keyword
   * @return
   */
  private static String processKeyword(String keyword) {
    // The result is used only to test whether anything valid remains, never as output.
    return keyword.replaceAll("[^a-zA-Z0-9 -'._]", "").trim();
  }

  /**
   * Get score based on the wiki index.
   * 
   * @param wikiText
   * @return
   * @throws MLException
   */
  private static int getWikiScore(String wikiText) throws MLException {
    if (wikiTitlesScore == null) {
      // Filled aside and kept only once the whole file is read, so a failed read is tried again.
      LinkedHashMap<String, Integer> scores = new LinkedHashMap<>();
      try (BufferedReader br = new BufferedReader(new FileReader(NLPFiles.WIKI_TITLE_PATH))) {
        String line = null;
        while ((line = br.readLine()) != null) {
          String keys[] = line.split(",");
          // Each line must be "title,score". A missing score or a non-integer value throws an
          // unchecked exception out of this method.
          scores.put(keys[0], Integer.parseInt(keys[1]));
        }
      } catch (IOException e) {
        throw new MLException(StatusCode.BAD_REQUEST, "Wiki title file not found.", null);
      }
      wikiTitlesScore = scores;
    }

    // "Machine Learning!" becomes "machine learning" here and "machine_learning" on the next line;
    // digits are dropped as well.
    wikiText = wikiText.toLowerCase().replaceAll("[^a-zA-Z]+", " ").trim();
    wikiText = wikiText.replaceAll("\\s+", "_");
    // Titles missing from the file score 1.
    return wikiTitlesScore.getOrDefault(wikiText, 1);
  }
}
