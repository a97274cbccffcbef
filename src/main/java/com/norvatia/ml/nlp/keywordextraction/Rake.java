package com.norvatia.ml.nlp.keywordextraction;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * This contains rake implementation for the input text.
 * 
 *
 */
public class Rake {
  // by default min frequency of a keyword is 1.
  private static final int DEFAULT_FREQUENCY = 1;

  /**
   * Perform the rake operation for each keyword.
   * 
   * @param keywordList
   * @return
   * @throws MLException
   */
  public static Map<String, KeywordData> doRake(LinkedList<Keyword> keywordList) throws MLException {

    // Word stats are built from the same list and lemmas walked below, so every lemma lookup finds
    // an entry.
    Map<String, RakeData> rakeData = getRakeData(keywordList);
    Map<String, KeywordData> keywordData = new LinkedHashMap<>();

    // for each keyword in the keyword list get freq and degree
    for (Keyword keyword : keywordList) {
      int freq;
      double degree;
      double wordScore = 0;

      // takes care of phrases like "information retrieval"
      String indexKeyword = "";

      // for multi word phrases like "information retrieval", similar words concatenated with their frequency and score.
      for (String lemma : keyword.getLemma()) {
        freq = rakeData.get(lemma).getFreq();
        degree = rakeData.get(lemma).getDegree();
        // Example: "retrieval" appears in a phrase of key length 2 twice and alone once. That
        // gives freq 3 and degree 2+2+1 = 5, so it adds 5/3.
        wordScore += (degree / freq);
        indexKeyword += " " + lemma;
      }

      // Drops the leading space left by the concatenation above.
      indexKeyword = indexKeyword.trim();

      KeywordData indexKeywordData;
      // A repeated phrase adds its word score again, so score grows with frequency; its length
      // stays the one from the first occurrence.
      if (keywordData.containsKey(indexKeyword)) {
        indexKeywordData = keywordData.get(indexKeyword);
        indexKeywordData.incrementFrequency();
        indexKeywordData.incrementRakeWordScore(wordScore);
      } else {
        indexKeywordData = new KeywordData(DEFAULT_FREQUENCY, wordScore);
        indexKeywordData.setKeywordLength(keyword.getKeyLength());
      }

      indexKeywordData.addKeyword(keyword.getKeyword());
      keywordData.put(indexKeyword, indexKeywordData);
    }

    return keywordData;
  }

  /**
   * Create rake data set for each word in the keyword list
   * 
   * @param keywordList
   * @return
   */
  private static Map<String, RakeData> getRakeData(LinkedList<Keyword> keywordList) {
    // LinkedHashMap keeps words in order of first appearance.
    Map<String, RakeData> rakeData = new LinkedHashMap<String, Rake.RakeData>();
    for (Keyword keyword : keywordList) {
      for (String lemma : keyword.getLemma()) {
        RakeData wordData;
        // A word's degree is the key length of each phrase it occurs in, summed over all
        // occurrences.
        double degree = keyword.getKeyLength();
        if (rakeData.containsKey(lemma)) {
          wordData = rakeData.get(lemma);
          wordData.incrementFreq();
          wordData.incrementDegree(degree);
        } else {
          wordData = new RakeData(DEFAULT_FREQUENCY, degree);
        }
        rakeData.put(lemma, wordData);
      }
    }

    return rakeData;
  }

  /**
   * Keyword rake data containing frequency and score. (Used only in rake process, so private static)
   * 
   *
   */
  private static class RakeData {
    private int freq;
    private double degree;

    public RakeData(int freq, double degree) {
      this.freq = freq;
      this.degree = degree;
    }

    public int getFreq() {
      return freq;
    }

    public double getDegree() {
      return degree;
    }

    public void incrementFreq() {
      freq++;
    }

    public void incrementDegree(double degree) {
      this.degree += degree;
    }
  }
}
