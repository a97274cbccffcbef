/*
 * Accumulates statistics for one keyword entry. It holds an occurrence count and a summed score
 * that callers raise step by step, a length that is set separately, and an insertion-ordered set
 * of surface forms whose first element serves as the representative keyword.
 */
package com.norvatia.ml.nlp.keywordextraction;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Container for Keyword along with their RakeWord score, Frequency and Length.
 */
public class KeywordData {

	private int frequency;

	private int keywordLength;

	private double rakeWordScore;

	private Set<String> keywords;

	public KeywordData(int frequency, double rakeWordScore) {
		this.frequency = frequency;
		this.rakeWordScore = rakeWordScore;
		keywords = new LinkedHashSet<>();
	}

	public double getRakeWordScore() {
		return rakeWordScore;
	}

	public void incrementRakeWordScore(double rakeWordScore) {
		this.rakeWordScore += rakeWordScore;
	}

	public int getFrequency() {
		return frequency;
	}

	public void incrementFrequency() {
		frequency++;
	}

	public int getKeywordLength() {
		return keywordLength;
	}

	public void setKeywordLength(int keywordLength) {
		this.keywordLength = keywordLength;
	}

	public Set<String> getKeywords() {
		return keywords;
	}

	/**
	 * Returns the first form added, since LinkedHashSet keeps insertion order, or an empty string
	 * when no form has been added.
	 */
	public String getKeyword() {
		Iterator<String> itr = keywords.iterator();
		if (itr.hasNext()) {
			return itr.next();
		}
		return "";
	}

	public void addKeyword(String keyword) {
		keywords.add(keyword);
	}

	@Override
	public String toString() {
		return "";
	}

}
